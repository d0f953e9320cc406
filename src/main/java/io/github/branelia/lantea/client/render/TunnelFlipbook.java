package io.github.branelia.lantea.client.render;

/**
 * The shared flipbook layout for the wormhole travel effect: a spritesheet of
 * {@link #FRAMES} frames laid out {@link #COLUMNS}×{@link #ROWS}.
 */
public final class TunnelFlipbook {

    private TunnelFlipbook() {
    }

    /** The full sequence frames (6 rows of 8; the last five cells are spare). */
    public static final int FRAMES = 43;

    /** Columns in the spritesheet (across). */
    public static final int COLUMNS = 8;

    /** Rows in the spritesheet (down). */
    public static final int ROWS = 6;

    /**
     * The fractional frame index for {@code progress} (clamped to [0, 1]): at
     * progress 1 it is exactly {@link #FRAMES} - 1, the final frame.
     */
    public static float frame(float progress) {
        // Progress 0.5 gives 21.0. The result can be fractional, and out-of-range progress is held
        // to frames 0 through 42.
        return Math.max(0.0F, Math.min(1.0F, progress)) * (FRAMES - 1);
    }
}

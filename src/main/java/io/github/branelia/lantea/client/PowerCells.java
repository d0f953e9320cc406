package io.github.branelia.lantea.client;

import net.minecraft.client.gui.GuiGraphics;

/** A capacity bar: a faint track with the fill clipped to the amount left. */
public final class PowerCells {
    public static final int ZPM = -15770;
    public static final int CRYSTAL = -26064;
    public static final int NODES = -10831627;
    private static final int LOW = -38310;
    private static final int TRACK = 0x33FFFFFF;

    private PowerCells() {}

    /**
     * Draws one bar between {@code x0} and {@code x1}, its fill rounded to whole pixels and at
     * least one pixel wide while anything is left. The colours fade with {@code alpha}.
     */
    public static void draw(final GuiGraphics graphics, final int x0, final int x1, final int y, final int height,
            final double fraction, final int colour, final float alpha) {
        // The fraction is clamped to 0..1, so out-of-range input never draws past the track.
        final double shown = Math.max(0.0, Math.min(1.0, fraction));
        graphics.fill(x0, y, x1, y + height, faded(TRACK, alpha));
        // On a 100-pixel bar, 0.5 fills 50 pixels. 0.004 rounds to 0 but is still drawn 1 pixel
        // wide.
        final int filled = shown <= 0.0 ? 0 : Math.max(1, (int) Math.round((x1 - x0) * shown));
        // Below 10% the fill switches to the low colour.
        graphics.fill(x0, y, x0 + filled, y + height, faded(shown < 0.1 ? LOW : colour, alpha));
    }

    private static int faded(final int colour, final float alpha) {
        // Only the colour's own alpha is scaled. TRACK's 0x33 (51) at alpha 0.5 becomes 26.
        final int a = Math.round((colour >>> 24 & 0xFF) * Math.max(0.0F, Math.min(1.0F, alpha)));
        return a << 24 | colour & 0xFFFFFF;
    }
}

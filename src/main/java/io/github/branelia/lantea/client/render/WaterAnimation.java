package io.github.branelia.lantea.client.render;

/**
 * Frame selection, atlas mapping and ripple height for the animated water sprite.
 */
final class WaterAnimation {
    static final int FRAMES = 64;

    /** Ticks for one run through all frames. */
    static final double PERIOD_TICKS = 80.0;

    static final double HORIZON_PERIOD_TICKS = 233.33333333333331;

    private WaterAnimation(
    ) {
    }

    static Frame frame(double tick, long surface_seed) {
        return frame(tick, surface_seed, PERIOD_TICKS);
    }

    static Frame frame(double tick, long surface_seed, double period_ticks) {
        // Java's % keeps the sign of the dividend, so a negative tick gives a negative phase. The
        // next step folds it into [0, period).
        double phase = tick % period_ticks;

        if (phase < 0
        ) {
            phase += period_ticks;
        }
        double shared_position = phase / period_ticks * FRAMES;
        // The seed shifts each surface's starting frame.
        double shuffled_position = shared_position + (surface_seed & (FRAMES - 1)
        );

        if (shuffled_position >= FRAMES
        ) {
            shuffled_position -= FRAMES;
        }
        int current = (int)shuffled_position;
        int next = (current + 1) % FRAMES;
        int progress =
            (int) Math.round((shuffled_position - current) * 4096.0);

        return new Frame(current, next, progress);
    }

    /** Maps a frame's local u into the 8x8 atlas, inset from the frame's edges. */
    static float u(int row, float base_u) {
        return (row % 8 * 256 + 2.5F + 251.0F * base_u) / 2048.0F;
    }

    static float v(int row, float base_v) {
        return (row / 8 * 256 + 2.5F + 251.0F * base_v) / 2048.0F;
    }

    /** Ripple height at a point on the surface, fading out towards radius 1. */
    static double depth(double surface_u, double surface_v, double tick) {
        double radius = Math.sqrt(surface_u * surface_u + surface_v * surface_v);
        double cyclic_tick = tick % PERIOD_TICKS / PERIOD_TICKS * Math.PI * 2;
        double swell = Math.max(0, 1 - radius * radius);
        double ripple =
            radius * 24 + 0.6 * Math.sin((surface_u * 13 + surface_v * 9 + cyclic_tick)) - cyclic_tick * 2;

        return 0.016 * swell * Math.sin(ripple);
    }

    record Frame(int current, int next, int blend
    ) {
    }
}

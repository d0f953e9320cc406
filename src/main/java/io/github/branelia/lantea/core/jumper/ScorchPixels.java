/*
 * Paints a 40 by 40 ARGB scorch mark whose pixels repeat for the same variant, because the random
 * stream is seeded from the variant. Five sine waves make the burnt edge wobble with angle, and
 * two multiplied sines push ragged rays past it. Per-pixel noise thins the fringe and scatters
 * rare embers in the core.
 */
package io.github.branelia.lantea.core.jumper;

import java.util.SplittableRandom;

public final class ScorchPixels {
    public static final int VARIANTS = 8;
    public static final int SIZE = 40;

    private static final int CORE = rgb(0.035, 0.028, 0.024);
    private static final int SOOT = rgb(0.070, 0.060, 0.055);
    private static final int EMBER = rgb(0.320, 0.090, 0.030);

    private ScorchPixels() {
    }

    public static int[] argb(int variant) {
        SplittableRandom random = new SplittableRandom(377_028L + variant * 7_919L);

        double[] amp = new double[5];
        double[] phase = new double[5];
        int[] waves = {3, 5, 7, 11, 17};
        for (int i = 0; i < waves.length; i++) {
            amp[i] = 0.03 + random.nextDouble() * 0.06;
            phase[i] = random.nextDouble() * Math.PI * 2;
        }
        double rays1 = random.nextDouble() * 6;
        double rays2 = random.nextDouble() * 6;

        int[] pixels = new int[SIZE * SIZE];
        double middle = SIZE / 2.0 - 0.5;
        for (int py = 0; py < SIZE; py++) {
            for (int px = 0; px < SIZE; px++) {
                // This draw happens before the border skip, so each pixel takes exactly one value
                // from the stream. Moving it would change the noise of every later pixel.
                double noise = random.nextDouble();

                // The one-pixel border stays 0, fully transparent.
                if (px == 0 || py == 0 || px == SIZE - 1 || py == SIZE - 1) {
                    continue;
                }

                // The scale makes 1 equal half the width, measured from the centre at 19.5.
                double dx = (px - middle) / (SIZE / 2.0);
                double dy = (py - middle) / (SIZE / 2.0);
                double r = Math.hypot(dx, dy);
                double a = Math.atan2(dy, dx);

                double edge = 0.55;
                for (int i = 0; i < waves.length; i++) {
                    edge += amp[i] * Math.sin(waves[i] * a + phase[i]);
                }
                double rays = Math.max(0, Math.sin(9 * a + rays1) * Math.sin(14 * a + rays2));
                double reach = edge + 0.35 * rays;

                double alpha = 0;
                if (r < reach) {
                    alpha = 0.45;
                }
                if (r < edge) {
                    alpha = 0.75;
                }
                if (r < edge * 0.55) {
                    alpha = 0.95;
                }
                if (r < reach && noise < 0.18) {
                    alpha *= 0.5;
                }
                // Outside the edge, noise below 0.35 clears the ray fringe entirely.
                if (r > edge && noise < 0.35) {
                    alpha = 0;
                }

                // Rounds to quarters: 0.45 becomes 0.5, 0.75 stays, 0.95 becomes 1.0, and a halved
                // 0.375 becomes 0.5.
                alpha = Math.round(alpha * 4) / 4.0;
                if (alpha <= 0) {
                    continue;
                }

                int colour = r > edge * 0.55 ? SOOT : CORE;
                if (r < edge * 0.45 && noise > 0.965) {
                    colour = EMBER;
                    alpha = 1;
                }

                pixels[py * SIZE + px] = ((int) Math.round(alpha * 255) << 24) | colour;
            }
        }
        return pixels;
    }

    private static int rgb(double red, double green, double blue) {
        return (byteOf(red) << 16) | (byteOf(green) << 8) | byteOf(blue);
    }

    private static int byteOf(double share) {
        return (int) Math.round(Math.max(0, Math.min(1, share)) * 255);
    }
}

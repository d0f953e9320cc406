package io.github.branelia.lantea.core.chair;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Random;

/**
 * Seeded, deterministic packing of nucleons into a tight cluster, and a seeded
 * choice of which of them are protons.
 */
public final class NucleusPacking {
    /**
     * Each step first shrinks every point by 1% toward the centre, then resolves overlaps.
     */
    private static final int STEPS = 400;
    private static final double PULL = 0.99;

    private NucleusPacking() {
    }

    /**
     * Pack {@code count} points into a blob: every step pulls all points toward
     * the centre and pushes apart any two closer than one unit. The result is
     * centred on the origin and sorted by distance from it.
     */
    public static double[][] pack(int count, long seed) {
        // The same seed and count always give the same layout.
        Random random = new Random(seed);
        double[][] p = new double[count][3];
        for (double[] point : p) {
            for (int axis = 0; axis < 3; axis++) {
                // Points start inside a unit cube centred on the origin.
                point[axis] = random.nextDouble() - 0.5;
            }
        }
        // Pushes are collected first and applied afterwards, so every point reacts to the same
        // snapshot and the result does not depend on iteration order.
        double[][] push = new double[count][3];
        for (int step = 0; step < STEPS; step++) {
            for (double[] point : p) {
                for (int axis = 0; axis < 3; axis++) {
                    point[axis] *= PULL;
                }
            }
            for (int a = 0; a < count; a++) {
                Arrays.fill(push[a], 0);
                for (int b = 0; b < count; b++) {
                    if (a == b) {
                        continue;
                    }
                    double dx = p[a][0] - p[b][0];
                    double dy = p[a][1] - p[b][1];
                    double dz = p[a][2] - p[b][2];
                    // The floor keeps the later division finite.
                    double distance = Math.max(0.001, Math.sqrt(dx * dx + dy * dy + dz * dz));
                    if (distance < 1) {
                        // The offset dx*f has length (1 - d)/2, half the overlap. Two points at d
                        // = 0.6 each move 0.2 and end one unit apart, ignoring the other points.
                        double f = (1 - distance) * 0.5 / distance;
                        push[a][0] += dx * f;
                        push[a][1] += dy * f;
                        push[a][2] += dz * f;
                    }
                }
            }
            for (int a = 0; a < count; a++) {
                for (int axis = 0; axis < 3; axis++) {
                    p[a][axis] += push[a][axis];
                }
            }
        }
        double[] mean = new double[3];
        for (double[] point : p) {
            for (int axis = 0; axis < 3; axis++) {
                mean[axis] += point[axis] / count;
            }
        }
        for (double[] point : p) {
            for (int axis = 0; axis < 3; axis++) {
                point[axis] -= mean[axis];
            }
        }
        // Sorted innermost first, after centring.
        Arrays.sort(p, Comparator.comparingDouble(NucleusPacking::radius));
        return p;
    }

    /**
     * Which of the {@code protons + neutrons} particles are protons: exactly
     * {@code protons} of them, shuffled with a generator seeded from {@code seed}.
     */
    public static boolean[] protons(int protons, int neutrons, long seed) {
        // protons must lie in 0..protons+neutrons, or Arrays.fill throws.
        boolean[] kinds = new boolean[protons + neutrons];
        Arrays.fill(kinds, 0, protons, true);
        // The seed is mixed so that passing the same seed as pack() does not replay pack's random
        // sequence.
        Random random = new Random(seed * 31L + 7L);
        // A Fisher–Yates shuffle: every arrangement is equally likely and exactly protons entries
        // stay true.
        for (int i = kinds.length - 1; i > 0; i--) {
            int j = random.nextInt(i + 1);
            boolean swap = kinds[i];
            kinds[i] = kinds[j];
            kinds[j] = swap;
        }
        return kinds;
    }

    /** A point's distance from the origin. */
    public static double radius(double[] p) {
        return Math.sqrt(p[0] * p[0] + p[1] * p[1] + p[2] * p[2]);
    }
}

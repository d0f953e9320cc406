package io.github.branelia.lantea.client.render;

import io.github.branelia.lantea.core.transit.KawooshProfile;

/**
 * The kawoosh surface, kept separate from the renderer.
 *
 * Points live in the gate plane coordinates: {across, up} is the radial position on the face,
 * depth how far out in front it stands. The profile's radius is swelled by two layers of
 * value noise and capped by {@link #spillLimit}.
 */
final class KawooshSurface {
    /**
     * The bound on how far the noise may swell or shrink the radius, as a fraction of it.
     */
    static final double MAX_SWELL = 0.7;

    private static final double BILLOWS = 0.55;
    private static final double FROTH = 2.4;
    private static final double BILLOW_SWELL = 1.05;
    private static final double FROTH_SWELL = 0.30;
    /** The billows' crawl through the noise per tick. */
    private static final double BILLOW_DRIFT = 0.05;
    /** The froth's crawl through the noise per tick. */
    private static final double FROTH_DRIFT = 0.12;
    /** How much stronger the swell gets as the water falls. */
    private static final double FALL_CHURN = 0.6;
    /** How far the billows are shifted through the noise over the fall. */
    private static final double BILLOW_RUSH = 1.2;
    /** How far the froth is shifted through the noise over the fall. */
    private static final double FROTH_RUSH = 3.0;

    /**
     * How far past the rim radius the surface may climb, as a fraction of the rim radius.
     */
    static final double SPILL = 0.35;

    /**
     * The depth over which the spill climb grows to its full amount, as a multiple of the rim
     * radius.
     */
    static final double SPILL_DEPTH = 1.5;

    private KawooshSurface() {
    }

    /**
     * The surface point for one dome sample.
     *
     * @param fraction fraction of the frontier's length in depth: 0 is the rim plane, 1 the tip.
     * @param angle angle around, with 0 running along the across direction.
     */
    static Point sample(KawooshProfile profile, double fraction, double angle, double ticks, long seed) {
        double length = profile.length(ticks);
        double depth = length * fraction;
        double radius = profile.radius(depth, ticks);
        // A collapsed radius gives a point on the axis with no noise, and keeps the division by
        // radius below away from zero.
        if (radius <= 0.0) {
            return new Point(0.0, 0.0, depth);
        }
        double across = radius * Math.cos(angle);
        double up = radius * Math.sin(angle);
        double falling = profile.falling(ticks);
        // Noise strength is 0 at the rim plane and reaches half by fraction 0.18. It rises to full
        // between 0.3 and 0.8, and the fall scales it by up to 1.6. For example, fraction 0.18
        // with falling 0 gives 0.5.
        double strength = smooth(fraction / 0.18) * (0.5 + 0.5 * smooth((fraction - 0.3) / 0.5))
                * (1.0 + FALL_CHURN * falling);
        double billows = fbm(across * BILLOWS, up * BILLOWS,
                depth * BILLOWS - ticks * BILLOW_DRIFT + BILLOW_RUSH * falling, seed);
        // seed + 1 keeps the froth from repeating the billows' pattern. The time drift and the
        // fall rush slide both layers along depth.
        double froth = fbm(across * FROTH, up * FROTH,
                depth * FROTH - ticks * FROTH_DRIFT + FROTH_RUSH * falling, seed + 1L);
        // Each fbm lies in [-0.5, 0.5), so the raw swell is at most strength × 0.675 in size. It
        // can pass MAX_SWELL once strength exceeds about 1.04.
        double swell = strength * (BILLOW_SWELL * billows + FROTH_SWELL * froth);
        // Before the spill cap, scale stays in [0.3, 1.7].
        double scale = 1.0 + Math.max(-MAX_SWELL, Math.min(MAX_SWELL, swell));
        // The cap applies after the clamp, and can pull the point inside the profile's own radius
        // where that radius exceeds the limit.
        scale = Math.min(scale, spillLimit(profile, depth) / radius);
        return new Point(across * scale, up * scale, depth);
    }

    /**
     * The largest radius the surface may reach at the given depth.
     */
    static double spillLimit(KawooshProfile profile, double depth) {
        // This equals the rim radius at depth 0 and 1.35 rim radii from SPILL_DEPTH rim radii out.
        // With rim radius 2, depth 1.5 gives 2 × (1 + 0.35 × 0.5) = 2.35.
        return profile.rimRadius() * (1.0 + SPILL * smooth(depth / (SPILL_DEPTH * profile.rimRadius())));
    }

    /**
     * A clamped smoothstep: 0 at or below 0, 1 at or above 1, and 0.5 at 0.5.
     */
    static double smooth(double t) {
        t = Math.max(0.0, Math.min(1.0, t));
        return t * t * (3.0 - 2.0 * t);
    }

    /**
     * Three octaves with weight {@code 0.5^octave}, in rising scale order, normalised to the
     * weight sum.
     */
    private static double fbm(double x, double y, double z, long seed) {
        double sum = 0;
        double weight = 1;
        double total = 0;
        for (int octave = 0; octave < 3; octave++) {
            // Frequencies are 1, 2 and 4, with weights totalling 1.75. The octave * 17 shift on x
            // keeps octaves that share a seed from lining up.
            sum += weight * (noise(x * (1 << octave) + octave * 17, y * (1 << octave),
                    z * (1 << octave), seed) - 0.5);
            total += weight;
            weight *= 0.5;
        }
        return sum / total;
    }

    private static double noise(double x, double y, double z, long seed) {
        // floor rather than a cast, so negative coordinates land on the lower lattice cell.
        int ix = (int) Math.floor(x);
        int iy = (int) Math.floor(y);
        int iz = (int) Math.floor(z);
        // A quintic fade, whose slope and curvature vanish at lattice points, so neighbouring
        // cells join without creases.
        double fx = fade(x - ix);
        double fy = fade(y - iy);
        double fz = fade(z - iz);
        double x00 = lerp(fx, lattice(ix, iy, iz, seed), lattice(ix + 1, iy, iz, seed));
        double x10 = lerp(fx, lattice(ix, iy + 1, iz, seed), lattice(ix + 1, iy + 1, iz, seed));
        double x01 = lerp(fx, lattice(ix, iy, iz + 1, seed), lattice(ix + 1, iy, iz + 1, seed));
        double x11 = lerp(fx, lattice(ix, iy + 1, iz + 1, seed), lattice(ix + 1, iy + 1, iz + 1, seed));
        return lerp(fz, lerp(fy, x00, x10), lerp(fy, x01, x11));
    }

    private static double lattice(int x, int y, int z, long seed) {
        // Long arithmetic wraps modulo 2^64. The xor-shift rounds spread high bits into the low
        // bits read below.
        long h = seed * -7046029254386353131L + x * -4658895280553007687L
                + y * -7723592293110705685L + z * -2960836687051489901L;
        h = (h ^ (h >>> 30)) * -4658895280553007687L;
        h = (h ^ (h >>> 27)) * -7723592293110705685L;
        h = h ^ (h >>> 31);
        // The low 24 bits over 2^24, so values lie in [0, 1).
        return (h & 0xFFFFFFL) / 16777216.0;
    }

    private static double fade(double t) {
        return t * t * t * (t * (t * 6 - 15) + 10);
    }

    private static double lerp(double t, double a, double b) {
        return a + (b - a) * t;
    }

    /**
     * One point of the surface in gate plane coordinates: {@code across} along the gate plane,
     * {@code up} from the centre, {@code depth} out front.
     */
    record Point(double across, double up, double depth) {}
}

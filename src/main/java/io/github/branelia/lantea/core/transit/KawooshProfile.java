package io.github.branelia.lantea.core.transit;

import java.util.ArrayList;
import java.util.List;

/**
 * The motion and shape of the kawoosh.
 *
 * <p>A kawoosh flashes forward, holds, and falls back. The shape is a surface
 * of revolution around the horizontal gate axis: a column standing from the
 * rim, flaring out to the rim at the horizon and rounding off at the tip.
 * Both {@link #length} and {@link #radius} describe it, and
 * {@link #contains} and {@link #cellsInside} are built on them.</p>
 *
 * <p>The seed spreads the timing and the proportions by a few percent only:
 * enough that no two openings share a timing, narrow enough that every
 * moment still reads as a kawoosh. A seed of zero leaves every proportion
 * un-varied.</p>
 *
 * <p>All lengths are in blocks and all times in ticks.</p>
 */
public record KawooshProfile(int durationTicks, double maxLength, double rimRadius, long seed) {

    /**
     * Timeline, as fractions of the duration: the jet grows until
     * {@code EXPAND_END}, holds until {@code HOLD_END}, then falls back. The
     * seed varies both boundaries slightly. {@code FALL_START} is where the
     * fall curve stops easing in and turns linear.
     */
    static final double EXPAND_END = 0.30;
    static final double HOLD_END = 0.40;
    /**
     * FALL_START is a fraction of the fall phase, not of the whole duration as the two boundaries
     * above are.
     */
    static final double FALL_START = 0.20;

    /** The narrow neck of the jet, as a fraction of the rim radius. */
    static final double NECK = 0.56;

    /** The widest the grown column gets, as a fraction of the rim radius. */
    static final double FRONT = 0.74;

    /**
     * How deep the flare out to the rim reaches, as a fraction of the rim
     * radius. It draws in as the jet falls back.
     */
    static final double FUNNEL = 0.6;

    /** How far the linear part of the fall curve lags behind its share. */
    static final double LIP = 0.10;

    /** The share of the length over which the tip rounds off. */
    static final double TIP = 0.25;

    /** How much the column away from the rim thins as the jet falls back. */
    static final double FALL_SHRINK = 0.6;

    /** Strength of the surface wobble. */
    static final double SURFACE = 0.13;

    /** How far the seed may move each proportion, either way. */
    static final double VARIATION = 0.06;

    public KawooshProfile {
        if (durationTicks <= 0 || maxLength <= 0.0 || rimRadius <= 0.0) {
            throw new IllegalArgumentException(
                    "a kawoosh needs a positive duration, length and radius");
        }
    }

    /** An unseeded profile: exactly the un-varied one. */
    public KawooshProfile(int durationTicks, double maxLength, double rimRadius) {
        this(durationTicks, maxLength, rimRadius, 0L);
    }

    /** Whether the event is still within its duration. */
    public boolean active(double ageTicks) {
        // Half-open: age 0 is active, and an age equal to the duration is not.
        return ageTicks >= 0.0 && ageTicks < durationTicks;
    }

    /** The furthest any seed can make the jet reach. */
    public double longestReach() {
        // Upper bound of tipLength, since vary never exceeds 1 + VARIATION.
        return maxLength * (1.0 + VARIATION);
    }

    /** This opening's length at its peak. */
    public double tipLength() {
        return maxLength * vary(1);
    }

    /**
     * Depth from the horizon to the jet's tip at this age, in blocks:
     * growing, holding, then falling back. Inactive gates have no jet.
     */
    public double length(double ageTicks) {
        if (!active(ageTicks)) {
            return 0.0;
        }
        double share = ageTicks / durationTicks;
        double expandEnd = expandEnd();
        if (share < expandEnd) {
            // Eases out: quick at first, slowing toward the peak.
            double left = 1.0 - share / expandEnd;
            return tipLength() * (1.0 - left * left);
        }
        double holdEnd = holdEnd();
        if (share < holdEnd) {
            return tipLength();
        }
        // Maps the fall phase onto 0..1, so the length reaches 0 as the age nears the duration.
        return tipLength() * (1.0 - fallen((share - holdEnd) / (1.0 - holdEnd)));
    }

    /**
     * Portion of the jet that has fallen back to the horizon: nothing until
     * the hold ends, everything by the end of the duration.
     */
    public double falling(double ageTicks) {
        // There is no active check: a negative age yields 0, and an age past the duration is
        // clamped to a full fall of 1.
        double share = ageTicks / durationTicks;
        double holdEnd = holdEnd();
        if (share <= holdEnd) {
            return 0.0;
        }
        return fallen(Math.min(1.0, (share - holdEnd) / (1.0 - holdEnd)));
    }

    /** The end of the growth phase for this seed. */
    private double expandEnd() {
        return EXPAND_END * vary(2);
    }

    private double holdEnd() {
        // The hold span has its own variation, so holdEnd always lies after expandEnd. With a 6%
        // spread it falls within about 0.376 to 0.424.
        return expandEnd() + (HOLD_END - EXPAND_END) * vary(3);
    }

    /** The fall curve: eases in, then falls at a steady rate, reaching 1 at the end. */
    private static double fallen(double shape) {
        // Both pieces have the same value and slope at FALL_START: 0.2 * 0.2 / 0.4 = 0.1 = 0.2 -
        // LIP, and both rise at a slope of 1.
        double curve = shape < FALL_START
                ? shape * shape / (2.0 * FALL_START)
                : shape - LIP;
        // Dividing by 1 - LIP makes a shape of 1 give exactly 1.
        return Math.min(1.0, curve / (1.0 - LIP));
    }

    /**
     * Radius of the surface of revolution around the jet axis at this depth,
     * or 0 outside the current length.
     */
    public double radius(double depth, double ageTicks) {
        double liveLength = length(ageTicks);
        if (liveLength <= 0.0 || depth < 0.0 || depth > liveLength) {
            return 0.0;
        }
        double fraction = depth / liveLength;
        double share = ageTicks / durationTicks;

        double neck = NECK * vary(4);
        double front = FRONT * vary(5);
        // While the jet is still growing, the column only widens as it nears
        // its full length; once grown it keeps its full shape.
        final double settleAt = expandEnd();
        // Until the jet is 60% grown, the column stays at neck width. It widens fully only as the
        // length reaches the peak.
        double rooted = share >= settleAt ? 1.0 : smoothstep(0.6, 1.0, liveLength / tipLength());
        // The widening runs from 15% to 70% of the live length. Nearer the horizon, the width
        // stays at the neck.
        double width = neck + (front - neck) * rooted * smoothstep(0.15, 0.7, fraction);

        // Near the horizon the jet flares out to the full rim radius; the
        // flare draws in as the jet falls back.
        double falling = falling(ageTicks);
        // The floor of 0.1 keeps pinchDepth above zero. With equal edges, smoothstep would divide
        // zero by zero at the horizon.
        double pinchDepth = FUNNEL * vary(6) * rimRadius * Math.max(0.1, 1.0 - falling);
        double pinch = 1.0 - smoothstep(0.0, pinchDepth, depth);
        // At depth 0 pinch is 1, so the radius there equals rimRadius.
        width += (1.0 - width) * pinch;
        // Round off the tip.
        if (fraction > 0.75) {
            // The 0.75 above equals 1 - TIP. Over that last quarter, lowered runs from 0 to 1,
            // giving a quarter ellipse that closes to 0 at the tip.
            double lowered = ((fraction - 1.0) + TIP) / TIP;
            width *= Math.sqrt(Math.max(0.0, 1.0 - square(lowered)));
        }
        // The shrink is weighted by 1 - pinch so the flare at the rim stays full. A fully fallen
        // column away from the flare keeps 40% of its width.
        width *= 1.0 - FALL_SHRINK * falling * (1.0 - pinch);
        return rimRadius * width;
    }

    /** A seeded multiplier close to 1 for one proportion; 1 when unseeded. */
    private double vary(int component) {
        if (seed == 0L) {
            return 1.0;
        }
        // Each proportion uses its own component index. Reusing an index would tie two proportions
        // to the same multiplier.
        long mixed = seed * -7046029254386353131L + component * -3335678366873096957L;
        mixed = (mixed ^ (mixed >>> 32)) * -4658895280553007687L;
        mixed = mixed ^ (mixed >>> 29);
        // The low 24 bits map to [-1, 1], so the multiplier stays within [0.94, 1.06].
        double unit = ((mixed & 0xFFFFFFL) / (double) 0xFFFFFF) * 2.0 - 1.0;
        return 1.0 + VARIATION * unit;
    }

    /**
     * A unit cell of the kawoosh: horizontal offset from the jet's axis,
     * height index, and depth toward the horizon.
     */
    public record Cell(int across, int up, int depth) {}

    /**
     * The cells that lie inside the jet at this age, found with the same
     * {@link #contains} test used for a single point.
     */
    public List<Cell> cellsInside(double ageTicks, double gateHeight) {
        double liveLength = length(ageTicks);
        if (liveLength <= 0.0) {
            return List.of();
        }
        List<Cell> cells = new ArrayList<>();
        // The scan box bounds the rim circle: columns out to the rim radius, and rows from one
        // radius below the gate height to one above it.
        int half = (int) Math.ceil(rimRadius);
        int bottom = (int) Math.floor(gateHeight - rimRadius);
        int top = (int) Math.ceil(gateHeight + rimRadius);
        // The bound is inclusive so the partial cell at the tip is tested. Past the live length,
        // radius returns 0.
        for (int depth = 0; depth <= (int) Math.ceil(liveLength); depth++) {
            for (int up = bottom; up < top; up++) {
                for (int across = -half; across <= half; across++) {
                    // At the horizon, the point at the cell's centre height is tested against the
                    // rim disc. Deeper cells use the cube test.
                    boolean covered = depth == 0
                            ? contains(Math.hypot(across, up + 0.5 - gateHeight), 0.0, ageTicks)
                            : touches(across, up, depth, ageTicks, gateHeight);
                    if (covered) {
                        cells.add(new Cell(across, up, depth));
                    }
                }
            }
        }
        return List.copyOf(cells);
    }

    /**
     * Whether a unit cube intersects the current kawoosh, sampled at five
     * depths through the cube from its point nearest the axis.
     */
    private boolean touches(int across, int up, int depth, double ageTicks, double gateHeight) {
        // Columns are centred on integer offsets and rows on up + 0.5. Subtracting 0.5 gives the
        // cube's nearest approach to the axis, floored at 0 for cubes the axis passes through.
        double globalWidth = Math.max(Math.abs(across) - 0.5, 0.0);
        double globalHeight = Math.max(Math.abs(up + 0.5 - gateHeight) - 0.5, 0.0);
        double radius = Math.hypot(globalWidth, globalHeight);
        // The samples are at -0.5, -0.25, 0, 0.25 and 0.5. Quarter steps are exact in binary, so
        // the last sample is reached.
        for (double offset = -0.5; offset <= 0.5; offset += 0.25) {
            if (contains(radius, depth + offset, ageTicks)) {
                return true;
            }
        }
        return false;
    }

    /** Whether a point at this distance from the axis lies inside the jet. */
    public boolean contains(double distanceFromAxis, double depth, double ageTicks) {
        double radius = radius(depth, ageTicks);
        // The radius check keeps a point on the axis from counting where the jet has no radius,
        // since 0 <= 0 would hold there.
        return radius > 0.0 && distanceFromAxis <= radius;
    }

    /**
     * The surface of one opening: a multiplier on the base radius made of
     * travelling waves whose phases come from the seed.
     *
     * <p>The waves are engaged gradually along the jet, so the surface is
     * smooth at the horizon and roughest further out.</p>
     *
     * @param angle azimuth around the jet axis
     * @param share fraction along the live jet, 0 at the horizon, 1 at the tip
     * @param depth blocks along the jet
     * @param ageTicks live age, so the shape creeps rather than flickers
     * @return a multiplier close to 1, applied to the base radius
     */
    public static double wobble(double angle, double share, double depth, double ageTicks, long seed) {
        double fast = 0.42 * Math.sin(3.0 * angle + phase(seed, 1) + 1.1 * depth - 0.95 * ageTicks)
                + 0.26 * Math.sin(5.0 * angle + phase(seed, 2) + 2.3 * depth - 1.5 * ageTicks)
                + 0.16 * Math.sin(8.0 * angle + phase(seed, 3) + 3.9 * depth - 2.2 * ageTicks)
                + 0.10 * Math.sin(13.0 * angle + phase(seed, 4) + 6.3 * depth - 3.0 * ageTicks)
                + 0.06 * Math.sin(21.0 * angle + phase(seed, 5) + 9.7 * depth - 3.9 * ageTicks);
        // A few large slow lumps on top of the faster waves.
        double lumps = 0.35 * Math.sin(2.0 * angle + phase(seed, 6) + 0.7 * depth - 0.6 * ageTicks)
                * Math.sin(4.0 * angle - phase(seed, 7) + 1.9 * depth - 1.1 * ageTicks);
        // Engagement is 0 at the horizon, 0.13 * 0.55 once share passes 0.12, and the full 0.13
        // beyond 0.8.
        double engaged = 0.13 * smoothstep(0.0, 0.12, share)
                * (0.55 + 0.45 * smoothstep(0.35, 0.8, share));
        // The fast amplitudes sum to 1.0 and the lumps reach 0.35, so the multiplier stays within
        // about 1 +/- 0.18.
        return 1.0 + engaged * (fast + lumps);
    }

    /** A per-component phase in [0, 2pi), spread by the seed. */
    private static double phase(long seed, int component) {
        long mixed = seed * -7046029254386353131L + component * -4658895280553007687L;
        mixed = mixed ^ (mixed >>> 31);
        // The low 16 bits over 65536 give a value below 1, so the phase never reaches 2pi.
        return ((mixed & 0xFFFF) / (double) 0x10000) * Math.PI * 2.0;
    }

    private static double smoothstep(double edge0, double edge1, double x) {
        // Needs edge0 to differ from edge1. The clamp holds the result within [0, 1] for x outside
        // the edges.
        double t = Math.max(0.0, Math.min(1.0, (x - edge0) / (edge1 - edge0)));
        return t * t * (3.0 - 2.0 * t);
    }

    private static double square(double value) {
        return value * value;
    }
}

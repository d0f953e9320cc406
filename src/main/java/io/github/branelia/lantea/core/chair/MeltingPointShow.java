package io.github.branelia.lantea.core.chair;

/**
 * The computed part of the quark-gluon-plasma show: two heavy nuclei meet at
 * the centre, melt into a flowing fireball, cool and freeze out.
 */
public final class MeltingPointShow
{
    private MeltingPointShow() {}

    public static final double SECONDS = 58.0;
    /**
     * 58 seconds at twenty ticks a second gives 1160 ticks.
     */
    public static final int TICKS = (int) Math.ceil(SECONDS * 20.0);

    /** When the two discs meet at the centre. */
    public static final double CROSS = 5.5;
    public static final double TURN = 8.0;
    public static final double TURNED = 11.0;
    public static final double MELT = 11.0;
    public static final double FLOW = 17.0;
    public static final double JET = 26.0;
    public static final double FREEZE = 34.0;
    public static final double HOLD = 44.0;
    public static final double RELEASE = 52.0;
    public static final double FADE = 55.5;

    public static final int NUCLEONS = 208;

    /** The impact parameter, as a fraction of a radius. */
    public static final double IMPACT = 0.85;

    /** The almond left by the impact: half-axes along and across it. */
    public static final double ALMOND_LONG = Math.sqrt(0.819375);
    /**
     * Both half-axes come from IMPACT. The overlap of two unit discs 0.85 apart is 1 − 0.425 =
     * 0.575 wide, and ALMOND_LONG is √(1 − 0.425²) = √0.819375 ≈ 0.905 long.
     */
    public static final double ALMOND_SHORT = 0.575;

    public static final double FLOW_STRENGTH = 0.16;

    /** How far apart the two discs begin, on the beam. */
    public static final double APART = 4.4;

    public static final Captions CAPTIONS = new Captions("lantea.melting_point", SECONDS,
        0.4, "discs",
        5.7, "through",
        11.3, "undone",
        17.3, "motion",
        26.3, "struck",
        34.3, "cooling",
        44.3, "held",
        49.6, "reading",
        54.2, "letting_go");

    // ─── The clock ───────────────────────────────────────────────────────────

    /** Show time, frozen once the hold begins. */
    public static double motion(double seconds)
    {
        // Everything read through this stops changing at 44 seconds.
        return Math.min(seconds, HOLD);
    }

    // ─── The two nuclei approaching ──────────────────────────────────────────

    /** Along the beam: the discs reach the centre at {@link #CROSS}. */
    public static double alongBeam(double seconds)
    {
        // −4.4 at zero and 0 at CROSS. It is not clamped, so it keeps going past the centre.
        return -APART + APART * seconds / CROSS;
    }

    /** How far the view has turned, from zero to one. */
    public static double turn(double seconds)
    {
        return smooth((seconds - TURN) / 3.0);
    }

    /** The share of the spectator nucleons still shown; they fade out after the crossing. */
    public static double spectatorsLeft(double seconds)
    {
        // Begins fading 1.5 seconds after the crossing, at 7 seconds.
        return 1.0 - smooth((seconds - CROSS - 1.5) / 3.0);
    }

    /** Whether a column of this nucleus overlaps the other disc. */
    public static boolean participates(double y, double z, double otherCentre)
    {
        double dy = y - otherCentre;
        // The discs have unit radius, and a column on the rim does not count.
        return dy * dy + z * z < 1.0;
    }

    // ─── The stages ──────────────────────────────────────────────────────────

    /** How far the nuclei have melted; it gives way once the flow sets in. */
    public static double melt(double seconds)
    {
        double t = motion(seconds);
        // Rises from 11 seconds and gives way after FLOW, at 17.
        return smooth((t - MELT) / 1.5) * (1.0 - smooth((t - FLOW) / 4.0));
    }

    /** How far the fireball has cooled. */
    public static double cooled(double seconds)
    {
        return smooth((motion(seconds) - FREEZE) / 4.0);
    }

    public static double held(double seconds)
    {
        return smooth((seconds - HOLD) / 2.5);
    }

    public static double released(double seconds)
    {
        return smooth((seconds - RELEASE) / 4.0);
    }

    /** The spray appears once the flow sets in and fades after the hold begins. */
    public static double sprayLeft(double seconds)
    {
        return smooth((motion(seconds) - FLOW) / 1.5)
            * (1.0 - smooth((seconds - HOLD) / 3.0));
    }

    // ─── The fire ────────────────────────────────────────────────────────────

    /** The almond's size in the reaction plane. */
    public static double inPlane(double seconds)
    {
        return size(seconds, ALMOND_SHORT + 0.55 * pushed(seconds));
    }

    /** The almond's size along its long axis. */
    public static double alongAlmond(double seconds)
    {
        return size(seconds, ALMOND_LONG + 0.2 * pushed(seconds));
    }

    /** How strongly the flow pushes in a direction: the almond has two axes, so the flow does too. */
    public static double flowWeight(double angle)
    {
        // 1.32 across the reaction plane, at π/2 and 3π/2, and 0.68 along it. flowWeightPeak must
        // match the 0.32.
        return 1.0 + 0.32 * Math.cos(2.0 * (angle - Math.PI / 2.0));
    }

    public static double flowWeightPeak()
    {
        return 1.32;
    }

    /**
     * The outward reach of something born at {@code born}, moving at
     * {@code speed}, on the show clock that stops at the hold.
     */
    public static double reach(double seconds, double born, double speed, double from)
    {
        double age = motion(seconds) - born;
        // Before it is born, it stays at from rather than moving backwards.
        return age <= 0.0 ? from : from + speed * age;
    }

    /** How far a track of this charge bends at this radius; straight inside 0.95. */
    public static double bend(double radius, int charge)
    {
        // The sign of the charge sets the direction. Charge one at radius 1.95 bends by 0.5.
        return charge * 0.5 * Math.max(0.0, radius - 0.95);
    }

    // ─── Easing ──────────────────────────────────────────────────────────────

    public static double smooth(double t)
    {
        return Captions.smooth(t);
    }

    private static double pushed(double seconds)
    {
        // Goes from 0 at MELT to 1 at 23 seconds.
        return clamp((motion(seconds) - MELT) / 12.0);
    }

    /** Shrinks towards a small size while held, then grows as it is released. */
    private static double size(double seconds, double grown)
    {
        // Blends towards 0.2 while held, then grows to as much as 3.2 times on release.
        double drawn = grown * (1.0 - held(seconds)) + 0.2 * held(seconds);

        return drawn * (1.0 + released(seconds) * 2.2);
    }

    private static double clamp(double t)
    {
        return t < 0.0 ? 0.0 : Math.min(t, 1.0);
    }
}

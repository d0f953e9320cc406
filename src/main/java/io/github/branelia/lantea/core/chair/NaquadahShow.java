package io.github.branelia.lantea.core.chair;

import java.util.List;

/**
 * What naquadah is at isotope level: a flight over the chart of nuclides, from
 * the valley of stability out to the island around 114 protons and 184
 * neutrons, and down into a single nucleus.
 */
public final class NaquadahShow
{
    private NaquadahShow() {}

    public static final double SECONDS = 47.0;
    /**
     * 47 seconds at twenty ticks a second gives 940 ticks.
     */
    public static final int TICKS = (int) Math.ceil(SECONDS * 20.0);

    public static final double LABELS = 5.4;

    public static final double SEA = 11.0;
    public static final double RISE = 18.4;
    public static final double DIVE = 24.0;
    public static final double SHELLS = 26.4;
    public static final double LATTICE = 31.8;
    public static final double NAQUADRIA = 38.6;
    public static final double SPLIT = 42.4;
    public static final double RETURN = 44.4;

    public static final int PROTONS = 114;

    public static final int NEUTRONS = 184;

    public static final int MAX_PROTONS = 130;
    public static final int MAX_NEUTRONS = 230;

    private static final int[] MAGIC = { 2, 8, 20, 28, 50, 82, 126 };

    // ─── Captions ────────────────────────────────────────────────────────────

    public record Stage(double at, String name)
    {
        public String titleKey()
        {
            return "lantea.naquadah_show." + this.name + ".title";
        }

        public String textKey()
        {
            return "lantea.naquadah_show." + this.name + ".text";
        }
    }

    public static final List<Stage> STAGES = List.of(
        new Stage(0.0, "chart"),
        new Stage(5.0, "ground"),
        new Stage(11.0, "sea"),
        new Stage(18.0, "island"),
        new Stage(24.0, "naquadah"),
        new Stage(31.0, "lattice"),
        new Stage(38.0, "naquadria"),
        new Stage(44.2, ""));

    /** The caption stage at this moment, or null when no caption is shown. */
    public static Stage stage(double seconds)
    {
        Stage current = null;

        for (Stage stage : STAGES)
            if (seconds >= stage.at()) current = stage;

        // The last stage to start wins, so STAGES must stay sorted by time. The unnamed final
        // stage ends the captions at 44.2 seconds.
        return current != null && !current.name().isEmpty() ? current : null;
    }

    public static double captionFade(double seconds)
    {
        Stage stage = stage(seconds);
        if (stage == null) return 0.0;

        // Found by record equality, which matches the stage itself since no two stages are equal.
        int index = STAGES.indexOf(stage);
        // A caption fades out ahead of the next stage, and the last one ahead of SECONDS.
        double next = index + 1 < STAGES.size() ? STAGES.get(index + 1).at() : SECONDS;

        return BridgeShow.smooth((seconds - stage.at()) / 0.6)
            * BridgeShow.smooth((next - seconds) / 0.5);
    }

    // ─── The chart ───────────────────────────────────────────────────────────

    /**
     * Where the stable nuclides run: roughly N = Z while the nucleus is light,
     * drifting above that as the nucleus grows.
     */
    public static double valley(double protons)
    {
        // At 114 protons: 114 + 0.0065 · 12996 ≈ 198.5 neutrons.
        return protons + 0.0065 * protons * protons;
    }

    /**
     * The part of the chart that is drawn: a band each side of the valley, and
     * an ellipse round the island.
     */
    public static boolean shown(int protons, int neutrons)
    {
        // The drawn ellipse centres on 116 protons, not PROTONS, with half-widths of 13 protons
        // and 24 neutrons.
        double z = (protons - (MAX_PROTONS - 14)) / 13.0;
        double n = (neutrons - NEUTRONS) / 24.0;

        return Math.abs(neutrons - valley(protons)) < 30.0 || z * z + n * n < 1.0;
    }

    /**
     * The height of the ground: a Gaussian band around the valley that falls
     * away past 83 protons, raised a little at the magic numbers.
     */
    public static double ground(int protons, int neutrons)
    {
        // The band widens with mass: 4.2 neutrons wide at 20 protons.
        double off = (neutrons - valley(protons)) / (3.0 + 0.06 * protons);
        // At 90 protons, this factor is e^−1 ≈ 0.37.
        double lead = protons <= 83 ? 1.0 : Math.exp(-Math.pow((protons - 83) / 7.0, 2.0));

        // The base height is 0.62, or 0.80 at a magic number, scaled down by 1 − Z / 400.
        return Math.exp(-off * off) * lead
            * (0.62 + (magic(protons, neutrons) ? 0.18 : 0.0))
            * (1.0 - protons / 400.0);
    }

    /** The island of stability: a hill centred on 114 protons and 184 neutrons. */
    public static double island(int protons, int neutrons)
    {
        double z = (protons - PROTONS) / 7.0;
        double n = (neutrons - NEUTRONS) / 13.0;

        return 0.78 * Math.exp(-(z * z + n * n) * 1.6);
    }

    /** Whether the proton count is magic or the neutron count is within one of a magic number. */
    private static boolean magic(int protons, int neutrons)
    {
        for (int m : MAGIC)
        {
            // Protons must match a magic number exactly, while neutrons may be off by one.
            if (Math.abs(protons - m) < 1 || Math.abs(neutrons - m) < 1.5) return true;
        }

        return false;
    }

    // ─── The diagram, in chart coordinates ───────────────────────────────────

    public static double rise(double seconds)
    {
        // Zero until RISE, then rises over 2.4 seconds.
        return seconds <= RISE ? 0.0 : StarMapTiming.overshoot((seconds - RISE) / 2.4);
    }

    /** How far the camera has flown across the chart. */
    public static double flight(double seconds)
    {
        return BridgeShow.smooth((seconds - SEA) / 7.0);
    }

    public static double zoom(double seconds)
    {
        double zoom = 1.0 + 0.75 * flight(seconds);
        // From 18 seconds, pulls the zoom towards 2.5 over six seconds.
        zoom += (2.5 - zoom) * BridgeShow.smooth((seconds - 18.0) / 6.0);
        double dive = BridgeShow.smooth((seconds - DIVE) / 2.6);

        // Squaring the dive makes it start slowly, ending at a zoom of 9.
        return zoom + (9.0 - zoom) * dive * dive;
    }

    /** How far the single nucleus has come into view after the dive. */
    public static double nucleus(double seconds)
    {
        return BridgeShow.smooth((seconds - DIVE - 0.2) / 2.2);
    }

    /** How far naquadria has turned unstable. */
    public static double unstable(double seconds)
    {
        return BridgeShow.smooth((seconds - NAQUADRIA) / 3.2);
    }
}

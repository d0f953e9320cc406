package io.github.branelia.lantea.core.chair;

/**
 * The computed part of the gravitational-wave show: two stars spiral inward,
 * merge and ring down, emitting quadrupole waves as they go.
 *
 * <p>The orbit and the strain are integrated once, at class loading, into a
 * table sampled every {@link #STEP} seconds, and every entry point reads that
 * table.
 */
public final class GravitationalWaveShow
{
    private GravitationalWaveShow() {}

    /** The length of the whole show, in seconds. */
    public static final double SECONDS = 66.0;

    /**
     * Twenty ticks a second: 66 seconds gives 1320 ticks.
     */
    public static final int TICKS = (int) Math.ceil(SECONDS * 20.0);

    /** How many times slower than life the inspiral is played. */
    public static final int SLOW = 90;

    /** How many times slower than life the ringdown tone is played. */
    public static final int RINGDOWN_SLOW = 300;

    /** The masses of the two stars and of the remnant they merge into. */
    public static final int HEAVY = 36;
    public static final int LIGHT = 29;
    public static final int MERGED = 62;

    // ─── Captions ────────────────────────────────────────────────────────────

    public static final double QUADRUPOLE = 7.5;
    public static final double STRAIN = 14.0;
    public static final double POLARISATION = 21.0;
    public static final double INSPIRAL = 28.0;
    public static final double QUIET = 50.5;
    public static final double LATTICE = 51.5;
    public static final double FADE = 64.8;

    // ─── The posed orbit ─────────────────────────────────────────────────────

    /** The show time at which the leading-order chirp would reach coalescence. */
    private static final double COALESCE = 44.0;

    /** The frequency at which the inspiral ends and the merger begins. */
    private static final double PEAK_HZ = 150.0;

    private static final double START_HZ = 24.6;

    /** The ringdown tone. */
    private static final double RINGDOWN_HZ = 250.0;
    private static final double RINGDOWN_DECAY = 0.004;

    private static final double START_STRAIN = 0.05;
    private static final double PEAK_STRAIN = 0.5;

    private static final double START_SEPARATION = 1.1;

    private static final double STEP = 1.0 / 120.0;

    /**
     * 120 samples a second plus two spare: 7920 + 2 = 7922. Reads past the end get the last
     * sample.
     */
    private static final int SAMPLES = (int) Math.ceil(SECONDS * 120.0) + 2;

    /** The accumulated orbital phase, in radians. */
    private static final float[] PHASE = new float[SAMPLES];

    /** The orbital separation. */
    private static final float[] SEPARATION = new float[SAMPLES];

    /** The orbital frequency, in hertz. */
    private static final float[] FREQUENCY = new float[SAMPLES];

    /** The two polarisations of the strain. */
    private static final float[] PLUS = new float[SAMPLES];
    private static final float[] CROSS = new float[SAMPLES];

    /** The show time, in seconds, at which the inspiral reaches the peak frequency. */
    public static final double MERGER;

    public static final Captions CAPTIONS = new Captions("lantea.gravitational_waves", SECONDS,
        0.0, "", 1.0, "binary",
        QUADRUPOLE, "quadrupole",
        STRAIN, "strain",
        POLARISATION, "polarisation",
        INSPIRAL, "inspiral",
        35.3, "chirp",
        43.8, "merger",
        48.3, "ringdown",
        53.0, "lattice",
        59.4, "galaxy");

    static {
        double phase = 0.0;
        double merger = 0.0;
        for (int i = 0; i < SAMPLES; i++) {
            double t = i * STEP;
            // A merger time of zero stands for "not merged yet". This works only because the first
            // sample is below PEAK_HZ.
            if (merger == 0.0) {
                // Hz at a time t before coalescence, from the leading-order chirp.
                double tau = Math.max(1.0e-6, (COALESCE - t) / SLOW);
                // At t = 0, tau = 44 / 90 ≈ 0.489, giving 34.4 · 0.409^0.375 ≈ 24.6 Hz, which is
                // START_HZ. So the strain starts at START_STRAIN and the separation at
                // START_SEPARATION. The cap at PEAK_HZ is what ends the inspiral.
                double hz = Math.min(PEAK_HZ, 34.4 * Math.pow(0.2 / tau, 3.0 / 8.0));
                // The sample that reaches the peak is still written as inspiral. The ringdown
                // starts at the next one.
                if (hz >= PEAK_HZ) merger = t;

                // The phase advances at half of hz, slowed by SLOW. Since the strain uses twice
                // the phase, the wave runs at hz / SLOW.
                phase += 2.0 * Math.PI * hz / SLOW / 2.0 * STEP;
                // The strain grows with the frequency as the orbit tightens.
                double strain = START_STRAIN * Math.pow(hz / START_HZ, 2.0 / 3.0);

                FREQUENCY[i] = (float) hz;
                PHASE[i] = (float) phase;
                // The separation follows the frequency by Kepler's law.
                SEPARATION[i] = (float) (START_SEPARATION * Math.pow(hz / START_HZ, -2.0 / 3.0));
                // The strain oscillates at twice the orbital phase.
                PLUS[i] = (float) (strain * Math.cos(2.0 * phase));
                CROSS[i] = (float) (strain * Math.sin(2.0 * phase));
            } else {
                // The ringdown: a single damped tone that carries on from the inspiral's phase.
                double since = t - merger;
                // The strain decays with a 1.2 s e-folding time. It ramps up from zero over the
                // first quarter second. The inspiral ends near 0.05 · (150 / 24.6)^(2/3) ≈ 0.17.
                double strain = PEAK_STRAIN * Math.exp(-since / 1.2) * Math.min(1.0, since / 0.25);
                // Starting from twice the last phase keeps the wave's phase continuous across the
                // merger.
                double wave = 2.0 * Math.PI * RINGDOWN_HZ / RINGDOWN_SLOW * since + 2.0 * phase;

                // The phase holds its last value from here on. FREQUENCY and SEPARATION are never
                // written here, so they stay zero after the merger.
                PHASE[i] = (float) phase;
                PLUS[i] = (float) (strain * Math.cos(wave));
                CROSS[i] = (float) (strain * Math.sin(wave));
            }
        }

        // Stays zero if the table never reaches PEAK_HZ, and then merged() is always false.
        MERGER = merger;
    }

    // ─── Sampled readings ────────────────────────────────────────────────────

    private static int sample(double seconds)
    {
        // Samples are floored, not interpolated. Negative times read sample 0.
        return (int) Math.max(0, Math.min(SAMPLES - 1, Math.floor(seconds / STEP)));
    }

    public static double phase(double seconds)
    {
        return PHASE[sample(seconds)];
    }

    public static double separation(double seconds)
    {
        return SEPARATION[sample(seconds)];
    }

    public static double frequency(double seconds)
    {
        return FREQUENCY[sample(seconds)];
    }

    /** The orbital period, in milliseconds. */
    public static double orbitMillis(double seconds)
    {
        double hz = frequency(seconds);
        // Two wave cycles make one orbit, so the period is 2 / hz seconds: 24.6 Hz gives about 81
        // ms. It returns zero after the merger, where FREQUENCY is zero.
        return hz <= 0.0 ? 0.0 : 2_000.0 / hz;
    }

    /** The plus polarisation of the strain; zero before the show starts. */
    public static double plus(double seconds)
    {
        // Sample 0 holds about 0.05, so this check is what keeps times before the start at zero.
        return seconds < 0.0 ? 0.0 : PLUS[sample(seconds)];
    }

    /** The cross polarisation of the strain; zero before the show starts. */
    public static double cross(double seconds)
    {
        return seconds < 0.0 ? 0.0 : CROSS[sample(seconds)];
    }

    // ─── Merger and ringdown ─────────────────────────────────────────────────

    /** Whether the two stars have become one. */
    public static boolean merged(double seconds)
    {
        return MERGER > 0.0 && seconds >= MERGER;
    }

    /** The decaying envelope of the ringdown; zero before the merger. */
    public static double ringing(double seconds)
    {
        // Uses the same 1.2 s decay as the table, but without its quarter-second ramp.
        return merged(seconds) ? Math.exp(-(seconds - MERGER) / 1.2) : 0.0;
    }

    /** The accumulated phase of the ringdown tone. */
    public static double ringPhase(double seconds)
    {
        // Zero before the merger. If MERGER is zero, this counts from the start of the show.
        return 2.0 * Math.PI * RINGDOWN_HZ / RINGDOWN_SLOW * Math.max(0.0, seconds - MERGER);
    }

    // ─── Easing ──────────────────────────────────────────────────────────────

    public static double smooth(double t) { return Captions.smooth(t); }
}

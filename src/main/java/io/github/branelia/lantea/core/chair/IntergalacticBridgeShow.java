package io.github.branelia.lantea.core.chair;

/**
 * The intergalactic bridge show on one clock. Every beat is a time in seconds from the start,
 * and every curve gives a fraction from zero to one for the seconds since the start.
 */
public final class IntergalacticBridgeShow {

    private IntergalacticBridgeShow() {
    }

    /** The length of the show in seconds. */
    public static final double SECONDS = 22;

    /** The length of the show in ticks, at 20 per second. */
    public static final int TICKS = (int) Math.ceil(SECONDS * 20);

    public static final double SUN = 1.80;
    public static final double BACK = 3.6;
    public static final double BACK_TIME = 2.8;
    public static final double PEGASUS = 4.6;
    public static final double MARK_PEGASUS = 6.0;
    public static final double MOUTH = 7.4;
    public static final double MOUTH_TIME = 2.0;
    public static final double IMAGE = 8.2;
    public static final double IMAGE_TIME = 2.6;
    public static final double TUNNEL = 8.8;
    public static final double TUNNEL_TIME = 2.4;
    public static final double MARK_INSIDE = 11.4;

    public static final double DIVE = 14.4;
    public static final double DIVE_TIME = 1.8;
    public static final double OUT = 17.2;
    public static final double OUT_TIME = 1.8;
    public static final double CLOSE = 19.2;
    public static final double FADE = 20.6;

    /** The largest scale reached during the dive. */
    public static final double DIVE_MAX = 9;

    /** The back beat, easing in from {@link #BACK} over {@link #BACK_TIME}. */
    public static double back(double seconds) {
        return smooth((seconds - BACK) / BACK_TIME);
    }

    /** The opening, easing in from {@link #MOUTH} and out over a second from {@link #CLOSE}. */
    public static double open(double seconds) {
        // Opens from 7.4 s to 9.4 s and closes from 19.2 s to 20.2 s.
        return smooth((seconds - MOUTH) / MOUTH_TIME) * (1 - smooth((seconds - CLOSE) / 1.0));
    }

    /** The image, easing in from {@link #IMAGE} over {@link #IMAGE_TIME}. */
    public static double image(double seconds) {
        return smooth((seconds - IMAGE) / IMAGE_TIME);
    }

    /** The tunnel forming, from {@link #TUNNEL} over {@link #TUNNEL_TIME}. */
    public static double tunnel(double seconds) {
        return smooth((seconds - TUNNEL) / TUNNEL_TIME);
    }

    /** The tunnel's visibility, fading out from just before {@link #CLOSE}. */
    public static double tunnelShown(double seconds) {
        // Fades from 19.0 s to 19.9 s.
        return 1 - smooth((seconds - CLOSE + 0.2) / 0.9);
    }

    /** The far end opening, once the tunnel has nearly formed, while the tunnel is shown. */
    public static double farOpen(double seconds) {
        // Works off the eased tunnel value, not the time. The tunnel passes 0.9 near 10.7 s, so
        // the far end is fully open by 11.2 s.
        return smooth((tunnel(seconds) - 0.9) / 0.1) * tunnelShown(seconds);
    }

    /** The larger root of {@code x^2 - r x - ring^2 = 0}. */
    public static double lens(double r, double ring) {
        // With no ring it equals r. r = 3 and ring = 2 give (3 + 5) / 2 = 4.
        return (r + Math.sqrt(r * r + 4 * ring * ring)) / 2;
    }

    /** The flow along the tunnel, starting part way through its forming, while the tunnel is shown. */
    public static double flow(double seconds) {
        // Starts at 10.48 s and is full at 11.28 s.
        return smooth((seconds - TUNNEL - 1.68) / 0.8) * tunnelShown(seconds);
    }

    /** The dive, in from {@link #DIVE} and back out from {@link #OUT}. */
    public static double dive(double seconds) {
        // In from 14.4 s to 16.2 s, back out from 17.2 s to 19.0 s.
        return smooth((seconds - DIVE) / DIVE_TIME) * (1 - smooth((seconds - OUT) / OUT_TIME));
    }

    /** The dive as a scale: 1 outside it, {@link #DIVE_MAX} at its deepest. */
    public static double diveScale(double seconds) {
        // Equal to 9 to the power of the dive, so the scale grows geometrically: 3 halfway, 9 at
        // full depth.
        return Math.exp(Math.log(DIVE_MAX) * dive(seconds));
    }

    /** The fade out from {@link #FADE}. */
    public static double vanish(double seconds) {
        // Fades from 20.6 s to 22.0 s, ending with the show.
        return 1 - smooth((seconds - FADE) / 1.4);
    }

    public static double smooth(double t) {
        // Values outside zero to one clamp to the ends, so every curve holds still before and
        // after its window.
        double c = Math.max(0, Math.min(1, t));
        return c * c * (3 - 2 * c);
    }
}

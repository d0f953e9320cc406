package io.github.branelia.lantea.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import io.github.branelia.lantea.core.chair.NearbyStars;
import io.github.branelia.lantea.core.heliopolis.Book;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import net.minecraft.client.Camera;
import net.minecraft.client.renderer.MultiBufferSource;

import org.joml.Vector3f;

/**
 * The galaxy holograms drawn above the dome: the turning Milky Way, and the meeting of Ida,
 * Sol and Kepler-452 with the threads that run from each of them to the middle.
 *
 * Particles are assigned a destination and gathered there on the age clock, so they run
 * backwards when the age runs back and scatter when the fade starts.
 */
final class HeliopolisGalaxy {
    private HeliopolisGalaxy() {}

    // =========================================================================
    // The Milky Way
    // =========================================================================

    private static final float RADIUS = 2.6f;
    private static final float LEAN = 0.38f;
    /**
     * Radians per clock unit. One full turn takes about 3590 clock units.
     */
    private static final double TURN = 0.0017500000000000003;
    private static final int MILKY_WAY_EVERY = 6;
    private static final int IDA_EVERY = 10;

    /** Mote kinds in the Milky Way, chosen by the colour of the hologram's star. */
    private static final int ARM = 0;
    private static final int BULGE = 1;
    private static final int KNOT = 2;
    private static final int HAZE = 3;
    private static final int MARK = 4;

    private static final float[][] MILKY_WAY = milkyWay();

    private static final Vector3f DARK = new Vector3f(1.6f, 3.2f, 1.8f);

    /** A mote of the given kind, resting at x, y, z in its own frame. */
    private static float[] mote(Random random, int what, float x, float y, float z) {
        float[] mote = HeliopolisAtom.dust(random, 4);
        mote[7] = what;
        mote[8] = x;
        mote[9] = y;
        mote[10] = z;
        return mote;
    }

    private static int kind(GalaxyHologram.Stars stars, int i) {
        // Tests run in this order: low green makes a knot even when red is also low, and only then
        // does red, then blue, decide.
        if (stars.g()[i] < 0.4f) return KNOT;
        if (stars.r()[i] < 0.3f) return HAZE;
        return stars.b()[i] > 0.95f ? ARM : BULGE;
    }

    private static float[][] milkyWay() {
        // Fixed seed, so every run builds the same motes.
        Random random = new Random(1947);
        GalaxyHologram.Stars stars = GalaxyHologram.MILKY_WAY.stars();
        List<float[]> motes = new ArrayList<>();
        for (int i = 0; i < stars.count(); i += MILKY_WAY_EVERY) {
            // The hologram's y goes into z, so the flat picture lies level before the lean is
            // applied.
            motes.add(mote(random, kind(stars, i), stars.x()[i] * RADIUS, stars.z()[i] * RADIUS, stars.y()[i] * RADIUS));
        }
        for (int i = 0; i < 40; i++) {
            Vector3f point = HeliopolisAtom.ball(random, 0.05);
            motes.add(mote(random, MARK, point.x, point.y, point.z));
        }
        return motes.toArray(new float[0][]);
    }

    /**
     * Direction from Gliese 667 C to the named star, at a shown distance that grows with the
     * logarithm of the real one.
     */
    private static Vector3f fromHeliopolis(String name) {
        Vector3f heliopolis = galactic("Gliese 667 C");
        Vector3f way = galactic(name).sub(heliopolis);
        double lightYears = way.length();
        // The log scale keeps far stars on the hologram. Up to 24 ly shows at 1.0, 240 ly at 1.55
        // and 2400 ly at 2.1. The max keeps nearer stars from going below NEAREST_SHOWN.
        float shown = NEAREST_SHOWN + FURTHER_SHOWN * (float) Math.log10(Math.max(1.0, lightYears / 24.0));
        return way.normalize(shown);
    }

    /**
     * Galactic position of a named star in light years, with Sol at the origin.
     */
    private static Vector3f galactic(String name) {
        if ("Sol".equals(name)) return new Vector3f();
        // An unknown name throws here. Because SUN and NOX are built from this during class setup,
        // that failure stops the whole class from loading.
        NearbyStars.Star star = NearbyStars.find(name).orElseThrow();
        double[] galactic = star.galactic();
        // Galactic longitude and latitude, with y up and the galactic plane in x and z.
        double l = Math.toRadians(galactic[0]);
        double b = Math.toRadians(galactic[1]);
        double d = star.lightYears();
        return new Vector3f(
                (float) (d * Math.cos(b) * Math.cos(l)),
                (float) (d * Math.sin(b)),
                (float) (d * Math.cos(b) * Math.sin(l)));
    }

    private static Vector3f middle() {
        return new Vector3f(0, (float) (Book.DOME_TOP + 7.0), 0);
    }

    private static Vector3f sunInDisc() {
        return new Vector3f(GalaxyHologram.MILKY_WAY.markerX() * RADIUS, 0,
                GalaxyHologram.MILKY_WAY.markerY() * RADIUS);
    }

    private static Vector3f disc(Vector3f local, double clock) {
        // Spin in the disc's plane first, then tilt by LEAN, then move to the middle. The modulo
        // keeps the angle small, so the float cast does not lose precision as the clock grows.
        return local.rotateY((float) (-clock * TURN % (Math.PI * 2.0))).rotateX(LEAN).add(middle());
    }

    private static Vector3f galaxyPlace(float[] mote, double clock, double age) {
        // Slot 1 is the mote's own start age, and nothing is placed before it.
        double since = age - mote[1];
        if (since < 0) return null;

        Vector3f local = new Vector3f(mote[8], mote[9], mote[10]);
        // Marks are added before the turn, so the Sun's marker rides round with the disc.
        if ((int) mote[7] == MARK) local.add(sunInDisc());
        return HeliopolisAtom.gather(mote, since, disc(local, clock), HeliopolisAtom.CLIMB, HeliopolisAtom.SWEEP, 7.8);
    }

    static void milkyWay(double clock, double age, double fade, PoseStack pose,
                         MultiBufferSource buffers, Camera camera) {
        Vector3f left = new Vector3f(camera.getLeftVector());
        Vector3f up = new Vector3f(camera.getUpVector());
        VertexConsumer light = ChairHolo.lights(buffers);
        for (float[] mote : MILKY_WAY) {
            Vector3f[] track = HeliopolisAtom.track(HeliopolisGalaxy::galaxyPlace, mote, clock, age, fade);
            if (track == null) continue;
            float glow = (float) Book.smooth((age - mote[1]) / 2.0) * mote[HeliopolisAtom.SIZE]
                    * HeliopolisAtom.back(fade, mote[HeliopolisAtom.PHASE]);
            float size = 0.02f * mote[HeliopolisAtom.SIZE];
            switch ((int) mote[7]) {
                case BULGE -> HeliopolisAtom.mote(light, pose, track, size, left, up, glow, HeliopolisAtom.GOLD);
                case KNOT -> HeliopolisAtom.mote(light, pose, track, size * 1.3f, left, up, glow * 1.3f, HeliopolisAtom.FLAME);
                case HAZE -> HeliopolisAtom.mote(light, pose, track, size, left, up, glow * 0.35f, HeliopolisAtom.PALE);
                case MARK -> {
                    // Pulses between 0.5 and 1.0. The mark itself only lights from age 50, over 10
                    // units.
                    double beat = 0.75 + 0.25 * Math.sin(clock * 0.15);
                    HeliopolisAtom.mote(light, pose, track, size * 1.2f, left, up,
                            glow * (float) (Book.smooth((age - 50) / 10.0) * 1.5 * beat), HeliopolisAtom.GOLD);
                }
                default -> HeliopolisAtom.mote(light, pose, track, size, left, up, glow * 0.8f, HeliopolisAtom.FLAME);
            }
        }
    }

    // =========================================================================
    // The meeting
    // =========================================================================

    private static final Vector3f IDA_AT = new Vector3f(-3.6f, 1.3f, -1.9f);
    private static final float IDA_RADIUS = 0.9f;

    private static final float NEAREST_SHOWN = 1.0f;
    private static final float FURTHER_SHOWN = 0.55f;

    private static final Vector3f SUN = fromHeliopolis("Sol");
    private static final Vector3f NOX = fromHeliopolis("Kepler-452");

    private static final int IDA = 0;
    private static final int STARS = 1;
    private static final int HELIOPOLIS = 2;
    private static final int SOL = 3;
    private static final int KEPLER = 4;

    private static final float[][] MEETING = meeting();

    private static float[][] meeting() {
        Random random = new Random(1948);
        List<float[]> motes = new ArrayList<>();
        // Ida's stars, thinned out.
        GalaxyHologram.Stars ida = GalaxyHologram.IDA.stars();
        for (int i = 0; i < ida.count(); i += IDA_EVERY) {
            motes.add(mote(random, IDA, ida.x()[i] * 0.9f, ida.z()[i] * 0.9f, ida.y()[i] * 0.9f));
        }
        // A generated field of stars in a flattened shell around the middle.
        for (int i = 0; i < 350; i++) {
            // Gaussian directions with height squashed by 0.6 give a flattened shell 1.3 to 3.3
            // from the middle.
            Vector3f way = new Vector3f((float) random.nextGaussian(), (float) random.nextGaussian() * 0.6f,
                    (float) random.nextGaussian()).normalize(1.3f + random.nextFloat() * 2.0f);
            motes.add(mote(random, STARS, way.x, way.y, way.z));
        }
        // Small balls marking Heliopolis, Sol and Kepler-452: kind and mote count.
        int[][] marks = {{HELIOPOLIS, 45}, {SOL, 30}, {KEPLER, 30}};
        for (int[] mark : marks) {
            for (int i = 0; i < mark[1]; i++) {
                Vector3f point = HeliopolisAtom.ball(random, mark[0] == HELIOPOLIS ? 0.06 : 0.04);
                motes.add(mote(random, mark[0], point.x, point.y, point.z));
            }
        }
        return motes.toArray(new float[0][]);
    }

    // Threads running from each source to the middle: 200 beads each from Sol, Ida,
    // Kepler-452 and the dark point.
    private static final float[][] THREADS = threads();

    private static float[][] threads() {
        Random random = new Random(1949);
        // 800 beads are 4 sources of 200, and i / 200 below gives source 0 to 3. Growing this
        // without adding a THREAD_AT entry sends along() past the end of that array.
        float[][] motes = new float[800][];
        for (int i = 0; i < motes.length; i++) {
            float[] mote = HeliopolisAtom.dust(random, 3);
            mote[7] = i / 200;                        // which source
            mote[8] = random.nextFloat() * 0.3f;      // age offset: a stream, not a line
            // Sideways offset of a bead from the curve's centre line.
            mote[9] = (float) (random.nextGaussian() * 0.04);
            motes[i] = mote;
        }
        return motes;
    }

    /** Age at which the marks start to light. */
    private static final double LIT_AT = 30;

    /** Age at which each thread starts, by source. */
    private static final double[] THREAD_AT = {90, 115, 140, 165};
    private static final double THREAD_RUN = 60;
    private static final double BURST = 0.3;

    /** Start point of a thread: Sol, Ida, Kepler-452 or the dark point. */
    private static Vector3f source(int k) {
        // Thread sources are numbered 0 Sol, 1 Ida, 2 Kepler-452, 3 dark point. This is not the
        // mote-kind numbering, which is why the meeting passes sends(1) for Ida and sends(0) for
        // Sol.
        Vector3f from = switch (k) {
            case 0 -> SUN;
            case 1 -> IDA_AT;
            case 2 -> NOX;
            default -> DARK;
        };
        // Copy before adding, because JOML add changes the vector in place and SUN, NOX, IDA_AT
        // and DARK are shared constants that would drift a little every frame.
        return new Vector3f(from).add(middle());
    }

    /** A point on a raised quadratic curve from the source to the middle, pushed a little aside. */
    private static Vector3f thread(float[] mote, double u) {
        int k = (int) mote[7];
        Vector3f from = source(k);
        Vector3f to = middle();
        // The control point rises 35% of the source's distance above the halfway point. At a
        // distance of 4 that is 1.4.
        float lift = 0.35f * from.distance(to);
        Vector3f bend = new Vector3f(from).add(to).mul(0.5f).add(0, lift, 0);
        float t = (float) u;
        float w = 1 - t;
        // sin(pi u) is zero at both ends, so every bead starts exactly at its source and ends
        // exactly at the middle.
        float aside = mote[9] * (float) Math.sin(Math.PI * u);
        // Quadratic Bezier: w squared for the source, 2wt for the raised point, t squared for the
        // middle.
        return new Vector3f(from).mul(w * w)
                .add(bend.mul(2 * w * t))
                .add(new Vector3f(to).mul(t * t))
                .add(aside, aside * 0.5f, -aside);
    }

    /** Where along its own thread a bead is at this age, or less than zero. */
    private static double along(float[] mote, double age) {
        // Example: Sol's thread at age 120 with offset 0.1 gives 30 / 60 - 0.1 = 0.4. A thread
        // runs from THREAD_AT[k] until THREAD_AT[k] + 78, since offsets reach 0.3 of the 60-unit
        // run.
        double run = (age - THREAD_AT[(int) mote[7]]) / THREAD_RUN - mote[8];
        return run < 0 || run > 1 ? -1 : run;
    }

    /** Brightening of a source shortly after its thread starts. */
    private static float sends(int k, double age) {
        // Peaks at 2.2 times brightness 6 units after the thread starts, and is back near 1.0
        // about 8 units either side.
        double d = age - THREAD_AT[k] - 6.0;
        return 1.0f + 1.2f * (float) Math.exp(-d * d / 60.0);
    }

    static void meeting(double clock, double age, double fade, PoseStack pose,
                        MultiBufferSource buffers, Camera camera) {
        Vector3f left = new Vector3f(camera.getLeftVector());
        Vector3f up = new Vector3f(camera.getUpVector());
        VertexConsumer light = ChairHolo.lights(buffers);

        // The marks light up from this age on.
        float lit = (float) Book.smooth((age - LIT_AT) / 15.0);

        for (float[] mote : MEETING) {
            Vector3f[] track = HeliopolisAtom.track(HeliopolisGalaxy::meetingPlace, mote, clock, age, fade);
            if (track == null) continue;
            float glow = (float) Book.smooth((age - mote[1]) / 2.0) * mote[HeliopolisAtom.SIZE]
                    * HeliopolisAtom.back(fade, mote[HeliopolisAtom.PHASE]);
            float size = 0.02f * mote[HeliopolisAtom.SIZE];
            switch ((int) mote[7]) {
                case IDA -> HeliopolisAtom.mote(light, pose, track, size * 0.9f, left, up,
                        glow * 0.85f * sends(1, age), HeliopolisAtom.GOLD);
                case STARS -> HeliopolisAtom.mote(light, pose, track, size * 0.7f, left, up,
                        glow * (0.25f + 0.1f * (float) Math.sin(clock * 0.07 + mote[HeliopolisAtom.PHASE])), HeliopolisAtom.PALE);
                case HELIOPOLIS -> HeliopolisAtom.mote(light, pose, track, size * 1.3f, left, up,
                        glow * lit * 1.3f, HeliopolisAtom.GOLD);
                case SOL -> HeliopolisAtom.mote(light, pose, track, size * 1.2f, left, up,
                        glow * lit * 1.4f * sends(0, age), HeliopolisAtom.FLAME);
                default -> HeliopolisAtom.mote(light, pose, track, size * 1.2f, left, up,
                        glow * lit * 1.4f * sends(2, age), HeliopolisAtom.FLAME);
            }
        }

        for (float[] mote : THREADS) {
            double u = along(mote, age);
            // The same bead one age unit earlier gives the streak's tail. Beads whose tail is not
            // yet on the thread, or whose head has passed the end, are not drawn.
            double before = along(mote, age - 1.0);
            if (u < 0 || before < 0) continue;
            Vector3f at = thread(mote, u);
            Vector3f was = thread(mote, before);
            // A negative fade means no fade. While fading, the tail scatters one unit behind the
            // head.
            if (fade >= 0) {
                at = HeliopolisAtom.back(at, fade, mote[HeliopolisAtom.PHASE]);
                was = HeliopolisAtom.back(was, Math.max(0.0, fade - 1.0), mote[HeliopolisAtom.PHASE]);
            }
            // The dark thread fades in over a longer stretch; every thread fades out near the middle.
            double ends = (int) mote[7] == SOL ? Book.smooth(u / 0.4) : Book.smooth(u / 0.08);
            // Threads fade out over the last 8% of the path.
            float glow = (float) (ends * (1 - Book.smooth((u - 0.92) / 0.08))) * 0.8f * mote[HeliopolisAtom.SIZE]
                    * HeliopolisAtom.back(fade, mote[HeliopolisAtom.PHASE]);
            ChairHolo.streak(light, pose, was, at, 0.018f * mote[HeliopolisAtom.SIZE], left, up,
                    glow, glow * 0.62f, glow * 0.2f);
        }
    }

    private static Vector3f meetingPlace(float[] mote, double clock, double age) {
        double since = age - mote[1];
        if (since < 0) return null;

        int what = (int) mote[7];
        Vector3f at = new Vector3f(mote[8], mote[9], mote[10]);
        switch (what) {
            // Ida turns on its own tilted axis.
            case IDA -> at.rotateY((float) (-clock * TURN * 1.5 % (Math.PI * 2.0))).rotateX(0.9f)
                    .rotateZ(0.3f).add(IDA_AT);
            case SOL -> at.add(SUN);
            case KEPLER -> at.add(NOX);
            default -> {}
        }
        return HeliopolisAtom.gather(mote, since, at.add(middle()), HeliopolisAtom.CLIMB, HeliopolisAtom.SWEEP, 7.8);
    }
}

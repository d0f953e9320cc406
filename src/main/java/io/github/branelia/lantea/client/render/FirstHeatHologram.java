package io.github.branelia.lantea.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import io.github.branelia.lantea.core.chair.FirstHeatShow;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import net.minecraft.client.renderer.MultiBufferSource;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * The first-heat show as a hologram: free quarks gathering into nucleons, helium fusing, photons
 * scattering in the fog and then streaming free, matter drawn onto a web and the first stars lighting up.
 */
final class FirstHeatHologram {

    private static final Vector3f CENTRE = ChairHolo.CENTRE;
    private static final float RADIUS = 1.2f;
    private static final float BRIGHT = 0.6f;

    private static final int CLUSTERS = 2400;
    /**
     * 2400 clusters of 4 give 9600 nucleons, and these give 28800 quarks.
     */
    private static final int NUCLEONS = CLUSTERS * 4;
    private static final int QUARKS = NUCLEONS * 3;
    private static final int PHOTONS = 2500;
    private static final int STAR_COUNT = 400;

    private static final float[][] QUARK_COLOURS = {{1.0f, 0.35f, 0.35f}, {0.35f, 1.0f, 0.5f}, {0.4f, 0.6f, 1.0f}};
    private static final float[][] TRIANGLE = {{0f, 0.007f, 0f}, {0.006f, -0.0035f, 0f}, {-0.006f, -0.0035f, 0f}};
    private static final float[][] TETRAHEDRON = {{1, 1, 1}, {1, -1, -1}, {-1, 1, -1}, {-1, -1, 1}};

    private FirstHeatHologram() {
    }

    private static final Matter MATTER = new Matter();

    /**
     * Every fixed fact about the shard — where its nucleons start and gather, which are protons or
     * neutrons or helium, where the photons fly and the faint stars hang — rolled once from a fixed seed.
     */
    private static final class Matter {

        // each nucleon's birth point, its cluster's middle, and its offset once packed into helium
        final float[] start = new float[QUARKS * 3];
        final float[] centre = new float[QUARKS * 3];
        final float[] packed = new float[QUARKS * 3];
        // where each nucleon settles on the web
        final float[] web = new float[QUARKS * 3];
        final boolean[] proton = new boolean[NUCLEONS];
        final boolean[] helium = new boolean[NUCLEONS];
        // each nucleon's own phase for its tremble and its electron's orbit
        final float[] phase = new float[NUCLEONS];
        // each quark's scatter while it runs free, and its own tremble phase
        final float[] quarkSpread = new float[QUARKS * 3];
        final float[] quarkPhase = new float[QUARKS];
        final float[] photonAt = new float[PHOTONS * 3];
        final float[] photonWay = new float[PHOTONS * 3];
        // each photon's timing is its own — not bound to where or how far it flies
        final float[] photonPhase = new float[PHOTONS];

        final float[][] stars = new float[STAR_COUNT][];

        // the threads and knots the matter is spun on
        private final List<float[]> knots = new ArrayList<>();
        private final List<int[]> threads = new ArrayList<>();

        /**
         * The fixed seed gives the same shard on every run. Every value below is drawn in sequence
         * from this one generator, so adding, removing or reordering a draw reshuffles everything
         * drawn after it.
         */
        private final Random random = new Random(45419L);

        Matter() {
            // the web: knots, each joined by threads to its three nearest neighbours
            for (int i = 0; i < 34; i++) knots.add(ball(0.92f));
            for (int i = 0; i < knots.size(); i++) {
                float[] a = knots.get(i);
                List<Integer> nearest = new ArrayList<>();
                for (int j = 0; j < knots.size(); j++) if (j != i) nearest.add(j);
                nearest.sort((p, q) -> Float.compare(distance(a, knots.get(p)), distance(a, knots.get(q))));
                // The three nearest neighbours need at least four knots; there are 34.
                for (int k = 0; k < 3; k++) {
                    int j = nearest.get(k);
                    final int from = i;
                    // This skips a pair already joined the other way round, so a thread is stored
                    // once. A knot never repeats a neighbour of its own, because the three nearest
                    // are distinct.
                    if (threads.stream().noneMatch(t -> t[0] == j && t[1] == from)) threads.add(new int[]{i, j});
                }
            }

            for (int c = 0; c < CLUSTERS; c++) {
                float[] middle = ball(1.0f);
                boolean isHelium = random.nextDouble() < 0.25;
                // a helium cluster shares one spot on the web; other nucleons each get their own
                float[] clusterWeb = onWeb();
                for (int m = 0; m < 4; m++) {
                    int k = c * 4 + m;
                    float[] own = isHelium ? clusterWeb : onWeb();
                    for (int d = 0; d < 3; d++) {
                        // born scattered a little around the cluster's middle
                        start[k * 3 + d] = middle[d] + gauss(0.035f);
                        centre[k * 3 + d] = middle[d];
                        // The corners of a tetrahedron scaled by 0.006 sit about 0.0104 from the
                        // middle.
                        packed[k * 3 + d] = TETRAHEDRON[m][d] * 0.006f;
                        web[k * 3 + d] = own[d] + (isHelium ? TETRAHEDRON[m][d] * 0.004f : 0f);
                    }
                    helium[k] = isHelium;
                    // A non-helium nucleon is always a proton; in helium, members 0 and 1 are
                    // protons.
                    proton[k] = !isHelium || m < 2;     // helium-4: two protons, two neutrons
                    // 6.28 is roughly a full turn in radians.
                    phase[k] = random.nextFloat() * 6.28f;
                }
            }
            for (int i = 0; i < QUARKS; i++) {
                for (int d = 0; d < 3; d++) quarkSpread[i * 3 + d] = gauss(0.05f);
                quarkPhase[i] = random.nextFloat() * 6.28f;
            }
            for (int i = 0; i < PHOTONS; i++) {
                float[] at = ball(1.0f);
                float[] way = ball(1.0f);
                // The small addition keeps the division finite if a drawn direction is near zero
                // length.
                float l = (float) Math.sqrt(way[0]*way[0] + way[1]*way[1] + way[2]*way[2]) + 1.0e-4f;
                for (int d = 0; d < 3; d++) {
                    photonAt[i * 3 + d] = at[d];
                    photonWay[i * 3 + d] = way[d] / l;     // unit direction it flies once free
                }
                photonPhase[i] = random.nextFloat() * 6.28f;  // each photon its own scattering rhythm
            }
            for (int i = 0; i < STAR_COUNT; i++) {
                // stars hang along the web, not in a random sky
                float[] at = onWeb();
                // The layout is x, y, z, light-up time and weight. The light-up time lies in 34 to
                // 39 s, bunched toward 34 because it is scaled by the product of two uniforms. The
                // weight, 0.5 to 1, sets the flicker phase and the halo size.
                stars[i] = new float[]{at[0], at[1], at[2], 34f + random.nextFloat() * random.nextFloat() * 5f, 0.5f + random.nextFloat() * 0.5f};
            }
        }

        /** A point on the web: a knot, or somewhere drawn along a thread between two knots. */
        private float[] onWeb() {
            // About 32% of points cluster round a knot; the rest lie along a thread.
            if (random.nextDouble() < 0.32) {
                float[] k = knots.get(random.nextInt(knots.size()));
                return new float[]{k[0] + gauss(0.035f), k[1] + gauss(0.035f), k[2] + gauss(0.035f)};
            }
            int[] thread = threads.get(random.nextInt(threads.size()));
            float[] a = knots.get(thread[0]), b = knots.get(thread[1]);
            float u = random.nextFloat();
            return new float[]{a[0] + (b[0] - a[0]) * u + gauss(0.014f),
                               a[1] + (b[1] - a[1]) * u + gauss(0.014f),
                               a[2] + (b[2] - a[2]) * u + gauss(0.014f)};
        }

        private float gauss(float s) {
            return (float) random.nextGaussian() * s;
        }

        private float[] ball(float scale) {
            float x, y, z;
            do {
                x = random.nextFloat() * 2 - 1;
                y = random.nextFloat() * 2 - 1;
                z = random.nextFloat() * 2 - 1;
            } while (x * x + y * y + z * z > 1);
            return new float[]{x * scale, y * scale, z * scale};
        }

        /**
         * This is the squared distance, which is enough for ordering neighbours because squaring
         * keeps the order.
         */
        private static float distance(float[] a, float[] b) {
            float x = a[0] - b[0], y = a[1] - b[1], z = a[2] - b[2];
            return x * x + y * y + z * z;
        }
    }

    /** The shard's slow turn about its centre and its scale, worked out once a frame. */
    private static final class Space {
        final float cos, sin, scale;

        Space(double seconds) {
            // The turn is 0.05 radians a second, about 2.3 radians by the 46 s end.
            double yaw = seconds * 0.05D;
            cos = (float) Math.cos(yaw);
            sin = (float) Math.sin(yaw);
            scale = RADIUS * (float) FirstHeatShow.size(seconds);
        }

        /** A point in shard coordinates, turned and scaled about the shard's centre into {@code into}. */
        Vector3f place(Vector3f into, float x, float y, float z) {
            // This rotates about the vertical axis, so y is only scaled.
            return into.set(CENTRE.x + (x * cos + z * sin) * scale,
                    CENTRE.y + y * scale,
                    CENTRE.z + (-x * sin + z * cos) * scale);
        }
    }

    /** A repeatable pseudo-random value in [0, 1) for a photon at a given scattering step. */
    private static float hash(int step, int photon, double p, double q) {
        // The same step, photon and constants always give the same value. The fractional part of a
        // large sine stands in for randomness without any stored state.
        double h = Math.sin(step * p + photon * q) * 43758.5453;
        return (float) (h - Math.floor(h));
    }

    private static float smooth(double t) {
        return (float) FirstHeatShow.smooth(t);
    }

    static void render(ChairHolograms.Frame frame) {
        double t = frame.seconds();
        // Nothing is drawn before the show starts or after 46 s.
        if (t < 0 || t > 46.0) return;

        // everything turns about the shard's centre and follows its size
        PoseStack pose = frame.pose();
        MultiBufferSource buffers = frame.buffers();
        Matrix4f matrix = ChairHolo.matrix(pose);
        Matrix3f normal = ChairHolo.normal(pose);
        Vector3f left = frame.left(), up = frame.up();
        Space space = new Space(t);

        // The argument runs from 0 to 1 as t goes from 44.6 to 46 s.
        float vanish = 1.0f - smooth((t - 44.6) / 1.4);     // the whole shard to nothing at the last

        // how far each phase of the show has come at this moment
        float heat = (float) FirstHeatShow.heat(t);
        float hadrons = (float) FirstHeatShow.hadrons(t);
        float fusion = (float) FirstHeatShow.fusion(t);
        float fog = (float) FirstHeatShow.fog(t);
        float recombined = (float) FirstHeatShow.recombined(t);
        float dark = (float) FirstHeatShow.dark(t);
        float gathered = (float) FirstHeatShow.web(t);
        float tremble = (float) FirstHeatShow.tremble(t);
        float shake = (float) t * 9.0f;     // time base of the tremble

        Matter m = MATTER;
        var light = ChairHolo.lights(buffers);
        Vector3f at = new Vector3f();
        Vector3f a;
        Vector3f b;
        // This is the half-extent of each quark and nucleon quad along the view's left and up.
        final float half = 0.0055f;
        a = new Vector3f(left).mul(half);
        b = new Vector3f(up).mul(half);

        // quarks running free, then drawn to gather in threes
        if (t < 11.799999999999999) {
            float shown = smooth((t - 1.6) / 1.2) * (1.0f - smooth((t - 11.2) / 0.6));
            for (int i = 0; i < QUARKS && shown > 0f; i++) {
                // Quark i belongs to nucleon i / 3, and its index within the three picks its
                // colour, so each nucleon has one quark of each colour.
                int k = i / 3, q = i % 3;
                // scattered while free, drawn into a small triangle round their nucleon as hadrons form
                float x = m.start[k*3] + m.quarkSpread[i*3] * (1 - hadrons) + TRIANGLE[q][0] * hadrons
                        + tremble * (float) Math.sin(shake + m.quarkPhase[i]);
                float y = m.start[k*3+1] + m.quarkSpread[i*3+1] * (1 - hadrons) + TRIANGLE[q][1] * hadrons
                        + tremble * (float) Math.cos(shake * 1.3f + m.quarkPhase[i]);
                // The triangle lies flat in x and y, so z carries only the shrinking scatter and
                // no tremble.
                float z = m.start[k*3+2] + m.quarkSpread[i*3+2] * (1 - hadrons);
                space.place(at, x, y, z);
                float[] c = QUARK_COLOURS[q];
                float glow = 0.85f * BRIGHT * shown;
                // Heat pulls every channel toward white.
                GalaxyHologram.quad(light, matrix, normal, at, a, b, (c[0] + (1 - c[0]) * heat) * glow, (c[1] + (1 - c[1]) * heat) * glow, (c[2] + (1 - c[2]) * heat) * glow);
            }
        }

        // the nucleons: protons red, neutrons blue, helium turning gold as it fuses
        if (t > 11.0) {
            float shown = smooth((t - 11.0) / 0.8) * vanish;
            // With heat, lum can reach 1.5, so it is capped when used.
            float lum = (1.0f - 0.72f * dark) * (1.0f - 0.35f * fog) * (1.0f + 0.5f * heat) * BRIGHT * shown;
            // Electrons use smaller quads than the nucleons they circle.
            Vector3f ea = new Vector3f(left).mul(0.0025f), eb = new Vector3f(up).mul(0.0025f);
            for (int k = 0; k < NUCLEONS; k++) {
                float x = m.start[k*3], y = m.start[k*3+1], z = m.start[k*3+2];
                if (m.helium[k] && fusion > 0f) {
                    x += (m.centre[k*3] + m.packed[k*3] - x) * fusion;
                    y += (m.centre[k*3+1] + m.packed[k*3+1] - y) * fusion;
                    z += (m.centre[k*3+2] + m.packed[k*3+2] - z) * fusion;
                }
                // then drawn onto the web
                if (gathered > 0f) {
                    x += (m.web[k*3] - x) * gathered;
                    y += (m.web[k*3+1] - y) * gathered;
                    z += (m.web[k*3+2] - z) * gathered;
                }
                x += tremble * (float) Math.sin(shake + m.phase[k]);
                y += tremble * (float) Math.cos(shake * 1.2f + m.phase[k]);
                space.place(at, x, y, z);
                // protons red, neutrons blue
                float r = m.proton[k] ? 1.0f : 0.47f, g = m.proton[k] ? 0.47f : 0.67f, bl = m.proton[k] ? 0.37f : 1.0f;
                if (m.helium[k]) {
                    r += (1 - r) * fusion;
                    g += (0.84f - g) * fusion;   // gold
                    bl += (0.51f - bl) * fusion;
                }
                // at recombination, helium turns warm and the rest pale blue
                if (recombined > 0f) {
                    float hr = m.helium[k] ? 1.0f : 0.59f, hg = m.helium[k] ? 0.86f : 0.75f, hb = m.helium[k] ? 0.65f : 1.0f;
                    r += (hr - r) * recombined; g += (hg - g) * recombined; bl += (hb - bl) * recombined;
                }
                float bright = Math.min(1.0f, lum);
                GalaxyHologram.quad(light, matrix, normal, at, a, b, r * bright, g * bright, bl * bright);
                // neutral atoms forming: electrons paint small orbits round every other non-helium nucleon
                if (recombined > 0f && !m.helium[k] && (k & 1) == 0) {
                    // The orbit radius shrinks from 0.036 to 0.006 as recombination completes.
                    float orbit = 0.006f + 0.03f * (1 - recombined);
                    float ang = (float) t * 6.0f + m.phase[k];
                    Vector3f e = new Vector3f(left).mul(orbit * (float) Math.cos(ang)).add(new Vector3f(up).mul(orbit * (float) Math.sin(ang))).add(at);
                    float eg = 0.4f * recombined * shown * (1 - 0.6f * dark);
                    GalaxyHologram.quad(light, matrix, normal, e, ea, eb, 0.56f * eg, 0.96f * eg, eg);
                }
            }
        }

        float photonsIn = smooth((t - 15.5) / 2.0) * (1f - smooth((t - 27.0) / 3.0));
        // photons: scattering in the fog, then streaming free and reddening
        if (photonsIn > 0f) {
            Vector3f from = new Vector3f();
            float red = (float) FirstHeatShow.redshift(t);
            for (int i = 0; i < PHOTONS; i++) {
                float x = m.photonAt[i*3], y = m.photonAt[i*3+1], z = m.photonAt[i*3+2];
                // At 22.6 s the flight distance is 0, so a freed photon leaves from the same home
                // point it jittered around.
                if (t < 22.6) {
                    // trapped in the fog: scattering endlessly from charged particle to charged particle
                    double step = t * 14.0 + m.photonPhase[i] * 3.0;
                    int s = (int) Math.floor(step);
                    float u = (float) (step - s);
                    // The hash minus 0.5, times 0.05, keeps each offset within ±0.025 per axis.
                    // The three prime pairs give each axis its own sequence.
                    float dx = (hash(s, i, 12.9898, 78.233) - 0.5f) * 0.05f;
                    float dy = (hash(s, i, 39.34, 11.13) - 0.5f) * 0.05f;
                    float dz = (hash(s, i, 7.17, 53.9) - 0.5f) * 0.05f;
                    space.place(from, x, y, z);
                    // Each step restarts at the photon's home point with fresh offsets, so it
                    // jitters in place rather than wandering. The streak grows from home toward
                    // the offset as u runs from 0 to 1 within the step.
                    space.place(at, x + dx * u, y + dy * u, z + dz * u);
                    float glow = 0.35f * photonsIn;
                    ChairHolo.streak(light, pose, from, at, 0.0025f, left, up, glow, glow * 0.92f, glow * 0.78f);
                } else {
                    // free now: flying straight along its own direction, reddening as it goes
                    float flown = (float) (t - 22.6) * 0.32f;
                    float wx = m.photonWay[i*3], wy = m.photonWay[i*3+1], wz = m.photonWay[i*3+2];
                    space.place(at, x + wx * flown, y + wy * flown, z + wz * flown);
                    // The tail trails the head by 0.06 along the direction of flight.
                    space.place(from, x + wx * (flown - 0.06f), y + wy * (flown - 0.06f), z + wz * (flown - 0.06f));
                    float glow = 0.50f * photonsIn * (1 - 0.5f * red);
                    ChairHolo.streak(light, pose, from, at, 0.0025f, left, up, glow, glow * (0.92f - 0.59f * red), glow * (0.78f - 0.67f * red));
                }
            }
        }

        // the first stars lighting up against the dark
        Vector3f sa = new Vector3f(left).mul(0.0110f), sb = new Vector3f(up).mul(0.0110f);
        for (float[] s : m.stars) {
            float lit = smooth((t - s[3]) / 0.6) * vanish;
            if (lit <= 0f) continue;
            space.place(at, s[0], s[1], s[2]);
            float flicker = lit * (0.85f + 0.15f * (float) Math.sin(t * 5 + s[4] * 20));
            GalaxyHologram.quad(light, matrix, normal, at, sa, sb, 0.96f * flicker, 0.97f * flicker, flicker);
        }

        // the haze: the opening spark, the warm glow of heat and fog, then halos round the stars
        VertexConsumer haze = ChairHolo.haze(buffers);
        if (t < 6.2) {
            // The spark flickers for the first 2 s and then holds steady.
            float pulse = t < 2.0 ? 0.6f + 0.4f * (float) Math.sin(t * 9) : 1.0f;
            float glow = 0.90f * pulse * (1 - smooth((t - 5.2) / 1.0)) * smooth(t / 0.4);
            // The floor of 0.08 keeps the spark visible while the shard's scale is still tiny.
            ChairHolo.spot(haze, pose, CENTRE, Math.max(0.08f, space.scale * 2.2f), left, up, glow, glow * 0.94f, glow * 0.82f);
        }
        float warm = Math.max(fog * 0.22f, heat * 0.14f) * vanish;
        // This skips near-invisible haze.
        if (warm > 0.005f) {
            ChairHolo.spot(haze, pose, CENTRE, space.scale * 1.15f, left, up, warm, warm * 0.62f, warm * 0.33f);
        }
        for (float[] s : m.stars) {
            float lit = smooth((t - s[3]) / 0.6) * vanish;
            if (lit <= 0f) continue;
            space.place(at, s[0], s[1], s[2]);
            float glow = 0.12f * lit;
            ChairHolo.spot(haze, pose, at, 0.05f * s[4], left, up, glow * 0.78f, glow * 0.88f, glow);
        }

        // the captions, to the upper left of the shard's centre
        ShowText.caption(pose, buffers, frame.facing(), FirstHeatShow.CAPTIONS, t,
                new Vector3f(left).mul(-1.3f).add(new Vector3f(up).mul(0.35f)).add(CENTRE),
                up, 0.0045f, false, 0xFFE2C0);
    }
}

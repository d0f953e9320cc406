/*
 * Builds fixed point clouds once, when the class loads, and draws them each frame as camera-facing
 * sprites. The clouds are a crystal cluster, socket rings, a sphere grid, particle pairs and a
 * stream, all made from seeded Random instances and stored as float arrays. render maps show time
 * to smooth fades that move, brighten and hide these points through BridgeHologram.spot, then adds
 * haze, captions and percentage text. Every point position goes through place, which turns it by
 * slow, lowers it by roll, scales it by zoom times SCALE and moves it to CENTRE. The clamped
 * charge sets brightness and flow speed, and ZpmShow supplies the disorder and the caption stage.
 */
package io.github.branelia.lantea.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import io.github.branelia.lantea.core.chair.BridgeShow;
import io.github.branelia.lantea.core.chair.StarMapTiming;
import io.github.branelia.lantea.core.chair.ZpmShow;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * The ZPM hologram: a point cloud of amber, green and red crystal shards standing in
 * a socket, which lights up with the module's charge. The view then dives into the
 * module, where a spherical grid, flickering particle pairs and a stream drawn down
 * out of it are shown, followed by an entropy meter and the remaining charge.
 */
final class ZpmHologram {

    /** Hologram origin. */
    private static final Vector3f CENTRE = new Vector3f(0f, 2.85f, -1.25f);
    /** Overall scale applied to every placed point. */
    private static final float SCALE = 0.9f;
    /** Scale of the crystal geometry. */
    private static final float SHARD_SCALE = 0.62f;
    /** Vertical offset of the crystal geometry. */
    private static final float SHARD_LIFT = -0.28f;
    /** Height of the socket base glow. */
    private static final float BASE = -0.86899996f;

    /** Extra zoom reached at the depth of the dive. */
    private static final float DIVE_ZOOM = 7f;

    /**
     * RGB triples in 0..1; render multiplies each channel by a brightness before passing it to
     * spot, so these set hue and never final intensity.
     */
    private static final float[] AMBER = {1f, 0.60f, 0.12f};
    private static final float[] GREEN = {0.48f, 0.84f, 0.31f};
    private static final float[] RED = {0.82f, 0.20f, 0.12f};
    private static final float[] LEAD = {0.47f, 0.33f, 0.20f};
    /**
     * Layer codes are stored as floats at index 3 of each crystal point and cast back to int in
     * render, where any value other than LEAD_LINE or GLASS takes the heart branch.
     */
    private static final int LEAD_LINE = 0;
    private static final int GLASS = 1;
    private static final int HEART = 2;

    /**
     * Static initialisers run in textual order, so these builders see the colour arrays above;
     * moving a builder field above AMBER to LEAD would hand it null colours.
     */
    private static final List<float[]> CRYSTAL = crystal();
    private static final float[][] SOCKET = socket();
    private static final float[][] GRID = grid();
    private static final float[][] PAIRS = pairs();
    private static final float[][] FLOW = flow();

    /**
     * CAPTION_WIDTH is truncated to an int pixel width for Font.split, and TEXT_SCALE turns font
     * units into world units for the smaller text.
     */
    private static final float CAPTION_WIDTH = 200f;
    private static final float TEXT_SCALE = 0.0045f;

    /**
     * Only static members, so no instances.
     */
    private ZpmHologram() {
    }

    /**
     * The crystal cluster: a central column, two rings of shards and a low outer ring,
     * a lead cradle around the base and a glowing heart along the axis. Each point
     * carries a layer: lead line, glass or heart.
     */
    private static List<float[]> crystal() {
        // The fixed seed makes the cluster identical on every run, but every draw below comes from
        // this one stream, so reordering or adding a step reshapes every later shard.
        Random rng = new Random(7);
        List<float[]> pts = new ArrayList<>();
        shard(pts, rng, 0f, 0f, 0.17f, 1.95f, AMBER, -0.72f, 2f);     // central column
        float[] ring = {1.55f, 1.3f, 1.7f, 1.4f, 1.2f };
        for (int i = 0; i < ring.length; i++) {
            // Five angles a fifth of a turn apart, turned by 0.3 rad; for i = 1 that is 0.4π + 0.3
            // ≈ 1.557 rad, and ring.length matches the divisor 5.
            double a = i / 5.0 * Math.PI * 2 + 0.3;
            float r = 0.22f;
            // Each height is ring[i] times a random 0.92 to 1.05; shards 1 and 4 are green and the
            // other three amber.
            shard(pts, rng, r * (float) Math.cos(a), r * (float) Math.sin(a),
                    0.13f + rng.nextFloat() * 0.02f, ring[i] * (0.92f + rng.nextFloat() * 0.13f),
                    i == 1 || i == 4 ? GREEN : AMBER, -0.72f, 6f);
        }
        // Half-step angles put the six outer shards between the grid of whole steps, at radius
        // 0.35 with the widest lean of 8.
        for (int i = 0; i < 6; i++) {                                 // outer layer
            double a = (i + 0.5) / 6.0 * Math.PI * 2;
            float r = 0.35f;
            shard(pts, rng, r * (float) Math.cos(a), r * (float) Math.sin(a),
                    0.1f + rng.nextFloat() * 0.02f, 0.65f + rng.nextFloat() * 0.35f,
                    i == 1 ? GREEN : AMBER, -0.72f, 8f);
        }
        // Even indices are red, so shards 0, 2, 4 and 6 are red and the last and first stand side
        // by side as two reds.
        for (int i = 0; i < 7; i++) {                                 // low ring, alternating red
            double a = (i + 0.5) / 7.0 * Math.PI * 2;
            float r = 0.38f;
            shard(pts, rng, r * (float) Math.cos(a), r * (float) Math.sin(a),
                    0.15f, 0.28f + rng.nextFloat() * 0.08f, i % 2 == 0 ? RED : AMBER, -0.86f, 3f);
        }
        // Cradle: three lead rings around the base with vertical struts, filled with amber glass.
        for (int i = 0; i < 90; i++) {
            double a = i / 90.0 * Math.PI * 2;
            for (float y : new float[]{-0.95f, -0.85f, -0.75f }) {
                pts.add(point(0.46f * (float) Math.cos(a), y, 0.46f * (float) Math.sin(a),
                        LEAD_LINE, y, LEAD, rng));
            }
            // Every sixth step, fifteen in all, adds a strut of eight points from -0.95 up to
            // -0.775, all lit at the fixed height -0.9.
            if (i % 6 == 0) {
                for (int j = 0; j < 8; j++) {
                    float y = -0.95f + 0.2f * j / 8f;
                    pts.add(point(0.46f * (float) Math.cos(a), y, 0.46f * (float) Math.sin(a),
                            LEAD_LINE, -0.9f, LEAD, rng));
                }
            }
        }
        // 300 amber glass points lie at random on the cradle cylinder of radius 0.46 between
        // heights -0.95 and -0.75.
        for (int i = 0; i < 300; i++) {
            double a = rng.nextDouble() * Math.PI * 2;
            pts.add(point(0.46f * (float) Math.cos(a), -0.95f + 0.2f * rng.nextFloat(),
                    0.46f * (float) Math.sin(a), GLASS, -0.9f, AMBER, rng));
        }
        for (int i = 0; i < 220; i++) {
            // The heart spans heights -0.7 to 0.65; its radius limit shrinks from 0.1 at the
            // bottom to 0.05 at the top, and sqrt of a uniform draw spreads points evenly over
            // each disc's area.
            float y = -0.7f + 1.35f * rng.nextFloat();
            float r = (0.1f - 0.05f * (y + 0.7f) / 1.35f) * (float) Math.sqrt(rng.nextFloat());
            double a = rng.nextDouble() * Math.PI * 2;
            pts.add(point(r * (float) Math.cos(a), y, r * (float) Math.sin(a),
                    HEART, y, AMBER, rng));
        }
        return pts;
    }

    /** One shard: a hexagonal column with a cut top and a slight lean. */
    private static void shard(List<float[]> pts, Random rng, float cx, float cz,
                              float r, float h, float[] colour, float base, float lean) {
        // Every random choice for the shard is drawn here, before any point, in a fixed order.
        final int sides = 6;
        final double spin = rng.nextDouble() * Math.PI * 2;
        final float taper = 0.8f + rng.nextFloat() * 1.1f;
        final float cutA = 0.2f + rng.nextFloat() * 0.5f;
        final float cutB = 0.2f + rng.nextFloat() * 0.5f;
        // Lean is a slope per unit of height of at most ±0.01 × lean; with lean 8 a point 1 unit
        // above base moves up to 0.04 sideways.
        final float leanX = (rng.nextFloat() - 0.5f) * lean * 0.02f;
        final float leanZ = (rng.nextFloat() - 0.5f) * lean * 0.02f;
        float cosS = (float) Math.cos(spin), sinS = (float) Math.sin(spin);

        // Hexagon corners in local x/z, 60 degrees apart at radius r, shared by the edge, corner
        // and face loops below.
        float[][] ring = new float[sides][];
        for (int k = 0; k < sides; k++) {
            double a = k / (double) sides * Math.PI * 2;
            ring[k] = new float[]{(float) Math.cos(a) * r, (float) Math.sin(a) * r};
        }
        // Lead lines up each corner, from the base to the cap.
        for (float[] q : ring) {
            // Each corner gets 31 points (s runs 0 to 30 inclusive) from base to the cap height at
            // that corner, sheared by the lean in proportion to height above base.
            float top = top(q[0], q[1], base, h, r, taper, cutA, cutB, cosS, sinS);
            int rim = 30;
            for (int s = 0; s <= rim; s++) {
                float y = base + (top - base) * s / (float) rim;
                pts.add(point(cx + q[0] + leanX * (y - base), y, cz + q[1] + leanZ * (y - base),
                        LEAD_LINE, y, LEAD, rng));
            }
        }
        for (int k = 0; k < sides; k++) {
            float[] a = ring[k];
            float[] b = ring[(k + 1) % sides];
            // Nine samples per edge along the cap and along the base; the base line needs no lean
            // offset because its height above base is zero.
            for (int s = 0; s <= 8; s++) {                             // top and bottom edge lines
                float t = s / 8f;
                float px = a[0] + (b[0] - a[0]) * t;
                float pz = a[1] + (b[1] - a[1]) * t;
                float top = top(px, pz, base, h, r, taper, cutA, cutB, cosS, sinS);
                pts.add(point(cx + px + leanX * (top - base), top,
                        cz + pz + leanZ * (top - base), LEAD_LINE, top, LEAD, rng));
                pts.add(point(cx + px, base, cz + pz, LEAD_LINE, base, LEAD, rng));
            }
            // Fill grows with face size; for the central column 40 × 0.17 × 1.95 × 6 ≈ 79.6, so 80
            // glass points on each of its six faces.
            int fill = Math.round(40 * r * h * sides);
            for (int i = 0; i < fill; i++) {                           // glass on the side face
                float t = rng.nextFloat();
                float px = a[0] + (b[0] - a[0]) * t;
                float pz = a[1] + (b[1] - a[1]) * t;
                // The height is uniform between base and the cap above that spot, so the glass
                // fills the face up to its slanted top.
                float y = base + (top(px, pz, base, h, r, taper, cutA, cutB, cosS, sinS) - base)
                        * rng.nextFloat();
                pts.add(point(cx + px + leanX * (y - base), y, cz + pz + leanZ * (y - base),
                        GLASS, y, colour, rng));
            }
        }
        // Glass scattered over the cap.
        int heart = Math.round(60 * r);
        for (int i = 0; i < heart; i++) {
            double a = rng.nextDouble() * Math.PI * 2;
            float rr = (float) Math.sqrt(rng.nextFloat()) * r * 0.9f;
            float px = rr * (float) Math.cos(a), pz = rr * (float) Math.sin(a);
            float top = top(px, pz, base, h, r, taper, cutA, cutB, cosS, sinS);
            pts.add(point(cx + px + leanX * (top - base), top, cz + pz + leanZ * (top - base),
                    GLASS, top, colour, rng));
        }
    }

    /** The shard cap: the lowest of the full height and two slanted facet planes. */
    private static float top(float px, float pz, float base, float h, float r, float taper,
                             float cutA, float cutB, float cosS, float sinS) {
        // u is the point's offset along the spin direction, scaled by taper; the two planes slope
        // in opposite ways along u, so the cap forms a ridge, and the outer min keeps it at or
        // below base + h.
        float u = (cosS * px + sinS * pz) * taper;
        return Math.min(base + h, Math.min(base + h - r * taper * cutA - u,
                base + h - r * taper * cutB + u));
    }

    /**
     * A crystal point, scaled into place: position, layer, lighting height, colour,
     * a random phase and an arrival delay that grows with distance from the base.
     */
    private static float[] point(float px, float py, float pz, int layer, float yK, float[] colour, Random rng) {
        // Shard scale shrinks the cluster, then the lift lowers it, before any distance is
        // measured.
        float sx = px * SHARD_SCALE, sy = py * SHARD_SCALE + SHARD_LIFT, sz = pz * SHARD_SCALE;
        // Distance mixes horizontal spread with half the height above sy = -1; a point at the
        // origin has sy = -0.28, so r = 0.36 and its delay falls between 0.324 and 0.574.
        float r = (float) Math.hypot(Math.hypot(sx, sz), (sy + 1f) * 0.5f);
        float delay = r * 0.9f + rng.nextFloat() * 0.25f;
        // Index layout that render reads: 0–2 position, 3 layer, 4 lighting height, 5–7 colour, 8
        // random phase, 9 arrival delay.
        return new float[]{sx, sy, sz, layer, yK, colour[0], colour[1], colour[2],
                rng.nextFloat(), delay};
    }

    /** The socket about the base — two rings. */
    private static float[][] socket() {
        // Entries alternate by index: even ones lie on the outer ring of radius 0.34, odd ones on
        // the lower inner ring of radius 0.27.
        float[][] p = new float[70 * 2][];
        for (int i = 0; i < 70; i++) {
            double a = i / 70.0 * Math.PI * 2;
            p[i * 2] = new float[]{0.34f * (float) Math.cos(a), -0.8989999f, 0.34f * (float) Math.sin(a)};
            p[i * 2 + 1] = new float[]{0.27f * (float) Math.cos(a), -0.959f, 0.27f * (float) Math.sin(a)};
        }
        return p;
    }

    // ------------------------------------------------- inside the module

    /** A unit sphere of latitude rings and longitude meridians. */
    private static float[][] grid() {
        // Seed 19 keeps the scatter vectors and phases fixed between runs.
        Random rng = new Random(19);
        List<float[]> pts = new ArrayList<>();
        // Latitude rings.
        for (int la = 1; la < 12; la++) {
            double theta = la / 12.0 * Math.PI;
            for (int lo = 0; lo < 48; lo++) {
                pts.add(gridPoint(theta, lo / 48.0 * Math.PI * 2, rng));
            }
        }
        // Longitude meridians.
        for (int lo = 0; lo < 12; lo++) {
            for (int la = 1; la < 36; la++) {
                pts.add(gridPoint(la / 36.0 * Math.PI, lo / 12.0 * Math.PI * 2, rng));
            }
        }
        return pts.toArray(new float[0][]);
    }

    /** A unit-sphere surface point plus a random scatter vector and a random phase. */
    private static float[] gridPoint(double theta, double phi, Random rng) {
        // Spherical coordinates with y as the polar axis: theta 0 is the top, theta π the bottom.
        float sx = (float) (Math.sin(theta) * Math.cos(phi));
        float sy = (float) Math.cos(theta);
        float sz = (float) (Math.sin(theta) * Math.sin(phi));
        // Indices 3–5 are the scatter vector with each part in [-0.5, 0.5), and index 6 is a phase
        // in [0, 1) that also staggers each point's bloom in render.
        return new float[]{sx, sy, sz,
                rng.nextFloat() - 0.5f, rng.nextFloat() - 0.5f, rng.nextFloat() - 0.5f,
                rng.nextFloat()};
    }

    /** Particle pairs: centre, phase, frequency and separation direction. */
    private static float[][] pairs() {
        Random rng = new Random(23);
        // 160 pairs: 0–2 a centre in a ball of radius 0.85, 3 a phase in 0 to 6.28, 4 a frequency
        // of 1.2 to 3.7, 5–7 a direction whose parts lie in [-0.5, 0.5) and are not normalised.
        float[][] p = new float[160][];
        for (int i = 0; i < p.length; i++) {
            float[] b = inBall(rng, 0.85f);
            p[i] = new float[]{b[0], b[1], b[2], rng.nextFloat() * 6.28f,
                    1.2f + rng.nextFloat() * 2.5f, rng.nextFloat() - 0.5f,
                    rng.nextFloat() - 0.5f, rng.nextFloat() - 0.5f};
        }
        return p;
    }

    /** The stream drawn out of the sphere. */
    private static float[][] flow() {
        Random rng = new Random(29);
        // 520 stream points, each starting in a ball of radius 0.8; the twist radius factor lies
        // in 0 to 1 and the speed in 0.22 to 0.52.
        float[][] p = new float[520][];
        for (int i = 0; i < p.length; i++) {
            float[] b = inBall(rng, 0.8f);
            // start, fraction offset, twist phase, twist radius, speed.
            p[i] = new float[]{b[0], b[1], b[2], rng.nextFloat(), rng.nextFloat() * 6.28f,
                    rng.nextFloat(), 0.22f + rng.nextFloat() * 0.3f};
        }
        return p;
    }

    /**
     * A uniform cosine u and angle a give an even spread of directions, and the cube root of a
     * uniform draw gives even density by volume, so half the points lie within about 0.794 ×
     * radius.
     */
    private static float[] inBall(Random rng, float radius) {
        double u = rng.nextDouble() * 2 - 1, a = rng.nextDouble() * Math.PI * 2;
        double s = Math.sqrt(1 - u * u);
        float r = (float) Math.cbrt(rng.nextDouble()) * radius;
        return new float[]{(float) (s * Math.cos(a)) * r, (float) (u) * r, (float) (s * Math.sin(a)) * r};
    }

    // ---------------------------------------------------------------- the beat

    /** Renders the whole show at {@code time} seconds into it. */
    static void render(PoseStack pose, MultiBufferSource bufferSource, float time,
                       float clock, Vector3f camLeft, Vector3f camUp,
                       Quaternionf lookOut, float charge) {
        // Outside 0 to 36 seconds nothing is drawn at all, not even the far stars.
        if (time < 0 || time > 36.0) return;
        double t = time;
        Matrix4f p = pose.last().pose();
        Matrix3f n = pose.last().normal();
        // The argument of smooth runs from 0 at 34.6 s to 1 at 35.8 s; vanish multiplies every
        // later fade so the whole show ends together.
        float vanish = 1f - smooth((t - 34.6) / 1.2);
        // The rise's argument reaches 1 at 13.5 s and the fall's runs from 33.0 s to 34.8 s, so
        // the dive holds fully in between.
        float diving = smooth((t - 10.5) / 3.0)
                * (1f - smooth((t - 33.0) / 1.8));
        // One zoom for the crystal and socket during the dive.
        float zoom = 1f + diving * DIVE_ZOOM;
        // place subtracts roll from height before scaling, so at full dive the crystal sits 0.1
        // lower in local units.
        float roll = 0.1f * diving;
        // Turns the scene 0.1 radian per second about the vertical.
        float slow = time * 0.1f;
        // Charge is clamped to 0..1 and mapped to 0.25..1, so an empty module still shows at a
        // quarter brightness; charge 0.5 gives 0.625.
        float den = 0.25f + 0.75f * Math.max(0f, Math.min(1f, charge));
        // Every point sprite below shares this one buffer and texture; the haze further down uses
        // a second buffer.
        VertexConsumer sprite = LiveBuffer.of(bufferSource, RenderType.eyes(GalaxyHologram.STAR));

        BridgeHologram.farStars(sprite, p, n, clock,
                smooth(t / 1.5) * vanish, camLeft, camUp);

        // ---- the crystal and socket: points fly in from the shared crystal position
        // with an overshoot, then light up from the base upwards.
        float cloud = Math.min(1f, (1f - smooth((t - 12.0) / 1.6))
                + smooth((t - 32.0) / 1.5)) * vanish;
        if (cloud > 0) {
            float socketed = smooth((t - 0.2) / 1.2) * cloud;
            // The cradle colour stays zero before 5 s and then rises with charge.
            float cradled = t > 5.0 ? smooth((t - 5.0) / 0.8) * den * cloud : 0f;
            for (float[] q : SOCKET) {
                Vector3f pos = place(q[0], q[1], q[2], zoom, roll, slow);
                float g = 0.5f * socketed;
                // The neutral socketed part fades in from 0.2 s, and the amber cradled part is
                // added on top once the cradle lights.
                BridgeHologram.spot(sprite, p, n, pos, size(0.006f, zoom), camLeft, camUp,
                        g * 0.59f + 0.5f * cradled, g * 0.63f + 0.29f * cradled,
                        g * 0.70f + 0.12f * cradled);
            }
            for (float[] s : CRYSTAL) {
                // Each point leaves on its own delay s[9] and is skipped until its swing turns
                // positive; lerp is not clamped, so a swing above 1 carries the point past its
                // place before it settles.
                float swing = (float) StarMapTiming.overshoot((t - 0.2 - s[9]) / 1.1);
                if (swing <= 0f) continue;
                // The start position is copied because JOML's lerp overwrites the vector it is
                // called on.
                Vector3f pos = new Vector3f(GalaxyHologram.CRYSTAL).lerp(
                        place(s[0], s[1], s[2], zoom, roll, slow), swing);
                // Light rises from the base: a point at height -0.95 starts at 5.2 s, one at 0.65
                // starts at 5.2 + 1.6 × 1.3 = 7.28 s.
                float phase = smooth((t - 5.2 - (s[4] + 0.95f) * 1.3) / 0.7) * den;
                // Capping swing at 1 keeps brightness from overshooting while the position still
                // does.
                float born = Math.min(1f, swing) * cloud;
                int layer = (int) s[3];
                if (layer == LEAD_LINE) {
                    float g = (0.35f + 0.15f * phase) * born;
                    BridgeHologram.spot(sprite, p, n, pos, size(0.005f, zoom), camLeft, camUp,
                            LEAD[0] * g, LEAD[1] * g, LEAD[2] * g);
                } else if (layer == GLASS) {
                    // A sine clipped at zero and raised to the sixth power stays near zero most of
                    // the time and gives short sparkles, set apart per point by s[8].
                    float glint = (float) Math.pow(Math.max(0, Math.sin(
                            clock * 1.5f + s[8] * 20f + slow * 3f)), 6);
                    float g = (0.12f + 0.30f * glint + 0.50f * phase) * born;
                    BridgeHologram.spot(sprite, p, n, pos, size(0.0055f, zoom), camLeft, camUp,
                            s[5] * g, s[6] * g, s[7] * g);
                } else {
                    // The flare runs between 0.4 and 1.0, so the heart flickers but never goes
                    // dark once lit.
                    float flare = 0.70f + 0.30f * (float) Math.sin(clock * 4f + s[8] * 30f);
                    float g = (0.05f + 0.95f * phase * flare) * born;
                    BridgeHologram.spot(sprite, p, n, pos, size(0.0065f, zoom), camLeft, camUp,
                            g, g * 0.75f, g * 0.35f);
                }
            }
        }

        // ---- inside the module: the sphere grid, the particle pairs and the stream,
        // all at unit zoom and disturbed by the show's disorder.
        float held = smooth((t - 13.2) / 1.4) * (1f - smooth((t - 32.2) / 1.0));
        // chaos drives the grid scatter, colour shift and dimming and the pair drift below; held,
        // computed above, gates the whole interior, rising to 1 at 14.6 s and fading from 32.2 s.
        float chaos = (float) ZpmShow.disorder(t, charge);
        float coil = smooth((t - 25.2) / 1.2) * held;
        // Collects pair centres at their peak so the haze pass later can flash them; it must be
        // filled before that pass.
        List<Vector3f> lit = new ArrayList<>();
        if (held > 0) {
            float wrapped = smooth((t - 14.0) / 1.5);
            // The grid grows out from the centre, breathes, and scatters with disorder.
            for (float[] g : GRID) {
                // Bloom is staggered by the point's phase, up to 0.9 s, and floored at 0 so late
                // points wait at the centre; scatter is added before bloom so both grow together.
                float bloom = Math.max(0f, (float) StarMapTiming.overshoot(
                        (t - 13.6 - g[6] * 0.9) / 1.0));
                float breath = 1f + 0.035f * (float) Math.sin(clock * 0.8f + g[6] * 20f);
                float stray = chaos * 0.9f;
                Vector3f pos = place((g[0] * breath + g[3] * stray) * bloom,
                        (g[1] * breath + g[4] * stray) * bloom,
                        (g[2] * breath + g[5] * stray) * bloom, 1f, 0f, slow);
                // Brightness drops by 0.18 × chaos while the red channel rises and the blue falls,
                // moving the grid from cool toward warm as disorder grows.
                float bright = (0.30f - 0.18f * chaos) * held * wrapped
                        * (0.7f + 0.3f * (float) Math.sin(clock * 3f + g[6] * 40f));
                BridgeHologram.spot(sprite, p, n, pos, 0.0055f, camLeft, camUp,
                        bright * (0.51f + 0.39f * chaos), bright * 0.63f, bright * (1f - 0.43f * chaos));
            }
            float standing = smooth((t - 19.2) / 1.0) * held;
            if (standing > 0) {
                for (float[] pr : PAIRS) {
                    // Each pair shows only during the positive half of its own sine, so pairs
                    // blink on and off at different rates.
                    float phase = (float) Math.sin(clock * pr[4] + pr[3]);
                    if (phase <= 0) continue;
                    float slide = chaos * (float) Math.sin(clock * 0.5f + pr[3]) * 0.45f;
                    Vector3f c = new Vector3f(pr[0] + pr[5] * slide,
                            pr[1] + pr[6] * slide, pr[2] + pr[7] * slide);
                    // Separation grows with phase; the warm point sits at c + sep and the cool one
                    // at c − sep.
                    Vector3f sep = new Vector3f(pr[5], pr[6], pr[7]).mul(phase * 0.06f);
                    float g = phase * standing * (1f - 0.65f * chaos);
                    Vector3f electron = new Vector3f(c).add(sep), positron = new Vector3f(c).sub(sep);
                    BridgeHologram.spot(sprite, p, n, place(electron.x, electron.y, electron.z, 1f, 0f, slow),
                            0.011f, camLeft, camUp, g, g * 0.94f, g * 0.82f);
                    BridgeHologram.spot(sprite, p, n, place(positron.x, positron.y, positron.z, 1f, 0f, slow),
                            0.011f, camLeft, camUp, g * 0.63f, g * 0.80f, g);
                    // Only a pair within 3% of its peak adds a haze flash, and only for that
                    // frame.
                    if (phase > 0.97f) lit.add(place(c.x, c.y, c.z, 1f, 0f, slow));
                }
            }

            // The stream: points curve down out of the sphere, brighter as they go.
            if (coil > 0) {
                for (float[] f : FLOW) {
                    // frac cycles from 0 to 1, moving faster with charge through den.
                    float frac = (f[3] + clock * f[6] * 0.66f * den) % 1f;
                    float u = 1f - frac;
                    float radius = f[0] * 0.2f, cz = f[2] * 0.2f;
                    // A quadratic Bézier runs from the start through a control point (0.2x, -0.95,
                    // 0.2z) to (0, -1.7, 0); at frac 0.5 the height is 0.25 × start y − 0.9.
                    float x = u * u * f[0] + 2 * u * frac * radius;
                    float y = u * u * f[1] + 2 * u * frac * (-0.95f) + frac * frac * (-1.7f);
                    float z = u * u * f[2] + 2 * u * frac * cz;
                    // A twist of 4 radians per second adds a small circle of radius up to 0.03
                    // around the curve.
                    float spin = f[4] + clock * 4f;
                    x += (float) Math.cos(spin) * 0.03f * f[5];
                    z += (float) Math.sin(spin) * 0.03f * f[5];
                    // Points brighten from 0.30 to 0.85 of coil × den along the curve, and the
                    // green channel rises with frac.
                    float g = coil * (0.30f + 0.55f * frac) * den;
                    BridgeHologram.spot(sprite, p, n, place(x, y, z, 1f, 0f, slow), 0.0085f, camLeft, camUp,
                            g, g * (0.63f + 0.24f * frac), g * 0.24f);
                }
            }
        }

        // ---- entropy meter: a ring that fills with the charge already used.
        float unravel = t > 30.0 ? smooth((t - 30.0) / 1.0) * held : 0f;

        // Right is the negated camLeft, used for the gauge and passed to caption.
        Vector3f right = new Vector3f(camLeft).negate();
        // The gauge sits 0.95 right and 0.72 up from CENTRE in world units, not scaled by SCALE or
        // zoom.
        Vector3f gauge = new Vector3f(right)
                .mul(0.95f).add(new Vector3f(camUp).mul(0.72f)).add(CENTRE);
        float spent = 1f - Math.max(0f, Math.min(1f, charge));
        if (unravel > 0) {
            // The filled part of the ring grows toward spent from 30.5 s onward.
            float spending = spent * smooth((t - 30.0 - 0.5) / 3.0);
            // 72 points in the camera plane at radius 0.09, starting at the top (cosine on camUp)
            // and running toward the right.
            for (int i = 0; i < 72; i++) {
                double a = i / 72.0 * Math.PI * 2;
                Vector3f px = new Vector3f(gauge)
                        .add(new Vector3f(camUp).mul((float) Math.cos(a) * 0.09f))
                        .add(new Vector3f(right).mul((float) Math.sin(a) * 0.09f));
                // Point i is full when i / 72 is below spending; with spending 0.25, points 0 to
                // 17 are full.
                boolean full = i / 72f < spending;
                float g = unravel * (full ? 0.9f : 0.2f);
                BridgeHologram.spot(sprite, p, n, px, 0.006f, camLeft, camUp,
                        g, g * (full ? 0.6f : 1.0f), g * (full ? 0.3f : 1.0f));
            }
        }

        // ---------------------------------------------------------- haze + flashes
        VertexConsumer glow = LiveBuffer.of(bufferSource, RenderType.eyes(AtomHologram.HAZE));
        if (cloud > 0) {
            // The body glow rises with charge, like the crystal phase but with its own delay.
            float stretched = smooth((t - 5.2 - 1.4949999999999999) / 0.7) * den * cloud;
            BridgeHologram.spot(glow, p, n, place(0f, -0.218f, 0f, zoom, roll, slow),
                    0.45f * zoom * SCALE, camLeft, camUp,
                    0.30f * stretched, 0.16f * stretched, 0.05f * stretched);
            // Same ramp as the socket cradle above, here lighting the glow at the socket base.
            float cradle = t > 5.0 ? smooth((t - 5.0) / 0.8) * den * cloud : 0f;
            BridgeHologram.spot(glow, p, n, place(0f, BASE, 0f, zoom, roll, slow),
                    0.28f * zoom * SCALE, camLeft, camUp,
                    0.35f * cradle, 0.22f * cradle, 0.08f * cradle);
        }
        for (Vector3f q : lit) {
            BridgeHologram.spot(glow, p, n, q, 0.05f, camLeft, camUp, 0.12f, 0.10f, 0.08f);
        }
        if (coil > 0) {
            // A glow at the stream's end point (0, -1.7, 0), gated by coil and scaled by charge.
            BridgeHologram.spot(glow, p, n, place(0f, -1.7f, 0f, 1f, 0f, slow),
                    0.20f, camLeft, camUp,
                    0.50f * coil * den, 0.29f * coil * den, 0.10f * coil * den);
        }

        // Drawn on every frame of the show; caption itself returns early when no stage is active
        // or the fade is low.
        caption(pose, bufferSource, lookOut, t, right, camUp);

        // The used charge in percent, with the meter's label below it.
        if (unravel > 0.05f) {
            // Locale.ROOT keeps the decimal point the same in every language; spent 0.25 shows as
            // 25.000%.
            AtomHologram.text(pose, bufferSource, lookOut, gauge,
                    String.format(Locale.ROOT, "%.3f%%", spent * 100f),
                    colour(unravel, 0xFFE1BE), TEXT_SCALE, true);
            AtomHologram.text(pose, bufferSource, lookOut,
                    new Vector3f(camUp).mul(-0.14f).add(gauge),
                    Component.translatable("lantea.zpm_show.entropy_meter").getString(),
                    colour(unravel * 0.8f, 0xFFE1BE), TEXT_SCALE, true);
        }

        // The remaining charge below the centre near the end of the show.
        if (t > 33.0) {
            // The anchor uses -0.95 along camUp, so the remaining charge appears below CENTRE.
            float showing = smooth((t - 33.0) / 0.6) * vanish;
            if (showing > 0.05f) {
                float clamped = Math.max(0f, Math.min(1f, charge));
                Vector3f above = new Vector3f(camUp).mul(-0.95f).add(CENTRE);
                AtomHologram.text(pose, bufferSource, lookOut, above,
                        Component.translatable("lantea.zpm_show.charge_left",
                                String.format(Locale.ROOT, "%.3f%%", clamped * 100f)).getString(),
                        colour(showing, 0xFFD6A0), 0.0062999995f, true);
            }
        }
    }

    /**
     * The title and wrapped narration for the current stage, faded by
     * {@link ZpmShow#captionFade}.
     */
    private static void caption(PoseStack pose, MultiBufferSource bufferSource, Quaternionf lookOut,
                                double t, Vector3f camRight, Vector3f camUp) {
        // A null stage or a fade of 0.05 or less leaves the captions undrawn.
        ZpmShow.Stage stage = ZpmShow.stage(t);
        float fade = (float) ZpmShow.captionFade(t);
        if (stage == null || fade <= 0.05f) return;
        Font font = Minecraft.getInstance().font;
        // The caption block is anchored 0.80 right and 0.35 up from CENTRE.
        Vector3f above = new Vector3f(camRight).mul(0.80f).add(new Vector3f(camUp).mul(0.35f)).add(CENTRE);
        line(pose, bufferSource, lookOut, above,
                Component.translatable(stage.titleKey()).getVisualOrderText(), colour(fade, 0xFFD6A0), 0.0062999995f);
        // Narration wraps at 200 font units; the first line sits 0.085 below the title and each
        // next one 0.055 lower.
        List<FormattedCharSequence> lines = font.split(Component.translatable(stage.textKey()), (int) CAPTION_WIDTH);
        for (int i = 0; i < lines.size(); i++) {
            Vector3f l = new Vector3f(camUp).mul(-0.085f - i * 0.055f).add(above);
            line(pose, bufferSource, lookOut, l, lines.get(i), colour(fade * 0.85f, 0xE6E1F0), TEXT_SCALE);
        }
    }

    /** One line of text drawn see-through at {@code local}, billboard to {@code lookOut}. */
    private static void line(PoseStack pose, MultiBufferSource bufferSource, Quaternionf lookOut,
                             Vector3f local, FormattedCharSequence text, int colour, float scale) {
        Font font = Minecraft.getInstance().font;
        // Push and pop keep these transforms from leaking into later drawing on the same pose
        // stack.
        pose.pushPose();
        pose.translate(local.x, local.y, local.z);
        pose.mulPose(lookOut);
        // Negative x and y scale flips the font's axes so the text reads the right way up when
        // turned to face the viewer.
        pose.scale(-scale, -scale, scale);
        // Drawing at x 0 left-aligns at the anchor, the half line height centres vertically, and
        // 0xF000F0 is Minecraft's packed full-bright light.
        font.drawInBatch(text, 0f, -font.lineHeight / 2f, colour, false,
                pose.last().pose(), bufferSource, Font.DisplayMode.SEE_THROUGH, 0, 0xF000F0);
        pose.popPose();
    }

    private static int colour(float fade, int rgb) {
        // Alpha follows fade but is clamped to 16..255: fade 0.5 gives 127, fade 0 gives 16.
        int alpha = Math.max(16, Math.min(255, (int) (255f * fade)));
        return (alpha << 24) | rgb;
    }

    /** A point turned about the vertical, lowered by the focus, zoomed and moved to the centre. */
    private static Vector3f place(float x, float y, float z, float zoom, float roll, float slow) {
        // With slow 0, zoom 1 and roll 0, the point (1, 0, 0) lands at (0.9, 2.85, -1.25).
        float cos = (float) Math.cos(slow), sin = (float) Math.sin(slow);
        return new Vector3f(x * cos - z * sin, y - roll, x * sin + z * cos)
                .mul(zoom * SCALE).add(CENTRE);
    }

    /** A point's billboard size, growing with the square root of the zoom. */
    private static float size(float base, float zoom) {
        // Zoom 4 doubles the size and full dive zoom 8 multiplies it by about 2.83, so points grow
        // slower than the distances between them.
        return base * (float) Math.sqrt(zoom);
    }

    /**
     * Narrows BridgeShow.smooth's double result to float for the brightness sums.
     */
    private static float smooth(double t) {
        return (float) BridgeShow.smooth(t);
    }
}

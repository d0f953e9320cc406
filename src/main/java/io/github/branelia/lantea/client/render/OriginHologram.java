/*
 * Draws the origin figure around the chair centre on each frame: the corners of a
 * seven-dimensional cube are rotated in eight planes, projected down to three coordinates and
 * their edges dotted with glowing spots, alongside four pulsing point shells and 44 turning arcs.
 * Curves from OriginShow for motion, strain and coming apart set the rotation, brightness, shaking
 * and outward scatter. From nineteen seconds a text block fades in before the rider's eye, with
 * the answer picked by a count of restarts kept in static fields across frames.
 */
package io.github.branelia.lantea.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import io.github.branelia.lantea.core.chair.Hypercube;
import io.github.branelia.lantea.core.chair.OriginShow;

import java.util.Random;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.network.chat.Component;

import org.joml.Vector3f;

/**
 * The origin show: a seven-dimensional cube turned and projected down to three,
 * wrapped in point shells and arcs, shown for twenty-six seconds before it
 * comes apart and an answer text appears.
 */
final class OriginHologram {
    private OriginHologram() {}

    private static final Vector3f CENTRE = ChairHolo.CENTRE;
    /** Eye position used when no rider is found. */
    private static final Vector3f SEATED_EYE = new Vector3f(0f, 2.1f, 0.1f);
    private static final float SIZE = 0.34f;

    private static final Hypercube SEVEN = new Hypercube(7);
    /**
     * Each row names the two axes of a rotation plane and a rate, scaled at render time by the
     * motion value and by one plus strain.
     */
    private static final double[][] TURNS = {
            {0, 1, 0.21}, {1, 4, 0.33}, {2, 5, 0.27}, {0, 6, 0.19},
            {3, 4, 0.41}, {2, 6, 0.23}, {1, 3, 0.17}, {5, 6, 0.29}
    };

    private static final float[][] SHELLS = shells();
    private static final float[][] ARCS = arcs();
    private static final float TEXT_SCALE = 0.0045f;

    private static float[][] shells() {
        // Fibonacci-sphere points spread over four shells; each entry holds the
        // unit direction, the shell index and a random phase.
        Random random = new Random(101);
        // Fixed seeds make the layout the same on every run; 2400 points over four shells gives
        // 600 per shell, indexed by k.
        float[][] points = new float[2400][];
        double golden = Math.PI * (3.0 - Math.sqrt(5.0));
        for (int i = 0; i < points.length; i++) {
            int shell = i % 4;
            int k = i / 4;
            // For k from 0 to 599, y runs from 1 - 1/600 down to -1 + 1/600, while the golden
            // angle of about 2.4 radians steps the point around the axis.
            double y = 1.0 - 2.0 * (k + 0.5) / (points.length / 4.0);
            double r = Math.sqrt(1.0 - y * y);
            points[i] = new float[] {
                    (float) (Math.cos(golden * k) * r), (float) y, (float) (Math.sin(golden * k) * r),
                    shell, random.nextFloat()
            };
        }
        return points;
    }

    private static float[][] arcs() {
        // Each arc: axis, radius, start angle, speed and a random phase.
        Random random = new Random(103);
        // Radius lies in 1.4 to 2.5, start angle in 0 to 6.28 and speed in 0.15 to 0.5.
        float[][] arcs = new float[44][];
        for (int i = 0; i < arcs.length; i++) {
            Vector3f axis = new Vector3f(random.nextFloat() - 0.5f, random.nextFloat() - 0.5f,
                    random.nextFloat() - 0.5f).normalize();
            arcs[i] = new float[] {
                    axis.x, axis.y, axis.z, 1.4f + random.nextFloat() * 1.1f,
                    random.nextFloat() * 6.28f, 0.15f + random.nextFloat() * 0.35f, random.nextFloat()
            };
        }
        return arcs;
    }

    /**
     * Starting at the largest double makes the first frame count as a restart, lifting tries from
     * -1 to 0.
     */
    private static double lastSeconds = Double.MAX_VALUE;
    private static int tries = -1;

    static void render(ChairHolograms.Frame frame) {
        double t = frame.seconds();
        // A restarted show counts as another try and picks the next answer.
        if (t < lastSeconds) tries++;
        lastSeconds = t;
        // The restart check above runs even for frames outside the show, so a rewind is still
        // noticed.
        if (t < 0 || t > 26.0) return;

        PoseStack pose = frame.pose();
        MultiBufferSource buffers = frame.buffers();
        Vector3f left = frame.left();
        Vector3f up = frame.up();
        float m = (float) OriginShow.motion(t);
        float strain = (float) OriginShow.strain(t);
        float apart = (float) OriginShow.apart(t);
        // The argument is 0 at 24.6 s and 1 at 25.8 s.
        float vanish = 1 - smooth((t - 24.6) / 1.2);
        // The argument reaches 1 at 6.5 s; coming apart and vanishing both dim the figure.
        float forming = smooth((t - 2.5) / 4.0) * (1 - apart) * vanish;
        // Shaking ramps from 14.5 s to 17 s, then stops at once.
        float shake = t < 17 ? smooth((t - 14.5) / 2.5) * 0.03f : 0;

        VertexConsumer light = ChairHolo.lights(buffers);
        if (forming > 0) {
            // Corners of the seven-dimensional cube, turned harder as strain rises,
            // then projected down to three dimensions.
            float[][] at = new float[SEVEN.corners()][];
            for (int i = 0; i < at.length; i++) {
                float[] p = SEVEN.corner(i);
                for (double[] turn : TURNS) {
                    Hypercube.turn(p, (int) turn[0], (int) turn[1],
                            turn[2] * m * (1 + strain));
                }
                while (p.length > 3) p = Hypercube.project(p, 3.4f);
                at[i] = p;
            }
            int[][] edges = SEVEN.edges();
            for (int n = 0; n < edges.length; n++) {
                int[] e = edges[n];
                // k from 1 to 9 places nine spots inside each edge; the squared sine dims them
                // near the corners, e.g. 1 at s = 0.5 but about 0.095 at s = 0.1.
                for (int k = 1; k < 10; k++) {
                    float s = k / 10f;
                    float ends = (float) Math.pow(Math.sin(s * Math.PI), 2);
                    Vector3f point = mix(at[e[0]], at[e[1]], s).mul(SIZE);
                    point = scatter(point, n * 10 + k, apart, t, shake).add(CENTRE);
                    float glow = forming * ends * (0.18f + 0.25f * strain);
                    // With e[2] = 6 the red weight is 0.95 and green 0.55 of glow; with 0 they are
                    // 0.55 and 0.75.
                    float hue = e[2] / 6f;
                    ChairHolo.spot(light, pose, point, 0.006f, left, up,
                            (0.55f + 0.4f * hue) * glow, (0.75f - 0.2f * hue) * glow, glow);
                }
            }
            // The four shells, pulsing and turning on their own axes.
            for (float[] q : SHELLS) {
                int shell = (int) q[3];
                // Base radii are 0.35, 0.63, 0.91 and 1.19 for shells 0 to 3, each pulsing by up
                // to 8 percent.
                float radius = (0.35f + 0.28f * shell) * (1 + 0.08f * (float) Math.sin(m * (0.7f + shell * 0.3f) + shell));
                Vector3f point = new Vector3f(q[0], q[1], q[2]).mul(radius);
                // Even shells turn one way about Y and odd shells the other.
                point.rotateX(m * (0.11f + 0.07f * shell)).rotateZ(m * (0.09f - 0.05f * shell)).rotateY(m * 0.13f * (shell % 2 == 0 ? 1 : -1));
                point = scatter(point, 5000 + (int) (q[4] * 1000), apart, t, shake).add(CENTRE);
                float glow = forming * (0.10f + 0.12f * strain) * (0.6f + 0.4f * (float) Math.sin(m * 3 + q[4] * 30));
                ChairHolo.spot(light, pose, point, 0.005f, left, up,
                        0.75f * glow, 0.62f * glow, glow);
            }
            // The arcs.
            for (int i = 0; i < ARCS.length; i++) {
                float[] arc = ARCS[i];
                Vector3f axis = new Vector3f(arc[0], arc[1], arc[2]);
                // Crossing with up gives a direction across the axis; for a nearly vertical axis
                // that product is tiny, so X is used instead.
                Vector3f u = new Vector3f(axis).cross(0, 1, 0);
                if (u.lengthSquared() < 1e-4f) u.set(1, 0, 0);
                u.normalize();
                // u and v span the plane the arc circles in.
                Vector3f v = new Vector3f(axis).cross(u).normalize();
                float start = arc[4] + m * arc[5];
                for (int k = 0; k < 60; k++) {
                    float s = k / 60f;
                    // Each arc covers 2.4 radians in 60 steps at radius arc[3] times 0.68, e.g.
                    // 0.952 for 1.4.
                    float angle = start + s * 2.4f;
                    Vector3f point = new Vector3f(u).mul((float) Math.cos(angle) * arc[3] * SIZE * 2f)
                            .add(new Vector3f(v).mul((float) Math.sin(angle) * arc[3] * SIZE * 2f));
                    point = scatter(point, 9000 + i * 60 + k, apart, t, shake).add(CENTRE);
                    float glow = forming * (float) Math.pow(Math.sin(s * Math.PI), 3)
                            * (0.12f + 0.3f * strain) * (0.5f + 0.5f * (float) Math.sin(m * 0.8f + arc[6] * 20));
                    ChairHolo.spot(light, pose, point, 0.006f, left, up,
                            glow, 0.85f * glow, 0.95f * glow);
                }
            }
        }

        // Fades in from 19 s over 1.2 s, and out with the figure; below 0.05 no text is drawn.
        float answer = smooth((t - 19.0) / 1.2) * vanish;
        if (answer > 0.05f) {
            AbstractClientPlayer rider = RoomScan.rider(frame);
            Vector3f eye = rider == null ? SEATED_EYE
                    : RoomScan.inChair(frame, rider.getEyePosition());
            // The text sits 0.25 above the eye at a fixed depth of -1.25.
            Vector3f at = new Vector3f(eye).add(0, 0.25f, 0).setComponent(2, -1.25f);
            // The answers cycle through six keys, e.g. a tries count of 7 picks answer 1; max
            // guards the starting -1.
            int which = Math.floorMod(Math.max(0, tries), 6);
            ShowText.block(pose, buffers, frame.facing(), at, up,
                    Component.translatable("lantea.origin.not_yet"),
                    Component.translatable("lantea.origin.answer." + which), answer,
                    TEXT_SCALE, true, 0xDDE8FF);
        }
    }

    private static Vector3f scatter(Vector3f point, int seed, float apart, double t, float shake) {
        // Jitter while shaking, then a pseudo-random push outward as the figure comes apart.
        if (shake > 0) point.add((float) Math.sin(t * 47 + seed * 1.3) * shake,
                (float) Math.sin(t * 53 + seed * 0.7) * shake,
                (float) Math.sin(t * 41 + seed * 1.9) * shake);
        if (apart > 0) {
            // The fractional part of a heavily scaled sine acts as a repeatable pseudo-random
            // value for each seed.
            float a = (float) Math.sin(seed * 12.9898) * 43758.5453f;
            float b = (float) Math.sin(seed * 78.233) * 12345.678f;
            // Subtracting 0.5 centres x, while 0.6 tilts y slightly downward; z stays within plus
            // or minus 0.5.
            Vector3f away = new Vector3f(a - (float) Math.floor(a) - 0.5f,
                    b - (float) Math.floor(b) - 0.6f, (float) Math.sin(seed) * 0.5f);
            // The push grows with the square of apart, e.g. 0.4 times the offset at apart = 0.5.
            point.add(away.mul(apart * apart * 1.6f));
        }
        return point;
    }

    private static Vector3f mix(float[] a, float[] b, float s) {
        return new Vector3f(a[0] + (b[0] - a[0]) * s, a[1] + (b[1] - a[1]) * s, a[2] + (b[2] - a[2]) * s);
    }

    private static float smooth(double t) {
        return (float) OriginShow.smooth(t);
    }
}

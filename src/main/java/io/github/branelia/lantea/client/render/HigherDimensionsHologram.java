package io.github.branelia.lantea.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import io.github.branelia.lantea.core.chair.HigherDimensionsShow;
import io.github.branelia.lantea.core.chair.Hypercube;

import net.minecraft.client.renderer.MultiBufferSource;

import org.joml.Vector3f;

/**
 * Hologram for the {@link HigherDimensionsShow}: a cube growing out of a point into a tesseract,
 * a torus cut by a moving plane, the tesseract turning, and a five-cube whose edges fail under
 * compression.
 */
final class HigherDimensionsHologram {
    private HigherDimensionsHologram() {
    }

    private static final Vector3f CENTRE = ChairHolo.CENTRE;
    /** Half the side of the cube, in blocks. */
    private static final float SIZE = 0.42f;
    /** The eye's distance from the cell when a dimension is projected away. */
    private static final float EYE = 3.0f;
    private static final float TEXT_SCALE = 0.0045f;

    private static final float[] SEEN = {0.55f, 0.82f, 1.0f};
    private static final float[] FOURTH = {0.78f, 0.42f, 1.0f};
    private static final float[] CUT = {1.0f, 0.86f, 0.55f};

    private static final Hypercube FOUR = new Hypercube(4);
    private static final Hypercube FIVE = new Hypercube(5);

    /** Samples round the torus and round its tube. */
    private static final int AROUND = 96;
    private static final int TUBE = 24;

    private static float smooth(double x) {
        return (float) HigherDimensionsShow.smooth(x);
    }

    static void render(ChairHolograms.Frame frame) {
        double time = frame.seconds();
        if (time < 0 || time > HigherDimensionsShow.SECONDS) return;
        PoseStack pose = frame.pose();
        MultiBufferSource buffers = frame.buffers();
        Vector3f left = frame.left();
        Vector3f up = frame.up();
        Vector3f right = new Vector3f(left).negate();
        // Everything fades out together over the last seconds.
        float gone = 1 - smooth((time - HigherDimensionsShow.FADE) / (HigherDimensionsShow.SECONDS - HigherDimensionsShow.FADE));
        VertexConsumer lights = ChairHolo.lights(buffers);

        // 1 · THE POINT, THE CUBE AND THE TESSERACT: each axis grows out in turn; the fourth's
        // edges take the other colour. Later the tesseract turns in its planes.
        float shown = (float) HigherDimensionsShow.tesseract(time) * gone;
        if (shown > 0) {
            float[] extents = HigherDimensionsShow.extents(time);
            if (extents[0] <= 0) {
                ChairHolo.spot(lights, pose, CENTRE, 0.02f, left, up, shown, shown, shown);
            }
            for (int[] edge : FOUR.edges()) {
                float[] a = fourCorner(edge[0], extents, time);
                float[] b = fourCorner(edge[1], extents, time);
                float[] colour = edge[2] == 3 ? FOURTH : SEEN;
                float glow = shown * (edge[2] == 3 ? extents[3] : 1);
                if (glow <= 0) continue;
                ChairHolo.streak(lights, pose, place(Hypercube.project(a, EYE)), place(Hypercube.project(b, EYE)),
                    0.006f, left, up, colour[0] * glow, colour[1] * glow, colour[2] * glow);
            }
        }

        // 2 · THE TORUS AND ITS SLICES: a faint torus, and where the moving plane cuts it, the
        // one or two rings the cut leaves, bright.
        float torus = smooth((time - HigherDimensionsShow.SLICES) / 1.0)
            * (1 - smooth((time - HigherDimensionsShow.SLICES_END) / 1.0)) * gone;
        if (torus > 0) {
            float w = HigherDimensionsShow.slice(time);
            for (int i = 0; i < AROUND; i++) {
                double u = i * Math.PI * 2 / AROUND;
                for (int j = 0; j < TUBE; j++) {
                    double v = j * Math.PI * 2 / TUBE;
                    float ring = HigherDimensionsShow.TORUS_MAJOR + HigherDimensionsShow.TORUS_MINOR * (float) Math.cos(v);
                    float x = ring * (float) Math.cos(u);
                    float y = HigherDimensionsShow.TORUS_MINOR * (float) Math.sin(v);
                    float z = ring * (float) Math.sin(u);
                    boolean cut = HigherDimensionsShow.rings(w) > 0 && Math.abs(x - w) < 0.04f;
                    float glow = torus * (cut ? 1.0f : 0.18f);
                    float[] colour = cut ? CUT : SEEN;
                    ChairHolo.spot(lights, pose, place(new float[]{x * 0.6f, y * 0.6f, z * 0.6f}),
                        cut ? 0.009f : 0.005f, left, up, colour[0] * glow, colour[1] * glow, colour[2] * glow);
                }
            }
            // The plane's edge, a square standing across the torus.
            float plane = 0.25f * torus;
            float[][] square = {{w, -1, -1.6f}, {w, 1, -1.6f}, {w, 1, 1.6f}, {w, -1, 1.6f}};
            for (int k = 0; k < 4; k++) {
                float[] a = square[k];
                float[] b = square[(k + 1) % 4];
                ChairHolo.streak(lights, pose, place(new float[]{a[0] * 0.6f, a[1] * 0.6f, a[2] * 0.6f}),
                    place(new float[]{b[0] * 0.6f, b[1] * 0.6f, b[2] * 0.6f}), 0.004f, left, up,
                    CUT[0] * plane, CUT[1] * plane, CUT[2] * plane);
            }
        }

        // 3 · THE FIVE-CUBE: turning in its planes, taken down two dimensions; under compression
        // its edges fail one group after another.
        float five = smooth((time - HigherDimensionsShow.FIVE) / 1.5) * gone;
        if (five > 0) {
            int[][] edges = FIVE.edges();
            for (int n = 0; n < edges.length; n++) {
                float standing = (float) HigherDimensionsShow.survives(time, n);
                float glow = five * standing;
                if (glow <= 0.01f) continue;
                float[] colour = edges[n][2] >= 3 ? FOURTH : SEEN;
                ChairHolo.streak(lights, pose, place(fiveCorner(edges[n][0], time)),
                    place(fiveCorner(edges[n][1], time)), 0.005f, left, up,
                    colour[0] * glow, colour[1] * glow, colour[2] * glow);
            }
        }

        // 4 · THE NARRATION: the show's captions beside the figure.
        ShowText.caption(pose, buffers, frame.facing(), HigherDimensionsShow.CAPTIONS, time,
            new Vector3f(right).mul(0.8f).add(new Vector3f(up).mul(0.35f)).add(CENTRE),
            up, TEXT_SCALE, false, 0xCFE6FF);
    }

    /** A tesseract corner, grown by the axes' extents and turned in the show's planes. */
    private static float[] fourCorner(int index, float[] extents, double time) {
        float[] p = FOUR.corner(index);
        for (int k = 0; k < p.length; k++) p[k] *= extents[k];
        for (double[] turn : HigherDimensionsShow.FOUR_TURNS) {
            Hypercube.turn(p, (int) turn[0], (int) turn[1], HigherDimensionsShow.turned(time, turn[2], turn[3]));
        }
        return p;
    }

    /** A five-cube corner, turned and taken down to three dimensions. */
    private static float[] fiveCorner(int index, double time) {
        float[] p = FIVE.corner(index);
        for (double[] turn : HigherDimensionsShow.FIVE_TURNS) {
            Hypercube.turn(p, (int) turn[0], (int) turn[1], HigherDimensionsShow.turned(time, HigherDimensionsShow.FIVE, turn[2]));
        }
        // Each projection scales by at most EYE / (EYE - 1), so the figure is shrunk a little first.
        for (int k = 0; k < p.length; k++) p[k] *= 0.7f;
        return Hypercube.project(Hypercube.project(p, EYE), EYE);
    }

    private static Vector3f place(float[] p) {
        return new Vector3f(p[0], p[1], p[2]).mul(SIZE).add(CENTRE);
    }
}

package io.github.branelia.lantea.client.render;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.util.Mth;

/**
 * Cuts baked quads along a horizontal plane, keeping the part below it.
 */
final class QuadCut {

    // Ints per vertex in the baked vertex format.
    private static final int STRIDE = 8;

    private QuadCut() {
    }

    /** The highest corner of any quad. */
    static float top(List<BakedQuad> quads) {
        // An empty list gives negative infinity.
        float top = Float.NEGATIVE_INFINITY;
        for (BakedQuad quad : quads) {
            int[] data = quad.getVertices();
            for (int i = 0; i < 4; i++) {
                // Offset 1 of each vertex is y. The offsets used here are 0-2 position, 3 colour
                // and 4-5 UV.
                top = Math.max(top, Float.intBitsToFloat(data[i * STRIDE + 1]));
            }
        }
        return top;
    }

    /** Whatever is at or below {@code y} survives. */
    static List<BakedQuad> under(List<BakedQuad> quads, float y) {
        List<BakedQuad> kept = new ArrayList<>(quads.size());
        double[] side = new double[4];

        for (BakedQuad quad : quads) {
            int[] data = quad.getVertices();
            int under = 0;
            for (int i = 0; i < 4; i++) {
                // Positive means below the plane. A corner exactly on it counts as kept.
                side[i] = y - Float.intBitsToFloat(data[i * STRIDE + 1]);
                if (side[i] >= 0) {
                    under++;
                }
            }
            // Quads with no corner at or below y are dropped entirely.
            if (under == 4) {
                kept.add(quad);
            } else if (under > 0) {
                cutQuad(quad, side, kept);
            }
        }

        return kept;
    }

    private static void cutQuad(BakedQuad quad, double[] side, List<BakedQuad> kept) {
        int[] data = quad.getVertices();

        // A convex quad's part below the plane is a fan from one surviving
        // corner to the crossing points.
        List<int[]> corners = new ArrayList<>(5);

        for (int i = 0; i < 4; i++) {
            int j = (i + 1) % 4;
            if (side[i] >= 0) {
                corners.add(vertex(data, i));
            }
            if ((side[i] >= 0) != (side[j] >= 0)) {
                // Fraction of the edge from i to the plane. Corners at y 0.5 and 1.5 cut at 1 give
                // sides 0.5 and -0.5, so t = 0.5.
                corners.add(between(data, i, j, (float) (side[i] / (side[i] - side[j]))));
            }
        }

        // Fewer than three points enclose nothing to draw.
        if (corners.size() < 3) {
            return;
        }

        // Fan out as quads from corner 0. Three points give one quad with its last vertex
        // repeated. Five give (0,1,2,3) and (0,3,4,4).
        for (int k = 1; k + 1 < corners.size(); k += 2) {
            int[] last = k + 2 < corners.size() ? corners.get(k + 2) : corners.get(k + 1);

            int[] out = new int[4 * STRIDE];
            System.arraycopy(corners.get(0), 0, out, 0, STRIDE);
            System.arraycopy(corners.get(k), 0, out, STRIDE, STRIDE);
            System.arraycopy(corners.get(k + 1), 0, out, 2 * STRIDE, STRIDE);
            System.arraycopy(last, 0, out, 3 * STRIDE, STRIDE);

            // Tint, face, sprite, shading and occlusion carry over from the cut quad.
            kept.add(new BakedQuad(
                    out, quad.getTintIndex(), quad.getDirection(), quad.getSprite(),
                    quad.isShade(), quad.hasAmbientOcclusion()));
        }
    }

    private static int[] vertex(int[] data, int i) {
        int[] out = new int[STRIDE];
        System.arraycopy(data, i * STRIDE, out, 0, STRIDE);
        return out;
    }

    /**
     * A vertex between corners {@code i} and {@code j}: position and UV are
     * interpolated as floats, colour byte by byte; the rest is copied from
     * {@code i}.
     */
    private static int[] between(int[] data, int i, int j, float t) {
        int a = i * STRIDE;
        int b = j * STRIDE;
        int[] out = vertex(data, i);
        // Position and UV only. Colour is handled below, and offsets 6 and 7 stay as corner i's.
        for (int k : new int[]{0, 1, 2, 4, 5}) {
            out[k] = Float.floatToRawIntBits(Mth.lerp(t,
                    Float.intBitsToFloat(data[a + k]), Float.intBitsToFloat(data[b + k])));
        }
        int colour = 0;
        for (int shift = 0; shift < 32; shift += 8) {
            int ca = (data[a + 3] >>> shift) & 0xFF;
            int cb = (data[b + 3] >>> shift) & 0xFF;
            // Per byte, so one channel's blend never carries into the next.
            colour |= Math.round(Mth.lerp(t, ca, cb)) << shift;
        }
        out[3] = colour;
        return out;
    }

}

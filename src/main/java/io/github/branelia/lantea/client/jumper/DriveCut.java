package io.github.branelia.lantea.client.jumper;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.block.model.BakedQuad;

import org.joml.Matrix4f;
import org.joml.Vector4f;

/**
 * Cuts quads against a plane fixed in the Jumper's model space.
 *
 * <p>Quads wholly on the plane's kept side are shown as they are, quads crossing it are clipped,
 * and quads wholly on the other side are dropped.
 */
final class DriveCut {

    /**
     * Ints per vertex assumed for the incoming quads, with position in the first three.
     */
    private static final int STRIDE = 8;

    /** Inverse of the Jumper's pose, and the plane as a point and normal in the Jumper's x/y. */
    private final Matrix4f unview;
    private final double px, py, nx, ny;

    /** {@code m} is the Jumper being drawn; {@code side} mirrors the plane across x. */
    DriveCut(Matrix4f m, int side) {
        // Inverted once per cut, so each call only needs one matrix multiply per pose.
        this.unview = new Matrix4f(m).invert();
        // side flips the x of both the point and the normal. With side 1, the point is (-2.2973,
        // 1.4886).
        this.px = -2.2973 * side;
        this.py = 1.4886;
        this.nx = -0.9472 * side;
        this.ny = -0.3206;
    }

    /** The quads on the kept side of the plane, clipped where they cross it. */
    List<BakedQuad> cut(List<BakedQuad> quads, Matrix4f pose) {
        // Maps the quads' pose space into the Jumper's model space, where the plane is defined.
        Matrix4f toJumper = new Matrix4f(unview).mul(pose);
        List<BakedQuad> shown = new ArrayList<>(quads.size());
        Vector4f v = new Vector4f();
        double[] side = new double[4];
        for (BakedQuad quad : quads) {
            int[] data = quad.getVertices();
            int out = 0;
            for (int i = 0; i < 4; i++) {
                int o = i * STRIDE;
                toJumper.transform(v.set(Float.intBitsToFloat(data[o]), Float.intBitsToFloat(data[o + 1]),
                        Float.intBitsToFloat(data[o + 2]), 1f));
                // Signed distance using only x and y, so the plane runs straight along z. The
                // normal has length 1.
                side[i] = (v.x - px) * nx + (v.y - py) * ny;
                // A corner lying exactly on the plane counts as kept.
                if (side[i] >= 0.0) out++;
            }
            // A quad with no kept corner is dropped.
            if (out == 4) shown.add(quad);
            else if (out > 0) HorizonClip.cutQuad(quad, side, shown);
        }
        return shown;
    }
}

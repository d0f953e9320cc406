/*
 * Builds the kawoosh each frame as a grid of (RINGS + 1) × COLUMNS vertices, sampling the surface
 * once per ring and segment, then draws it as water quads and two mist shells. render fills three
 * parallel arrays in one ring-major order: surface-local positions in skin, block-local positions
 * in points, and two UV floats per vertex. Normals are derived from neighbouring entries of
 * points, so they must be computed only after the whole grid is filled. renderMist reuses skin,
 * normals and uvs rather than sampling again, so all arrays must keep the layout given by index.
 */
package io.github.branelia.lantea.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import io.github.branelia.lantea.block.StargateControllerBlock;
import io.github.branelia.lantea.blockentity.StargateControllerBlockEntity;
import io.github.branelia.lantea.core.transit.HorizonShape;
import io.github.branelia.lantea.core.transit.KawooshProfile;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Renders the kawoosh: a revolved water mesh sampled from {@link KawooshProfile}, wrapped in two
 * translucent mist shells. Draws nothing when the profile is absent or inactive.
 */
final class KawooshRenderer {

    /** Angular quads around the column. */
    private static final int SEGMENTS = 96;
    /** Steps along the column from puddle to crown. */
    private static final int RINGS = 80;
    /** Puddle UVs are measured against the rim radius times this. */
    private static final double PUDDLE_OVER_RIM = 1.05;
    /** Vertices per ring; the seam column is duplicated. */
    private static final int COLUMNS = SEGMENTS + 1;
    /** Fraction along the column past which normals are oriented toward the facing as well. */
    private static final double HEAD_FRONT = 0.76;
    /** Mist shells — {grow past the skin, density}. */
    private static final double[][] MIST = {{1.10, 0.34}, {1.26, 0.13}};
    /** Falling fraction from which the water's look fades out. */
    private static final double SINK_FADE = 0.55;
    /** Depth a shielded column is flattened to at the gate… */
    private static final double HELD_NEAR = 0.028;
    /** …and at its longest reach. */
    private static final double HELD_FAR = 0.050;

    private KawooshRenderer() {
    }

    /** Draws the kawoosh, if present and not imperceptible. */
    static void render(StargateControllerBlockEntity gate, float partialTick,
                       PoseStack poseStack, MultiBufferSource buffers) {
        KawooshProfile profile = gate.kawooshProfile();
        if (profile == null) {
            return;
        }
        double ticks = gate.kawooshShownTicks(partialTick);
        double length = profile.length(ticks);
        // Columns shorter than 0.02 are skipped along with inactive ones, so no mist is drawn
        // either.
        if (!profile.active(ticks) || length < 0.02) {
            return;
        }

        Direction facing = gate.getBlockState().getValue(StargateControllerBlock.FACING);
        Direction across = facing.getClockWise();
        double centreUp = HorizonShape.MILKY_WAY.centreUp();
        long seed = gate.kawooshSeed();
        WaterAnimation.Frame frame = WaterAnimation.frame(ticks, seed, WaterAnimation.HORIZON_PERIOD_TICKS);
        double puddle = 0.5 / (profile.rimRadius() * PUDDLE_OVER_RIM);
        boolean shaded = WaterMaterial.shaderReady();
        double falling = profile.falling(ticks);
        // The ramp argument is at most zero until falling reaches SINK_FADE and is 1 when falling
        // is 1; with falling 0.775 it is 0.5. look is one minus the smoothed ramp.
        float look = (float) (1.0 - KawooshSurface.smooth((falling - SINK_FADE) / (1.0 - SINK_FADE)));
        // Mist thins out as the column falls back
        double spray = Math.pow(1.0 - falling, 1.5);
        double held = gate.shieldLevel(partialTick);
        // A closing iris shrinks the whole column toward the axis
        double clear = gate.iris() == null ? 1.0 : IrisRenderer.clear(gate.irisLevel(partialTick), profile.rimRadius());
        // A nearly closed iris skips both the water and the mist.
        if (clear < 0.02) {
            return;
        }

        // Counts doubles per ring, not vertices: 97 × 3 = 291, so skin holds 81 × 291 = 23571
        // values.
        final int RING_VERTICES = COLUMNS * 3;      // across, up, depth
        // Surface-local positions, read again by the mist shells
        double[] skin = new double[(RINGS + 1) * RING_VERTICES];
        // Block-space positions for the water mesh
        double[] points = new double[skin.length];
        float[] uvs = new float[(RINGS + 1) * COLUMNS * 2];
        for (int ring = 0; ring <= RINGS; ring++) {
            // v runs from 0 at ring 0 to exactly 1 at ring RINGS, because the loop bound is
            // inclusive.
            double v = (double) ring / RINGS;
            for (int segment = 0; segment <= SEGMENTS; segment++) {
                // Segment SEGMENTS gives phase TAU, the same angle as segment 0, which produces
                // the duplicated seam column.
                double phase = Math.TAU * segment / SEGMENTS;
                KawooshSurface.Point sample = KawooshSurface.sample(profile, v, phase, ticks, seed);
                // Shield flattening runs before the iris scaling, so the iris shrinks the already
                // pulled-in shape.
                sample = held(sample, profile, held);
                if (clear < 1.0) {
                    // Only across and up shrink; depth is left as sampled.
                    sample = new KawooshSurface.Point(
                            sample.across() * clear, sample.up() * clear, sample.depth());
                }
                int i = index(ring, segment);
                skin[i] = sample.across();
                skin[i + 1] = sample.up();
                skin[i + 2] = sample.depth();
                int uv = (ring * COLUMNS + segment) * 2;
                // puddle maps a point at rim × 1.05 from the axis to the texture edge; with rim
                // 2.5, puddle ≈ 0.1905 and across 2.625 gives u = 1.0. Values beyond that are
                // clamped into [0, 1].
                uvs[uv] = (float) Math.max(0.0, Math.min(1.0, 0.5 + sample.across() * puddle));
                // Texture V runs downward, so up is flipped
                uvs[uv + 1] = (float) Math.max(0.0, Math.min(1.0, 0.5 - sample.up() * puddle));

                // The across and facing step vectors turn surface coordinates into block-local x
                // and z around the block centre at 0.5; y uses only up, lifted by centreUp.
                points[i] = 0.5 + across.getStepX() * sample.across() + facing.getStepX() * sample.depth();
                points[i + 1] = centreUp + sample.up();
                points[i + 2] = 0.5 + across.getStepZ() * sample.across() + facing.getStepZ() * sample.depth();
            }
        }
        // Every point has to be written first, because each normal reads the neighbouring ring and
        // segment.
        float[] normals = normals(points, facing, across);

        VertexConsumer consumer = buffers.getBuffer(WaterMaterial.type(true, shaded));
        Matrix4f pose = poseStack.last().pose();
        Matrix3f normal = poseStack.last().normal();
        // The loops stop one short because each quad reaches ring + 1 and segment + 1, giving 80 ×
        // 96 = 7680 quads. The corner order matches the order used for the mist.
        for (int ring = 0; ring < RINGS; ring++) {
            for (int segment = 0; segment < SEGMENTS; segment++) {
                vertex(consumer, pose, normal, points, normals, uvs, ring, segment, frame, look, shaded);
                vertex(consumer, pose, normal, points, normals, uvs, ring + 1, segment, frame, look, shaded);
                vertex(consumer, pose, normal, points, normals, uvs, ring + 1, segment + 1, frame, look, shaded);
                vertex(consumer, pose, normal, points, normals, uvs, ring, segment + 1, frame, look, shaded);
            }
        }
        // The mist is passed skin, not points, because it regrows the surface-local shape before
        // placing it.
        renderMist(gate.getBlockPos(), buffers, pose, normal, skin, normals, uvs,
                facing, across, centreUp, frame, spray, held, profile.rimRadius());
    }

    /** Flattens the column toward the gate and pulls it inside the rim as the shield rises. */
    private static KawooshSurface.Point held(KawooshSurface.Point sample, KawooshProfile profile, double held) {
        // With no shield the sample passes through unchanged.
        if (held <= 0.0) {
            return sample;
        }
        // The target depth rises linearly from HELD_NEAR to HELD_FAR as the depth approaches
        // longestReach, and is capped there; at half the reach it is 0.028 + 0.022 × 0.5 = 0.039.
        double fraction = HELD_NEAR + (HELD_FAR - HELD_NEAR)
                * Math.min(1.0, sample.depth() / profile.longestReach());
        // This blends the depth toward that target by held: depth 3, target 0.05 and held 0.5 give
        // 1.525, and held 1 gives exactly the target.
        double gripped = sample.depth() + (fraction - sample.depth()) * held;
        double reach = Math.hypot(sample.across(), sample.up());
        // Only points beyond the rim are scaled, by a factor that goes from 1 to rim / reach as
        // held rises. With rim 2 and reach 4 the factor is 0.75 at held 0.5, so reach becomes 3.
        double into = reach > profile.rimRadius() ? 1.0 + (profile.rimRadius() / reach - 1.0) * held : 1.0;
        return new KawooshSurface.Point(sample.across() * into, sample.up() * into, gripped);
    }

    @SuppressWarnings("java:S107")
    private static void renderMist(BlockPos origin, MultiBufferSource buffers, Matrix4f pose, Matrix3f normal,
                                   double[] skin, float[] normals, float[] uvs, Direction facing, Direction across,
                                   double centreUp, WaterAnimation.Frame frame, double spray,
                                   double held, double rim) {
        Vec3 camera = Minecraft.getInstance().gameRenderer.getMainCamera().getPosition();
        // Moving the camera into the same block-local frame as the vertices lets the facing test
        // use plain differences.
        Vec3 eye = camera.subtract(origin.getX(), origin.getY(), origin.getZ());
        VertexConsumer consumer = buffers.getBuffer(WaterMaterial.mist());
        // Each row is {grow, density}. Density is scaled by spray, so the first shell with falling
        // 0.5 gets 0.34 × 0.354 ≈ 0.12.
        for (double[] shell : MIST) {
            Mist mist = new Mist(consumer, pose, normal, skin, normals, uvs,
                    facing, across, centreUp, eye, frame, shell[0], shell[1] * spray, held, rim);
            for (int ring = 0; ring < RINGS; ring++) {
                for (int segment = 0; segment < SEGMENTS; segment++) {
                    mist.vertex(ring, segment);
                    mist.vertex(ring + 1, segment);
                    mist.vertex(ring + 1, segment + 1);
                    mist.vertex(ring, segment + 1);
                }
            }
        }
    }

    /**
     * One mist shell: the skin grown outward, most opaque where the surface faces the eye and
     * faded toward both ends of the column.
     */
    private record Mist(VertexConsumer out, Matrix4f pose, Matrix3f normal,
                        double[] skin, float[] normals, float[] uvs,
                        Direction facing, Direction across, double centreUp,
                        Vec3 eye, WaterAnimation.Frame frame,
                        double grow, double density, double held, double rim) {
        void vertex(int ring, int segment) {
            int v = KawooshRenderer.index(ring, segment);
            int uv = (ring * COLUMNS + segment) * 2;
            double fraction = (double) ring / RINGS;
            // grow pushes across and up outward from the axis in proportion to their distance from
            // it.
            double outward = skin[v] * grow;
            double up = skin[v + 1] * grow;
            if (held > 0.0) {
                // Keep the grown shell inside the rim while the shield holds
                double reach = Math.hypot(outward, up);
                // This applies the same rim pull as held, but to the grown position, so a shell
                // cannot stick out past the rim while shielded.
                if (reach > rim) {
                    double into = 1.0 + (rim / reach - 1.0) * held;
                    outward *= into;
                    up *= into;
                }
            }
            // Depth grows by only 30% of the outward growth: 1.10 gives ×1.03, and 1.26 gives
            // ×1.078.
            double depth = skin[v + 2] * (1.0 + (grow - 1.0) * 0.3);
            double x = 0.5 + across.getStepX() * outward + facing.getStepX() * depth;
            double y = centreUp + up;
            double z = 0.5 + across.getStepZ() * outward + facing.getStepZ() * depth;
            double toEyeX = eye.x - x;
            double toEyeY = eye.y - y;
            double toEyeZ = eye.z - z;
            double length = Math.sqrt(toEyeX * toEyeX + toEyeY * toEyeY + toEyeZ * toEyeZ);
            // facet is the absolute cosine between the water normal and the direction to the eye,
            // so both sides of the sheet count. An eye sitting on the vertex counts as fully
            // facing.
            double facet = length < 1.0e-6 ? 1.0 : Math.abs(normals[v] * toEyeX + normals[v + 1] * toEyeY
                    + normals[v + 2] * toEyeZ) / length;
            // The ramp arguments reach 1 at fraction 0.12 near the puddle and at fraction 0.90
            // near the crown.
            double ends = KawooshSurface.smooth(fraction / 0.12) * KawooshSurface.smooth((1.0 - fraction) / 0.10);
            // With density 0.12, facet 1 and ends 1, alpha is round(30.6) = 31; facet 0.5 cuts
            // this by 0.5^1.6 ≈ 0.33.
            int alpha = (int) Math.round(255 * density * Math.pow(facet, 1.6) * ends);
            out.addVertex(pose, (float) x, (float) y, (float) z)
                    .setColor(190, 220, 255, alpha)
                    .setUv(WaterAnimation.u(frame.current(), uvs[uv]), WaterAnimation.v(frame.current(), uvs[uv + 1]))
                    .setOverlay(OverlayTexture.NO_OVERLAY)
                    .setLight(LightTexture.FULL_BRIGHT);
            KawooshRenderer.normal(out, normal, normals[v], normals[v + 1], normals[v + 2]);
        }
    }

    /**
     * Per-vertex normals from the cross product of the around and along tangents, oriented
     * outward from the axis (and toward the facing on the head).
     */
    private static float[] normals(double[] points, Direction facing, Direction across) {
        float[] normals = new float[points.length];
        for (int ring = 0; ring <= RINGS; ring++) {
            // The end rings have no neighbour past them, so they reuse themselves and take a
            // one-sided difference.
            int inner = Math.max(ring - 1, 0);
            int outer = Math.min(ring + 1, RINGS);
            double v = (double) ring / RINGS;
            boolean head = v > HEAD_FRONT;
            for (int segment = 0; segment <= SEGMENTS; segment++) {
                // The seam column is duplicated, so wrap past it
                int left = index(ring, segment == 0 ? SEGMENTS - 1 : segment - 1);
                // Segment SEGMENTS wraps to 1, not 0, because column 0 sits at the same place as
                // the duplicate.
                int right = index(ring, segment == SEGMENTS ? 1 : segment + 1);
                int below = index(inner, segment);
                int above = index(outer, segment);
                // Tangent around the ring
                double dx = points[right] - points[left];
                double dy = points[right + 1] - points[left + 1];
                double dz = points[right + 2] - points[left + 2];
                // Tangent along the column
                double ex = points[above] - points[below];
                double ey = points[above + 1] - points[below + 1];
                double ez = points[above + 2] - points[below + 2];
                // This is the cross product of the around tangent with the along tangent; its sign
                // is fixed below.
                double nx = dy * ez - dz * ey;
                double ny = dz * ex - dx * ez;
                double nz = dx * ey - dy * ex;
                double magnitude = Math.sqrt(nx * nx + ny * ny + nz * nz);
                int i = index(ring, segment);
                if (magnitude < 1.0e-9) {
                    // Degenerate tangents: fall back to the facing
                    normals[i] = facing.getStepX();
                    normals[i + 2] = facing.getStepZ();
                    continue;
                }
                // Outward direction for this segment, used only to pick the normal's sign
                double theta = Math.TAU * segment / SEGMENTS;
                // The reference direction is across × cos(theta) horizontally and sin(theta)
                // vertically. On head rings, which here are rings 61 to 80, the facing step is
                // added to it.
                double bias = head ? facing.getStepX() : 0.0;
                double distal = across.getStepX() * Math.cos(theta) + bias;
                double lateral = Math.sin(theta);
                double depth = across.getStepZ() * Math.cos(theta) + (head ? facing.getStepZ() : 0.0);
                // The magnitude is negated so the division below both normalises the normal and
                // turns it toward the reference.
                if (nx * distal + ny * lateral + nz * depth < 0.0) {
                    magnitude = -magnitude;
                }
                normals[i] = (float) (nx / magnitude);
                normals[i + 1] = (float) (ny / magnitude);
                normals[i + 2] = (float) (nz / magnitude);
            }
        }
        return normals;
    }

    private static void vertex(VertexConsumer consumer, Matrix4f pose, Matrix3f normal,
                               double[] points, float[] normals, float[] uvs,
                               int ring, int segment, WaterAnimation.Frame frame, float look, boolean shaded) {
        int v = index(ring, segment);
        int uv = (ring * COLUMNS + segment) * 2;
        // Water vertices are opaque white; WaterMaterial.attributes then writes the rest from the
        // same UV slot.
        consumer.addVertex(pose, (float) points[v], (float) points[v + 1], (float) points[v + 2])
                .setColor(0xFF, 0xFF, 0xFF, 0xFF);
        WaterMaterial.attributes(consumer, frame, uvs[uv], uvs[uv + 1], look, shaded);
        normal(consumer, normal, normals[v], normals[v + 1], normals[v + 2]);
    }

    private static void normal(VertexConsumer out, Matrix3f normal, float x, float y, float z) {
        // Transforming by the pose's normal matrix keeps lighting consistent with the pose stack's
        // rotation.
        Vector3f turned = normal.transform(new Vector3f(x, y, z));
        out.setNormal(turned.x(), turned.y(), turned.z());
    }

    private static int index(int ring, int segment) {
        // Vertex (ring, segment) starts at (ring × 97 + segment) × 3, so (1, 0) starts at 291.
        return (ring * COLUMNS + segment) * 3;
    }
}

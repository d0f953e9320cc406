package io.github.branelia.lantea.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import io.github.branelia.lantea.block.StargateControllerBlock;
import io.github.branelia.lantea.blockentity.StargateControllerBlockEntity;
import io.github.branelia.lantea.core.transit.HorizonShape;
import io.github.branelia.lantea.core.transit.HorizonTear;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.core.Direction;

/// The event horizon: a disc of water tessellated in rings and segments inside the gate.
/// `render` draws the whole disc; `renderTearing` draws it while it tears apart, each
/// cell shrunk towards its centre by the tear. `closing` is the tear's progress.
final class EventHorizonRenderer {
    private static final int SEGMENTS = 64;
    private static final int RINGS = 12;
    private static final int TEAR_SEGMENTS = 160;
    private static final int TEAR_RINGS = 40;

    // How far the iris flattens the water, from 0 to 1.
    private static double pressed;

    private EventHorizonRenderer() {
    }

    /// The water is fully flattened once the iris is half closed.
    private static double pressedBy(StargateControllerBlockEntity gate, float partialTick) {
        // Example: an iris level of 0.25 gives 0.5; from 0.5 on it is 1.
        return Math.min(1.0, 2.0 * gate.irisLevel(partialTick));
    }

    static void render(StargateControllerBlockEntity gate, float partialTick, PoseStack pose,
            MultiBufferSource buffers) {
        pressed = pressedBy(gate, partialTick);
        Direction facing = gate.getBlockState().getValue(StargateControllerBlock.FACING);
        // The tear draws more, smaller cells than the whole disc, so the shrinking reads as
        // fine-grained.
        double age = gate.kawooshShownTicks(partialTick);
        WaterAnimation.Frame frame = WaterAnimation.frame(age, gate.kawooshSeed(), WaterAnimation.HORIZON_PERIOD_TICKS);
        boolean shader = WaterMaterial.shaderReady();
        VertexConsumer vc = buffers.getBuffer(WaterMaterial.type(false, shader));
        // Radii run from 0 to 1 and are stretched by the shape's half sizes into the gate outline.
        // The inner ring's quads have two corners at the centre and so draw as triangles.
        for (int ring = 0; ring < RINGS; ring++) {
            double r0 = (double) ring / RINGS;
            double r1 = (double) (ring + 1) / RINGS;
            for (int seg = 0; seg < SEGMENTS; seg++) {
                double a0 = 2 * Math.PI * seg / SEGMENTS;
                double a1 = 2 * Math.PI * (seg + 1) / SEGMENTS;
                vertex(vc, pose.last(), facing, r0 * Math.cos(a0), r0 * Math.sin(a0), age, frame, shader);
                vertex(vc, pose.last(), facing, r1 * Math.cos(a0), r1 * Math.sin(a0), age, frame, shader);
                vertex(vc, pose.last(), facing, r1 * Math.cos(a1), r1 * Math.sin(a1), age, frame, shader);
                vertex(vc, pose.last(), facing, r0 * Math.cos(a1), r0 * Math.sin(a1), age, frame, shader);
            }
        }
    }

    /// The tear: each cell is scaled about its centre by the share the tear leaves of it
    /// at that point; cells with nothing left are skipped.
    static void renderTearing(StargateControllerBlockEntity gate, float partialTick, double closing,
            PoseStack pose, MultiBufferSource buffers) {
        pressed = pressedBy(gate, partialTick);
        Direction facing = gate.getBlockState().getValue(StargateControllerBlock.FACING);
        double age = gate.kawooshShownTicks(partialTick);
        WaterAnimation.Frame frame = WaterAnimation.frame(age, gate.kawooshSeed(), WaterAnimation.HORIZON_PERIOD_TICKS);
        boolean shader = WaterMaterial.shaderReady();
        HorizonTear tear = gate.horizonTear();
        double half = HorizonShape.MILKY_WAY.halfWidth();
        VertexConsumer vc = buffers.getBuffer(WaterMaterial.type(false, shader));
        for (int ring = 0; ring < TEAR_RINGS; ring++) {
            double r0 = (double) ring / TEAR_RINGS;
            double r1 = (double) (ring + 1) / TEAR_RINGS;
            double rm = (r0 + r1) / 2;
            for (int seg = 0; seg < TEAR_SEGMENTS; seg++) {
                double a0 = 2 * Math.PI * seg / TEAR_SEGMENTS;
                double a1 = 2 * Math.PI * (seg + 1) / TEAR_SEGMENTS;
                double am = (a0 + a1) / 2;
                double cx = rm * Math.cos(am);
                double cy = rm * Math.sin(am);
                // The cell centre is passed scaled by the half width; the returned share scales
                // the cell about that centre, so 0.5 halves it.
                double left = tear.left(cx * half, cy * half, closing);
                if (left <= 0.0) {
                    continue; // Nothing left of this cell.
                }
                double[][] corners = {{r0, a0}, {r1, a0}, {r1, a1}, {r0, a1}};
                for (double[] c : corners) {
                    double x = c[0] * Math.cos(c[1]);
                    double y = c[0] * Math.sin(c[1]);
                    vertex(vc, pose.last(), facing,
                            cx + (x - cx) * left, cy + (y - cy) * left, age, frame, shader);
                }
            }
        }
    }

    private static void vertex(VertexConsumer vc, PoseStack.Pose pose, Direction facing,
            double lx, double ly, double age, WaterAnimation.Frame frame, boolean shader) {
        HorizonShape shape = HorizonShape.MILKY_WAY;
        // Horizontal axis across the gate, at right angles to the facing.
        Direction side = facing.getClockWise();
        // Offset out of the gate plane: a small base plus the animated water depth.
        double front = (0.005
                + WaterAnimation.depth(lx, ly, age)) * (1.0 - pressed);
        vc.addVertex(pose.pose(),
                        (float) (0.5F + side.getStepX() * lx * shape.halfWidth()
                                + facing.getStepX() * front),
                        (float) (shape.centreUp() + ly * shape.halfHeight()),
                        (float) (0.5F + side.getStepZ() * lx * shape.halfWidth()
                                + facing.getStepZ() * front))
                .setColor(255, 255, 255, 255);
        // lx and ly from -1 to 1 map to 0 to 1, with v flipped so ly = 1 gives v = 0.
        WaterMaterial.attributes(vc, frame, (float) (0.5F + lx * 0.5F), (float) (0.5F - ly * 0.5F),
                0.0F, shader);
        vc.setNormal(pose, facing.getStepX(), 0.0F, facing.getStepZ());
    }

}

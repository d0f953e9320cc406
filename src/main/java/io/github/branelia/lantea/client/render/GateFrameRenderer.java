package io.github.branelia.lantea.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import io.github.branelia.lantea.block.GateFrameBlock;
import io.github.branelia.lantea.blockentity.GateFrameBlockEntity;
import io.github.branelia.lantea.core.structure.GateFrameCut;
import io.github.branelia.lantea.core.structure.GateFrameProgress;
import io.github.branelia.lantea.core.structure.GateFrameSteps;
import io.github.branelia.lantea.core.structure.GateFrameSteps.Need;

import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;

import org.joml.Vector3f;

/**
 * Draws what has been laid into a gate-frame cage: the pieces of the gate model cut for this
 * cell ({@link GateFramePieces}), each growing into place from the moment its unit went in,
 * and the outline of the pieces the current step still misses.
 */
public final class GateFrameRenderer implements BlockEntityRenderer<GateFrameBlockEntity> {

    /** Ticks a piece takes to grow to full size. */
    private static final float GROW_TICKS = 10.0F;

    /** The centre each piece grows from, kept until the next model bake. */
    private static final Map<GateFramePieces.Piece, Vector3f> CENTRES = new IdentityHashMap<>();

    public GateFrameRenderer(BlockEntityRendererProvider.Context context) {
    }

    /** Drops the cut pieces and their centres; called after every model bake. */
    public static void reset() {
        GateFramePieces.reset();
        synchronized (CENTRES) {
            CENTRES.clear();
        }
    }

    @Override
    public void render(GateFrameBlockEntity cage, float partialTick, PoseStack poseStack,
                       MultiBufferSource buffers, int packedLight, int packedOverlay) {
        Level level = cage.getLevel();
        if (level == null || !cage.getBlockState().hasProperty(GateFrameBlock.FACING)) {
            return;
        }
        List<GateFramePieces.Piece> pieces = GateFramePieces.of(cage.kind(), cage.offset());
        if (pieces.isEmpty()) {
            return;
        }
        GateFrameProgress progress = cage.progress();
        Direction facing = cage.getBlockState().getValue(GateFrameBlock.FACING);
        long now = level.getGameTime();
        int in = progress.unitsIn();

        // Where each piece lands among the cage's units, and how far it has grown.
        int[] units = new int[pieces.size()];
        float[] grown = new float[pieces.size()];
        for (int i = 0; i < pieces.size(); i++) {
            units[i] = unit(cage, progress, pieces, i);
            boolean laid = progress.done() || units[i] < in;
            grown[i] = !laid ? 0.0F
                    : cage.instant() ? 1.0F
                    : Mth.clamp((now - cage.tick(units[i]) + partialTick) / GROW_TICKS, 0.0F, 1.0F);
        }

        poseStack.pushPose();
        // The pieces are in the gate model's space, whose origin is the controller block.
        BlockPos controller = cage.controllerPos();
        BlockPos own = cage.getBlockPos();
        poseStack.translate(controller.getX() - own.getX(), controller.getY() - own.getY(),
                controller.getZ() - own.getZ());
        poseStack.mulPose(GateMesh.gateMatrix(facing, false));

        VertexConsumer solid = buffers.getBuffer(RenderType.solid());
        int[] lights = {packedLight, packedLight, packedLight, packedLight};
        for (int i = 0; i < pieces.size(); i++) {
            if (grown[i] <= 0.0F || replaced(pieces, grown, i)) {
                continue;
            }
            GateFramePieces.Piece piece = pieces.get(i);
            poseStack.pushPose();
            if (grown[i] < 1.0F) {
                // Grows out of its own centre, eased so it settles rather than stops.
                Vector3f centre = centre(piece);
                float scale = 1.0F - (1.0F - grown[i]) * (1.0F - grown[i]);
                poseStack.translate(centre.x(), centre.y(), centre.z());
                poseStack.scale(scale, scale, scale);
                poseStack.translate(-centre.x(), -centre.y(), -centre.z());
            }
            for (BakedQuad quad : piece.faces()) {
                float shade = quad.isShade() ? level.getShade(turned(quad.getDirection(), facing), true) : 1.0F;
                ObjMaterialRenderer.drawQuad(poseStack.last(), solid, quad,
                        new float[] {shade, shade, shade, shade}, lights, packedOverlay);
            }
            poseStack.popPose();
        }

        // The outline of what the current step still misses.
        if (!progress.done()) {
            VertexConsumer lines = buffers.getBuffer(RenderType.lines());
            for (int i = 0; i < pieces.size(); i++) {
                GateFramePieces.Piece piece = pieces.get(i);
                if (grown[i] > 0.0F || Math.min(piece.step(), progress.stepCount() - 1) != progress.step()) {
                    continue;
                }
                outline(poseStack.last(), lines, piece);
            }
        }
        poseStack.popPose();
    }

    /** The cage's unit a piece lands on, counted over all steps. */
    private static int unit(GateFrameBlockEntity cage, GateFrameProgress progress,
                            List<GateFramePieces.Piece> pieces, int index) {
        GateFramePieces.Piece piece = pieces.get(index);
        // Recipes may give fewer steps than the model was cut for; the extra pieces go to the last.
        int step = Math.min(piece.step(), progress.stepCount() - 1);
        int size = progress.unitsOf(step);
        int inStep;
        if (piece.at() >= 0) {
            // A unit of the built-in plan, scaled onto the step as the recipes size it.
            List<List<Need>> plan = GateFrameSteps.steps(cage.kind(), cage.part());
            int planned = piece.step() < plan.size() ? GateFrameSteps.units(plan.get(piece.step())) : size;
            inStep = GateFrameProgress.unitFor(piece.at(), planned, size);
        } else {
            // Pieces with no unit of their own are spread over the step in build order.
            int count = 0;
            int before = 0;
            for (int i = 0; i < pieces.size(); i++) {
                GateFramePieces.Piece other = pieces.get(i);
                if (other.step() == piece.step() && other.at() < 0) {
                    if (i < index) {
                        before++;
                    }
                    count++;
                }
            }
            inStep = GateFrameProgress.unitOf(before, count, size);
        }
        int unit = inStep;
        for (int s = 0; s < step; s++) {
            unit += progress.unitsOf(s);
        }
        return unit;
    }

    /** Whether a finished copy has fully grown over this raw piece. */
    private static boolean replaced(List<GateFramePieces.Piece> pieces, float[] grown, int index) {
        for (int i = 0; i < pieces.size(); i++) {
            if (pieces.get(i).replaces() == index && grown[i] >= 1.0F) {
                return true;
            }
        }
        return false;
    }

    /** The mean of a piece's corners, in model space. */
    private static Vector3f centre(GateFramePieces.Piece piece) {
        synchronized (CENTRES) {
            return CENTRES.computeIfAbsent(piece, key -> {
                Vector3f sum = new Vector3f();
                int corners = 0;
                for (BakedQuad quad : key.faces()) {
                    int[] data = quad.getVertices();
                    for (int o = 0; o + 2 < data.length; o += GateFrameCut.STRIDE) {
                        sum.add(Float.intBitsToFloat(data[o]), Float.intBitsToFloat(data[o + 1]),
                                Float.intBitsToFloat(data[o + 2]));
                        corners++;
                    }
                }
                return corners == 0 ? sum : sum.div(corners);
            });
        }
    }

    /** The piece's sharp edges as thin dark lines. */
    private static void outline(PoseStack.Pose pose, VertexConsumer lines, GateFramePieces.Piece piece) {
        float[] edges = piece.edges();
        for (int e = 0; e < piece.edgeCount(); e++) {
            int o = e * 6;
            float dx = edges[o + 3] - edges[o];
            float dy = edges[o + 4] - edges[o + 1];
            float dz = edges[o + 5] - edges[o + 2];
            float length = Mth.sqrt(dx * dx + dy * dy + dz * dz);
            if (length <= 0.0F) {
                continue;
            }
            lines.addVertex(pose, edges[o], edges[o + 1], edges[o + 2])
                    .setColor(0.0F, 0.0F, 0.0F, 0.4F)
                    .setNormal(pose, dx / length, dy / length, dz / length);
            lines.addVertex(pose, edges[o + 3], edges[o + 4], edges[o + 5])
                    .setColor(0.0F, 0.0F, 0.0F, 0.4F)
                    .setNormal(pose, dx / length, dy / length, dz / length);
        }
    }

    /** Turns a model-space face direction by the gate's facing, for shading. */
    private static Direction turned(Direction direction, Direction facing) {
        if (!direction.getAxis().isHorizontal()) {
            return direction;
        }
        int quarterTurns = switch (facing) {
            case EAST -> 1;
            case SOUTH -> 2;
            case WEST -> 3;
            default -> 0;
        };
        for (int turn = 0; turn < quarterTurns; turn++) {
            direction = direction.getClockWise();
        }
        return direction;
    }

    @Override
    public AABB getRenderBoundingBox(GateFrameBlockEntity cage) {
        // A piece cut on a curve can lean a little out of its own cell.
        return new AABB(cage.getBlockPos()).inflate(1.0);
    }
}

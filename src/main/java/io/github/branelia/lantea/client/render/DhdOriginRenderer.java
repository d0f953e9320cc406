/*
 * Block entity renderer for DHD blocks; Atlantis console blocks are passed to AtlantisConsoleKeys
 * for both drawing and bounds. For a plain DHD it rotates the pose about the block's vertical
 * centre line by the block's angle. It then has DhdKeysRenderer draw the keypad, with guide and
 * hover highlights only when the immersive DHD option is on. Last, it shifts by the returned
 * origin-key sink and draws the origin symbol model chosen by gate kind and point of origin.
 */
package io.github.branelia.lantea.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import io.github.branelia.lantea.block.AtlantisConsoleBlock;
import io.github.branelia.lantea.block.DhdBlock;
import io.github.branelia.lantea.blockentity.DhdBlockEntity;
import io.github.branelia.lantea.client.DhdAim;
import io.github.branelia.lantea.config.LanteaClientConfig;
import io.github.branelia.lantea.core.galaxy.PointOfOrigin;
import io.github.branelia.lantea.core.structure.GateKind;

import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.AABB;

/**
 * Renders a DHD in place: the keypad plus the origin symbol on its
 * panel. The Atlantis console is handed to AtlantisConsoleKeys.
 */
public class DhdOriginRenderer implements BlockEntityRenderer<DhdBlockEntity> {
    /** Milky Way symbol model per point of origin. */
    public static final Map<PointOfOrigin, ModelResourceLocation> MARKS =
            StargateControllerRenderer.perOrigin("block/dhd_origin_", "");
    /** Pegasus symbol model per point of origin. */
    public static final Map<PointOfOrigin, ModelResourceLocation> PEGASUS_LIGHTS =
            StargateControllerRenderer.perOrigin("block/pegasus_dhd_origin_", "");
    private static final float[] GUIDE = {0.58f, 0.72f, 0.94f};

    public DhdOriginRenderer(BlockEntityRendererProvider.Context context) {
    }

    @Override
    public void render(DhdBlockEntity dhd, float partialTick,
                       PoseStack poseStack, MultiBufferSource buffers,
                       int packedLight, int packedOverlay) {
        if (dhd.getBlockState().getBlock() instanceof AtlantisConsoleBlock) {
            AtlantisConsoleKeys.render(dhd, partialTick, poseStack,
                    buffers, packedLight, packedOverlay);
            return;
        }
        if (dhd.getLevel() == null
                || !(dhd.getBlockState().getBlock() instanceof DhdBlock)) {
            return;
        }
        boolean pegasus = dhd.kind() == GateKind.PEGASUS;
        var mark = Minecraft.getInstance().getModelManager().getModel(
                (pegasus ? PEGASUS_LIGHTS : MARKS).get(dhd.origin()));
        Direction facing = dhd.getBlockState().getValue(DhdBlock.FACING);
        poseStack.pushPose();
        // Translating to the block centre, rotating, then translating back turns the model about
        // the block's vertical axis instead of its corner.
        poseStack.translate(0.5, 0, 0.5);
        poseStack.mulPose(Axis.YP.rotationDegrees(
                -DhdBlock.degrees(dhd.getBlockState())));
        poseStack.translate(-0.5, 0, -0.5);
        boolean immersive = LanteaClientConfig.immersiveDhd();
        // With the immersive option off, -1 is passed for both guided and hovered keys, so
        // DhdKeysRenderer draws neither of those lights.
        float[] sink = DhdKeysRenderer.render(dhd, partialTick,
                poseStack, buffers, packedLight, packedOverlay,
                immersive ? DhdAim.guidedKey(dhd) : -1,
                immersive ? DhdAim.hovered(dhd, partialTick) : -1);
        var consumer = buffers.getBuffer(RenderType.solid());
        int[] lights = {packedLight, packedLight, packedLight, packedLight};
        // The symbol panel sinks with the origin key.
        poseStack.translate(sink[0], sink[1], sink[2]);
        for (var quad : mark.getQuads(dhd.getBlockState(), null,
                RandomSource.create(42L))) {
            // Quad directions are in model space but the pose has been rotated, so the face is
            // turned by the block's facing before asking the level for its shade; unshaded quads
            // stay at full brightness.
            float shade = quad.isShade()
                    ? dhd.getLevel().getShade(turned(
                    quad.getDirection(), facing), true)
                    : 1f;
            ObjMaterialRenderer.drawQuad(poseStack.last(), consumer,
                    quad, new float[] {shade, shade, shade, shade},
                    lights, packedOverlay);
        }
        poseStack.popPose();
    }

    @Override
    public AABB getRenderBoundingBox(DhdBlockEntity dhd) {
        if (dhd.getBlockState().getBlock()
                instanceof AtlantisConsoleBlock) {
            return AtlantisConsoleKeys.bounds(dhd.getBlockPos());
        }
        // The box is the block grown by 0.3 on each horizontal side and by 0.3 upward only, to
        // cover key geometry outside the block cell.
        return new AABB(dhd.getBlockPos()).inflate(0.3, 0, 0.3)
                .expandTowards(0, 0.3, 0);
    }

    @Override
    public int getViewDistance() {
        return 256;
    }

    /** Turns a model-space face direction by the block's facing. */
    private static Direction turned(Direction direction,
                                    Direction facing) {
        if (!direction.getAxis().isHorizontal()) return direction;
        // Counts clockwise quarter turns from north; for example, a NORTH face on a block facing
        // SOUTH is turned twice and shaded as SOUTH, while UP and DOWN pass through unchanged.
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
}

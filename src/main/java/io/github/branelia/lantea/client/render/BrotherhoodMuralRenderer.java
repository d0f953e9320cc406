package io.github.branelia.lantea.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import io.github.branelia.lantea.block.BrotherhoodMuralBlock;
import io.github.branelia.lantea.blockentity.BrotherhoodMuralBlockEntity;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;

/// The Brotherhood mural: its piece, or an empty hollow when it has none, and the scorch once the mural is whole.
public class BrotherhoodMuralRenderer implements BlockEntityRenderer<BrotherhoodMuralBlockEntity> {

    // Depth of the mural's face plane within the block.
    private static final float FACE = 0.126f;

    public BrotherhoodMuralRenderer(BlockEntityRendererProvider.Context context) {
    }

    @Override
    public void render(
        BrotherhoodMuralBlockEntity place,
        float pt,
        PoseStack pose,
        MultiBufferSource buffers,
        int light,
        int overlay) {
        Direction f = place.getBlockState().getValue(BrotherhoodMuralBlock.FACING);
        pose.pushPose();
        pose.translate(0.5f, 0.5f, 0.5f);
        pose.mulPose(Axis.YP.rotationDegrees(-f.toYRot())); // rotate about the block's centre to its facing
        pose.translate(-0.5f, -0.5f, -0.5f);
        // A negative piece means the mural has no piece.
        if (place.piece() < 0) {
            MuralDrawing.hollow(pose.last(), buffers, FACE, light);
        } else {
            MuralDrawing.piece(pose.last(), buffers, place.piece(), place.lines(), FACE, light);
        }
        // The scorch sits just in front of the face.
        if (place.whole()) {
            // Nothing is drawn until burnt is above zero.
            float burnt = place.burnt(pt);
            if (burnt > 0) {
                // Depth 0.1305 puts the scorch 0.0045 in front of FACE (0.126), so the two planes
                // never share a depth.
                MuralDrawing.scorch(pose.last(), buffers, MuralScorch.of(place.words()), place.piece(),
                    burnt, 0.1305f, light);
            }
        }
        pose.popPose();
    }

    @Override
    public AABB getRenderBoundingBox(BrotherhoodMuralBlockEntity place) {
        // Half a block of margin around the block.
        return new AABB(place.getBlockPos()).inflate(0.5);
    }
}

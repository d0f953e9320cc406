/*
 * Draws the cover stone only while it moves, placing its block model at the offset that progress
 * gives for the partial-tick game time and lighting it with the light of the block above it.
 */
package io.github.branelia.lantea.client.render;

import com.mojang.blaze3d.vertex.PoseStack;

import io.github.branelia.lantea.block.BrotherhoodCoverStoneBlock;
import io.github.branelia.lantea.blockentity.BrotherhoodCoverStoneBlockEntity;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.client.model.data.ModelData;

/// The cover stone while it moves: its block drawn offset by [BrotherhoodCoverStoneBlockEntity.progress],
/// lit by the light above it.
public class BrotherhoodCoverStoneRenderer implements BlockEntityRenderer<BrotherhoodCoverStoneBlockEntity> {

    public BrotherhoodCoverStoneRenderer(BlockEntityRendererProvider.Context context) {
    }

    @Override
    public void render(
        BrotherhoodCoverStoneBlockEntity cover,
        float pt,
        PoseStack pose,
        MultiBufferSource buffers,
        int light,
        int overlay) {
        BlockState state = cover.getBlockState();
        // Drawn only while the stone is moving and its start time is known.
        if (cover.getLevel() == null || !state.getValue(BrotherhoodCoverStoneBlock.MOVING) ||
            cover.startedAt() == Long.MIN_VALUE) {
            return;
        }
        // The time passed includes the partial tick, so the stone moves smoothly between ticks.
        double[] done = cover.progress((double) cover.getLevel().getGameTime() + pt);
        Direction way = cover.way();
        int lit = LevelRenderer.getLightColor(cover.getLevel(), cover.getBlockPos().above());
        pose.pushPose();
        // done[1] slides the stone along way() in blocks, and done[0] drops it by a sixteenth per
        // unit. For way EAST and done {1, 0.5}, the stone moves 0.5 east and 0.0625 down.
        pose.translate(way.getStepX() * done[1], -0.0625 * done[0], way.getStepZ() *
            done[1]);
        // The block's default state is drawn, not the current one, so MOVING and other state
        // values do not choose the model.
        Minecraft.getInstance().getBlockRenderer().renderSingleBlock(state.getBlock().defaultBlockState(), pose,
            buffers, lit, overlay, ModelData.EMPTY, RenderType.solid());
        pose.popPose();
    }

    @Override
    public AABB getRenderBoundingBox(BrotherhoodCoverStoneBlockEntity cover) {
        // Inflating by 2 gives a five-block cube around the stone, which keeps it drawn while it
        // sits up to two blocks from its own position.
        return new AABB(cover.getBlockPos()).inflate(2);
    }
}

// Part of the stand-in for the game.
package net.minecraft.client.renderer.block;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.color.block.BlockColors;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.client.model.data.ModelData;

/**
 * Draws one block by fetching its model and tint color 0, then each of its render types through
 * the buffer source, with no render-shape check, unlike the game, which draws nothing for
 * invisible blocks.
 */
public class BlockRenderDispatcher {
    private final BlockModelShaper blockModelShaper;
    private final ModelBlockRenderer modelRenderer;
    private final BlockColors blockColors;

    public BlockRenderDispatcher(BlockModelShaper blockModelShaper, BlockColors blockColors) {
        this.blockModelShaper = blockModelShaper;
        this.blockColors = blockColors;
        this.modelRenderer = new ModelBlockRenderer(blockColors);
    }

    public BlockModelShaper getBlockModelShaper() {
        return blockModelShaper;
    }

    public BakedModel getBlockModel(BlockState state) {
        return blockModelShaper.getBlockModel(state);
    }

    public ModelBlockRenderer getModelRenderer() {
        return modelRenderer;
    }

    public void renderSingleBlock(BlockState state, PoseStack poseStack, MultiBufferSource bufferSource, int packedLight,
            int packedOverlay) {
        renderSingleBlock(state, poseStack, bufferSource, packedLight, packedOverlay, ModelData.EMPTY, null);
    }

    public void renderSingleBlock(BlockState state, PoseStack poseStack, MultiBufferSource bufferSource, int packedLight,
            int packedOverlay, ModelData modelData, RenderType renderType) {
        BakedModel model = getBlockModel(state);
        int color = blockColors.getColor(state, null, null, 0);
        float red = (color >> 16 & 0xFF) / 255.0F, green = (color >> 8 & 0xFF) / 255.0F, blue = (color & 0xFF) / 255.0F;
        for (RenderType type : model.getRenderTypes(state, RandomSource.create(42L), modelData)) {
            if (renderType != null && type != renderType) continue;
            modelRenderer.renderModel(poseStack.last(), bufferSource.getBuffer(renderType != null ? renderType : type), state,
                    model, red, green, blue, packedLight, packedOverlay, modelData, type);
        }
    }
}

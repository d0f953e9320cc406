// Part of the stand-in for the game.
package net.minecraft.client.renderer.block;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.color.block.BlockColors;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.client.model.data.ModelData;

/**
 * Collects a model's quads for each side and then the unsided ones, and writes them to a vertex
 * consumer, tinting only quads that have a tint index.
 */
public class ModelBlockRenderer {
    private final BlockColors blockColors;

    public ModelBlockRenderer(BlockColors blockColors) {
        this.blockColors = blockColors;
    }

    public void tesselateBlock(BlockAndTintGetter level, BakedModel model, BlockState state, BlockPos pos, PoseStack poseStack,
            VertexConsumer consumer, boolean checkSides, RandomSource random, long seed, int packedOverlay,
            ModelData modelData, RenderType renderType) {
        // checkSides is ignored, so no face is culled, and every corner gets shade 1 and the same
        // light, unlike the game, which culls hidden faces and applies smooth or flat lighting.
        int light = LevelRenderer.getLightColor(level, state, pos);
        for (BakedQuad quad : quads(model, state, random, seed, modelData, renderType)) {
            putQuadData(level, state, pos, consumer, poseStack.last(), quad, 1.0F, 1.0F, 1.0F, 1.0F, light, light, light,
                    light, packedOverlay);
        }
    }

    private static List<BakedQuad> quads(BakedModel model, BlockState state, RandomSource random, long seed,
            ModelData modelData, RenderType renderType) {
        List<BakedQuad> quads = new ArrayList<>();
        for (Direction side : Direction.values()) quads.addAll(model.getQuads(state, side, RandomSource.create(seed), modelData, renderType));
        quads.addAll(model.getQuads(state, null, RandomSource.create(seed), modelData, renderType));
        return quads;
    }

    private void putQuadData(BlockAndTintGetter level, BlockState state, BlockPos pos, VertexConsumer consumer,
            PoseStack.Pose pose, BakedQuad quad, float shade0, float shade1, float shade2, float shade3, int light0,
            int light1, int light2, int light3, int packedOverlay) {
        float red = 1.0F, green = 1.0F, blue = 1.0F;
        if (quad.isTinted()) {
            int color = blockColors.getColor(state, level, pos, quad.getTintIndex());
            red = (color >> 16 & 0xFF) / 255.0F;
            green = (color >> 8 & 0xFF) / 255.0F;
            blue = (color & 0xFF) / 255.0F;
        }
        consumer.putBulkData(pose, quad, new float[] {shade0, shade1, shade2, shade3}, red, green, blue, 1.0F,
                new int[] {light0, light1, light2, light3}, packedOverlay, true);
    }

    public void renderModel(PoseStack.Pose pose, VertexConsumer consumer, BlockState state, BakedModel model, float red,
            float green, float blue, int packedLight, int packedOverlay, ModelData modelData, RenderType renderType) {
        RandomSource random = RandomSource.create();
        for (BakedQuad quad : quads(model, state, random, 42L, modelData, renderType)) {
            float r = 1.0F, g = 1.0F, b = 1.0F;
            if (quad.isTinted()) {
                r = Math.clamp(red, 0.0F, 1.0F);
                g = Math.clamp(green, 0.0F, 1.0F);
                b = Math.clamp(blue, 0.0F, 1.0F);
            }
            consumer.putBulkData(pose, quad, r, g, b, 1.0F, packedLight, packedOverlay);
        }
    }
}

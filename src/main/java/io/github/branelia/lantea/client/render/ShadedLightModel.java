/*
 * Replaces a block's baked models with a wrapper that hands every call on to the wrapped model
 * except useAmbientOcclusion. That override answers TRUE for any state, data or render type.
 */
package io.github.branelia.lantea.client.render;

import java.util.Map;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.BlockModelShaper;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.client.model.BakedModelWrapper;
import net.neoforged.neoforge.client.model.data.ModelData;
import net.neoforged.neoforge.common.util.TriState;

/**
 * Wraps a block's models so they always use ambient occlusion.
 */
public final class ShadedLightModel extends BakedModelWrapper<BakedModel> {

    private ShadedLightModel(BakedModel original) {
        super(original);
    }

    /** Wraps the model of every state of the block, once. */
    public static void wrap(Map<ModelResourceLocation, BakedModel> models, Block block) {
        for (BlockState state : block.getStateDefinition().getPossibleStates()) {
            ModelResourceLocation id = BlockModelShaper.stateToModelLocation(state);
            BakedModel model = models.get(id);
            // Skips states with no model and models already wrapped, so calling wrap again does
            // not stack wrappers.
            if (model != null && !(model instanceof ShadedLightModel)) {
                models.put(id, new ShadedLightModel(model));
            }
        }
    }

    @Override
    public TriState useAmbientOcclusion(BlockState state, ModelData data, RenderType renderType) {
        // Ignores its arguments, so no state or render type can turn occlusion off.
        return TriState.TRUE;
    }
}

// Part of the stand-in for the game.
package net.minecraft.client.resources.model;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import net.minecraft.client.renderer.block.BlockModelShaper;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.block.model.ItemOverrides;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

public class ModelManager implements AutoCloseable {
    public static final ModelResourceLocation MISSING_MODEL_LOCATION =
            ModelResourceLocation.standalone(ResourceLocation.withDefaultNamespace("builtin/missing"));
    private final Map<ModelResourceLocation, BakedModel> bakedRegistry = new HashMap<>();
    private final BakedModel missingModel = new Missing();
    private final BlockModelShaper blockModelShaper = new BlockModelShaper(this);

    public BakedModel getModel(ModelResourceLocation location) {
        return bakedRegistry.getOrDefault(location, missingModel);
    }

    /**
     * Stands in for baking: every location the game would bake (each block state, each item, and the extra models
     * mods asked for) gets an empty model, so code that looks models up or wraps them finds one.
     */
    public void bakeEmpty(Set<ModelResourceLocation> additional) {
        for (Block block : BuiltInRegistries.BLOCK) {
            for (BlockState state : block.getStateDefinition().getPossibleStates())
                bakedRegistry.putIfAbsent(BlockModelShaper.stateToModelLocation(state), new Empty(missingModel.getParticleIcon()));
        }
        for (ResourceLocation item : BuiltInRegistries.ITEM.keySet())
            bakedRegistry.putIfAbsent(ModelResourceLocation.inventory(item), new Empty(missingModel.getParticleIcon()));
        for (ModelResourceLocation location : additional) bakedRegistry.putIfAbsent(location, new Empty(missingModel.getParticleIcon()));
    }

    public BakedModel getMissingModel() {
        return missingModel;
    }

    public BlockModelShaper getBlockModelShaper() {
        return blockModelShaper;
    }

    public Map<ModelResourceLocation, BakedModel> getModels() {
        return bakedRegistry;
    }

    /**
     * This stub holds no atlases, so there is nothing to release; the game's model manager closes
     * its atlases here.
     */
    @Override
    public void close() {
    }

    /**
     * The game's missing model is a full cube of the missing texture, but this one draws no quads.
     * Its particle sprite comes from a fresh atlas of its own, not from one held by the texture
     * manager.
     */
    private static final class Missing extends Empty {
        Missing() {
            super(new TextureAtlas(TextureAtlas.LOCATION_BLOCKS).getSprite(ResourceLocation.withDefaultNamespace("missingno")));
        }
    }

    private static class Empty implements BakedModel {
        private final TextureAtlasSprite sprite;

        Empty(TextureAtlasSprite sprite) {
            this.sprite = sprite;
        }

        @Override
        public List<BakedQuad> getQuads(BlockState state, Direction side, RandomSource random) {
            return List.of();
        }

        @Override
        public boolean useAmbientOcclusion() {
            return false;
        }

        @Override
        public boolean isGui3d() {
            return false;
        }

        @Override
        public boolean usesBlockLight() {
            return true;
        }

        @Override
        public boolean isCustomRenderer() {
            return false;
        }

        @Override
        public TextureAtlasSprite getParticleIcon() {
            return sprite;
        }

        @Override
        public ItemOverrides getOverrides() {
            return ItemOverrides.EMPTY;
        }
    }
}

package io.github.branelia.lantea.client.render;

import java.util.List;

import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.client.model.BakedModelWrapper;
import net.neoforged.neoforge.client.model.data.ModelData;

/**
 * Wraps the gate foot's baked models so that a cover block carried in the model data is drawn
 * with the foot: its quads are added per render layer, its render types joined to the foot's,
 * and its particle sprite used in place of the foot's.
 */
public final class GateFootModel extends BakedModelWrapper<BakedModel> {
    /**
     * Built only through wrap.
     */
    private GateFootModel(BakedModel original) {
        super(original);
    }

    /** Replaces the model of every state of the block with a wrapping one. */
    public static void wrap(java.util.Map<net.minecraft.client.resources.model.ModelResourceLocation, BakedModel> models,
                            net.minecraft.world.level.block.Block block) {
        // Every block state has its own model location; states with no model are left unwrapped.
        for (BlockState state : block.getStateDefinition().getPossibleStates()) {
            var id = net.minecraft.client.renderer.block.BlockModelShaper.stateToModelLocation(state);
            BakedModel model = models.get(id);
            if (model != null) {
                models.put(id, new GateFootModel(model));
            }
        }
    }

    /** The cover block in the model data, or {@code null} when there is none or the state is
     *  not one that shows it. */
    @javax.annotation.Nullable
    private static BlockState cover(@javax.annotation.Nullable BlockState state, ModelData data) {
        BlockState cover = data.get(io.github.branelia.lantea.block.GateCover.COVER);
        // The foot draws a cover only when its data holds one and GateCover.shown accepts the
        // state.
        return cover != null && io.github.branelia.lantea.block.GateCover.shown(state) ? cover : null;
    }

    /** The cover block's own model from the block renderer. */
    private static net.minecraft.client.resources.model.BakedModel model(BlockState cover) {
        return net.minecraft.client.Minecraft.getInstance().getBlockRenderer().getBlockModel(cover);
    }

    @Override
    public java.util.List<net.minecraft.client.renderer.block.model.BakedQuad> getQuads(
            @javax.annotation.Nullable BlockState state, @javax.annotation.Nullable net.minecraft.core.Direction side,
            net.minecraft.util.RandomSource rand, ModelData data,
            @javax.annotation.Nullable net.minecraft.client.renderer.RenderType layer) {
        BlockState cover = cover(state, data);
        if (cover == null) return super.getQuads(state, side, rand, data, layer);
        net.minecraft.client.resources.model.BakedModel dressing = model(cover);
        if (layer == null) {
            List<net.minecraft.client.renderer.block.model.BakedQuad> all = new java.util.ArrayList<>(super.getQuads(state, side, rand, data, null));
            all.addAll(dressing.getQuads(cover, side, rand, ModelData.EMPTY, null));
            return all;
        }
        List<net.minecraft.client.renderer.block.model.BakedQuad> ours = super.getQuads(state, side, rand, data, layer);
        // Cover quads join only the layers the cover model renders in, so none appear in a layer
        // twice.
        List<net.minecraft.client.renderer.block.model.BakedQuad> cov = dressing.getRenderTypes(cover, rand, ModelData.EMPTY).contains(layer)
                ? dressing.getQuads(cover, side, rand, ModelData.EMPTY, layer) : java.util.List.of();
        // When the foot has nothing in this layer, the cover's list is returned without copying.
        if (ours.isEmpty()) return cov;
        // The foot's list is never modified; a new list holds both sets of quads.
        List<net.minecraft.client.renderer.block.model.BakedQuad> both = new java.util.ArrayList<>(ours);
        both.addAll(cov);
        return both;
    }

    @Override
    public net.neoforged.neoforge.client.ChunkRenderTypeSet getRenderTypes(BlockState state, net.minecraft.util.RandomSource rand, ModelData data) {
        BlockState cover = cover(state, data);
        net.neoforged.neoforge.client.ChunkRenderTypeSet ours = super.getRenderTypes(state, rand, data);
        // The union makes the chunk renderer ask for every layer that either model needs.
        return cover == null ? ours : net.neoforged.neoforge.client.ChunkRenderTypeSet.union(
                ours, model(cover).getRenderTypes(cover, rand, ModelData.EMPTY));
    }

    @Override
    public net.minecraft.client.renderer.texture.TextureAtlasSprite getParticleIcon(ModelData data) {
        // There is no state here, so the cover's sprite is used whenever the data holds a cover.
        BlockState cover = data.get(io.github.branelia.lantea.block.GateCover.COVER);
        return cover != null ? model(cover).getParticleIcon(ModelData.EMPTY) : super.getParticleIcon(data);
    }
}

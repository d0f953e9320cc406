package io.github.branelia.lantea.client.render;

import io.github.branelia.lantea.block.GateCells;
import io.github.branelia.lantea.block.GateCover;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.BlockModelShaper;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.client.ChunkRenderTypeSet;
import net.neoforged.neoforge.client.model.BakedModelWrapper;
import net.neoforged.neoforge.client.model.data.ModelData;
import net.neoforged.neoforge.client.model.data.ModelProperty;
import net.neoforged.neoforge.common.util.TriState;

/// Wraps the model of a block that is part of a gate: while the cover is shown and the
/// model data carries a gate mesh share, the gate's quads are added to the solid layer,
/// and ambient occlusion is turned off for that layer.
public final class GateCellModel extends BakedModelWrapper<BakedModel> {
    private static final ChunkRenderTypeSet SOLID = ChunkRenderTypeSet.of(RenderType.solid());
    /// The gate quads relit in `getModelData`, where the level is available.
    private static final ModelProperty<List<BakedQuad>> LIT = new ModelProperty<>();

    private GateCellModel(BakedModel original) {
        super(original);
    }

    /// Wraps the model of every state of `block` in the model map.
    public static void wrap(Map<ModelResourceLocation, BakedModel> models, Block block) {
        for (BlockState state : block.getStateDefinition().getPossibleStates()) {
            ModelResourceLocation key = BlockModelShaper.stateToModelLocation(state);
            BakedModel original = models.get(key);
            if (original != null) {
                models.put(key, new GateCellModel(original));
            }
        }
    }

    /// The gate mesh share to draw, or null when the cover is not shown or there is none.
    @Nullable
    private static GateMesh.Share share(@Nullable BlockState state, ModelData data) {
        // The instanceof pattern also rejects missing data.
        if (GateCover.shown(state) && data.get(GateCells.CELL) instanceof GateMesh.Share share) {
            return share;
        }
        return null;
    }

    @Override
    public ModelData getModelData(BlockAndTintGetter level, BlockPos pos, BlockState state, ModelData data) {
        ModelData own = super.getModelData(level, pos, state, data);
        GateMesh.Share share = share(state, own);
        if (share == null) {
            return own;
        }
        // Relit here because getQuads has no access to the level or position.
        return own.derive().with(LIT, GateLight.lit(level, pos, share.built())).build();
    }

    @Override
    public List<BakedQuad> getQuads(@Nullable BlockState state, @Nullable Direction side, RandomSource random,
                                    ModelData data, @Nullable RenderType renderType) {
        List<BakedQuad> own = super.getQuads(state, side, random, data, renderType);
        // Only the unculled quads of the solid layer get the gate mesh, so it is added once per
        // block and not once per face.
        GateMesh.Share share = side == null && renderType == RenderType.solid() ? share(state, data) : null;
        if (share == null) {
            return own;
        }
        // Prefer the relit quads; fall back to the unlit mesh.
        List<BakedQuad> lit = data.get(LIT);
        List<BakedQuad> gate = lit != null ? lit : share.built();
        if (own.isEmpty()) {
            return gate;
        }
        List<BakedQuad> all = new ArrayList<>(own.size() + gate.size());
        all.addAll(own);
        all.addAll(gate);
        return all;
    }

    @Override
    public ChunkRenderTypeSet getRenderTypes(BlockState state, RandomSource random, ModelData data) {
        ChunkRenderTypeSet own = super.getRenderTypes(state, random, data);
        // Adds the solid layer so the chunk renderer asks for it even when the wrapped model draws
        // elsewhere; otherwise the gate quads would never be requested.
        return share(state, data) == null ? own : ChunkRenderTypeSet.union(own, SOLID);
    }

    @Override
    public TriState useAmbientOcclusion(BlockState state, ModelData data, RenderType renderType) {
        // This tests only the cover and not the share, so the block's own solid quads also lose
        // ambient occlusion while the cover is shown.
        if (renderType == RenderType.solid() && GateCover.shown(state)) {
            return TriState.FALSE;
        }
        return super.useAmbientOcclusion(state, data, renderType);
    }

}

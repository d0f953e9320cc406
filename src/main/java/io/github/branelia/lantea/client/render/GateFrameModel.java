/*
 * Hides beam geometry on gate frame blocks that are not built. wrap swaps in a wrapper for each
 * such state's baked model and records that state's facing. getQuads then filters the wrapped
 * model's quads on every request. corner classifies each quad from its vertex positions alone, and
 * a beam quad survives only when its corner bit is set in the BEAMS mask the block entity puts
 * into the model data. Quads that are not beam quads always pass through.
 */
package io.github.branelia.lantea.client.render;

import io.github.branelia.lantea.block.GateFrameBlock;
import io.github.branelia.lantea.blockentity.GateFrameBlockEntity;
import io.github.branelia.lantea.core.structure.GateFrameBeams;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.BlockModelShaper;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.client.model.BakedModelWrapper;
import net.neoforged.neoforge.client.model.data.ModelData;

/**
 * Wraps the frame block's baked model to drop the beam quads that the block entity's
 * model data does not keep.
 */
public final class GateFrameModel extends BakedModelWrapper<BakedModel> {

    /** Tolerance for comparing vertex coordinates. */
    private static final float EDGE = 0.001F;

    /**
     * Beam quads must lie in this band of depth, which runs from 0 to 1 through the block along
     * the facing, with 1 on the side the facing points to; corner gives both ends EDGE of slack.
     */
    private static final float DEPTH_FROM = 0.125F;
    private static final float DEPTH_TO = 0.875F;

    /**
     * Facing of the wrapped state, fixed per instance because each state gets its own wrapper; it
     * sets the depth and across axes used by corner.
     */
    private final Direction facing;

    private GateFrameModel(BakedModel original, Direction facing) {
        super(original);
        this.facing = facing;
    }

    /** Replaces the model of every state of the block that is not built. */
    public static void wrap(Map<ModelResourceLocation, BakedModel> models, Block block) {
        // Built states keep their original model, and states with no model in the map are skipped.
        for (BlockState state : block.getStateDefinition().getPossibleStates()) {
            if (state.getValue(GateFrameBlock.BUILT)) {
                continue;
            }
            ModelResourceLocation id = BlockModelShaper.stateToModelLocation(state);
            BakedModel model = models.get(id);
            if (model != null) {
                models.put(id, new GateFrameModel(model, state.getValue(GateFrameBlock.FACING)));
            }
        }
    }

    @Override
    public List<BakedQuad> getQuads(@Nullable BlockState state, @Nullable Direction side,
            RandomSource random, ModelData data, @Nullable RenderType renderType) {
        List<BakedQuad> own = super.getQuads(state, side, random, data, renderType);
        // A missing BEAMS entry counts as mask 0, which drops every beam quad.
        Integer standing = data.get(GateFrameBlockEntity.BEAMS);
        int keep = standing != null ? standing : 0;

        // out stays null until the first dropped quad, so a request that drops nothing returns the
        // wrapped list itself; with quads A, B (dropped), C, out becomes [A] and then [A, C].
        List<BakedQuad> out = null;
        for (int i = 0; i < own.size(); i++) {
            int corner = corner(own.get(i));
            boolean dropped = corner != 0 && (keep & corner) == 0;
            if (dropped && out == null) {
                out = new ArrayList<>(own.subList(0, i));
            } else if (!dropped && out != null) {
                out.add(own.get(i));
            }
        }
        return out != null ? out : own;
    }

    /**
     * The beam corner this quad belongs to, or zero if it is not a beam quad.
     *
     * A beam quad lies within the beam depth and at one edge of the block both across
     * the facing and vertically.
     */
    private int corner(BakedQuad quad) {
        int[] vertices = quad.getVertices();
        // Ints per vertex; the first three are the x, y, z float bits, so a stride under three
        // cannot be read.
        int stride = vertices.length / 4;
        if (stride < 3) {
            return 0;
        }
        float side = 0.09375F;
        Direction across = facing.getClockWise();
        float lowA = 1;
        float highA = 0;
        float lowY = 1;
        float highY = 0;
        for (int v = 0; v < 4; v++) {
            // Centring on 0.5 lets the direction steps rotate the axes: facing north (across east)
            // gives acrossCoord = x and depth = 1 - z, so z = 0.2 is depth 0.8, inside the band.
            float x = Float.intBitsToFloat(vertices[v * stride]) - 0.5F;
            float y = Float.intBitsToFloat(vertices[v * stride + 1]);
            float z = Float.intBitsToFloat(vertices[v * stride + 2]) - 0.5F;
            float acrossCoord = 0.5F + x * across.getStepX() + z * across.getStepZ();
            float depth = 0.5F + x * facing.getStepX() + z * facing.getStepZ();
            if (depth < DEPTH_FROM - EDGE || depth > DEPTH_TO + EDGE) {
                return 0; // outside the beam depth
            }
            lowA = Math.min(lowA, acrossCoord);
            highA = Math.max(highA, acrossCoord);
            lowY = Math.min(lowY, y);
            highY = Math.max(highY, y);
        }

        if (!atOneEdge(lowA, highA, side) || !atOneEdge(lowY, highY, side)) {
            return 0;
        }
        return GateFrameBeams.corner((lowA + highA) / 2, (lowY + highY) / 2);
    }

    /**
     * True when the whole span hugs one edge: with side 0.09375, the spans 0..0.09 and 0.91..1
     * pass, while 0..1 and 0.5..0.6 fail.
     */
    private static boolean atOneEdge(float low, float high, float side) {
        return high <= side + EDGE || low >= 1 - side - EDGE;
    }
}

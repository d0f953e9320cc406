/*
 * Wraps the baked models of every state of one block so that, beside their own quads, they return
 * a share of a separate body model. The model map is changed once through wrap, and all the
 * wrappers share a single Body. Body turns the source quads with hubMatrix for each horizontal
 * facing, sorts them into four parts with cell, rewrites their normals with turnNormal, and caches
 * the lists it builds. getQuads adds the share only to unculled requests for the solid layer, and
 * getRenderTypes makes sure that layer is always requested.
 */
package io.github.branelia.lantea.client.render;

import io.github.branelia.lantea.block.ZpmHubBlock;
import io.github.branelia.lantea.core.hub.HubPlan;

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
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.ChunkRenderTypeSet;
import net.neoforged.neoforge.client.model.BakedModelWrapper;
import net.neoforged.neoforge.client.model.data.ModelData;
import net.neoforged.neoforge.common.util.TriState;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Wraps each block state model of the hub so that it also carries its share of the hub's body.
 *
 * <p>
 * The body model is turned to the hub's facing and cut into the four parts of the block; each
 * quad goes to the part whose cell holds its centre, moved into that part's local space.
 * </p>
 */
public final class ZpmHubBodyModel extends BakedModelWrapper<BakedModel> {
    /**
     * A holder class, so RenderType.solid() is only called the first time getRenderTypes reads
     * SET, not when this class loads.
     */
    private static final class Solid {
        static final ChunkRenderTypeSet SET = ChunkRenderTypeSet.of(RenderType.solid());

        private Solid() {
        }
    }

    /**
     * Shared by the wrappers of all states of the block, so the body quads for each facing are
     * built once.
     */
    private final Body body;

    private ZpmHubBodyModel(final BakedModel original, final Body body) {
        super(original);
        this.body = body;
    }

    /**
     * Replaces the model of every state of {@code block} with a wrapper sharing one body, if
     * the body model is present.
     */
    public static void wrap(final Map<ModelResourceLocation, BakedModel> models, final Block block) {
        final BakedModel source = models.get(ZpmHubRenderer.BODY_MODEL);

        // Without the body model the block's states keep their unwrapped models.
        if (source == null) {
            return;
        }

        final Body body = new Body(source);

        for (final BlockState state : block.getStateDefinition().getPossibleStates()) {
            final var id = BlockModelShaper.stateToModelLocation(state);
            final BakedModel model = models.get(id);

            // States that have no model in the map are skipped rather than given a wrapper.
            if (model != null) {
                models.put(id, new ZpmHubBodyModel(model, body));
            }
        }
    }

    @Override
    public List<BakedQuad> getQuads(@Nullable final BlockState state, @Nullable final Direction side,
                                    final RandomSource random, final ModelData data, @Nullable final RenderType renderType) {
        final List<BakedQuad> own = super.getQuads(state, side, random, data, renderType);

        // The body's quads are only added to the unculled solid list.
        if (side != null || renderType != RenderType.solid()
                || state == null || !state.hasProperty(ZpmHubBlock.FACING)
                || !state.hasProperty(ZpmHubBlock.PART)) {
            return own;
        }

        // The same cached, unmodifiable list is returned for every state with this facing and
        // part.
        final List<BakedQuad> share = body.share(state.getValue(ZpmHubBlock.FACING), state.getValue(ZpmHubBlock.PART));

        // Returning the share directly avoids a copy; it is unmodifiable, so a caller cannot
        // change the cache through it.
        if (own.isEmpty()) {
            return share;
        }

        final List<BakedQuad> all = new ArrayList<>(own.size() + share.size());

        all.addAll(own);
        all.addAll(share);

        return all;
    }

    /**
     * Always includes the solid layer, which the body is drawn in.
     */
    @Override
    public ChunkRenderTypeSet getRenderTypes(final BlockState state, final RandomSource random, final ModelData data) {
        // The union adds the solid layer even when the wrapped model lists none, since otherwise
        // the body quads would never be requested.
        return ChunkRenderTypeSet.union(super.getRenderTypes(state, random, data), Solid.SET);
    }

    @Override
    public boolean useAmbientOcclusion() {
        return false;
    }

    @Override
    public TriState useAmbientOcclusion(final BlockState state, final ModelData data, final RenderType renderType) {
        return TriState.FALSE;
    }

    private static final class Body {
        private final BakedModel source;

        // Built lazily per horizontal facing, then per part.
        private final List<BakedQuad>[][] shares = new List[4][];

        Body(final BakedModel source) {
            this.source = source;
        }

        /**
         * get2DDataValue gives 0 to 3 for the horizontal facings, which index the cache; part must
         * also be 0 to 3.
         */
        List<BakedQuad> share(final Direction facing, final int part) {
            final int turn = facing.get2DDataValue();

            // The lock makes callers on different threads find one built array per facing and
            // never build a facing twice.
            synchronized (this) {
                if (shares[turn] == null) {
                    shares[turn] = build(facing);
                }

                return shares[turn][part];
            }
        }

        private List<BakedQuad>[] build(final Direction facing) {
            // A fixed seed makes every build read the same quads from a model that varies its
            // quads by random.
            final List<BakedQuad> quads = source.getQuads(null, null, RandomSource.create(42));

            final BlockPos[] cells = new BlockPos[4];
            final List<BakedQuad>[] built = new List[4];

            for (int part = 0; part < 4; part++) {
                cells[part] = ZpmHubBlock.offset(facing, part);
                built[part] = new ArrayList<>();
            }

            final Matrix4f matrix = ZpmHubBodyModel.hubMatrix(facing, ZpmHubBlock.centre(facing));
            // The upper 3x3 of the matrix is pure rotation with no translation, so normals and
            // face steps are turned without being moved.
            final Matrix3f normals = new Matrix3f(matrix);
            final Vector3f point = new Vector3f();
            // Holds the four turned corners as x, y, z triples, so the part can be chosen before
            // any corner is written back.
            final float[] placed = new float[12];

            for (final BakedQuad quad : quads) {
                // The clone leaves the source quad's vertex data untouched while its copy is
                // rewritten.
                final int[] vertices = quad.getVertices().clone();
                // Each vertex takes stride ints; its first three are the position as float bits,
                // and offset 7 is treated as the packed normal.
                final int stride = vertices.length / 4;

                float cx = 0;
                float cy = 0;
                float cz = 0;

                for (int v = 0; v < 4; v++) {
                    final int at = v * stride;
                    matrix.transformPosition(
                            Float.intBitsToFloat(vertices[at]),
                            Float.intBitsToFloat(vertices[at + 1]),
                            Float.intBitsToFloat(vertices[at + 2]),
                            point);

                    placed[v * 3] = point.x();
                    placed[v * 3 + 1] = point.y();
                    placed[v * 3 + 2] = point.z();

                    cx += point.x();
                    cy += point.y();
                    cz += point.z();
                }

                // The centroid decides which part a quad belongs to; its turned corners are
                // then written relative to that part's origin.
                final int part = ZpmHubBodyModel.cell(cells, cx / 4, cy / 4, cz / 4);
                final BlockPos offset = cells[part];

                for (int v = 0; v < 4; v++) {
                    final int at = v * stride;

                    vertices[at] = Float.floatToRawIntBits(placed[v * 3] - offset.getX());
                    vertices[at + 1] = Float.floatToRawIntBits(placed[v * 3 + 1] - offset.getY());
                    vertices[at + 2] = Float.floatToRawIntBits(placed[v * 3 + 2] - offset.getZ());

                    // point is reused only as scratch here, since the turned corners are already
                    // kept in placed.
                    vertices[at + 7] = ZpmHubBodyModel.turnNormal(vertices[at + 7], normals, point);
                }

                final Direction from = quad.getDirection();
                final Vector3f turned = normals.transform(point.set(from.getStepX(), from.getStepY(), from.getStepZ()));
                // The face direction is turned as well and snapped to the nearest axis, so it
                // matches the turned geometry.
                final Direction direction = Direction.getNearest(turned.x(), turned.y(), turned.z());

                built[part].add(new BakedQuad(vertices, quad.getTintIndex(), direction,
                        quad.getSprite(), quad.isShade(), false));
            }

            for (int part = 0; part < 4; part++) {
                // Each part list is made unmodifiable before it is cached and handed out.
                built[part] = List.copyOf(built[part]);
            }

            return built;
        }
    }

    /**
     * A centroid inside a part's cell picks that part; otherwise the part whose cell centre is
     * nearest wins. For example, the centroid (1.3, 0.5, -0.2) floors to (1, 0, -1) and picks that
     * cell if it exists; if it does not, a cell at (1, 0, 0) lies 0.49 away squared, which is
     * measured from its centre (1.5, 0.5, 0.5).
     */
    private static int cell(final BlockPos[] cells, final float x, final float y, final float z) {
        int nearest = 0;
        double best = Double.MAX_VALUE;

        for (int i = 0; i < cells.length; i++) {
            if (cells[i].getX() == Mth.floor(x)
                    && cells[i].getY() == Mth.floor(y)
                    && cells[i].getZ() == Mth.floor(z)) {
                return i;
            }

            final double dx = cells[i].getX() + 0.5 - x;
            final double dy = cells[i].getY() + 0.5 - y;
            final double dz = cells[i].getZ() + 0.5 - z;
            final double distance = dx * dx + dy * dy + dz * dz;

            if (distance < best) {
                best = distance;
                nearest = i;
            }
        }

        return nearest;
    }

    /**
     * Moves to {@code middle} and turns about the Y axis by the hub's model turn, snapped to
     * whole quarter turns.
     */
    static Matrix4f hubMatrix(final Direction facing, final Vec3 middle) {
        // Integer division truncates toward zero before floorMod, so a turn of 179 gives quarter 1
        // and a turn of -90 gives -1, which becomes quarter 3.
        final int degrees = Math.round(HubPlan.modelTurn(facing.toYRot()));
        final int quarter = Math.floorMod(degrees / 90, 4);
        final float cosine = quarter == 0 ? 1 : quarter == 2 ? -1 : 0;
        final float sine = quarter == 1 ? 1 : quarter == 3 ? -1 : 0;

        // Exact rotation matrix, so the turned quads carry no rounding error.
        return new Matrix4f()
                .translate((float) middle.x, (float) middle.y, (float) middle.z)
                .mul(new Matrix4f(
                        cosine, 0, -sine, 0,
                        0, 1, 0, 0,
                        sine, 0, cosine, 0,
                        0, 0, 0, 1));
    }

    /**
     * The low three bytes hold x, y and z as signed bytes scaled by 127, and the top byte is
     * carried through unchanged. An all-zero x, y, z means the vertex has no normal, so it is
     * returned as it is. The turned values are rounded and clamped to between -127 and 127.
     */
    private static int turnNormal(final int packed, final Matrix3f normals, final Vector3f scratch) {
        if ((packed & 0x00FF_FFFF) == 0) {
            return packed;
        }

        normals.transform(scratch.set((byte) packed / 127.0F, (byte) (packed >> 8) / 127.0F,
                (byte) (packed >> 16) / 127.0F));

        return (packed & 0xFF00_0000)
                | (Mth.clamp(Math.round(scratch.z() * 127.0F), -127, 127) & 0xFF) << 16
                | (Mth.clamp(Math.round(scratch.y() * 127.0F), -127, 127) & 0xFF) << 8
                | (Mth.clamp(Math.round(scratch.x() * 127.0F), -127, 127) & 0xFF);
    }
}

/*
 * Wraps a charger's baked model and, when the model data carries sockets, appends quads that draw
 * a rim around each socket on the charger face toward that cable. getQuads adds them only to the
 * unculled quad list and only in the first render type. rim builds four quads per outline edge
 * from the socket's opening and outer outlines. at and flat lift 2D outline points and directions
 * into block space, and quad bakes each one with a winding that faces the wanted way. Every
 * texture coordinate is taken from the VEIN rectangle of the charger's own sprite.
 */
package io.github.branelia.lantea.client.dart;

import com.mojang.logging.LogUtils;

import io.github.branelia.lantea.blockentity.WraithDartChargerBlockEntity;
import io.github.branelia.lantea.core.dart.ChargerSockets;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.client.ChunkRenderTypeSet;
import net.neoforged.neoforge.client.model.BakedModelWrapper;
import net.neoforged.neoforge.client.model.data.ModelData;
import net.neoforged.neoforge.client.model.pipeline.QuadBakingVertexConsumer;

import org.slf4j.Logger;

public final class ChargerSocketsModel extends BakedModelWrapper<BakedModel> {
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final ResourceLocation SKIN =
            ResourceLocation.fromNamespaceAndPath("lantea", "block/wraith_dart_charger");
    /**
     * u from index 0 to 2 and v from index 1 to 3, as fractions of the sprite; rim spreads u
     * across edges and quad maps v into this range.
     */
    private static final float[] VEIN = {0.0254f, 0.7715f, 0.2598f, 0.9395f};
    /**
     * Distances along the face normal: the rim face sits FLUSH outside the charger, the outer wall
     * reaches OUTER_BACK inward, and the throat and dark back lie THROAT inward.
     */
    private static final double FLUSH = 0.004;
    private static final double OUTER_BACK = 0.07;
    private static final double THROAT = 0.045;
    /**
     * Vertex colour that darkens the back of each socket.
     */
    private static final int[] DARK = {0x40, 0x38, 0x4A};

    private static boolean warned;

    public ChargerSocketsModel(BakedModel original) {
        super(original);
    }

    @Override
    public List<BakedQuad> getQuads(@Nullable BlockState state, @Nullable Direction side, RandomSource rand,
                                    ModelData extraData, @Nullable RenderType renderType) {
        List<BakedQuad> base = super.getQuads(state, side, rand, extraData, renderType);
        List<WraithDartChargerBlockEntity.SideSocket> sockets = extraData.get(WraithDartChargerBlockEntity.SOCKETS);
        // Rims go only into the null-side list, which is not culled by neighbouring blocks, so the
        // culled lists and data without sockets pass through unchanged.
        if (side != null || state == null || sockets == null || sockets.isEmpty()) return base;
        try {
            // Add the rims only once, in the model's first render type
            if (renderType != null) {
                ChunkRenderTypeSet types = getRenderTypes(state, rand, extraData);
                Iterator<RenderType> first = types.iterator();
                if (first.hasNext() && first.next() != renderType) return base;
            }
            TextureAtlasSprite sprite = Minecraft.getInstance()
                    .getTextureAtlas(InventoryMenu.BLOCK_ATLAS).apply(SKIN);
            // Copies base so the wrapped model's own list is not changed.
            List<BakedQuad> all = new ArrayList<>(base);
            for (WraithDartChargerBlockEntity.SideSocket socket : sockets)
                rim(all, sprite, socket.side(), socket.socket());
            return all;
        } catch (RuntimeException e) {
            if (!warned) {
                warned = true;
                LOGGER.warn("A Wraith Dart Charger's sockets could not be drawn; it is drawn without them", e);
            }
            return base;
        }
    }

    private static void rim(List<BakedQuad> out, TextureAtlasSprite sprite, Direction side,
                            ChargerSockets.Socket socket) {
        double[][] opening = socket.opening();
        double[][] outer = socket.outer();
        int n = opening.length;
        // Needs a polygon and an outer outline with one point per opening point; anything else
        // draws no rim for this socket.
        if (n < 3 || outer.length != n) return;

        int axis = side.getAxis().ordinal();
        double sign = side.getAxisDirection() == Direction.AxisDirection.POSITIVE ? 1.0 : -1.0;
        double[] facing = new double[3];
        facing[axis] = sign;

        // The centroid of the opening, used to tell the outward side of each edge and as the apex
        // of the dark back.
        double[] middle = {0, 0};
        for (double[] p : opening) {
            middle[0] += p[0] / n;
            middle[1] += p[1] / n;
        }
        // Per edge: the flat rim face, its outer wall, the throat wall and a dark slice of the back
        for (int i = 0; i < n; i++) {
            int j = (i + 1) % n;
            // Each edge takes an equal slice of the VEIN u range. With n = 4 and i = 1, u0 is
            // about 0.0840 and u1 about 0.1426.
            float u0 = VEIN[0] + (VEIN[2] - VEIN[0]) * i / n;
            float u1 = VEIN[0] + (VEIN[2] - VEIN[0]) * (i + 1) / n;
            quad(out, sprite, facing, null,
                    new double[][]{at(side, outer[i], FLUSH), at(side, outer[j], FLUSH),
                            at(side, opening[j], FLUSH), at(side, opening[i], FLUSH)},
                    new float[][]{{u0, 0f}, {u1, 0f}, {u1, 0.2f}, {u0, 0.2f}});
            // The outer wall faces away from the centroid.
            double[] across = outward(outer[i], outer[j], middle);
            quad(out, sprite, flat(side, across), null,
                    new double[][]{at(side, outer[i], FLUSH), at(side, outer[i], -OUTER_BACK),
                            at(side, outer[j], -OUTER_BACK), at(side, outer[j], FLUSH)},
                    new float[][]{{u0, 0.2f}, {u0, 0.5f}, {u1, 0.5f}, {u1, 0.2f}});
            double[] in = outward(opening[i], opening[j], middle);
            // The throat wall faces toward the centroid, so the outward direction is negated.
            quad(out, sprite, flat(side, new double[]{-in[0], -in[1]}), null,
                    new double[][]{at(side, opening[i], FLUSH), at(side, opening[j], FLUSH),
                            at(side, opening[j], -THROAT), at(side, opening[i], -THROAT)},
                    new float[][]{{u0, 0.5f}, {u1, 0.5f}, {u1, 0.8f}, {u0, 0.8f}});
            // Repeats opening[j] to make a triangle from the centroid to this edge; all n
            // triangles together cover the back of the opening.
            quad(out, sprite, facing, DARK,
                    new double[][]{at(side, middle, -THROAT), at(side, opening[i], -THROAT),
                            at(side, opening[j], -THROAT), at(side, opening[j], -THROAT)},
                    new float[][]{{(VEIN[0] + VEIN[2]) / 2f, 0.9f}, {u0, 0.85f}, {u1, 0.85f}, {u1, 0.85f}});
        }
    }

    /**
     * Unit normal of edge a to b, flipped to point away from middle. For example, a (0,0), b (1,0)
     * and middle (0.5,1) give (0,-1). The length is clamped so equal points do not divide by zero.
     */
    private static double[] outward(double[] a, double[] b, double[] middle) {
        double dx = b[0] - a[0], dy = b[1] - a[1];
        double len = Math.max(1e-9, Math.sqrt(dx * dx + dy * dy));
        double[] n = {dy / len, -dx / len};
        double mx = (a[0] + b[0]) / 2 - middle[0], my = (a[1] + b[1]) / 2 - middle[1];
        return n[0] * mx + n[1] * my >= 0 ? n : new double[]{-n[0], -n[1]};
    }

    /**
     * Places a 2D in-plane direction on the same two axes socket used to project points, with zero
     * along the side's axis.
     */
    private static double[] flat(Direction side, double[] d) {
        int axis = side.getAxis().ordinal();
        double[] v = new double[3];
        v[axis == 0 ? 1 : 0] = d[0];
        v[axis == 2 ? 1 : 2] = d[1];
        return v;
    }

    /**
     * Positive t moves outward from the charger on either side. For EAST, t = 0.004 gives x =
     * 1.004, and -0.07 gives x = 0.93, inside the block.
     */
    private static double[] at(Direction side, double[] p, double t) {
        int axis = side.getAxis().ordinal();
        boolean positive = side.getAxisDirection() == Direction.AxisDirection.POSITIVE;
        double[] v = new double[3];
        v[axis] = positive ? 1 + t : -t;
        v[axis == 0 ? 1 : 0] = p[0];
        v[axis == 2 ? 1 : 2] = p[1];
        return v;
    }

    private static void quad(List<BakedQuad> out, TextureAtlasSprite sprite, double[] facing, @Nullable int[] tint,
                             double[][] corners, float[][] uv) {
        // Sums the polygon normal by Newell's method, which also works for the degenerate back
        // quad.
        double nx = 0, ny = 0, nz = 0;
        for (int i = 0; i < 4; i++) {
            double[] c = corners[i], d = corners[(i + 1) % 4];
            nx += (c[1] - d[1]) * (c[2] + d[2]);
            ny += (c[2] - d[2]) * (c[0] + d[0]);
            nz += (c[0] - d[0]) * (c[1] + d[1]);
        }
        // Reverse the winding when the corners face away from the wanted direction
        if (nx * facing[0] + ny * facing[1] + nz * facing[2] < 0) {
            // Keeps the first corner and reverses the rest, carrying the UVs with them so the
            // texture stays in place.
            corners = new double[][]{corners[0], corners[3], corners[2], corners[1]};
            uv = new float[][]{uv[0], uv[3], uv[2], uv[1]};
        }

        double len = Math.sqrt(facing[0] * facing[0] + facing[1] * facing[1] + facing[2] * facing[2]);
        float fx = (float) (facing[0] / len), fy = (float) (facing[1] / len), fz = (float) (facing[2] / len);

        QuadBakingVertexConsumer baker = new QuadBakingVertexConsumer();
        baker.setSprite(sprite);
        // The baked face direction is the axis closest to facing; the vertex normals keep the
        // exact facing.
        baker.setDirection(nearest(fx, fy, fz));
        baker.setShade(true);
        baker.setHasAmbientOcclusion(true);
        // A tint index of -1 means block colour handlers do not tint the quad; darkening comes
        // only from the vertex colour.
        baker.setTintIndex(-1);

        int r = tint == null ? 255 : tint[0], g = tint == null ? 255 : tint[1], b = tint == null ? 255 : tint[2];
        for (int i = 0; i < 4; i++) {
            double[] c = corners[i];
            // u is already within VEIN, while v is a 0 to 1 row position mapped into the VEIN v
            // range.
            float u = uv[i][0], v = VEIN[1] + (VEIN[3] - VEIN[1]) * uv[i][1];
            baker.addVertex((float) c[0], (float) c[1], (float) c[2])
                    .setColor(r, g, b, 255)
                    .setUv(sprite.getU(u), sprite.getV(v))
                    .setNormal(fx, fy, fz);
        }
        out.add(baker.bakeQuad());
    }

    /**
     * Picks the dominant axis of the vector; ties favour X, then Y.
     */
    private static Direction nearest(float x, float y, float z) {
        float ax = Math.abs(x), ay = Math.abs(y), az = Math.abs(z);
        if (ax >= ay && ax >= az) return x >= 0 ? Direction.EAST : Direction.WEST;
        if (ay >= az) return y >= 0 ? Direction.UP : Direction.DOWN;
        return z >= 0 ? Direction.SOUTH : Direction.NORTH;
    }
}

/*
 * Builds, on the client, the model data that tells a Wraith Dart Charger's model where to draw
 * cable sockets. sockets walks the sides set in the charger's cableSides bitmask. For each non-air
 * neighbour, socket projects the neighbour's face touching the charger onto a 2D plane and hands
 * those points to ChargerSockets. The points come from the neighbour's baked model quads, fall
 * back to its shape boxes, and end in ChargerSockets.usual when neither yields any. A failure
 * while reading a model falls back to the boxes; a failure elsewhere drops all socket data; either
 * is logged only the first time.
 */
package io.github.branelia.lantea.client.dart;

import com.mojang.logging.LogUtils;

import io.github.branelia.lantea.blockentity.WraithDartChargerBlockEntity;
import io.github.branelia.lantea.core.dart.ChargerSockets;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.client.model.IQuadTransformer;
import net.neoforged.neoforge.client.model.data.ModelData;

import org.slf4j.Logger;

public final class ChargerSocketsClient {
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Null comes first so the unculled quads are read along with those for each cull face.
     */
    private static final Direction[] FACES_AND_NONE = {null, Direction.DOWN, Direction.UP, Direction.NORTH, Direction.SOUTH, Direction.WEST, Direction.EAST};
    /**
     * Tolerance for treating a coordinate as lying on the touching face.
     */
    private static final double ON_FACE = 0.001;

    /**
     * Static, so one warning covers every charger for the rest of the session.
     */
    private static boolean warned;

    private ChargerSocketsClient() {
    }

    public static ModelData sockets(WraithDartChargerBlockEntity charger) {
        try {
            Level level = charger.getLevel();
            int sides = charger.cableSides();
            // Model data is only built in a client level, and a charger with no cable sides gets
            // none.
            if (level == null || !level.isClientSide || sides == 0) return ModelData.EMPTY;
            List<WraithDartChargerBlockEntity.SideSocket> found = new ArrayList<>();
            for (Direction side : Direction.values()) {
                // Bit n of sides marks the side whose 3D data value is n; for example, with bit 1
                // set, UP is examined.
                if ((sides >> side.get3DDataValue() & 1) == 0) continue;
                ChargerSockets.Socket socket = socket(level, charger.getBlockPos().relative(side), side);
                if (socket != null) found.add(new WraithDartChargerBlockEntity.SideSocket(side, socket));
            }
            return found.isEmpty() ? ModelData.EMPTY
                    : ModelData.builder().with(WraithDartChargerBlockEntity.SOCKETS, List.copyOf(found)).build();
        } catch (RuntimeException e) {
            warnOnce(e);
            return ModelData.EMPTY;
        }
    }

    /**
     * Returns null only for air; any other block yields a socket, shaped from the points found or
     * the usual one.
     */
    private static ChargerSockets.Socket socket(Level level, BlockPos at, Direction side) {
        BlockState there = level.getBlockState(at);
        if (there.isAir()) return null;

        // a and b are the two axes other than the side's axis, kept in X, Y, Z order: X gives Y
        // and Z, Y gives X and Z, Z gives X and Y.
        int axis = side.getAxis().ordinal();
        int a = axis == 0 ? 1 : 0;
        int b = axis == 2 ? 1 : 2;
        // The neighbour's face touching the charger lies on this plane in its own block space
        double plane = side.getAxisDirection() == Direction.AxisDirection.POSITIVE ? 0.0 : 1.0;

        List<double[]> points = new ArrayList<>();
        try {
            BakedModel model = Minecraft.getInstance().getBlockRenderer().getBlockModel(there);
            ModelData data = model.getModelData(level, at, there, level.getModelData(at));
            // A fixed seed makes models with random variants give the same quads on every call.
            RandomSource random = RandomSource.create(42L);
            for (Direction face : FACES_AND_NONE) {
                for (BakedQuad quad : model.getQuads(there, face, random, data, null)) {
                    int[] v = quad.getVertices();
                    // Reads at most four vertices per quad, and never beyond the whole vertices
                    // held in the array.
                    for (int i = 0; i + 1 <= v.length / IQuadTransformer.STRIDE && i < 4; i++) {
                        int o = i * IQuadTransformer.STRIDE + IQuadTransformer.POSITION;
                        float[] p = {
                                Float.intBitsToFloat(v[o]), Float.intBitsToFloat(v[o + 1]), Float.intBitsToFloat(v[o + 2])};
                        // Only the two in-plane coordinates are kept, so the points form a 2D
                        // outline on the touching face.
                        if (Math.abs(p[axis] - plane) < ON_FACE) points.add(new double[]{p[a], p[b]});
                    }
                }
            }
        } catch (RuntimeException e) {
            warnOnce(e);
            // Drops any points gathered before the failure so the outline comes wholly from the
            // shape boxes.
            points.clear();
        }
        // Fall back to the collision shape when the model gave no vertices on the touching face
        if (points.isEmpty()) {
            for (AABB box : there.getShape(level, at).toAabbs()) {
                // On a positive side the touching face is at the box's minimum along the axis,
                // otherwise at its maximum. Boxes that do not reach that face are skipped.
                double near = plane == 0.0 ? box.min(Direction.Axis.values()[axis]) : box.max(Direction.Axis.values()[axis]);
                if (Math.abs(near - plane) >= ON_FACE) continue;
                double a0 = box.min(Direction.Axis.values()[a]), a1 = box.max(Direction.Axis.values()[a]);
                double b0 = box.min(Direction.Axis.values()[b]), b1 = box.max(Direction.Axis.values()[b]);
                // Adds the four corners of the box's rectangle on the touching face.
                points.add(new double[]{a0, b0});
                points.add(new double[]{a1, b0});
                points.add(new double[]{a1, b1});
                points.add(new double[]{a0, b1});
            }
        }
        return points.isEmpty() ? ChargerSockets.usual() : ChargerSockets.around(points);
    }

    private static void warnOnce(RuntimeException e) {
        if (warned) return;
        warned = true;
        LOGGER.warn("A Wraith Dart Charger could not read a cable's shape; that socket is left out", e);
    }
}

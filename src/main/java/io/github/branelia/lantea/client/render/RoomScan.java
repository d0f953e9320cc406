/*
 * Samples the blocks around the chair and turns them into coloured points in the chair's frame. It
 * scans a 12-block circle from 3 below to 9 above, and puts two points on each face whose
 * neighbour does not occlude. Each point carries its map colour, a hashed seed and a light flag.
 * points keeps the result in static fields and rescans only on a new level, a move of over a
 * block, or a clock that runs backwards. turn and origin derive the chair's rotation and position
 * from the current camera and the frame's axes, and rider and inChair reuse them.
 */
package io.github.branelia.lantea.client.render;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix3f;
import org.joml.Vector3f;

/**
 * The blocks around the chair, as coloured points in the chair's own space.
 */
final class RoomScan {

    /**
     * Shared cache returned as-is until the next rescan; callers get the same array instance each
     * time.
     */
    private static float[][] points = new float[0][];
    /**
     * Null until the first scan, which forces that first scan whatever the other checks say.
     */
    private static Vec3 scannedAt;
    private static Level scannedIn;
    /**
     * Updated on every call, not only on rescans, so the backwards check compares against the
     * previous frame.
     */
    private static double lastSeconds = Double.MAX_VALUE;

    /**
     * Upper bound on returned points; larger scans are thinned evenly in scan().
     */
    private static final int MOST = 16_000;

    private RoomScan() {
    }

    /** The room for this frame's pose, {@code [x, y, z, r, g, b, seed, light]} per point. */
    static float[][] points(ChairHolograms.Frame frame) {
        Level level = Minecraft.getInstance().level;
        // Returns an empty array without touching the cache, so the next call with a level still
        // compares against the old scan.
        if (level == null) {
            return new float[0][];
        }

        Matrix3f toChair = turn(frame);
        Vec3 cameraAt = Minecraft.getInstance().gameRenderer.getMainCamera().getPosition();
        Vec3 origin = origin(frame, toChair);

        // Rescan on a new level, when the chair has moved more than a block,
        // or when the frame's clock has gone back.
        if (level != scannedIn
                || scannedAt == null
                || origin.distanceToSqr(scannedAt) > 1.0
                || frame.seconds() < lastSeconds) {
            points = scan(level, BlockPos.containing(origin), toChair, cameraAt, frame.eye());
            scannedAt = origin;
            scannedIn = level;
        }
        lastSeconds = frame.seconds();
        return points;
    }

    /** A player riding something within 1.5 blocks of the chair, or null. */
    static AbstractClientPlayer rider(ChairHolograms.Frame frame) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) {
            return null;
        }
        Vec3 origin = origin(frame, turn(frame));
        for (AbstractClientPlayer player : level.players()) {
            Entity seat = player.getVehicle();
            // Compares squared distances, 2.25, and tests the vehicle's position rather than what
            // the vehicle is; the first match in level.players() order wins.
            if (seat != null && seat.position().distanceToSqr(origin) < 1.5 * 1.5) {
                return player;
            }
        }
        return null;
    }

    /** A world point, in the chair's own space. */
    static Vector3f inChair(ChairHolograms.Frame frame, Vec3 world) {
        Vec3 cameraAt = Minecraft.getInstance().gameRenderer.getMainCamera().getPosition();
        // Same transform scan() applies to each point: offset from the camera, rotate with turn,
        // then add the eye.
        return turn(frame)
                .transform(new Vector3f((float) (world.x - cameraAt.x),
                        (float) (world.y - cameraAt.y), (float) (world.z - cameraAt.z)))
                .add(frame.eye());
    }

    /** The rotation from the camera's axes to the chair's. */
    private static Matrix3f turn(ChairHolograms.Frame frame) {
        Camera camera = Minecraft.getInstance().gameRenderer.getMainCamera();
        // The transposed camera basis splits a world offset into left, up and look components, and
        // the frame basis rebuilds them along the frame's own axes.
        return new Matrix3f(frame.left(), frame.up(), frame.look())
                .mul(new Matrix3f(camera.getLeftVector(), camera.getUpVector(), camera.getLookVector()).transpose());
    }

    private static Vec3 origin(ChairHolograms.Frame frame, Matrix3f toChair) {
        Vec3 cameraAt = Minecraft.getInstance().gameRenderer.getMainCamera().getPosition();
        // Transposing undoes the rotation, so inChair of this origin gives zero: toChair times
        // minus eyeInWorld cancels the added eye.
        Vector3f eyeInWorld = new Matrix3f(toChair).transpose().transform(new Vector3f(frame.eye()));
        return new Vec3(cameraAt.x - eyeInWorld.x, cameraAt.y - eyeInWorld.y, cameraAt.z - eyeInWorld.z);
    }

    private static float[][] scan(Level level, BlockPos chair, Matrix3f toChair, Vec3 cameraAt, Vector3f eye) {
        List<float[]> found = new ArrayList<>();
        // Horizontal radius; the vertical range below is fixed and lopsided, 13 layers from -3 to
        // 9.
        int reach = 12;
        BlockPos.MutableBlockPos near = new BlockPos.MutableBlockPos();

        for (int dx = -reach; dx <= reach; dx++) {
            for (int dz = -reach; dz <= reach; dz++) {
                // Keeps a disc rather than a square: dx = 9, dz = 9 gives 162 > 144 and is
                // skipped.
                if (dx * dx + dz * dz > reach * reach) {
                    continue;
                }
                for (int dy = -3; dy <= 9; dy++) {
                    BlockPos pos = chair.offset(dx, dy, dz);
                    BlockState state = level.getBlockState(pos);
                    // Leaves out the chair's own blocks so it does not show up in its own scan.
                    if (state.isAir() || isChair(state)) {
                        continue;
                    }
                    MapColor map = state.getMapColor(level, pos);
                    if (map == MapColor.NONE) {
                        continue;
                    }
                    // Blocks that emit light are marked as such.
                    boolean light = state.getLightEmission(level, pos) > 0;

                    for (Direction side : Direction.values()) {
                        near.setWithOffset(pos, side);
                        // A face counts as exposed only when the neighbour on that side cannot
                        // occlude.
                        if (level.getBlockState(near).canOcclude()) {
                            continue;
                        }
                        // Two points per exposed face.
                        for (int k = 0; k < 2; k++) {
                            // Seeds k and k + 7 give independent face coordinates, and the first
                            // also becomes the point's stored seed, so a rescan of the same block
                            // places and tags its points identically.
                            float xOn = seed(pos, side, k);
                            Vector3f at = face(pos, side, xOn, seed(pos, side, k + 7));
                            Vector3f inChair = toChair.transform(at.sub(
                                    (float) cameraAt.x, (float) cameraAt.y, (float) cameraAt.z)).add(eye);
                            // Colour channels come from the map colour's packed RGB, scaled to
                            // 0..1.
                            found.add(new float[]{
                                    inChair.x, inChair.y, inChair.z,
                                    ((map.col >> 16) & 0xFF) / 255F,
                                    ((map.col >> 8) & 0xFF) / 255F,
                                    (map.col & 0xFF) / 255F,
                                    xOn,
                                    light ? 1F : 0F});
                        }
                    }
                }
            }
        }

        if (found.size() > MOST) {
            List<float[]> kept = new ArrayList<>(MOST);
            // Fractional stride keeps the spread over the whole list: 20,000 found gives step 1.25
            // and keeps indices 0, 1, 2, 3, 5, 6 and so on.
            double step = found.size() / (double) MOST;
            for (int i = 0; i < MOST; i++) {
                kept.add(found.get((int) (i * step)));
            }
            found = kept;
        }
        return found.toArray(new float[0][]);
    }

    private static boolean isChair(BlockState state) {
        ResourceLocation id = BuiltInRegistries.BLOCK.getKey(state.getBlock());
        // Matches blocks in the lantea namespace whose path starts with control_chair.
        return id != null && "lantea".equals(id.getNamespace()) && id.getPath().startsWith("control_chair");
    }

    private static Vector3f face(BlockPos pos, Direction side, float a, float b) {
        // Face centre: block centre pushed half a block along the side's normal.
        Vector3f at = new Vector3f(pos.getX() + 0.5F, pos.getY() + 0.5F, pos.getZ() + 0.5F)
                .add(side.getStepX() * 0.5F, side.getStepY() * 0.5F, side.getStepZ() * 0.5F);
        // Inset from the face's edges.
        float u = (a - 0.5F) * 0.85F;
        float v = (b - 0.5F) * 0.85F;
        // Spreads the offsets over the two axes that lie in the face, never along its normal.
        switch (side.getAxis()) {
            case X -> at.add(0F, u, v);
            case Y -> at.add(u, 0F, v);
            default -> at.add(u, v, 0F);
        }
        return at;
    }

    private static float seed(BlockPos pos, Direction side, int k) {
        // Deterministic per block, side and k; the xor-shifts and multiply spread nearby positions
        // apart.
        long h = pos.asLong() * 31 + side.ordinal() * 7L + k;
        h ^= h >>> 33;
        h *= 0xff51afd7ed558ccdL;
        h ^= h >>> 33;
        // The low 24 bits fit a float's mantissa exactly, giving a value in [0, 1).
        return (h & 0xFFFFFF) / 16_777_216F;
    }
}

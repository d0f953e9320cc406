package io.github.branelia.lantea.jumper;

import io.github.branelia.lantea.block.StargatePartBlock;
import io.github.branelia.lantea.blockentity.JumperPadBlockEntity;
import io.github.branelia.lantea.core.jumper.JumperBody;
import io.github.branelia.lantea.core.jumper.JumperDocking;
import io.github.branelia.lantea.core.jumper.JumperRoute;
import io.github.branelia.lantea.core.jumper.JumperSpace;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Dock-pad lookups that need block entities or the level: finding free pads near a jumper,
 * planning routes to them and starting the autopilot.
 */
public final class JumperPads {
    /** How many pads to list at most. */
    static final int MOST = 5;

    private JumperPads() {
    }

    /** A listed pad and the route to it ({@code null} if the way is obstructed). */
    record Found(JumperPadBlockEntity heart, @Nullable JumperDocking way) {
        boolean obstructed() {
            return way == null;
        }
    }

    /**
     * The pads within 48 blocks that fit {@code jumper}, nearest first: up to {@link #MOST}
     * reachable ones, topped up with obstructed ones while fewer than {@link #MOST} are listed.
     */
    static List<Found> free(ServerLevel level, PuddleJumper jumper) {
        // Only loaded chunks are scanned: 48 / 16 = 3, so this is the 7 x 7 chunk square around
        // the jumper's chunk, and pads in unloaded chunks are never listed.
        ChunkPos at = jumper.chunkPosition();
        // The 48-block search radius in chunks.
        int chunks = (int) Math.ceil(JumperDocking.REACH / 16.0);
        Vec3 from = jumper.position();

        List<JumperPadBlockEntity> hearts = new ArrayList<>();
        for (int cx = at.x - chunks; cx <= at.x + chunks; cx++) {
            for (int cz = at.z - chunks; cz <= at.z + chunks; cz++) {
                if (!level.hasChunk(cx, cz)) {
                    continue;
                }
                LevelChunk chunk = level.getChunk(cx, cz);
                for (BlockEntity entity : chunk.getBlockEntities().values()) {
                    // The chunk square reaches past 48 blocks at its corners, so fits() applies
                    // the exact 48-block distance as well.
                    if (entity instanceof JumperPadBlockEntity heart && fits(heart, jumper, from)) {
                        hearts.add(heart);
                    }
                }
            }
        }
        // Near pads are planned first, so planning stops once enough are reachable.
        hearts.sort(Comparator.comparingDouble(heart -> heart.top().distanceToSqr(from)));

        // One router, built once from the jumper's current position, plans every candidate pad.
        JumperRoute route = route(level, jumper);
        List<Found> reached = new ArrayList<>();
        List<Found> obstructed = new ArrayList<>();
        for (JumperPadBlockEntity heart : hearts) {
            // Obstructed pads met before the fifth reachable one still pile up here, however many
            // there are; line 90 trims them.
            if (reached.size() >= MOST) {
                break;
            }
            Vec3 top = heart.top();
            JumperDocking way = route.to(top.x, top.y, top.z);
            (way == null ? obstructed : reached).add(new Found(heart, way));
        }
        List<Found> found = new ArrayList<>(reached);
        // Fills only the free slots with the nearest obstructed pads: 3 reached and 4 obstructed
        // give 3 + 2 = 5 entries, and 5 reached leave no room for any.
        found.addAll(obstructed.subList(0, Math.min(obstructed.size(), MOST - found.size())));
        // The two lists were joined one after the other, so sorting again puts reached and
        // obstructed pads back into one nearest-first order.
        found.sort(Comparator.comparingDouble(pad -> pad.heart().top().distanceToSqr(from)));
        return found;
    }

    private static boolean fits(JumperPadBlockEntity heart, PuddleJumper jumper, Vec3 from) {
        // Squared distance against 48 * 48 = 2304 avoids a square root.
        if (heart.isRemoved() || heart.top().distanceToSqr(from) > JumperDocking.REACH * JumperDocking.REACH) {
            return false;
        }
        PuddleJumper on = heart.occupant();
        // A pad held by this same jumper still counts as free, but the pad it is docked on now is
        // always excluded; an undocked jumper excludes none.
        return (on == null || on == jumper)
                && heart.welcomes(jumper)
                && !jumper.dock().map(heart.getBlockPos()::equals).orElse(false);
    }

    /** A one-off router for the jumper from its current position. */
    static JumperRoute route(ServerLevel level, PuddleJumper jumper) {
        // Half the bounding-box width and the full height describe the jumper's body, and the
        // world's build limits bound the search. A docked jumper passes 1.5 instead of 0.0.
        return new JumperRoute(space -> read(level, jumper, space),
                jumper.getX(), jumper.getY(), jumper.getZ(), jumper.getYRot(),
                jumper.docked() ? 1.5 : 0.0,
                jumper.getBbWidth() / 2.0, jumper.getBbHeight(),
                level.getMinBuildHeight(), level.getMaxBuildHeight(),
                JumperRoute.Budget.look());
    }

    /** What the world offers a jumper (or a dart) trying to leave: terrain from the loaded chunks
     *  and the other jumpers present. Unloaded ground reads solid — never flown into. */
    public static void read(ServerLevel level, Entity jumper, JumperSpace space) {
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        // One block below the space is read too, and both ends are clamped to the world's build
        // height.
        int fromY = Math.max(level.getMinBuildHeight(), space.minY() - 1);
        int toY = Math.min(level.getMaxBuildHeight(), space.maxY());
        // The max bounds are exclusive, so (max - 1) >> 4 is the last chunk touched: minX 30 and
        // maxX 48 give chunks 1 and 2. The shift floors, so -1 >> 4 is -1.
        for (int cx = space.minX() >> 4; cx <= (space.maxX() - 1) >> 4; cx++) {
            for (int cz = space.minZ() >> 4; cz <= (space.maxZ() - 1) >> 4; cz++) {
                // Clips the space to this chunk's columns: chunk 1 covers [16, 32), so with minX
                // 30 only x 30 and 31 are read.
                int ax = Math.max(space.minX(), cx << 4);
                int bx = Math.min(space.maxX(), (cx << 4) + 16);
                int az = Math.max(space.minZ(), cz << 4);
                int bz = Math.min(space.maxZ(), (cz << 4) + 16);
                // Every cell of an unloaded chunk is marked blocked over the space's own height,
                // so no route ever crosses it.
                if (!level.hasChunk(cx, cz)) {
                    for (int x = ax; x < bx; x++) {
                        for (int y = space.minY(); y < space.maxY(); y++) {
                            for (int z = az; z < bz; z++) {
                                space.block(x, y, z);
                            }
                        }
                    }
                    continue;
                }
                LevelChunk chunk = level.getChunk(cx, cz);
                for (int sy = fromY >> 4; sy <= (toY - 1) >> 4; sy++) {
                    LevelChunkSection section = chunk.getSection(chunk.getSectionIndexFromSectionY(sy));
                    // All-air sections add nothing and are skipped whole.
                    if (section.hasOnlyAir()) {
                        continue;
                    }
                    int ay = Math.max(fromY, sy << 4);
                    int by = Math.min(toY, (sy << 4) + 16);
                    for (int x = ax; x < bx; x++) {
                        for (int y = ay; y < by; y++) {
                            for (int z = az; z < bz; z++) {
                                // & 15 gives the local index within the section, and it is also
                                // right for negative coordinates.
                                BlockState state = section.getBlockState(x & 15, y & 15, z & 15);
                                if (!state.isAir()) {
                                    // The same mutable position is reused for every block, so the
                                    // callee must not keep it.
                                    read(level, space, state, pos.set(x, y, z));
                                }
                            }
                        }
                    }
                }
            }
        }
        // With no set of live jumpers, only terrain is read.
        Set<PuddleJumper> live = JumperCollision.live(level);
        if (live == null) {
            return;
        }
        // Only the other jumpers' centres are tested, so the region is grown by the body's reach
        // plus 2.5 to catch bodies that stick into the space.
        AABB region = new AABB(space.minX(), space.minY(), space.minZ(),
                space.maxX(), space.maxY(), space.maxZ())
                .inflate(JumperBody.get().reach() + 2.5);
        for (PuddleJumper other : live) {
            if (other != jumper && !other.isRemoved() && other.level() == level
                    && region.contains(other.position())) {
                // The boxes come back flat, six doubles each: min x, y, z, then max x, y, z.
                double[] boxes = JumperBody.get().boxes(
                        other.frame(), other.rampProgress(1.0f), other.drivesProgress(1.0f), 0.5);
                for (int i = 0; i < boxes.length; i += 6) {
                    space.box(boxes[i], boxes[i + 1], boxes[i + 2], boxes[i + 3], boxes[i + 4], boxes[i + 5]);
                }
            }
        }
    }

    private static void read(ServerLevel level, JumperSpace space, BlockState state, BlockPos pos) {
        VoxelShape shape = state.getCollisionShape(level, pos);
        // An empty collision shape is passable.
        if (shape.isEmpty()) {
            return;
        }
        boolean ring = state.getBlock() instanceof StargatePartBlock;
        // The identity test only catches the shared full-cube shape, which blocks a whole cell;
        // gate-ring parts never take this shortcut, so they still reach the carving below.
        if (shape == Shapes.block() && !ring) {
            space.block(pos.getX(), pos.getY(), pos.getZ());
            return;
        }
        // This is reached only for shapes that are not the shared full cube, so a full-cube block
        // stays blocked even when breaksThrough would accept it.
        if (PuddleJumper.breaksThrough(state)) {
            return;
        }
        List<AABB> parts = shape.toAabbs();
        double[] boxes = new double[parts.size() * 6];
        for (int i = 0; i < parts.size(); i++) {
            AABB box = parts.get(i);
            // Shape boxes are local to the block and are moved into world space: a half slab at y
            // = 64 spans 64 to 64.5.
            boxes[6 * i] = box.minX + pos.getX();
            boxes[6 * i + 1] = box.minY + pos.getY();
            boxes[6 * i + 2] = box.minZ + pos.getZ();
            boxes[6 * i + 3] = box.maxX + pos.getX();
            boxes[6 * i + 4] = box.maxY + pos.getY();
            boxes[6 * i + 5] = box.maxZ + pos.getZ();
        }
        if (ring) {
            // Carving may return a different array, so the result replaces boxes.
            boxes = JumperGateRing.carve(level, boxes);
        }
        for (int i = 0; i < boxes.length; i += 6) {
            space.box(boxes[i], boxes[i + 1], boxes[i + 2], boxes[i + 3], boxes[i + 4], boxes[i + 5]);
        }
    }

    /** Autopilot onto the dock pad at {@code pos}, if it is a pad that fits the jumper.
     *  @return true when {@code pos} was such a pad. */
    static boolean dockOn(ServerPlayer player, PuddleJumper jumper, BlockPos pos) {
        // False only when pos holds no pad, or a pad that does not fit; the route is then planned
        // fresh from where the jumper stands.
        if (!(player.serverLevel().getBlockEntity(pos) instanceof JumperPadBlockEntity heart)
                || !fits(heart, jumper, jumper.position())) {
            return false;
        }
        Vec3 top = heart.top();
        // Returns true even when the pad turns out obstructed; the other overload then reports
        // that to the player.
        dockOn(player, jumper, new Found(heart,
                route(player.serverLevel(), jumper).to(top.x, top.y, top.z)));
        return true;
    }

    /** Flies {@code jumper} to {@code pad} along its planned route; an obstructed pad is
     *  reported instead. */
    static void dockOn(ServerPlayer player, PuddleJumper jumper, Found pad) {
        JumperDocking way = pad.way();
        // An obstructed pad changes nothing on the jumper; the player is only told.
        if (way == null) {
            obstructed(player);
            return;
        }
        Vec3 top = pad.heart().top();
        jumper.setDrivesOut(false);
        // The pilot's client gets the same route.
        JumperNetwork.sendTo(player, new JumperNetwork.DockS2C(jumper.getId(),
                top.x, top.y, top.z, (float) way.heading(), way.turnAt(), way.points()));
        jumper.steerTo(way);
        player.displayClientMessage(Component.translatable("lantea.jumper.autopilot.dock"), true);
    }

    /** Autopilot for a pilotless jumper answering the remote; no route is sent to a client. */
    static void dockAlone(ServerPlayer holder, PuddleJumper jumper, Found pad) {
        // The way must not be null, because steerTo(null) is how the remote stops an autopilot;
        // the remote's dock button passes only unobstructed pads.
        jumper.setDrivesOut(false);
        jumper.steerTo(pad.way());
        holder.displayClientMessage(Component.translatable("lantea.jumper.autopilot.dock"), true);
    }

    /** Tells the player the way to the pad is obstructed. */
    static void obstructed(ServerPlayer player) {
        player.displayClientMessage(Component.translatable("lantea.jumper.autopilot.obstructed")
                .withStyle(ChatFormatting.GOLD), true);
    }
}

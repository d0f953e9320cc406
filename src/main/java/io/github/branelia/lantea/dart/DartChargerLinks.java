package io.github.branelia.lantea.dart;

import com.mojang.logging.LogUtils;

import io.github.branelia.lantea.block.WraithDartChargerBlock;
import io.github.branelia.lantea.blockentity.WraithDartChargerBlockEntity;
import io.github.branelia.lantea.core.dart.DartHullMap;
import io.github.branelia.lantea.core.dart.DartTendon;
import io.github.branelia.lantea.core.jumper.JumperFrame;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.level.BlockEvent;

import org.slf4j.Logger;

/**
 * Links Wraith darts to nearby dart chargers. A free charger reaches a tendon
 * ({@link DartTendon}) out to a dart at rest nearby or arriving on a course, as long as the
 * tendon runs clear of blocks and of the dart's hull. While a dart is held, the link is
 * checked, the tendon follows the dart, and placed or broken blocks make chargers nearby
 * recheck or look again.
 */
@EventBusSubscriber(modid = "lantea")
public final class DartChargerLinks {

    private static final Logger LOGGER = LogUtils.getLogger();

    private static final String HULL = "/assets/lantea/models/entity/wraith_dart/wraith_dart.obj";

    /**
     * How close (metres) a piloted dart must be to its course's end before the charger it
     * is steering to may catch it.
     */
    private static final double COURSE_END_NEAR = 1.6;

    /** How far (blocks) a charger and a resting dart look for each other. */
    private static final double AROUND = 10.525;

    /**
     * How far (blocks) a held dart's socket may drift from the tendon's root before the
     * tendon is laid again.
     */
    private static final double FOLLOW = 0.35;

    /**
     * This stays null when the resource is missing or could not be read.
     */
    @Nullable
    private static DartHullMap hull;

    private static boolean hullRead;

    private DartChargerLinks() {
    }

    /** A dart has come to rest: look for a charger to take it. */
    public static void rest(final WraithDart dart) {
        if (dart.level() instanceof final ServerLevel level) {
            look(level, dart);
        }
    }

    /**
     * Keeps a held dart's link: lets go when the charger is gone, no longer holds this dart,
     * the dart cannot be held or the tendon is stretched too far; otherwise the tendon
     * follows the dart.
     */
    public static void check(final WraithDart dart) {
        if (!(dart.level() instanceof final ServerLevel level) || dart.charger() == null) {
            return;
        }
        final BlockPos at = dart.charger();
        // isLoaded is checked first so that an unloaded charger is treated as gone without loading
        // its chunk.
        if (!level.isLoaded(at)
                || !(level.getBlockEntity(at) instanceof final WraithDartChargerBlockEntity charger)
                || !charger.holding(dart) || !holdable(dart)) {
            letGo(level, dart);
            return;
        }
        // plugged() is clamped into 0..1 before indexing the ports, so a value below 0 picks the
        // first port and one above 1 picks the second instead of throwing.
        final DartTendon.Port port = DartTendon.Port.values()[Math.max(0,
                Math.min(1, dart.plugged()))];
        final DartTendon.Way way = DartTendon.way(mouth(charger), look(charger),
                dart.frame(), port);
        // A tendon whose way now spans more than 4.0 counts as stretched too far, and the link is
        // dropped rather than laid again.
        if (way.span() > 4.0) {
            letGo(level, dart);
            return;
        }
        follow(level, charger, dart);
    }

    /**
     * Lays the tendon again when the point in front of the dart's socket has drifted from
     * the tendon's root; the old tendon is kept when no new one reaches.
     */
    private static void follow(final ServerLevel level,
            final WraithDartChargerBlockEntity charger, final WraithDart dart) {
        final DartTendon.Way held = charger.way();
        if (held == null) {
            return;
        }
        final double[][] sn = DartTendon.socket(dart.frame(), held.port());
        final double[] was = held.root();
        // The point checked sits 0.42 out along the socket's normal. With the socket at (10, 64,
        // 10) and the normal (0, 1, 0) it is (10, 64.42, 10); a root at (10, 64.7, 10) is 0.28
        // away, so the tendon stays as it is.
        final double dx = sn[0][0] + sn[1][0] * DartTendon.OUT - was[0];
        final double dy = sn[0][1] + sn[1][1] * DartTendon.OUT - was[1];
        final double dz = sn[0][2] + sn[1][2] * DartTendon.OUT - was[2];
        // Squared distances are compared, so no root is taken. 0.35 is the same distance as
        // FOLLOW.
        if (dx * dx + dy * dy + dz * dz < FOLLOW * FOLLOW) {
            return;
        }
        final DartTendon.Way now = reach(level, charger, dart.frame(),
                held.port());
        // When no port reaches from the new place, the old way stays held; the span check in
        // check() decides when to let go.
        if (now != null) {
            charger.hold(dart, now);
        }
    }

    /**
     * A dart flying a course is heading for a block. If that block is a free, switched-on
     * charger that did not just release the dart and a tendon reaches it, the charger takes
     * the dart. A piloted dart is only taken within {@link #COURSE_END_NEAR} of its course's
     * end.
     */
    public static void catchOnCourse(final WraithDart dart, final BlockPos target,
            @Nullable final double[] end) {
        // With no course end given, near is false, so a piloted dart is never caught here.
        final boolean near = end != null
                && dart.distanceToSqr(end[0], end[1], end[2]) < COURSE_END_NEAR * COURSE_END_NEAR;
        if (dart.getControllingPassenger() != null && !near) {
            return;
        }
        // A dart is not caught by the charger that released it, and is not caught twice.
        if (!(dart.level() instanceof final ServerLevel level)
                || dart.charger() != null || !holdable(dart)
                || target.equals(dart.releasedFrom())
                || !level.isLoaded(target)
                || !(level.getBlockEntity(target) instanceof final WraithDartChargerBlockEntity charger)
                || charger.holds() || !charger.on()) {
            return;
        }
        final DartTendon.Way way = reach(level, charger, dart);
        if (way != null) {
            // An unpiloted dart stops steering for the course once it is held.
            if (dart.getControllingPassenger() == null) {
                dart.steerTo(null);
            }
            charger.hold(dart, way);
        }
    }

    /** The charger gives the dart up, and that charger does not take it back. */
    public static void release(final ServerLevel level, final WraithDart dart) {
        final BlockPos at = dart.charger();
        if (at != null) {
            // The charger's position is read before letGo, because letGo clears it from the dart.
            dart.setReleasedFrom(at);
            letGo(level, dart);
        }
    }

    /**
     * Puts a dart back on the charger that held it before, on the same port, or else looks
     * for another charger.
     */
    public static void takeBack(final WraithDart dart) {
        final BlockPos at = dart.heldBefore();
        if (at == null || !(dart.level() instanceof final ServerLevel level)) {
            return;
        }
        // Already held again: the earlier charger is forgotten.
        if (dart.charger() != null) {
            dart.forgetHeldBefore();
            return;
        }
        // Wait until the earlier charger's block is loaded.
        if (!level.isLoaded(at)) {
            return;
        }
        // This is forgotten before look(level, dart), which skips any dart that still has an
        // earlier charger, so the fallback search can run.
        dart.forgetHeldBefore();
        if (level.getBlockEntity(at) instanceof final WraithDartChargerBlockEntity charger
                && charger.on() && !charger.holds() && holdable(dart)
                && !at.equals(dart.releasedFrom())) {
            // The port is clamped to 0..1 in the same way as in check().
            final DartTendon.Port port = DartTendon.Port.values()[Math.max(0,
                    Math.min(1, dart.heldBeforePort()))];
            final DartTendon.Way way = reach(level, charger, dart.frame(), port);
            if (way != null) {
                charger.holdAgain(dart, way);
                return;
            }
        }
        look(level, dart);
    }

    /**
     * A dart leaves the level: the link is let go, and a plugged dart that was only
     * unloaded remembers its charger and port to be taken back later.
     */
    public static void gone(final WraithDart dart) {
        if (dart.level() instanceof final ServerLevel level) {
            final Entity.RemovalReason reason = dart.getRemovalReason();
            final BlockPos at = dart.charger();
            // Only a plugged dart removed for unloading, or not removed at all, remembers its
            // charger. A killed or discarded dart does not. heldTill must come before letGo, which
            // clears the charger.
            if (at != null && dart.plugged() >= 0
                    && (reason == null || reason == Entity.RemovalReason.UNLOADED_TO_CHUNK
                    || reason == Entity.RemovalReason.UNLOADED_WITH_PLAYER)) {
                dart.heldTill(at, dart.plugged());
            }
            letGo(level, dart);
        }
    }

    /**
     * A block was placed: holding chargers nearby whose tendon box it falls in recheck
     * their tendon.
     */
    @SubscribeEvent
    public static void onPlaced(final BlockEvent.EntityPlaceEvent event) {
        // Cancelled placements and client levels are ignored.
        if (!(event.getLevel() instanceof final ServerLevel level) || event.isCanceled()) {
            return;
        }
        final BlockPos pos = event.getPos();
        for (final WraithDartChargerBlockEntity charger
                : chargersNear(level, pos, 5.0)) {
            if (charger.holds() && charger.tendonBox() != null
                    && charger.tendonBox().inflate(0.5).contains(pos.getCenter())) {
                charger.recheck();
            }
        }
    }

    /** A block was broken: free chargers nearby look again soon, as a dart may now be in reach. */
    @SubscribeEvent
    public static void onBroken(final BlockEvent.BreakEvent event) {
        if (!(event.getLevel() instanceof final ServerLevel level) || event.isCanceled()) {
            return;
        }
        for (final WraithDartChargerBlockEntity charger
                : chargersNear(level, event.getPos(), 5.0)) {
            if (!charger.holds()) {
                charger.lookSoon();
            }
        }
    }

    // -------------------------------------------------------------------------------

    /** Free chargers around a dart that came to rest; the one with the shortest tendon takes it. */
    static void look(final ServerLevel level, final WraithDart dart) {
        // A dart waiting to be taken back by its earlier charger is not offered to others.
        if (!holdable(dart) || dart.charger() != null || dart.heldBefore() != null) {
            return;
        }
        WraithDartChargerBlockEntity best = null;
        DartTendon.Way bestWay = null;
        for (final WraithDartChargerBlockEntity charger
                : chargersNear(level, dart.blockPosition(), AROUND)) {
            // The charger that released this dart does not take it again.
            if (charger.holds() || !charger.on()
                    || charger.getBlockPos().equals(dart.releasedFrom())) {
                continue;
            }
            final DartTendon.Way way = reach(level, charger, dart);
            // The comparison is strict, so on equal spans the charger found first keeps the dart.
            if (way != null && (bestWay == null || way.span() < bestWay.span())) {
                best = charger;
                bestWay = way;
            }
        }
        if (best != null) {
            best.hold(dart, bestWay);
        }
    }

    /** A free, switched-on charger takes the still dart nearby with the shortest tendon. */
    public static void look(final ServerLevel level, final WraithDartChargerBlockEntity charger) {
        if (charger.holds() || !charger.on()) {
            return;
        }
        final BlockPos pos = charger.getBlockPos();
        WraithDart best = null;
        DartTendon.Way bestWay = null;
        for (final WraithDart dart : level.getEntitiesOfClass(WraithDart.class,
                new AABB(pos).inflate(AROUND))) {
            // Only a still dart is taken from this side. The dart-side look() does not test
            // still().
            if (!holdable(dart) || !dart.still() || dart.charger() != null
                    || dart.heldBefore() != null || pos.equals(dart.releasedFrom())) {
                continue;
            }
            final DartTendon.Way way = reach(level, charger, dart);
            if (way != null && (bestWay == null || way.span() < bestWay.span())) {
                best = dart;
                bestWay = way;
            }
        }
        if (best != null) {
            charger.hold(best, bestWay);
        }
    }

    /** A dart a charger could take: alive, not removed, not raiding and not in a wormhole. */
    public static boolean holdable(final WraithDart dart) {
        return dart.isAlive() && !dart.isRemoved() && !dart.raiding()
                && !dart.inWormhole();
    }

    /** Tries the ports in the order {@link DartTendon#tried} gives for the charger's facing. */
    @Nullable
    public static DartTendon.Way reach(final ServerLevel level,
            final WraithDartChargerBlockEntity charger, final WraithDart dart) {
        return reach(level, charger, dart.frame(),
                DartTendon.tried(look(charger)[1]));
    }

    /** Tries ports in order and answers the first whose tendon reaches, or null. */
    @Nullable
    public static DartTendon.Way reach(final ServerLevel level,
            final WraithDartChargerBlockEntity charger, final JumperFrame frame,
            final DartTendon.Port... ports) {
        final double[] look = look(charger);
        final double[] mouth = mouth(charger);
        final BlockPos pos = charger.getBlockPos();
        final DartTendon.Solid blocks =
                (x, y, z) -> solid(level, pos, x, y, z);
        final DartHullMap map = hull();
        // Without a hull map, the hull never blocks a tendon.
        final DartTendon.Solid skin = map == null
                ? (x, y, z) -> false
                : (x, y, z) -> map.inHull(
                        frame.localX(x, z), frame.localY(y), frame.localZ(x, z));
        // A fresh Random seeded from the charger makes each call lay the same bends for the same
        // inputs. One Random is shared across the ports, so later ports see the state left by
        // earlier tries.
        final Random random = new Random(charger.bendSeed());
        for (final DartTendon.Port port : ports) {
            final DartTendon.Way way = DartTendon.route(mouth, look, frame, port,
                    blocks, skin, random);
            if (way != null) {
                return way;
            }
        }
        return null;
    }

    /**
     * Whether a held tendon, followed to where the dart's socket is now, still runs clear of
     * blocks and of the dart's hull.
     */
    public static boolean stillClear(final ServerLevel level,
            final WraithDartChargerBlockEntity charger, final WraithDart dart,
            final DartTendon.Way way) {
        final JumperFrame frame = dart.frame();
        final double[][] sn = DartTendon.socket(frame, way.port());
        final DartTendon.Way now = way.followed(sn[0], sn[1]);
        final BlockPos pos = charger.getBlockPos();
        final DartHullMap map = hull();
        final DartTendon.Solid skin = map == null
                ? (x, y, z) -> false
                : (x, y, z) -> map.inHull(
                        frame.localX(x, z), frame.localY(y), frame.localZ(x, z));
        return DartTendon.reaches(now, (x, y, z) -> solid(level, pos, x, y, z), skin);
    }

    /**
     * Whether a block lies clear of the dart's hull, sampled on a grid of points inside the
     * block. Without a hull every block is clear.
     */
    public static boolean clearOf(final BlockPos block, final JumperFrame frame) {
        final DartHullMap map = hull();
        if (map == null) {
            return true;
        }
        // Sample points are 0.3 apart, starting 0.05 inside the block. The block counts as clear
        // only if no sample lands in the hull.
        final double step = 0.3;
        for (double x = 0.05; x < 1; x += step) {
            for (double y = 0.05; y < 0.95; y += step) {
                for (double z = 0.05; z < 1; z += step) {
                    final double wx = block.getX() + x;
                    final double wz = block.getZ() + z;
                    if (map.inHull(frame.localX(wx, wz), frame.localY(block.getY() + y),
                            frame.localZ(wx, wz))) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /** The charger's facing as a unit vector; up when the block has no facing. */
    public static double[] look(final WraithDartChargerBlockEntity charger) {
        final BlockState state = charger.getBlockState();
        final Direction facing = state.hasProperty(WraithDartChargerBlock.FACING)
                ? state.getValue(WraithDartChargerBlock.FACING) : Direction.UP;
        return new double[] { facing.getStepX(), facing.getStepY(), facing.getStepZ() };
    }

    /** The tendon's root, from the block's centre along its facing. */
    public static double[] mouth(final WraithDartChargerBlockEntity charger) {
        final BlockPos pos = charger.getBlockPos();
        return DartTendon.mouth(pos.getX() + 0.5, pos.getY() + 0.5,
                pos.getZ() + 0.5, look(charger));
    }

    /**
     * This answers whether a world point lies inside a block's collision boxes. The charger's own
     * block never counts.
     */
    private static boolean solid(final ServerLevel level, final BlockPos charger,
            final double x, final double y, final double z) {
        final BlockPos at = BlockPos.containing(x, y, z);
        // isLoaded is checked first so the test does not reach into an unloaded chunk. Such points
        // count as open.
        if (at.equals(charger) || !level.isLoaded(at)) {
            return false;
        }
        final BlockState state = level.getBlockState(at);
        if (state.isAir()) {
            return false;
        }
        // Against the block's own collision boxes, not its whole cube.
        final VoxelShape shape = state.getCollisionShape(level, at);
        if (shape.isEmpty()) {
            return false;
        }
        final double lx = x - at.getX();
        final double ly = y - at.getY();
        final double lz = z - at.getZ();
        // The bounds are inclusive, so a point exactly on a box face counts as inside.
        for (final AABB box : shape.toAabbs()) {
            if (lx >= box.minX && lx <= box.maxX && ly >= box.minY && ly <= box.maxY
                    && lz >= box.minZ && lz <= box.maxZ) {
                return true;
            }
        }
        return false;
    }

    private static void letGo(final ServerLevel level, final WraithDart dart) {
        final BlockPos at = dart.charger();
        if (at == null) {
            return;
        }
        // The dart's link is always cleared. The charger is told only while it still holds this
        // dart, so a charger that has taken another dart keeps it.
        dart.setCharger(null);
        // Only the charger still holding this dart lets go.
        if (level.isLoaded(at) && level.getBlockEntity(at)
                instanceof final WraithDartChargerBlockEntity charger
                && charger.holding(dart)) {
            charger.letGo();
        }
    }

    /** Chargers in loaded chunks whose block lies within a distance. */
    static List<WraithDartChargerBlockEntity> chargersNear(final ServerLevel level,
            final BlockPos pos, final double within) {
        final List<WraithDartChargerBlockEntity> found = new ArrayList<>();
        // The radius is rounded up to whole blocks for the chunk range. >> 4 floors negatives too:
        // x = -3 with r = 11 gives chunks -1 to 0.
        final int r = (int) Math.ceil(within);
        final int minX = (pos.getX() - r) >> 4;
        final int maxX = (pos.getX() + r) >> 4;
        final int minZ = (pos.getZ() - r) >> 4;
        final int maxZ = (pos.getZ() + r) >> 4;
        final double within2 = within * within;
        for (int cx = minX; cx <= maxX; cx++) {
            for (int cz = minZ; cz <= maxZ; cz++) {
                // hasChunk skips chunks that are not loaded, so the search never loads or
                // generates one.
                if (!level.hasChunk(cx, cz)) {
                    continue;
                }
                final LevelChunk chunk = level.getChunk(cx, cz);
                for (final BlockEntity entity : chunk.getBlockEntities().values()) {
                    if (entity instanceof final WraithDartChargerBlockEntity charger
                            && !entity.isRemoved()
                            && entity.getBlockPos().distSqr(pos) <= within2) {
                        found.add(charger);
                    }
                }
            }
        }
        return found;
    }

    @Nullable
    private static DartHullMap hull() {
        // hullRead is set before reading, so a missing or unreadable file is tried once. After
        // that the hull stays null and every check treats the dart as having no hull.
        if (hullRead) {
            return hull;
        }
        hullRead = true;
        try (InputStream in = DartChargerLinks.class.getResourceAsStream(HULL)) {
            if (in != null) {
                hull = DartHullMap.of(DartHullMap.readObj(in));
            }
        } catch (final Exception e) {
            LOGGER.warn("Could not read the Wraith dart's hull for its chargers", e);
        }
        return hull;
    }
}

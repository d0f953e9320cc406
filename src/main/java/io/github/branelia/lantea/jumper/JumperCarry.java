/*
 * Keeps entities that stand on or inside a puddle jumper moving with it, and pushes entities
 * caught inside a moving jumper's hull or a dart's hull back out. Every living tick reaches carry
 * with a per-side weak map of Held records. Each record holds the jumper's position and yaw from
 * the last tick and a count of ticks since the entity last stood on it. From that old frame and
 * the jumper's current frame, carry moves and turns the entity, then keeps, refreshes or ages its
 * record. The client's next tick of a rider consumes a leftSeat note, setting her beside the seat
 * before the carry step runs.
 */
package io.github.branelia.lantea.jumper;

import io.github.branelia.lantea.core.jumper.JumperBody;
import io.github.branelia.lantea.core.jumper.JumperFrame;
import io.github.branelia.lantea.core.jumper.JumperPods;
import io.github.branelia.lantea.dart.WraithDart;

import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.common.Tags;
import net.neoforged.neoforge.event.tick.EntityTickEvent;

/**
 * Riding along: an entity standing on a moving jumper is carried with it, and
 * an entity caught inside a hull is pushed back out.
 */
@EventBusSubscriber(modid = "lantea")
public final class JumperCarry {

    /**
     * Snapshot of the jumper's position and yaw when the entity was last seen on it; away counts
     * ticks since she stood on it, and 0 means she is still aboard.
     */
    private record Held(PuddleJumper jumper, double x, double y, double z, float yaw, int away) {}
    /**
     * Client and server keep separate records so their ticks of the same entity never share state;
     * weak keys let entities that are no longer referenced drop out.
     */
    private static final Map<Entity, Held> CLIENT = new WeakHashMap<>();
    private static final Map<Entity, Held> SERVER = new WeakHashMap<>();

    /** A seat just left, so the rider can be set down beside it. */
    private record Left(PuddleJumper jumper, int seat) {}
    /**
     * Read only when carry runs with the client map.
     */
    private static final Map<Entity, Left> LEFT = new WeakHashMap<>();

    private static final double NEAR_SIDE = 1.5;
    private static final double NEAR_UP = 2.0;

    /**
     * A rider who stepped off keeps her record for up to 40 ticks, with away rising from 1 to 40,
     * so stepping back on within that time goes through standsOn rather than the boarding checks.
     */
    private static final int LATELY = 40;

    /**
     * Players younger than 200 ticks pass: they neither board nor get pushed out.
     */
    private static final int NEW_HERE = 200;

    private static final double IN_HULL = 0.1;
    private static final double CLEAR = 0.1;

    private JumperCarry() {}

    /** The client carries only its local player; the server carries every
     *  other living entity that is not a player. */
    @SubscribeEvent
    public static void onLivingTick(EntityTickEvent.Pre event) {
        if (!(event.getEntity() instanceof LivingEntity living)) return;
        boolean client = living.level().isClientSide;
        if (client ? !(living instanceof Player player && player.isLocalPlayer()) : living instanceof Player) return;
        carry(living, client ? CLIENT : SERVER);
    }

    /** Remembers the seat a rider left; the client sets her down beside it on her next tick. */
    static void leftSeat(Entity entity, PuddleJumper jumper, int seat) {
        LEFT.put(entity, new Left(jumper, seat));
    }

    static void carry(Entity entity, Map<Entity, Held> held) {
        // Removing the note means the placement beside the seat is tried only once.
        Left landed = held == CLIENT ? LEFT.remove(entity) : null;
        if (landed != null && !entity.isPassenger() && !landed.jumper().isRemoved()
                && landed.jumper().level() == entity.level()) {
            Vec3 at = landed.jumper().besideSeat(landed.seat());
            // If besideSeat finds no spot, nothing is placed and she carries on with no fresh
            // record.
            if (at != null) {
                entity.setPos(at);
                entity.setDeltaMovement(Vec3.ZERO);
                entity.resetFallDistance();
                PuddleJumper jumper = landed.jumper();
                // Records the jumper's current frame with away 0, so the carry step below sees no
                // movement this tick and she is held from here on.
                held.put(entity, new Held(jumper, jumper.getX(), jumper.getY(), jumper.getZ(), jumper.getYRot(), 0));
            }
        }
        // Removed up front; each path below either puts a fresh record back or lets the entity
        // drop out, as passengers and removed entities do.
        Held last = held.remove(entity);
        if (entity.isPassenger() || entity.isRemoved()) return;
        JumperFrame oldFrame = last == null ? null
                : JumperFrame.of(last.x(), last.y(), last.z(), last.yaw());
        // Only a rider who was aboard last tick (away 0) is moved; a rider in her grace period is
        // not dragged along even though her record is kept.
        if (last != null && last.away() == 0 && !last.jumper().isRemoved()
                && last.jumper().level() == entity.level()
                && on(last.jumper(), oldFrame, entity)) {
            PuddleJumper jumper = last.jumper();
            JumperFrame frame = jumper.frame();
            // Her standpoint in the jumper's previous frame, read back through its current one.
            double localX = oldFrame.localX(entity.getX(), entity.getZ());
            double localY = oldFrame.localY(entity.getY());
            double localZ = oldFrame.localZ(entity.getX(), entity.getZ());
            // setPos is skipped when the mapped position equals the current one exactly; a jumper
            // that slid 1 block along x with its yaw unchanged moves her from x 10 to 11.
            if (frame.worldX(localX, localZ) != entity.getX()
                    || frame.worldY(localY) != entity.getY()
                    || frame.worldZ(localX, localZ) != entity.getZ()) {
                entity.setPos(frame.worldX(localX, localZ), frame.worldY(localY),
                        frame.worldZ(localX, localZ));
            }
            // Turn her with the jumper.
            float turn = Mth.wrapDegrees(jumper.getYRot() - last.yaw());
            if (turn != 0.0F) {
                entity.setYRot(entity.getYRot() + turn);
                entity.setYHeadRot(entity.getYHeadRot() + turn);
                if (entity instanceof LivingEntity living) living.setYBodyRot(living.yBodyRot + turn);
            }
        }
        // A newcomer may board; a rider already held only stays held while she stands on a jumper,
        // and is remembered for a while after stepping off.
        PuddleJumper on = last == null ? (passes(entity) ? null : boards(entity)) : standsOn(entity);
        if (on != null) {
            held.put(entity, new Held(on, on.getX(), on.getY(), on.getZ(), on.getYRot(), 0));
        } else if (last != null && last.away() < LATELY) {
            held.put(entity, new Held(last.jumper(), last.x(), last.y(), last.z(), last.yaw(), last.away() + 1));
        }
        // Dart push-out runs only when no jumper holds her this tick, so it still applies during a
        // rider's 40-tick grace period.
        if (on == null && !passes(entity)) {
            outOfDarts(entity);
        }
    }

    /** Pushes an entity caught inside a dart's hull out to the nearest clear spot. */
    private static void outOfDarts(Entity entity) {
        Set<WraithDart> darts = JumperCollision.darts(entity.level());
        // A null set and an empty set both mean there is nothing to check.
        if (darts == null || darts.isEmpty()) return;
        JumperBody body = WraithDart.body();
        for (WraithDart dart : darts) {
            // 144 is 12 squared, so darts more than 12 blocks away are skipped, as is the dart she
            // rides.
            if (dart.isRemoved() || entity.getVehicle() == dart || entity.distanceToSqr(dart) > 144.0) continue;
            JumperFrame frame = dart.frame();
            AABB b = entity.getBoundingBox();
            // Shrinks the box by up to 0.1 per side, or a quarter of a small entity's size, so
            // merely touching the hull does not count; a width of 0.6 gives min(0.1, 0.15) = 0.1.
            double eX = Math.min(0.1, entity.getBbWidth() / 4.0);
            double eY = Math.min(0.1, entity.getBbHeight() / 4.0);
            if (!body.meets(frame, b.minX + eX, b.minY + eY, b.minZ + eX,
                    b.maxX - eX, b.maxY - eY, b.maxZ - eX)) continue;
            double localX = frame.localX(entity.getX(), entity.getZ());
            double localZ = frame.localZ(entity.getX(), entity.getZ());
            double skin = entity.getBbWidth() / 2.0 + 0.1;
            double outerX = 2.29 + skin;
            double side = localX < 0.0 ? -1.0 : 1.0;
            // Tried in order: her own side, the far side, ahead of the front, then behind the
            // back, each at 0, 0.5 and 1 above her feet; the first spot free of collisions wins.
            double[][] shove = {{side * outerX, localZ}, {-side * outerX, localZ},
                    {localX, body.front() - skin}, {localX, body.back() + skin}};
            for (double[] off : shove) {
                for (double up = 0.0; up <= 1.0; up += 0.5) {
                    Vec3 to = new Vec3(frame.worldX(off[0], off[1]), entity.getY() + up,
                            frame.worldZ(off[0], off[1]));
                    if (entity.level().noCollision(entity, b.move(to.subtract(entity.position())))) {
                        entity.setPos(to);
                        return;
                    }
                }
            }
            // Only the first dart she overlaps is handled each tick, whether or not a clear spot
            // was found.
            return;
        }
    }

    /** Entities that neither board nor get pushed out: players just arrived,
     *  spectators, entities without physics and bosses. */
    private static boolean passes(Entity entity) {
        // Since && binds tighter than ||, this reads as (young player) or spectator or no physics
        // or boss.
        return entity instanceof Player && entity.tickCount < NEW_HERE || entity.isSpectator() || entity.noPhysics
                || entity.getType().is(Tags.EntityTypes.BOSSES);
    }

    /**
     * Marks an entity as carried on the server from the jumper's present frame, as if she had
     * stood there last tick.
     */
    static void aboard(Entity entity, PuddleJumper jumper) {
        SERVER.put(entity, new Held(jumper, jumper.getX(), jumper.getY(), jumper.getZ(), jumper.getYRot(), 0));
    }

    /** The jumper currently carrying this entity on the server, if any. */
    static PuddleJumper carrying(Entity entity) {
        Held held = SERVER.get(entity);
        // Returns null for a rider in her grace period or when her jumper has been removed.
        return held != null && held.away() == 0 && !held.jumper().isRemoved() ? held.jumper() : null;
    }

    private static PuddleJumper boards(Entity entity) {
        Set<PuddleJumper> jumpers = JumperCollision.live(entity.level());
        if (jumpers == null) return null;
        for (PuddleJumper jumper : jumpers) {
            if (jumper.isRemoved() || entity.distanceToSqr(jumper) > 144.0) continue;
            JumperFrame frame = jumper.frame();
            boolean cabin = JumperBody.get().cabin(frame.localX(entity.getX(), entity.getZ()),
                    frame.localY(entity.getY()), frame.localZ(entity.getX(), entity.getZ()));
            boolean stands = stands(jumper, frame, entity);
            // A parked jumper takes anyone in its cabin or standing on it; on a moving one, only
            // standing on it without being in the cabin or hull boards, and anything else is put
            // out.
            if (!jumper.moving() && (cabin || stands)) return jumper;
            if (!cabin && !inHull(frame, entity)) {
                if (stands) return jumper;
                continue;
            }
            // Caught inside a moving hull: put her back out.
            putOut(jumper, frame, entity);
            // The search ends at the first jumper she was pushed from.
            return null;
        }
        return null;
    }

    /** Whether the entity's box, shrunk slightly, meets the hull. */
    private static boolean inHull(JumperFrame frame, Entity entity) {
        AABB b = entity.getBoundingBox();
        double eX = Math.min(0.1, entity.getBbWidth() / 4.0);
        double eY = Math.min(0.1, entity.getBbHeight() / 4.0);
        return io.github.branelia.lantea.core.jumper.JumperBody.get().meets(frame,
                b.minX + eX, b.minY + eY, b.minZ + eX,
                b.maxX - eX, b.maxY - eY, b.maxZ - eX);
    }

    /** Moves the entity to the nearest clear spot beside, in front of or behind the hull. */
    private static void putOut(PuddleJumper jumper, JumperFrame frame, Entity entity) {
        double localX = frame.localX(entity.getX(), entity.getZ());
        double localZ = frame.localZ(entity.getX(), entity.getZ());
        double skin = entity.getBbWidth() / 2.0 + 0.1;
        double at = jumper.drivesProgress(1.0F);
        double[] pod = JumperPods.extent(at);
        // When the pods are solid and her z lies between pod[4] and pod[5], widened by skin, the
        // side target moves out to at least pod[1]; otherwise 2.17085 is used.
        double outerX = (JumperPods.solid(at) && localZ > pod[4] - skin
                && localZ < pod[5] + skin)
                ? Math.max(2.17085, pod[1]) : 2.17085;
        double side = localX < 0.0 ? -1.0 : 1.0;
        JumperBody body = JumperBody.get();
        double[][] shove = {{side * (outerX + skin), localZ}, {-side * (outerX + skin), localZ},
                {localX, body.front() - skin}, {localX, body.back() + skin}};
        for (double[] off : shove) {
            for (double up = 0.0; up <= 1.0; up += 0.5) {
                Vec3 to = new Vec3(frame.worldX(off[0], off[1]), entity.getY() + up,
                        frame.worldZ(off[0], off[1]));
                // Unlike outOfDarts, this tests her unshrunk box moved to the target spot.
                if (entity.level().noCollision(entity, entity.getBoundingBox().move(to.subtract(entity.position())))) {
                    entity.setPos(to);
                    return;
                }
            }
        }
    }

    /** The jumper the entity is inside or standing on, if any. */
    public static PuddleJumper standsOn(Entity entity) {
        Set<PuddleJumper> jumpers = JumperCollision.live(entity.level());
        if (jumpers == null) return null;
        for (PuddleJumper jumper : jumpers) {
            // When several jumpers qualify, the first one met in the set's iteration wins.
            if (!jumper.isRemoved() && entity.distanceToSqr(jumper) <= 144.0
                    && on(jumper, jumper.frame(), entity)) return jumper;
        }
        return null;
    }

    /** The jumper the entity rides, or whose cabin holds it, if any. */
    public static PuddleJumper cabinOf(Entity entity) {
        // A seated rider is answered from her vehicle without any distance check.
        if (entity.getVehicle() instanceof PuddleJumper seated) return seated;
        Set<PuddleJumper> jumpers = JumperCollision.live(entity.level());
        if (jumpers == null) return null;
        for (PuddleJumper jumper : jumpers) {
            if (!jumper.isRemoved() && entity.distanceToSqr(jumper) <= 144.0) {
                JumperFrame frame = jumper.frame();
                if (io.github.branelia.lantea.core.jumper.JumperBody.inside(
                        frame.localX(entity.getX(), entity.getZ()),
                        frame.localY(entity.getY()), frame.localZ(entity.getX(), entity.getZ()))) return jumper;
            }
        }
        return null;
    }

    /** Whether the entity is within the rough bounds around any jumper. */
    public static boolean byAJumper(Entity entity) {
        Set<PuddleJumper> jumpers = JumperCollision.live(entity.level());
        if (jumpers == null) return false;
        for (PuddleJumper jumper : jumpers) {
            if (jumper.isRemoved()) continue;
            JumperFrame frame = jumper.frame();
            double localX = frame.localX(entity.getX(), entity.getZ());
            double localY = frame.localY(entity.getY());
            double localZ = frame.localZ(entity.getX(), entity.getZ());
            // A fixed box in the jumper's local frame with no distance pre-check, so every live
            // jumper is tested.
            if (Math.abs(localX) < 3.67085
                    && localY > -1.5 && localY < 5.3344000000000005
                    && localZ > -6.5 && localZ < 8.965399999999999) return true;
        }
        return false;
    }

    /**
     * Both tests use the given frame, which carry passes as last tick's frame and standsOn passes
     * as the current one.
     */
    private static boolean on(PuddleJumper jumper, JumperFrame frame, Entity entity) {
        double localY = frame.localY(entity.getY());
        return io.github.branelia.lantea.core.jumper.JumperBody.inside(frame.localX(entity.getX(), entity.getZ()), localY,
                frame.localZ(entity.getX(), entity.getZ())) || stands(jumper, frame, entity);
    }

    /** Whether the body holds the centre or any corner of the entity's footprint. */
    private static boolean stands(PuddleJumper jumper, JumperFrame frame, Entity entity) {
        double localY = frame.localY(entity.getY());
        io.github.branelia.lantea.core.jumper.JumperBody body = io.github.branelia.lantea.core.jumper.JumperBody.get();
        // The ramp's progress at partial tick 0 goes to holds with every point tested.
        double progress = jumper.rampProgress(0.0F);
        // The footprint corners sit 0.05 inside the half-width, so a width of 0.6 gives r = 0.25;
        // a zero-width entity tests its centre five times.
        double r = Math.max(0.0, entity.getBbWidth() / 2.0 - 0.05);
        for (double[] t : new double[][] {{0, 0}, {-r, -r}, {r, -r}, {-r, r}, {r, r}}) {
            double lx = frame.localX(entity.getX() + t[0], entity.getZ() + t[1]);
            double lz = frame.localZ(entity.getX() + t[0], entity.getZ() + t[1]);
            if (body.holds(lx, localY, lz, progress)) return true;
        }
        return false;
    }
}

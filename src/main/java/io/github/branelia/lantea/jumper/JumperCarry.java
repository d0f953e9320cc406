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
     * The jumper's pose when last seen under her feet; away counts ticks since she last stood on
     * it.
     */
    private record Held(PuddleJumper jumper, double x, double y, double z, float yaw, int away) {}
    /**
     * Weak keys, so an entity no longer referenced elsewhere drops out of these maps.
     */
    private static final Map<Entity, Held> CLIENT = new WeakHashMap<>();
    private static final Map<Entity, Held> SERVER = new WeakHashMap<>();

    /** A seat just left, so the rider can be set down beside it. */
    private record Left(PuddleJumper jumper, int seat) {}
    /**
     * Read only on the client path of carry.
     */
    private static final Map<Entity, Left> LEFT = new WeakHashMap<>();

    private static final double NEAR_SIDE = 1.5;
    private static final double NEAR_UP = 2.0;

    /**
     * A rider who steps off stays remembered for up to this many ticks before being dropped.
     */
    private static final int LATELY = 40;

    /**
     * Players younger than this many ticks neither board nor get pushed out.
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
        // Client side carries only the local player; server side carries every living non-player.
        if (client ? !(living instanceof Player player && player.isLocalPlayer()) : living instanceof Player) return;
        carry(living, client ? CLIENT : SERVER);
    }

    /** Remembers the seat a rider left; the client sets her down beside it on her next tick. */
    static void leftSeat(Entity player, PuddleJumper jumper, int seat) {
        LEFT.put(player, new Left(jumper, seat));
    }

    static void carry(Entity player, Map<Entity, Held> held) {
        // Set her down beside the seat she left, then hold her with away 0 so she is moved with
        // the jumper from now on.
        Left landed = held == CLIENT ? LEFT.remove(player) : null;
        if (landed != null && !player.isPassenger() && !landed.jumper().isRemoved()
                && landed.jumper().level() == player.level()) {
            Vec3 at = landed.jumper().besideSeat(landed.seat());
            if (at != null) {
                player.setPos(at);
                player.setDeltaMovement(Vec3.ZERO);
                player.resetFallDistance();
                PuddleJumper jumper = landed.jumper();
                held.put(player, new Held(jumper, jumper.getX(), jumper.getY(), jumper.getZ(), jumper.getYRot(), 0));
            }
        }
        // Removed first; each path below puts an entry back, so a passenger or removed entity ends
        // up not held.
        Held held0 = held.remove(player);
        if (player.isPassenger() || player.isRemoved()) return;
        JumperFrame oldFrame = held0 == null ? null
                : JumperFrame.of(held0.x(), held0.y(), held0.z(), held0.yaw());
        // Only a rider seen on the jumper last tick is moved; one counting away ticks keeps her
        // place.
        if (held0 != null && held0.away() == 0 && !held0.jumper().isRemoved()
                && held0.jumper().level() == player.level()
                && on(held0.jumper(), oldFrame, player)) {
            PuddleJumper jumper = held0.jumper();
            JumperFrame frame = jumper.frame();
            // Her standpoint in the jumper's previous frame, read back through its current one.
            double localX = oldFrame.localX(player.getX(), player.getZ());
            double localY = oldFrame.localY(player.getY());
            double localZ = oldFrame.localZ(player.getX(), player.getZ());
            // Skips setPos when the jumper has not moved.
            if (frame.worldX(localX, localZ) != player.getX()
                    || frame.worldY(localY) != player.getY()
                    || frame.worldZ(localX, localZ) != player.getZ()) {
                player.setPos(frame.worldX(localX, localZ), frame.worldY(localY),
                        frame.worldZ(localX, localZ));
            }
            // Turn her with the jumper.
            float turn = Mth.wrapDegrees(jumper.getYRot() - held0.yaw());
            if (turn != 0.0F) {
                player.setYRot(player.getYRot() + turn);
                player.setYHeadRot(player.getYHeadRot() + turn);
                if (player instanceof LivingEntity living) living.setYBodyRot(living.yBodyRot + turn);
            }
        }
        // A newcomer may board; a rider already held only stays held while she stands on a jumper,
        // and is remembered for a while after stepping off.
        PuddleJumper on = held0 == null ? (passes(player) ? null : boards(player)) : standsOn(player);
        if (on != null) {
            held.put(player, new Held(on, on.getX(), on.getY(), on.getZ(), on.getYRot(), 0));
        } else if (held0 != null && held0.away() < LATELY) {
            held.put(player, new Held(held0.jumper(), held0.x(), held0.y(), held0.z(), held0.yaw(), held0.away() + 1));
        }
        // Only entities on no jumper are checked against darts.
        if (on == null && !passes(player)) {
            outOfDarts(player);
        }
    }

    /** Pushes an entity caught inside a dart's hull out to the nearest clear spot. */
    private static void outOfDarts(Entity player) {
        Set<WraithDart> darts = JumperCollision.darts(player.level());
        if (darts == null || darts.isEmpty()) return;
        JumperBody body = WraithDart.body();
        for (WraithDart dart : darts) {
            // 144 is 12 squared: darts more than 12 blocks away are skipped.
            if (dart.isRemoved() || player.getVehicle() == dart || player.distanceToSqr(dart) > 144.0) continue;
            JumperFrame frame = dart.frame();
            AABB b = player.getBoundingBox();
            // Shrinks the box by at most 0.1 per side, less for small entities, so merely touching
            // the hull does not count.
            double eX = Math.min(0.1, player.getBbWidth() / 4.0);
            double eY = Math.min(0.1, player.getBbHeight() / 4.0);
            if (!body.meets(frame, b.minX + eX, b.minY + eY, b.minZ + eX,
                    b.maxX - eX, b.maxY - eY, b.maxZ - eX)) continue;
            double localX = frame.localX(player.getX(), player.getZ());
            double localZ = frame.localZ(player.getX(), player.getZ());
            double skin = player.getBbWidth() / 2.0 + 0.1;
            double outerX = 2.29 + skin;
            // Tries her nearer side first, then the far side, then front and back, each at 0, 0.5
            // and 1 block up; the first clear spot wins.
            double side = localX < 0.0 ? -1.0 : 1.0;
            double[][] shove = {{side * outerX, localZ}, {-side * outerX, localZ},
                    {localX, body.front() - skin}, {localX, body.back() + skin}};
            for (double[] off : shove) {
                for (double up = 0.0; up <= 1.0; up += 0.5) {
                    Vec3 to = new Vec3(frame.worldX(off[0], off[1]), player.getY() + up,
                            frame.worldZ(off[0], off[1]));
                    if (player.level().noCollision(player, b.move(to.subtract(player.position())))) {
                        player.setPos(to);
                        return;
                    }
                }
            }
            // Only the first dart that holds her is handled, even if no clear spot was found.
            return;
        }
    }

    /** Entities that neither board nor get pushed out: players just arrived,
     *  spectators, entities without physics and bosses. */
    private static boolean passes(Entity player) {
        // && binds before ||, so the tickCount limit applies only to players.
        return player instanceof Player && player.tickCount < NEW_HERE || player.isSpectator() || player.noPhysics
                || player.getType().is(Tags.EntityTypes.BOSSES);
    }

    /**
     * Held with away 0, so carrying returns this jumper straight away.
     */
    static void aboard(Entity player, PuddleJumper jumper) {
        SERVER.put(player, new Held(jumper, jumper.getX(), jumper.getY(), jumper.getZ(), jumper.getYRot(), 0));
    }

    /** The jumper currently carrying this entity on the server, if any. */
    static PuddleJumper carrying(Entity player) {
        Held held = SERVER.get(player);
        // A rider still counting away ticks is not treated as carried.
        return held != null && held.away() == 0 && !held.jumper().isRemoved() ? held.jumper() : null;
    }

    private static PuddleJumper boards(Entity player) {
        Set<PuddleJumper> jumpers = JumperCollision.live(player.level());
        if (jumpers == null) return null;
        for (PuddleJumper jumper : jumpers) {
            if (jumper.isRemoved() || player.distanceToSqr(jumper) > 144.0) continue;
            JumperFrame frame = jumper.frame();
            boolean cabin = JumperBody.get().cabin(frame.localX(player.getX(), player.getZ()),
                    frame.localY(player.getY()), frame.localZ(player.getX(), player.getZ()));
            boolean stands = stands(jumper, frame, player);
            // A still jumper takes her in its cabin or on its body; a moving one takes her only
            // standing on it outside the hull.
            if (!jumper.moving() && (cabin || stands)) return jumper;
            if (!cabin && !inHull(frame, player)) {
                if (stands) return jumper;
                continue;
            }
            // Caught inside a moving hull: put her back out.
            putOut(jumper, frame, player);
            // Stops at the first jumper that catches her; other jumpers are not checked this tick.
            return null;
        }
        return null;
    }

    /** Whether the entity's box, shrunk slightly, meets the hull. */
    private static boolean inHull(JumperFrame frame, Entity player) {
        AABB b = player.getBoundingBox();
        double eX = Math.min(0.1, player.getBbWidth() / 4.0);
        double eY = Math.min(0.1, player.getBbHeight() / 4.0);
        return io.github.branelia.lantea.core.jumper.JumperBody.get().meets(frame,
                b.minX + eX, b.minY + eY, b.minZ + eX,
                b.maxX - eX, b.maxY - eY, b.maxZ - eX);
    }

    /** Moves the entity to the nearest clear spot beside, in front of or behind the hull. */
    private static void putOut(PuddleJumper jumper, JumperFrame frame, Entity player) {
        double localX = frame.localX(player.getX(), player.getZ());
        double localZ = frame.localZ(player.getX(), player.getZ());
        double skin = player.getBbWidth() / 2.0 + 0.1;
        double at = jumper.drivesProgress(1.0F);
        double[] pod = JumperPods.extent(at);
        // Beside the pods, while they are solid and she is within their z range widened by her
        // skin, the side push goes out to the wider of the pod and the hull.
        double outerX = (JumperPods.solid(at) && localZ > pod[4] - skin
                && localZ < pod[5] + skin)
                ? Math.max(2.17085, pod[1]) : 2.17085;
        double side = localX < 0.0 ? -1.0 : 1.0;
        Entity ref = player;
        JumperBody body = JumperBody.get();
        double[][] shove = {{side * (outerX + skin), localZ}, {-side * (outerX + skin), localZ},
                {localX, body.front() - skin}, {localX, body.back() + skin}};
        for (double[] off : shove) {
            for (double up = 0.0; up <= 1.0; up += 0.5) {
                Vec3 to = new Vec3(frame.worldX(off[0], off[1]), ref.getY() + up,
                        frame.worldZ(off[0], off[1]));
                if (ref.level().noCollision(ref, ref.getBoundingBox().move(to.subtract(ref.position())))) {
                    ref.setPos(to);
                    return;
                }
            }
        }
    }

    /** The jumper the entity is inside or standing on, if any. */
    public static PuddleJumper standsOn(Entity player) {
        Set<PuddleJumper> jumpers = JumperCollision.live(player.level());
        if (jumpers == null) return null;
        for (PuddleJumper jumper : jumpers) {
            if (!jumper.isRemoved() && player.distanceToSqr(jumper) <= 144.0
                    && on(jumper, jumper.frame(), player)) return jumper;
        }
        return null;
    }

    /** The jumper the entity rides, or whose cabin holds it, if any. */
    public static PuddleJumper cabinOf(Entity player) {
        if (player.getVehicle() instanceof PuddleJumper seated) return seated;
        Set<PuddleJumper> jumpers = JumperCollision.live(player.level());
        if (jumpers == null) return null;
        for (PuddleJumper jumper : jumpers) {
            if (!jumper.isRemoved() && player.distanceToSqr(jumper) <= 144.0) {
                JumperFrame frame = jumper.frame();
                if (io.github.branelia.lantea.core.jumper.JumperBody.inside(
                        frame.localX(player.getX(), player.getZ()),
                        frame.localY(player.getY()), frame.localZ(player.getX(), player.getZ()))) return jumper;
            }
        }
        return null;
    }

    /** Whether the entity is within the rough bounds around any jumper. */
    public static boolean byAJumper(Entity player) {
        Set<PuddleJumper> jumpers = JumperCollision.live(player.level());
        if (jumpers == null) return false;
        for (PuddleJumper jumper : jumpers) {
            if (jumper.isRemoved()) continue;
            JumperFrame frame = jumper.frame();
            double localX = frame.localX(player.getX(), player.getZ());
            double localY = frame.localY(player.getY());
            double localZ = frame.localZ(player.getX(), player.getZ());
            if (Math.abs(localX) < 3.67085
                    && localY > -1.5 && localY < 5.3344000000000005
                    && localZ > -6.5 && localZ < 8.965399999999999) return true;
        }
        return false;
    }

    /**
     * On means inside the body or standing on it.
     */
    private static boolean on(PuddleJumper jumper, JumperFrame frame, Entity player) {
        double localY = frame.localY(player.getY());
        return io.github.branelia.lantea.core.jumper.JumperBody.inside(frame.localX(player.getX(), player.getZ()), localY,
                frame.localZ(player.getX(), player.getZ())) || stands(jumper, frame, player);
    }

    /** Whether the body holds the centre or any corner of the entity's footprint. */
    private static boolean stands(PuddleJumper jumper, JumperFrame frame, Entity player) {
        double localY = frame.localY(player.getY());
        io.github.branelia.lantea.core.jumper.JumperBody body = io.github.branelia.lantea.core.jumper.JumperBody.get();
        // Partial tick 0: the ramp as of this tick's start.
        double progress = jumper.rampProgress(0.0F);
        // Corners sit 0.05 inside her box, never past the centre; width 0.6 gives r = 0.25.
        double r = Math.max(0.0, player.getBbWidth() / 2.0 - 0.05);
        // The centre and four corners of her footprint; any one held is enough.
        for (double[] t : new double[][] {{0, 0}, {-r, -r}, {r, -r}, {-r, r}, {r, r}}) {
            double lx = frame.localX(player.getX() + t[0], player.getZ() + t[1]);
            double lz = frame.localZ(player.getX() + t[0], player.getZ() + t[1]);
            if (body.holds(lx, localY, lz, progress)) return true;
        }
        return false;
    }
}

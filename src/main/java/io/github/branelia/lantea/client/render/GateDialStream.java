package io.github.branelia.lantea.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import io.github.branelia.lantea.block.StargateControllerBlock;
import io.github.branelia.lantea.blockentity.ControlChairBlockEntity;
import io.github.branelia.lantea.core.chair.ChairDial;
import io.github.branelia.lantea.core.state.ChevronOrder;

import java.util.Random;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * The control chair's dial stream: energy motes fly from above the chair in an arc onto the
 * dialled gate's ring, then run along the rim to the chevron being locked. Each chevron flares
 * with a burst of sparks as it locks, and a soft haze glows over the chair while the stream flows.
 *
 * <p>Drawn with the streaks and spots of {@link ChairHolo}.
 */
final class GateDialStream {
    private GateDialStream() {}

    /** Per-mote parameters, fixed by a seeded random so every dial looks the same. */
    private static final float[][] MOTES = motes();

    /**
     * The order of the random draws fixes every mote, so reordering or adding a draw changes the
     * look of every dial.
     */
    private static float[][] motes() {
        java.util.Random rand = new java.util.Random(0x53L);
        float[][] out = new float[760][];
        for (int i = 0; i < out.length; i++) {
            // route phase, drift direction x/y/z, brightness and size scale, gold flag, wobble phase
            float[] offs = {rand.nextFloat() * 2f - 1f, rand.nextFloat() * 2f - 1f, rand.nextFloat() * 2f - 1f};
            out[i] = new float[]{rand.nextFloat(), offs[0], offs[1], offs[2], 0.6f + rand.nextFloat() * 0.8f,
                    rand.nextFloat() < 0.18f ? 1f : 0f, rand.nextFloat() * 6.28f};
        }
        return out;
    }

    /// Ticks a mote spends flying from the chair to the ring, then running along the rim to its
    /// chevron; together they make one mote's full route.
    private static final float FLIGHT = 8f;
    /**
     * A full route therefore lasts FLIGHT + RING = 17 ticks.
     */
    private static final float RING = 9f;
    private static final float RIBBON_WIDTH = 0.24f;
    private static final float RIBBON_DEPTH = 0.16f;

    /// Height of the ring's centre above the gate controller.
    private static final float CENTRE_UP = 3.5f;
    /// Radius at which motes land on the ring and start their run along it.
    private static final float RUN_RADIUS = 3.6f;
    /// Where each chevron's flare burst blooms.
    private static final float CHEVRON_RADIUS = 3.2f;

    static void render(ControlChairBlockEntity be, PoseStack pose, MultiBufferSource buffers, float pt) {
        Level level = be.getLevel();
        BlockPos gate = be.dialGate();
        // A start time of zero or less means no dial is in progress.
        if (level == null || gate == null || be.dialStart() <= 0L) return;
        double age = (level.getGameTime() - be.dialStart()) + pt;
        int locked = be.dialChevrons();
        // Draws only while the age lies between 0 and ChairDial.drawnFor(locked).
        if (age < 0.0 || age > ChairDial.drawnFor(locked)) return;
        BlockState gateState = level.getBlockState(gate);
        // FACING is read below, which needs the controller block, so the stream stops once the
        // gate block is gone.
        if (!(gateState.getBlock() instanceof StargateControllerBlock)) return;

        // All positions are taken relative to the chair block's lower corner, the origin the pose
        // is drawn from.
        Vec3 org = Vec3.atLowerCornerOf(be.getBlockPos());
        Ring ring = new Ring(gate, gateState.getValue(StargateControllerBlock.FACING), org);
        Vector3f chairAt = local(be.axis().add(0, 2.4, 0), org);

        // The side of the ring facing the chair, and the point on the rim nearest the chair's
        // direction, where the arc lands.
        Vector3f chairFromCentre = new Vector3f(chairAt).sub(ring.centre);
        float side = Math.signum(chairFromCentre.dot(ring.normal));
        // A chair lying exactly in the ring's plane gives a sign of zero; take the front so the
        // depth offsets stay non-zero.
        if (side == 0) side = 1f;
        // Angle 0 is the top of the ring and grows toward across, which matches Ring.point's
        // sin/cos split.
        float chairTheta = (float) Math.atan2(chairFromCentre.dot(ring.across), chairFromCentre.dot(ring.up));
        Vector3f ringLanding = ring.point(chairTheta, RUN_RADIUS, 0.3f * side);
        // Bezier controls: one raised a quarter of the way along, one out in front of the landing
        // point, both scaled by the distance so longer routes arc higher.
        float distance = chairAt.distance(ringLanding);
        // Example: for a 20-block route, this control sits a quarter of the way along, raised 2.5
        // + 1.6 = 4.1.
        Vector3f lift = new Vector3f(ringLanding).sub(chairAt).mul(0.25f).add(chairAt).add(0, 2.5f + distance * 0.08f, 0);
        // Example: a 20-block route sags 6; routes under 10 blocks keep the floor of 3.
        float routeSag = Math.max(3.0f, distance * 0.30f);
        Vector3f controlB = new Vector3f(ring.normal).mul(side * routeSag).add(ringLanding).add(0, 1.5f, 0);

        Camera cam = Minecraft.getInstance().gameRenderer.getMainCamera();
        Vector3f camLeft = new Vector3f(cam.getLeftVector());
        Vector3f camUp = new Vector3f(cam.getUpVector());

        // One mote's full route; no mote leaves later than it takes to reach the last chevron.
        float bornUntil = FLIGHT + RING;
        // A mote leaving at endsAt finishes its 17 ticks one tick after the last lock.
        double endsAt = ChairDial.lockAt(locked - 1) - bornUntil + 1;
        // Ramps up over the first 3 ticks and fades over 12 after the last lock; at age 1.5 it is
        // 0.5.
        float strength = (float) Math.min(1.0, age / 3.0) * (float) (1.0 - smooth((age - ChairDial.lockAt(locked - 1)) / 12.0));

        // Motes cycle through the route at their own phase; each is drawn as a streak from a
        // moment ago to now, longer once it runs along the rim.
        VertexConsumer light = ChairHolo.lights(buffers);
        for (float[] mo : MOTES) {
            // mo[0] and age are non-negative, so this stays in [0, 1); each mote loops every 17
            // ticks at its own offset.
            double routeFrac = (age / bornUntil + mo[0]) % 1.0;
            double spawn = age - routeFrac * bornUntil;
            // Loops that began before the dial or after endsAt are skipped, so no mote starts a
            // new route after endsAt.
            if (spawn < 0 || spawn > endsAt) continue;
            float moAge = (float) (routeFrac * bornUntil); // ticks since this mote left the chair
            Vector3f head = moteAt(mo, moAge, spawn, age, chairAt, lift, controlB, ringLanding, ring, chairTheta, side, locked);
            float tail = moAge < FLIGHT ? 0.7f : 1.4f;
            // The tail is sampled at now minus the tail too, so its wobble matches the head's a
            // moment earlier.
            Vector3f tailAt = moteAt(mo, Math.max(0f, moAge - tail), spawn, age - tail, chairAt, lift, controlB, ringLanding, ring, chairTheta, side, locked);
            boolean gold = mo[5] > 0f;
            // fades in over the first ticks and out over the last two of the route
            float shine = (float) (smooth(moAge / 3.0) * (1.0 - smooth((moAge - (bornUntil - 2f)) / 2.0)));
            // Even a fully faded mote keeps 35% of its brightness; rim motes are 20% brighter.
            float f = strength * (0.35f + 0.65f * shine) * mo[4] * (moAge < FLIGHT ? 1f : 1.2f);
            float w = 0.022f * mo[4] * (moAge < FLIGHT ? 1f : 1.25f);
            ChairHolo.streak(light, pose, tailAt, head, w, camLeft, camUp, gold ? f : 0.7f * f, gold ? 0.8f * f : 0.86f * f, gold ? 0.5f * f : f);
        }

        // Where each chevron locks: a short flare on the rim, fading over ten ticks.
        for (int i = 0; i < locked; i++) {
            double since = age - ChairDial.lockAt(i);
            if (since < 0 || since > 10.0) continue;
            float k = 1f - (float) since / 10f;
            // Chevron slots sit 40 degrees apart, measured from the top of the ring.
            float theta = (float) Math.toRadians(40.0 * ChevronOrder.chevronForLock(i, locked));
            Vector3f at = ring.point(theta, CHEVRON_RADIUS, 0.3f * side);
            // Sparks thrown outward from the chevron, mostly in the ring's plane.
            Random spark = new Random(0x61L + i);
            for (int j = 0; j < 18; j++) {
                float az = (float) (spark.nextDouble() * Math.PI * 2.0);
                // Reach starts at zero as the chevron locks and grows to at most 1.6 as the flare
                // fades.
                float reach = (1f - k) * (0.5f + spark.nextFloat() * 1.1f);
                Vector3f to = new Vector3f(ring.across).mul((float) Math.sin(az) * reach)
                        .add(new Vector3f(ring.up).mul((float) Math.cos(az) * reach))
                        .add(new Vector3f(ring.normal).mul(side * spark.nextFloat() * reach * 0.5f)).add(at);
                ChairHolo.spot(light, pose, to, 0.035f, camLeft, camUp, k, 0.86f * k, 0.66f * k);
            }
            // The core shrinks from 0.18 to 0.06 across the ten ticks.
            ChairHolo.spot(light, pose, at, 0.12f * (0.5f + k), camLeft, camUp, k, 0.9f * k, 0.72f * k);
        }

        // A soft glow over the chair while the stream flows.
        VertexConsumer haze = ChairHolo.haze(buffers);
        ChairHolo.spot(haze, pose, chairAt, 0.7f, camLeft, camUp, 0.22f * strength, 0.30f * strength, 0.40f * strength);

        // A haze behind every chevron as it locks, fading with its flare.
        for (int i = 0; i < locked; i++) {
            // Same timing as the flares above, so each haze fades with its flare.
            double since = age - ChairDial.lockAt(i);
            if (since < 0 || since > 10.0) continue;
            float k = 1f - (float) since / 10f;
            float theta = (float) Math.toRadians(40.0 * ChevronOrder.chevronForLock(i, locked));
            ChairHolo.spot(haze, pose, ring.point(theta, CHEVRON_RADIUS, 0.3f * side),
                    0.9f * k, camLeft, camUp, 0.5f * k, 0.38f * k, 0.2f * k);
        }
    }

    /** The mote's position at its own age. During the flight it follows the bezier from the chair
     *  to the ring with a per-mote wobble that swells mid-route; on the ring it runs the short way
     *  round from the landing angle to the chevron locked by the time it arrives, settling inward
     *  to the chevron radius. */
    private static Vector3f moteAt(float[] mo, float age, double spawn, double now,
            Vector3f chairAt, Vector3f liftAt, Vector3f controlB, Vector3f ringLanding,
            Ring ring, float chairTheta, float side, int locked) {
        if (age < FLIGHT) {
            float u = age / FLIGHT;
            Vector3f at = bezier(chairAt, liftAt, controlB, ringLanding, u);
            // Zero at both ends, so a mote leaves the chair and lands on the rim exactly on the
            // curve.
            float swell = (float) Math.sin(u * Math.PI);
            // Driven by absolute time rather than mote age, so the wobble moves smoothly from
            // frame to frame.
            double t = now * 0.15 + mo[6];
            float wobble = 0.45f + 0.35f * (float) Math.sin(t);
            at.add(swell * (mo[1] * wobble + 0.25f * (float) Math.sin(at.y * 0.7 + t)),
                  swell * (mo[2] * wobble * 0.6f + 0.2f * (float) Math.cos(at.x * 0.6 - t)),
                  swell * (mo[3] * wobble + 0.25f * (float) Math.sin(at.x * 0.5 + t * 1.3)));
            return at;
        }
        float v = Math.min(1f, (age - FLIGHT) / RING);
        // Head for the chevron locked by half a tick before this mote's route ends.
        int lock = Math.min(locked - 1, ChairDial.lockedBy((spawn + FLIGHT + RING - 0.5), locked));
        float theta = (float) Math.toRadians(40.0 * ChevronOrder.chevronForLock(lock, locked));
        // Turn by the short way round the ring.
        float sweep = (float) Math.IEEEremainder(theta - chairTheta, Math.PI * 2.0);
        float e = v * v * (3f - 2f * v);
        float wobble = (float) Math.sin(v * Math.PI);
        // Shrinks from 3.6 to 3.2; the ribbon spread is zero at both ends of the run.
        float radius = RUN_RADIUS - (RUN_RADIUS - CHEVRON_RADIUS) * e + RIBBON_WIDTH * mo[1] * wobble;
        // depth halves as the mote settles onto its chevron
        float depth = 0.3f * side * (1f - 0.5f * e)
                + RIBBON_DEPTH * mo[3] * wobble;
        return ring.point(chairTheta + sweep * e, radius, depth);
    }

    /**
     * Cubic Bezier: t = 0 gives z0 and t = 1 gives z3.
     */
    private static Vector3f bezier(Vector3f z0, Vector3f z1, Vector3f z2, Vector3f z3, float t) {
        float u = 1f - t;
        return new Vector3f(z0).mul(u * u * u).add(new Vector3f(z1).mul(3f * u * u * t))
                .add(new Vector3f(z2).mul(3f * u * t * t)).add(new Vector3f(z3).mul(t * t * t));
    }

    /**
     * Clamped smoothstep; for example, smooth(0.5) = 0.5.
     */
    private static double smooth(double t) {
        double s = Math.max(0.0, Math.min(1.0, t));
        return s * s * (3.0 - 2.0 * s);
    }

    /** A world position relative to the chair block's lower corner. */
    private static Vector3f local(Vec3 world, Vec3 org) {
        return new Vector3f((float) (world.x - org.x), (float) (world.y - org.y), (float) (world.z - org.z));
    }

    /** The gate ring in chair space: its centre, the horizontal axis across it, up, and its normal. */
    private static final class Ring {
        final Vector3f centre, across;
        final Vector3f up = new Vector3f(0, 1, 0);
        final Vector3f normal;

        Ring(BlockPos gate, Direction facing, Vec3 org) {
            float yaw = switch (facing) {
                case EAST -> -90.0f;
                case SOUTH -> 180.0f;
                case WEST -> 90.0f;
                default -> 0.0f;
            };
            float rad = (float) Math.toRadians(yaw);
            // Example: SOUTH (180°) gives across (-1, 0, 0) and normal (0, 0, -1).
            this.across = new Vector3f(1, 0, 0).rotateY(rad);
            this.normal = new Vector3f(0, 0, 1).rotateY(rad);
            // The ring is centred over the controller block's centre, CENTRE_UP above its base.
            this.centre = new Vector3f((float) (gate.getX() + 0.5 - org.x),
                    (float) (gate.getY() + CENTRE_UP - org.y),
                    (float) (gate.getZ() + 0.5 - org.z));
        }

        /**
         * Theta 0 is the top of the ring and depth is measured along the normal.
         */
        Vector3f point(float theta, float radius, float depth) {
            return new Vector3f(across).mul((float) Math.sin(theta) * radius)
                    .add(new Vector3f(up).mul((float) Math.cos(theta) * radius))
                    .add(new Vector3f(normal).mul(depth)).add(centre);
        }
    }

}

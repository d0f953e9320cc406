package io.github.branelia.lantea.client.jumper;

import io.github.branelia.lantea.dart.WraithDart;
import io.github.branelia.lantea.jumper.Flown;

import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/** The third-person camera behind a flown craft: its yaw eases after the
 *  hull, and held free look orbits it around the craft. */
public final class JumperChaseCamera {

    /**
     * Blocks back from the pivot for a jumper, before clear() shortens it for blocks in the way.
     */
    private static final double DISTANCE = 13.0;
    /** Height of the orbit pivot above the craft's position. */
    private static final double OVER = 2.5;

    /** The dart's smaller distance and pivot height. */
    private static final double DART_DISTANCE = 10.0;
    private static final double DART_OVER = 1.6;

    /** Degrees the camera looks down past the rider's own pitch. */
    static final float DOWN = 16.0f;

    /** Time constant, in seconds, of the yaw easing after the hull. */
    private static final double FOLLOW = 0.3;

    /** A gap between frames longer than this, in nanoseconds, snaps the
     *  heading instead of easing it. */
    private static final long PAUSE = 500_000_000L;

    /** A hull turned more than this many degrees in one frame snaps. */
    private static final float SWUNG = 30.0f;
    /** A pivot moved more than this many blocks in one frame snaps. */
    private static final double MOVED = 8.0;

    /** Time constant, in seconds, of the orbit offset returning to zero
     *  while free look is not held. */
    private static final double RETURN = 0.25;

    /**
     * State carried between frames for easing. A null followed makes the next frame snap.
     */
    private static Entity followed;
    private static float heading;
    private static long lastFrame;
    private static float lastHull;
    private static Vec3 lastPivot = Vec3.ZERO;

    /** Free-look orbit offsets, in degrees. */
    private static float orbitYaw;
    private static float orbitPitch;

    /** Screen y of the line of sight, given the camera looks DOWN degrees
     *  below it at the current FOV. */
    public static int sightY(int guiHeight) {
        // For example, DOWN 16 at FOV 70 gives tan 16° / tan 35° ≈ 0.41, so a GUI height of 240
        // gives y = 120 × 0.59 ≈ 71.
        double up = Math.tan(Math.toRadians(DOWN))
                / Math.tan(Math.toRadians(JumperCamera.fov() / 2.0));
        return (int) Math.round(guiHeight / 2.0 * (1.0 - up));
    }

    /** Whether the local player is riding a flown craft in third person
     *  with the free-look key held. */
    public static boolean orbiting() {
        Minecraft minecraft = Minecraft.getInstance();
        return minecraft.player != null && minecraft.player.getVehicle() instanceof Flown
                && !minecraft.options.getCameraType().isFirstPerson()
                && JumperControls.FREE_LOOK.isDown();
    }

    public static void orbit(float yaw, float pitch) {
        // Yaw wraps into ±180. This pitch clamp is looser; place() tightens it to keep the total
        // within ±85.
        orbitYaw = Mth.wrapDegrees(orbitYaw + yaw);
        orbitPitch = Mth.clamp(orbitPitch + pitch, -170.0f, 170.0f);
    }

    private JumperChaseCamera() {}

    /** @return {x, y, z, yaw, pitch} for a third-person view of the craft
     *  the viewer rides, or null when the view is not detached or the
     *  viewer rides no flown craft. */
    public static double[] place(BlockGetter level, Entity viewer, boolean detached, boolean mirrored, float partialTick) {
        // Clearing followed makes the next detached frame snap the heading and skip the orbit
        // decay.
        if (!detached || viewer == null || !(viewer.getVehicle() instanceof Flown)) {
            followed = null;
            return null;
        }
        Entity jumper = viewer.getVehicle();
        boolean dart = jumper instanceof WraithDart;
        float hull = Mth.rotLerp(partialTick, jumper.yRotO, jumper.getYRot());
        Vec3 pivot = new Vec3(
                Mth.lerp(partialTick, jumper.xo, jumper.getX()),
                Mth.lerp(partialTick, jumper.yo, jumper.getY())
                        + (dart ? DART_OVER : OVER),
                Mth.lerp(partialTick, jumper.zo, jumper.getZ()));
        /* Ease the heading after the hull unless this is a new craft, the
         *  frames were paused, or the craft jumped. */
        long now = System.nanoTime();
        // This compares against the last frame seen whatever craft it was, and the last values are
        // updated even on a snap.
        boolean swung = Math.abs(Mth.wrapDegrees(hull - lastHull)) > SWUNG
                || pivot.distanceTo(lastPivot) > MOVED;
        lastHull = hull;
        lastPivot = pivot;
        if (jumper == followed && now - lastFrame <= PAUSE && !swung) {
            // Time-based easing, so it is independent of frame rate. A 50 ms frame gives 1 -
            // e^(-0.05/0.3) ≈ 0.15 of the remaining gap.
            double share = 1.0 - Math.exp(-(now - lastFrame) / 1.0e9 / FOLLOW);
            heading += (float) (Mth.wrapDegrees(hull - heading) * share);
        } else {
            heading = hull;
        }
        /* Without free look held, the orbit offset decays back to zero. */
        if (!orbiting() && followed == jumper) {
            // At 50 ms this factor is e^(-0.05/0.25) ≈ 0.82. The decay is only applied for the
            // craft already followed, so the time step belongs to it.
            double back = Math.exp(-(now - lastFrame) / 1.0e9 / RETURN);
            orbitYaw *= back;
            orbitPitch *= back;
        }
        // Updated only after both easing steps have used the previous frame time.
        followed = jumper;
        lastFrame = now;

        // The rider's look relative to the hull rides on the eased heading. A mirrored view turns
        // it round by 180 degrees.
        float yaw = heading
                + Mth.wrapDegrees(viewer.getViewYRot(partialTick) - hull) + orbitYaw
                + (mirrored ? 180.0f : 0.0f);
        float base = viewer.getViewXRot(partialTick) + DOWN;
        /* Keep the total pitch within ±85 degrees. */
        orbitPitch = Mth.clamp(orbitPitch, -85.0f - base, 85.0f - base);
        float pitch = Mth.clamp(base + orbitPitch, -85.0f, 85.0f);
        // The direction the camera faces, negated, so it points from the pivot back toward the
        // camera.
        Vec3 back = Vec3.directionFromRotation(pitch, yaw).scale(-1.0);
        double distance = clear(level, viewer, pivot, back, dart ? DART_DISTANCE : DISTANCE);
        Vec3 at = pivot.add(back.scale(distance));
        return new double[]{at.x, at.y, at.z, yaw, pitch};
    }

    /** How far back from the pivot the camera may sit, up to the wanted
     *  distance: the nearest block hit of eight rays cast from the corners
     *  of a small box around the pivot. */
    private static double clear(BlockGetter level, Entity viewer, Vec3 pivot, Vec3 back, double wanted) {
        double distance = wanted;
        // The three low bits of i pick the sign on each axis, giving the eight corners of a box
        // 0.2 blocks wide.
        for (int i = 0; i < 8; i++) {
            Vec3 corner = new Vec3(
                    ((i & 1) * 2 - 1) * 0.1,
                    (((i >> 1) & 1) * 2 - 1) * 0.1,
                    (((i >> 2) & 1) * 2 - 1) * 0.1);
            Vec3 from = pivot.add(corner);
            Vec3 to = from.add(back.scale(distance));
            HitResult hit = level.clip(new ClipContext(from, to,
                    ClipContext.Block.VISUAL, ClipContext.Fluid.NONE, viewer));
            if (hit.getType() != HitResult.Type.MISS) {
                // The hit is measured from the pivot, not the corner, and each later ray uses the
                // already shortened distance.
                distance = Math.min(distance, hit.getLocation().distanceTo(pivot));
            }
        }
        return distance;
    }
}

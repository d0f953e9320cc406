package io.github.branelia.lantea.server.pxy887;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;

/**
 * What «sight» means here: points of the target's bounding box within 160 blocks, inside a player's
 * view cone and with a clear line of sight.
 *
 * <p>Line of sight is a block clip between the camera and the aim point, stepping past blocks that
 * do not occlude.
 */
public final class Sight {

    /** The furthest at which anything can be seen at all. */
    public static final double FARTHEST = 160D;

    /** How far the third-person cameras sit from the eye. */
    private static final double CAMERA_BACK = 4D;

    /** Cosine of the view cone's half-angle, used when the client has not told its view. */
    private static final double FACING = Math.cos(Math.toRadians(85D));

    /** Extra angle added beyond the view's corners. */
    private static final double MARGIN = Math.toRadians(12D);

    /** The view a client told of: which camera it uses and the cosine of its view cone's half-angle. */
    private record View(int camera, double facing) {}

    /**
     * An entry leaves only through forget(). A player without one is tried from all three cameras
     * with the FACING cone.
     */
    private static final Map<UUID, View> VIEWS = new ConcurrentHashMap<>();

    /** Records the camera and view frustum a client reports. */
    public static void viewOf(ServerPlayer player, int camera, float fov, float aspect) {
        // The field of view is clamped to 30 to 130 degrees and halved; aspect is clamped to 0.5
        // to 4. For fov 70 and aspect 16/9: tan 35° = 0.700, across = 1.245, corner = atan 1.428 =
        // 55°, half = 67°, cos 0.391.
        double up = Math.toRadians(Math.max(30D, Math.min(130D, fov)) / 2D);
        double across = Math.tan(up) * Math.max(0.5D, Math.min(4D, aspect));
        double corner = Math.atan(Math.sqrt(Math.tan(up) * Math.tan(up) + across * across));
        // The 89° cap keeps the cosine positive, so a point behind the camera never falls inside
        // the cone.
        double half = Math.min(Math.toRadians(89D), corner + MARGIN);         // corners first, margin after
        // Clamping to 0 to 2 keeps camera a valid index into seenBy's three views.
        VIEWS.put(player.getUUID(), new View(Math.max(0, Math.min(2, camera)), Math.cos(half)));
    }

    public static void forget(UUID player) {
        VIEWS.remove(player);
    }

    private Sight() {}

    /** Whether any player in the level can see {@code box}. */
    public static boolean seen(ServerLevel level, AABB box) {
        // The centre, just under the top and just above the bottom.
        Vec3[] points = {box.getCenter(), new Vec3(box.getCenter().x, box.maxY - 0.05D, box.getCenter().z),
                new Vec3(box.getCenter().x, box.minY + 0.05D, box.getCenter().z)};
        // Stops at the first player who sees it.
        for (ServerPlayer player : level.players()) {
            if (seenBy(player, points)) {
                return true;
            }
        }
        return false;
    }

    /** Whether any player in the level can see {@code entity}. */
    public static boolean seen(ServerLevel level, Entity entity) {
        return seen(level, entity.getBoundingBox());
    }

    /** Whether {@code player} can see {@code box}: its centre, or the top of it. */
    public static boolean seenBy(ServerPlayer player, AABB box) {
        // Only two points are used here; the bottom point is not tested.
        return seenBy(player, new Vec3[]{box.getCenter(), new Vec3(box.getCenter().x, box.maxY - 0.05D, box.getCenter().z)});
    }

    /**
     * Whether {@code player} can see any of {@code points}, from the eye or from the third-person cameras,
     * or only from the camera the client told of.
     */
    private static boolean seenBy(ServerPlayer player, Vec3[] points) {
        Vec3 eye = player.getEyePosition();
        // Range is judged from the eye to the first point only, even when a third-person camera is
        // used.
        if (eye.distanceTo(points[0]) > FARTHEST) {
            return false;
        }

        Vec3 look = player.getViewVector(1F);
        // The eye, the camera pulled back behind it, and the camera in front looking back.
        Vec3[][] views = {{eye, look}, {eye.subtract(look.scale(CAMERA_BACK)), look}, {eye.add(look.scale(CAMERA_BACK)), look.reverse()}};
        // While riding, the told view is ignored, so all three cameras and FACING apply.
        View told = player.getVehicle() == null ? VIEWS.get(player.getUUID()) : null; // ignored while riding
        double facing = FACING;
        if (told != null) {
            // The told camera is the only one, with the told view cone.
            views = new Vec3[][]{views[told.camera()]};
            facing = told.facing();
        }
        for (Vec3[] view : views) {
            for (Vec3 point : points) {
                Vec3 to = point.subtract(view[0]);
                double length = to.length();
                // Right at the camera: nothing can be between.
                if (length < 0.5D) {
                    // Within half a block counts as seen, whatever the direction.
                    return true;
                }
                // Inside the view cone and with a clear line of sight.
                if (to.scale(1D / length).dot(view[1]) >= facing
                        && clear(player.level(), view[0], point, player)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Whether there is a clear line of sight from {@code from} to {@code to}: no occluding block
     * between. Nothing beyond {@code to} counts as hiding it.
     */
    public static boolean clear(Level level, Vec3 from, Vec3 to, @Nullable Entity looking) {
        Vec3 start = from;
        Vec3 way = to.subtract(from);
        // A squared length under 1.0E-6 means the points are less than 0.001 apart.
        if (way.lengthSqr() < 1.0E-6D) {
            return true; // standing at the point itself
        }
        Vec3 step = way.normalize();

        // Blocks that do not occlude are stepped past; each clip starts a little beyond the last hit,
        // or it would find the same block forever.
        for (int clip = 0; clip < 16; clip++) {
            // The clip uses visual shapes, passes through fluids and ends at to, so no block
            // beyond the target is hit.
            BlockHitResult hit = level.clip(new ClipContext(start, to, ClipContext.Block.VISUAL,
                    ClipContext.Fluid.NONE, looking == null ? CollisionContext.empty()
                            : CollisionContext.of(looking)));
            if (hit.getType() == HitResult.Type.MISS) {
                return true; // nothing between them
            }
            if (level.getBlockState(hit.getBlockPos()).canOcclude()) {
                return false;
            }
            // The restart point lies just past where the line leaves the hit block's cell, so the
            // same block cannot be returned again.
            start = new AABB(hit.getBlockPos()).clip(hit.getLocation().add(step.scale(2D)), hit.getLocation())
                    .orElse(hit.getLocation()).add(step.scale(1.0E-4D));
            // The distance travelled along the line is compared with the full length to the
            // target.
            if (start.subtract(from).dot(step) >= way.length()) {
                return true; // stepped past the target
            }
        }
        // Too many see-through blocks in a row: count it as clear.
        return true;
    }

    /**
     * Whether there is an unobstructed segment from {@code from} to {@code to}, judged by collision
     * shapes and any fluid.
     */
    public static boolean open(Level level, Vec3 from, Vec3 to, @Nullable Entity mover) {
        // Unlike clear(), this uses collision shapes and stops at any fluid, with a single clip
        // and nothing stepped past.
        return level.clip(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.ANY,
                mover == null ? CollisionContext.empty() : CollisionContext.of(mover))).getType() == HitResult.Type.MISS;
    }
}

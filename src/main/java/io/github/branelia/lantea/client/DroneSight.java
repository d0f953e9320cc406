/*
 * Finds the entity a player is aiming at and draws outline boxes around chosen entities. lookedAt
 * turns a view line into a segment that ends at aimPoint: the first block outline hit, or 128
 * blocks from the eye. It then searches entities along that segment. Hits on part entities count
 * as their parent. Only living entities or WraithDart count, and they must be alive, not
 * spectators, not the player, not drones, and accepted by the caller's predicate. frames draws the
 * held entities' boxes and the gazed one, then flushes the line batch.
 */
package io.github.branelia.lantea.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import io.github.branelia.lantea.client.render.LiveBuffer;
import io.github.branelia.lantea.dart.WraithDart;
import io.github.branelia.lantea.entity.DroneEntity;

import java.util.List;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.entity.PartEntity;

public final class DroneSight {

    private DroneSight() {}

    @Nullable
    public static Entity lookedAt(LocalPlayer player, float partialTick, Predicate<Entity> accepts) {
        return lookedAt(player, Line.ofEye(player, partialTick), accepts);
    }

    @Nullable
    public static Entity lookedAt(LocalPlayer player, Line line, Predicate<Entity> accepts) {
        Vec3 far = aimPoint(player, line);
        // The search box is grown by a block, and the 0.3 margin widens each candidate's box, so
        // entities just off the exact line still count.
        AABB path = new AABB(line.from(), far).inflate(1.0D);
        EntityHitResult hit = ProjectileUtil.getEntityHitResult(player.level(), player, line.from(), far, path,
                e -> {
                    Entity whole = whole(e);
                    return (whole instanceof LivingEntity || whole instanceof WraithDart)
                            && whole.isAlive() && !whole.isSpectator() && whole != player
                            && !(whole instanceof DroneEntity) && accepts.test(whole);
                }, 0.3f);
        return hit == null ? null : whole(hit.getEntity());
    }

    private static Entity whole(Entity entity) {
        return entity instanceof PartEntity<?> part ? part.getParent() : entity;
    }

    /**
     * from is where the ray starts, way is its direction, and eye is the point the 128-block reach
     * is measured from.
     */
    public record Line(Vec3 from, Vec3 way, Vec3 eye) {

        public static Line ofEye(LocalPlayer player, float partialTick) {
            Vec3 eye = player.getEyePosition(partialTick);
            return new Line(eye, player.getViewVector(partialTick), eye);
        }

        /**
         * When the camera follows the player, for example in third person, the ray starts at the
         * camera but its reach is still measured from the eye.
         */
        public static Line ofCamera(Camera camera, LocalPlayer player, float partialTick) {
            if (!camera.isInitialized() || camera.getEntity() != player)
                return ofEye(player, partialTick);
            return new Line(camera.getPosition(),
                    Vec3.directionFromRotation(camera.getXRot(), camera.getYRot()),
                    player.getEyePosition(partialTick));
        }

        /** The point along the line that lies 128 blocks from the eye. */
        Vec3 far() {
            // Solves |from + t·way − eye| = 128 for t, with way of unit length as view vectors
            // are. If from equals eye, t is 128. If from is 4 blocks behind the eye along way,
            // projected is −4 and reach is 16384, so t = 4 + 128 = 132.
            Vec3 eyeToFrom = from.subtract(eye);
            double projected = way.dot(eyeToFrom);
            double reach = projected * projected - eyeToFrom.lengthSqr() + 16384.0D;
            double toward = -projected + Math.sqrt(Math.max(0.0D, reach));
            return from.add(way.scale(Math.max(0.0D, toward)));
        }
    }

    public static Vec3 aimPoint(LocalPlayer player, float partialTick) {
        return aimPoint(player, Line.ofEye(player, partialTick));
    }

    public static Vec3 aimPoint(LocalPlayer player, Line line) {
        Vec3 far = line.far();
        HitResult block = player.level().clip(new ClipContext(
                line.from(), far, ClipContext.Block.OUTLINE, ClipContext.Fluid.NONE, player));
        return block.getType() == HitResult.Type.MISS ? far : block.getLocation();
    }

    public static void frames(RenderLevelStageEvent event, List<Integer> held, @Nullable Entity gaze) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null)
            return;

        float partialTick = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        Vec3 camera = event.getCamera().getPosition();
        var pose = event.getPoseStack();
        var buffers = mc.renderBuffers().bufferSource();
        var lines = LiveBuffer.of(buffers, RenderType.lines());

        for (int id : held) {
            Entity entity = mc.level.getEntity(id);
            if (entity != null)
                frame(pose, lines, entity, camera, partialTick, 1.0f, 0.25f, 0.2f);
        }
        // A held entity keeps its red frame; only a gaze target that is not held gets the amber
        // one.
        if (gaze != null && !held.contains(gaze.getId()))
            frame(pose, lines, gaze, camera, partialTick, 1.0f, 0.75f, 0.3f);

        // Flushes the lines buffered by this call in one draw.
        buffers.endBatch(RenderType.lines());
    }

    private static void frame(PoseStack pose, VertexConsumer lines,
            Entity entity, Vec3 camera, float partialTick, float red, float green, float blue) {
        Vec3 at = entity.getPosition(partialTick);
        AABB box = entity.getBoundingBox();
        // A multipart entity's own box may not cover its parts, so the frame is the union of all
        // of them.
        if (entity.isMultipartEntity() && entity.getParts() != null) {
            for (PartEntity<?> part : entity.getParts())
                box = box.minmax(part.getBoundingBox());
        }
        // Shifted by the interpolated minus current position so the frame moves smoothly, padded
        // by 0.15, then made camera-relative.
        box = box.move(at.subtract(entity.position())).inflate(0.15D).move(camera.scale(-1.0D));
        LevelRenderer.renderLineBox(pose, lines, box, red, green, blue, 1.0f);
    }
}

// Part of the stand-in for the game.
package net.minecraft.client.renderer;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public class GameRenderer implements AutoCloseable {
    private static final Map<String, ShaderInstance> SHADERS = new HashMap<>();
    private final Minecraft minecraft;
    private final Camera mainCamera = new Camera();
    private float renderDistance;

    public GameRenderer(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public Camera getMainCamera() {
        return mainCamera;
    }

    public float getRenderDistance() {
        renderDistance = minecraft.options == null ? 192.0F : minecraft.options.getEffectiveRenderDistance() * 16.0F;
        return renderDistance;
    }

    public Minecraft getMinecraft() {
        return minecraft;
    }

    /**
     * What the player looks at, from the camera entity's eyes: the nearer of the first block outline and the first
     * pickable entity on the view ray, each only within the player's reach for it (out of reach, a miss there).
     */
    public void pick(float partialTick) {
        Entity camera = minecraft.getCameraEntity();
        if (camera == null || minecraft.level == null || minecraft.player == null) return;
        double blockReach = minecraft.player.blockInteractionRange(), entityReach = minecraft.player.entityInteractionRange();
        double reach = Math.max(blockReach, entityReach);
        Vec3 eye = camera.getEyePosition(partialTick);
        Vec3 view = camera.getViewVector(partialTick);
        HitResult hit = camera.pick(reach, partialTick, false);
        double blockDistance = hit.getType() == HitResult.Type.MISS ? reach : hit.getLocation().distanceTo(eye);
        Vec3 end = eye.add(view.scale(blockDistance));
        EntityHitResult entity = ProjectileUtil.getEntityHitResult(minecraft.level, camera, eye, end,
                camera.getBoundingBox().expandTowards(view.scale(reach)).inflate(1.0), e -> !e.isSpectator() && e.isPickable(), 0.0F);
        if (entity != null && entity.getLocation().distanceTo(eye) < blockDistance) hit = entity;
        double within = hit instanceof EntityHitResult ? entityReach : blockReach;
        if (hit.getType() != HitResult.Type.MISS && hit.getLocation().distanceTo(eye) > within)
            hit = BlockHitResult.miss(hit.getLocation(), Direction.getNearest(view.x, view.y, view.z).getOpposite(),
                    BlockPos.containing(hit.getLocation()));
        minecraft.hitResult = hit;
        minecraft.crosshairPickEntity = hit instanceof EntityHitResult picked ? picked.getEntity() : null;
    }

    public static ShaderInstance getPositionShader() {
        return SHADERS.get("position");
    }

    public static ShaderInstance getPositionColorShader() {
        return SHADERS.get("position_color");
    }

    public static ShaderInstance getPositionTexShader() {
        return SHADERS.get("position_tex");
    }

    public static ShaderInstance getPositionTexColorShader() {
        return SHADERS.get("position_tex_color");
    }

    public static ShaderInstance getRendertypeLinesShader() {
        return SHADERS.get("rendertype_lines");
    }

    @Override
    public void close() {
    }
}

package io.github.branelia.lantea.client.dart;

import io.github.branelia.lantea.dart.DartBolt;
import io.github.branelia.lantea.dart.WraithDart;
import io.github.branelia.lantea.jumper.PuddleJumper;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.entity.PartEntity;

import org.joml.Vector4f;

/**
 * Where the dart's bolts meet the world along the nose's line, and where that point lands on the
 * screen. The terminal rule is {@link DartBolt#met}; the target filter picks living bodies, darts
 * and jumpers, skipping the dart itself, its pilot and its riders.
 */
@EventBusSubscriber(modid = "lantea", value = Dist.CLIENT)
public final class DartAim {

    /** The sight ray's reach. */
    private static final double RANGE = 128.0;

    /** Last frame's terminal projected onto the screen, gui-scaled — null when behind the camera. */
    @Nullable
    private static float[] onScreen;

    private DartAim() {}

    /** The world-space point the sight ray meets: the first wall, else the first fitting body
     *  before it. */
    public static Vec3 point(LocalPlayer pilot, WraithDart dart, float partialTick) {
        Vec3 from = dart.gun(partialTick);
        Vec3 far = from.add(dart.noseWay(partialTick).scale(RANGE));
        // Fluids are ignored, so the sight passes through water and lava and stops only at
        // collision shapes.
        HitResult wall = pilot.level().clip(new ClipContext(from, far, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, dart));
        // On a miss the segment runs to full range; otherwise it ends at the wall, so bodies
        // behind the wall are never picked.
        Vec3 end = wall.getType() == HitResult.Type.MISS ? far : wall.getLocation();
        // The search box is inflated by 1 so bodies straddling the segment are considered, and
        // each candidate's box grows by 0.3 before the ray test.
        EntityHitResult body = ProjectileUtil.getEntityHitResult(pilot.level(), dart, from, end,
                new AABB(from, end).inflate(1.0), e -> {
                    // Parts of multipart entities are judged as their parent, so a piece of the
                    // dart, pilot or a rider is skipped too.
                    Entity real = e instanceof PartEntity<?> part ? part.getParent() : e;
                    return real != dart && real != pilot && real.getVehicle() != dart
                            && !real.isSpectator() && real.isAlive()
                            && (real instanceof LivingEntity || real instanceof WraithDart
                                    || real instanceof PuddleJumper);
                }, 0.3f);
        // A body hit is settled by the bolt's own terminal rule, so the sight agrees with where
        // bolts land.
        return body == null ? end : DartBolt.met(body.getEntity(), from, end);
    }

    /** The terminal's screen-space position (gui-scaled), or null when it sits behind the camera
     * or nobody is piloting a dart. */
    @Nullable
    public static float[] onScreen() {
        return onScreen;
    }

    /** Projects after translucent blocks are drawn, using the level's own transforms. */
    @SubscribeEvent
    public static void onRenderLevel(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS) return;
        // Cleared first so every early return below leaves nothing drawn for this frame.
        onScreen = null;
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer pilot = mc.player;
        if (pilot == null || !(pilot.getVehicle() instanceof WraithDart dart)
                || dart.getControllingPassenger() != pilot) return;
        float partialTick = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        // Made camera-relative to match the level's matrices for this stage.
        Vec3 relative = point(pilot, dart, partialTick).subtract(event.getCamera().getPosition());
        Vector4f clip = new Vector4f((float) relative.x, (float) relative.y, (float) relative.z, 1f);
        event.getModelViewMatrix().transform(clip);
        event.getProjectionMatrix().transform(clip);
        // A w at or near zero means the point is at or behind the camera plane, and dividing by it
        // would mirror or blow up the result.
        if (clip.w <= 1e-4f) return;
        float w = mc.getWindow().getGuiScaledWidth();
        float h = mc.getWindow().getGuiScaledHeight();
        // Clip coordinates -1..1 map to 0..w and 0..h, with y flipped because screen y grows
        // downward: x/w = 0 gives w/2, and y/w = 1 gives the top edge.
        onScreen = new float[] {(clip.x / clip.w + 1f) / 2f * w, (1f - clip.y / clip.w) / 2f * h};
    }
}

/*
 * Tilts any living entity riding a PuddleJumper so it follows the jumper's bank and nose angles
 * while it is drawn. before pushes an extra pose only when there is some tilt, and records on
 * PUSHED whether it did; after pops that record and undoes the pose only if one was pushed.
 * Because PUSHED is a stack, nested renders unwind in order.
 */
package io.github.branelia.lantea.client.jumper;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import io.github.branelia.lantea.jumper.PuddleJumper;

import java.util.ArrayDeque;
import java.util.Deque;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderLivingEvent;

/**
 * Piega il cavaliere quando il jumper rolla o picchia.
 */
@EventBusSubscriber(modid = "lantea", value = Dist.CLIENT)
public final class JumperRiderPose {
    /** Per ogni render in corso, se è stata spinta una posa da togliere dopo. */
    private static final Deque<Boolean> PUSHED = new ArrayDeque<>();

    private JumperRiderPose() {
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void before(RenderLivingEvent.Pre<?, ?> event) {
        LivingEntity rider = event.getEntity();
        if (!(rider.getVehicle() instanceof PuddleJumper jumper)) {
            PUSHED.push(false);
            return;
        }

        float partial = event.getPartialTick();
        double roll = jumper.bank(partial);
        double pitch = jumper.nose(partial);
        // Even without tilt a marker is pushed, so the matching Post still finds its own entry.
        if (roll == 0.0 && pitch == 0.0) {
            PUSHED.push(false);
            return;
        }

        // Si piega attorno all'altezza degli occhi, orientati come il jumper.
        float yaw = 180.0F - Mth.rotLerp(partial, jumper.yRotO, jumper.getYRot());
        pushTilt(event, yaw, roll, pitch);
        PUSHED.push(true);
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void after(RenderLivingEvent.Post<?, ?> event) {
        // Each Post removes exactly one marker, and pops the pose only if its Pre pushed one, so
        // the PoseStack stays balanced.
        if (PUSHED.isEmpty() || !PUSHED.pop()) return;
        event.getPoseStack().popPose();
    }

    private static void pushTilt(RenderLivingEvent.Pre<?, ?> event, float yaw, double roll, double pitch) {
        float eye = event.getEntity().getEyeHeight();
        PoseStack pose = event.getPoseStack();

        pose.pushPose();
        pose.translate(0.0F, eye, 0.0F);
        // Turning by yaw, tilting, then turning back by -yaw makes pitch act about the jumper's
        // sideways axis and roll about its forward axis.
        pose.mulPose(Axis.YP.rotationDegrees(yaw));
        pose.mulPose(Axis.XP.rotationDegrees((float) -pitch));
        pose.mulPose(Axis.ZP.rotationDegrees((float) -roll));
        pose.mulPose(Axis.YP.rotationDegrees(-yaw));
        pose.translate(0.0F, -eye, 0.0F);
    }
}

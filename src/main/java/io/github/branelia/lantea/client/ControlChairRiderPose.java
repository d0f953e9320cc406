package io.github.branelia.lantea.client;

import com.mojang.blaze3d.vertex.PoseStack;

import io.github.branelia.lantea.core.chair.ChairPose;
import io.github.branelia.lantea.entity.ControlChairSeat;

import java.util.ArrayDeque;
import java.util.Deque;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderPlayerEvent;

import org.joml.Quaternionf;

/**
 * Rider-side control-chair pose. The arms and legs are set with constant angles for sitting at the
 * controls, and the whole player render is tilted back by the seat's recline about the hips.
 */
@EventBusSubscriber(modid = "lantea", value = Dist.CLIENT)
public final class ControlChairRiderPose {

    /** Whether each {@link #before} pushed a pose, so {@link #after} pops only what was pushed. */
    private static final Deque<Boolean> PUSHED = new ArrayDeque<>();

    /** Leg lift, holding the legs out in front of the seat. */
    private static final float LEG_PITCH = (float) Math.toRadians(-86.0);

    /** Leg yaw, mirrored between the two legs. */
    private static final float LEG_SPREAD = 0.04F;

    /** Arm lift, reaching forward to the controls. */
    private static final float ARM_PITCH = (float) Math.toRadians(-62.0);

    /** Arm spread, out from the shoulder. */
    private static final float ARM_SPREAD = (float) Math.toRadians(9.0);

    /**
     * Only static methods; never instantiated.
     */
    private ControlChairRiderPose() {
    }

    /**
     * Sets the rider's arms and legs for sitting in the chair, adding the current recline to each pitch.
     */
    public static void legs(HumanoidModel<?> model, LivingEntity entity, float ageInTicks) {
        // Riders of anything other than a control chair seat keep the model's own pose.
        if (!(entity.getVehicle() instanceof ControlChairSeat seat)) {
            return;
        }
        // Partial tick recovered from the age, clamped to 0..1. An ageInTicks of 105.4 with
        // tickCount 105 gives 0.4.
        final float partial = Mth.clamp(ageInTicks - entity.tickCount, 0F, 1F);
        final float lean = seat.recline(partial);
        // a recline too small to notice is treated as none
        final float angle = lean < 0.01F ? 0F : (float) Math.toRadians(lean);
        // The recline is added on top of each constant pitch. A 20 degree recline gives the legs
        // -86 + 20 = -66 degrees.
        model.rightLeg.xRot = LEG_PITCH + angle;
        model.rightLeg.yRot = LEG_SPREAD;
        model.rightLeg.zRot = 0F;
        model.leftLeg.xRot = LEG_PITCH + angle;
        model.leftLeg.yRot = -LEG_SPREAD;
        model.leftLeg.zRot = 0F;
        model.rightArm.xRot = ARM_PITCH + angle;
        model.rightArm.yRot = 0F;
        model.rightArm.zRot = ARM_SPREAD;
        model.leftArm.xRot = ARM_PITCH + angle;
        model.leftArm.yRot = 0F;
        model.leftArm.zRot = -ARM_SPREAD;
    }

    /**
     * Tilts the player's render by the seat's recline, about the hips.
     *
     * @see ChairPose#back(float)
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void before(RenderPlayerEvent.Pre event) {
        final Player player = event.getEntity();
        final float lean = player.getVehicle() instanceof ControlChairSeat seat
                ? seat.recline(event.getPartialTick()) : 0F;
        if (lean < 0.01F) {
            // Every Pre pushes exactly one entry, even when no pose is pushed, so the pop in after
            // stays matched to this render.
            PUSHED.push(false); // balance the stack, nothing pushed
            return;
        }
        // Body yaw between the last and current tick, taking the short way round, so the tilt
        // direction follows the body smoothly between ticks.
        final float body = Mth.rotLerp(event.getPartialTick(), player.yBodyRotO, player.yBodyRot);
        final double[] back = ChairPose.back(body);
        // height of the pivot the lean turns about
        final float y = (float) ChairPose.RIDER_HIP;
        final PoseStack stack = event.getPoseStack();
        // Up to the pivot, rotate, then back down, so the lean turns about the pivot height rather
        // than the feet.
        stack.pushPose();
        stack.translate(0F, y, 0F);
        // The axis lies in the horizontal plane and is built from ChairPose.back for the body yaw.
        stack.mulPose(new Quaternionf().rotateAxis((float) Math.toRadians(lean), (float) back[1], 0F, (float) -back[0]));
        stack.translate(0F, -y, 0F);
        PUSHED.push(true);
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void after(RenderPlayerEvent.Post event) {
        // A Post with no recorded Pre pops nothing.
        if (!PUSHED.isEmpty() && PUSHED.pop()) {
            event.getPoseStack().popPose();
        }
    }
}

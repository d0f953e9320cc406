package io.github.branelia.lantea.client.jumper;

import io.github.branelia.lantea.core.jumper.JumperTilt;
import io.github.branelia.lantea.jumper.Flown;

import net.minecraft.client.Camera;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ViewportEvent;

/** Carries the craft's shake, bank and nose attitude into the view of
 *  whoever rides it.
 */
@EventBusSubscriber(modid = "lantea", value = Dist.CLIENT)
public final class JumperCamera {

    /** The last FOV computed from the player's configured setting. */
    private static double fov = 70.0;

    private JumperCamera() {}

    /**
     * Stays at 70 until a ComputeFov event built from the configured setting has been seen.
     */
    static double fov() {
        return fov;
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onFov(ViewportEvent.ComputeFov event) {
        /* Lowest priority, so the recorded value is the final one. */
        if (event.usedConfiguredFov()) {
            // Only FOVs computed from the player's configured setting are kept; any other result
            // leaves the last recorded value.
            fov = event.getFOV();
        }
    }

    @SubscribeEvent
    public static void onCameraAngles(ViewportEvent.ComputeCameraAngles event) {
        Camera camera = event.getCamera();
        // Riders of anything that is not a Flown keep the view the game computed.
        if (camera.getEntity() == null || !(camera.getEntity().getVehicle() instanceof Flown jumper)) {
            return;
        }
        // getVehicle returns an Entity, so this cast always holds.
        Entity craft = (Entity) jumper;
        float partialTick = (float) event.getPartialTick();
        /* The shake applies in both first and third person. */
        float[] shake = JumperShake.now(partialTick);
        if (shake != null) {
            event.setPitch(event.getPitch() + shake[0]);
            event.setRoll(event.getRoll() + shake[1]);
        }
        // Bank and nose only tilt the first-person view.
        if (camera.isDetached()) return;
        double bank = jumper.bank(partialTick);
        double nose = jumper.nose(partialTick);
        // A level craft changes nothing, so the tilt maths is skipped.
        if (bank == 0.0 && nose == 0.0) return;
        // rotLerp interpolates across the ±180 wrap the short way.
        float hull = Mth.rotLerp(partialTick, craft.yRotO, craft.getYRot());
        float[] view = JumperTilt.camera(event.getYaw(), event.getPitch(), hull, bank, nose);
        event.setYaw(view[0]);
        event.setPitch(view[1]);
        // Roll is added on top of any shake roll applied above.
        event.setRoll(event.getRoll() + view[2]);
    }
}

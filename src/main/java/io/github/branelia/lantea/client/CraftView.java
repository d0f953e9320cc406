package io.github.branelia.lantea.client;

import io.github.branelia.lantea.config.LanteaClientConfig;
import io.github.branelia.lantea.jumper.Flown;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;

/**
 * Camera handling while riding a flown craft. Shortly after logging in, the stored third-person
 * preference is applied once; after that, the player's own camera choice while flying is
 * remembered as the new preference.
 */
@EventBusSubscriber(modid = "lantea", value = Dist.CLIENT)
public final class CraftView {
    /**
     * How many ticks after arriving the preference may be applied.
     */
    private static final int ARRIVING = 100;

    /**
     * MAX_VALUE means no login has been seen yet. The counter stops there, so it can never
     * overflow.
     */
    private static int sinceArrived = Integer.MAX_VALUE;
    private static boolean putBack;

    private CraftView() {}

    @SubscribeEvent
    public static void onLoggingIn(ClientPlayerNetworkEvent.LoggingIn event) {
        // Every login reopens the window and allows the preference to be applied once more.
        sinceArrived = 0;
        putBack = false;
    }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft minecraft = Minecraft.getInstance();
        LocalPlayer player = minecraft.player;
        if (player == null) {
            return;
        }
        // The counter advances even when the player is not riding, so the window is measured from
        // login, not from mounting.
        if (sinceArrived < Integer.MAX_VALUE) {
            sinceArrived++;
        }
        if (!(player.getVehicle() instanceof Flown)) {
            return;
        }

        // Mounting after the window has closed skips this step and only records the current
        // camera.
        if (!putBack && sinceArrived <= ARRIVING) {
            // Once, on arriving: put the view back where the preference left it.
            putBack = true;
            if (LanteaClientConfig.craftThirdPerson() && minecraft.options.getCameraType().isFirstPerson()) {
                minecraft.options.setCameraType(CameraType.THIRD_PERSON_BACK);
            }
            return;
        }

        // Afterwards, remember the camera the player chose.
        putBack = true;
        // Runs every tick while flying, so any camera change the player makes is saved straight
        // into the config.
        LanteaClientConfig.setCraftThirdPerson(!minecraft.options.getCameraType().isFirstPerson());
    }
}

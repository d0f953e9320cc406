package io.github.branelia.lantea.client;

import io.github.branelia.lantea.network.LanteaNetwork;
import io.github.branelia.lantea.network.packet.CameraViewC2S;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;

/**
 * Keeps the server told what the player's camera sees: the camera type, the field of view and the
 * window's aspect ratio.
 *
 * <p>The client looks at the camera each tick and sends when it differs from the last one it sent.
 */
@EventBusSubscriber(modid = "lantea", value = Dist.CLIENT)
public final class CameraViewSender {

    //What was last told. A camera that matches it says nothing.
    private static int camera = -1;
    /**
     * These start at 0, but camera = -1 matches no real type, so the first tick with a connection
     * always sends.
     */
    private static float fov;
    private static float aspect;

    private CameraViewSender() {
    }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.player == null || minecraft.getConnection() == null) {
            return;
        }
        CameraType type = minecraft.options.getCameraType();
        // 0 first person, 1 third person back, 2 third person front.
        int now = type == CameraType.FIRST_PERSON ? 0
                : type == CameraType.THIRD_PERSON_BACK ? 1
                        : 2;
        float wide = minecraft.options.fov().get();
        // Max(1, height) keeps the ratio finite when the window height reads 0.
        float shape = (float) minecraft.getWindow().getWidth()
                / Math.max(1, minecraft.getWindow().getHeight());

        //Thresholds instead of equality, so small drifts send nothing.
        if (now != camera || Math.abs(wide - fov) > 0.5F || Math.abs(shape - aspect) > 0.02F) {
            // Stored before sending, so the next tick measures against what this packet told.
            camera = now;
            fov = wide;
            aspect = shape;
            LanteaNetwork.sendToServer(new CameraViewC2S(now, wide, shape));
        }
    }

    //A fresh connection has been told nothing yet, even if the camera is exactly the same.
    @SubscribeEvent
    public static void onLoggingIn(ClientPlayerNetworkEvent.LoggingIn event) {
        // Resetting camera alone is enough to force a full send on the first tick with a player
        // and a connection.
        camera = -1;
    }
}

package io.github.branelia.lantea.client;

import io.github.branelia.lantea.blockentity.ControlChairBlockEntity;
import io.github.branelia.lantea.entity.ControlChairSeat;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.util.Mth;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ViewportEvent;

/**
 * Magnifies the view while the control chair's map is open by narrowing the field of view,
 * easing toward the wanted zoom each frame. The zoom drops back once the map closes or the
 * chair is left.
 */
@EventBusSubscriber(modid = "lantea", value = Dist.CLIENT)
public final class MapMagnifier {
    private static final double STEP = 1.5;
    private static final double MOST = 3.375;
    private static final double EASE = 0.18;

    private static double wanted = 1;
    private static double current = 1;
    private static long lastFrame;

    private MapMagnifier() {}

    public static boolean magnified() {
        // True as soon as a zoom is asked for, even while current is still easing toward it.
        return wanted > 1.0;
    }

    public static void closer() {
        // Steps go 1, 1.5, 2.25, 3.375: MOST is 1.5 cubed, so three steps reach it.
        wanted = Math.min(MOST, wanted * STEP);
    }

    public static void farther() {
        wanted = Math.max(1, wanted / STEP);
    }

    public static void reset() {
        wanted = 1;
    }

    @SubscribeEvent
    public static void onFov(ViewportEvent.ComputeFov event) {
        Minecraft minecraft = Minecraft.getInstance();
        LocalPlayer player = minecraft.player;
        boolean mapUp = player != null && player.getVehicle() instanceof ControlChairSeat seat
                && seat.chair().filter(ControlChairBlockEntity::mapOpen).isPresent();
        // A closed map or an empty seat drops the wanted zoom, so the next opening starts at 1.
        if (!mapUp) wanted = 1;
        long now = System.nanoTime();
        // Elapsed time in 60 fps frames, capped at 10 so a stall cannot jump the zoom; the first
        // call counts as one frame.
        double frames = lastFrame == 0 ? 1 : Mth.clamp((now - lastFrame) / 16_667_000.0, 0, 10);
        lastFrame = now;
        // Eases at the same pace at any frame rate: at 60 fps 18% of the gap closes per frame, and
        // at 30 fps (2 frames) 32.76%.
        current += (wanted - current) * (1 - Math.pow(1 - EASE, frames));
        // Once it is near 1, snap to 1 and leave the FOV untouched.
        if (Math.abs(current - 1) < 0.001) {
            current = 1;
            return;
        }
        event.setFOV(event.getFOV() / current);
    }
}

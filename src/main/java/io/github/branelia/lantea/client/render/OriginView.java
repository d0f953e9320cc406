/*
 * Scales the field of view on each frame while the local player rides a control chair that is
 * running the origin show. Elapsed seconds come from game ticks since the show's start plus the
 * partial tick, then feed the strain and motion curves; nothing changes unless strain is positive.
 */
package io.github.branelia.lantea.client.render;

import io.github.branelia.lantea.blockentity.ControlChairBlockEntity;
import io.github.branelia.lantea.core.chair.OriginShow;
import io.github.branelia.lantea.entity.ControlChairSeat;
import io.github.branelia.lantea.registry.LanteaChairShows;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ViewportEvent;

/**
 * Makes the field of view breathe for the seated player while the origin show is strained.
 */
@EventBusSubscriber(modid = "lantea", value = Dist.CLIENT)
public final class OriginView {
    private OriginView() {}

    /** Peak fractional FOV change at full strain. */
    private static final double BREATH = 0.035;

    @SubscribeEvent
    public static void onFov(ViewportEvent.ComputeFov event) {
        Minecraft minecraft = Minecraft.getInstance();
        LocalPlayer player = minecraft.player;
        if (player == null || minecraft.level == null) return;
        if (!(player.getVehicle() instanceof ControlChairSeat seat)) return;
        ControlChairBlockEntity chair = seat.chair().orElse(null);
        // A start of zero or less, or any other show, leaves the view untouched.
        if (chair == null || chair.showStart() <= 0
                || !LanteaChairShows.ORIGIN.equals(chair.show())) return;

        // Twenty game ticks make one second; the partial tick smooths the value between ticks.
        double seconds = (minecraft.level.getGameTime() - chair.showStart()
                + event.getPartialTick()) / 20.0;
        double strain = OriginShow.strain(seconds);
        if (strain <= 0) return;
        double t = OriginShow.motion(seconds);
        // Two mixed sines give an uneven breathing rhythm.
        double breath = Math.sin(t * 1.3) * 0.7 + Math.sin(t * 3.1 + 1.0) * 0.3;
        // At full strain and breath 1 the FOV becomes 1.035 times its value, and at breath -1 it
        // becomes 0.965 times.
        event.setFOV(event.getFOV() * (1 + BREATH * strain * breath));
    }
}

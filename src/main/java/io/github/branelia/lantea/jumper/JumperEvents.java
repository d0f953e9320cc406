package io.github.branelia.lantea.jumper;

import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

/**
 * Jumper-lifecycle events.
 */
@EventBusSubscriber(modid = "lantea")
public final class JumperEvents {

    private JumperEvents() {}

    /**
     * Dismounts a player from a jumper when they log out.
     */
    @SubscribeEvent
    public static void onLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        // Only riders of a jumper are dismounted. Riders of any other vehicle are left alone here.
        if (event.getEntity().getVehicle() instanceof PuddleJumper) {
            event.getEntity().stopRiding();
        }
    }
}

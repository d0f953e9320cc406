package io.github.branelia.lantea.item;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.AnvilUpdateEvent;

/**
 * The Drone Launch Pad cannot be renamed in an anvil; a player who tries is told where the pad is
 * named instead.
 */
@EventBusSubscriber(modid = "lantea")
public final class DroneLaunchPadNaming {
    private DroneLaunchPadNaming() {}

    @SubscribeEvent
    public static void onAnvilUpdate(AnvilUpdateEvent event) {
        // Only the left anvil slot is checked.
        if (!(event.getLeft().getItem() instanceof DroneLaunchPadItem)) {
            return;
        }
        // No anvil result; if a name was typed, the server player gets a hint on the action bar.
        event.setCanceled(true);
        // Only a server player is messaged, and only for a non-blank typed name. Putting the pad
        // in without typing a name shows nothing.
        if (event.getPlayer() instanceof ServerPlayer player
                && event.getName() != null && !event.getName().isBlank()) {
            player.displayClientMessage(
                    Component.translatable("lantea.drone_pad.name_in_chair").withStyle(ChatFormatting.GOLD),
                    true);
        }
    }
}

package io.github.branelia.lantea.client;

import io.github.branelia.lantea.core.wraith.RaidOutlook;
import io.github.branelia.lantea.registry.LanteaItems;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.event.entity.player.ItemTooltipEvent;

/**
 * Shows the raid outlook on the Athosian necklace: as a line in its tooltip, and as an overlay
 * message while it is held.
 *
 * <p>Both run on the client. {@link ItemTooltipEvent} builds the tooltip only while one is on
 * screen, and {@code setOverlayMessage} is a render-side call.
 */
@EventBusSubscriber(modid = "lantea", value = Dist.CLIENT)
public final class NecklaceTooltip {
    /** The outlook last told to this client. */
    private static volatile RaidOutlook outlook = RaidOutlook.UNKNOWN;

    /** What was last shown, so the overlay line moves only when the answer does. */
    @Nullable
    private static RaidOutlook shown;

    private NecklaceTooltip() {}

    /** Sets the outlook the necklace will show. */
    public static void set(RaidOutlook told) {
        // Read by both handlers. The overlay notices a new value on its next tick, while the
        // necklace is held.
        outlook = told;
    }

    /**
     * Adds the outlook line to the necklace's tooltip and leaves every other item's tooltip alone.
     */
    @SubscribeEvent
    public static void onItemTooltip(ItemTooltipEvent event) {
        if (!event.getItemStack().is(LanteaItems.ATHOSIAN_NECKLACE.get())) {
            return;
        }

        String line = outlook.line();
        // A null line, or a key with no translation, adds nothing rather than showing a raw key.
        if (line != null && I18n.exists(line)) {
            event.getToolTip().add(Component.translatable(line).withStyle(ChatFormatting.GRAY));
        }
    }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft minecraft = Minecraft.getInstance();

        Player player = minecraft.player;
        if (player == null
                || (!player.getMainHandItem().is(LanteaItems.ATHOSIAN_NECKLACE.get())
                        && !player.getOffhandItem().is(LanteaItems.ATHOSIAN_NECKLACE.get()))) {
            // Put the necklace away and the next time it is held it speaks afresh.
            shown = null;
            return;
        }

        RaidOutlook now = outlook;
        // Compared by identity, so the overlay is set once per change of outlook, not on every
        // tick.
        if (now == shown) {
            return;
        }
        // Recorded before the line is checked, so an outlook with no line counts as shown and is
        // not retried every tick.
        shown = now;

        String line = now.line();
        if (line != null && I18n.exists(line)) {
            minecraft.gui.setOverlayMessage(Component.translatable(line), false);
        }
    }

    @SubscribeEvent
    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        // Forget the outlook with the connection.
        outlook = RaidOutlook.UNKNOWN;
        // Cleared too, so the first hold after reconnecting shows the outlook again, even if it is
        // the same one.
        shown = null;
    }
}

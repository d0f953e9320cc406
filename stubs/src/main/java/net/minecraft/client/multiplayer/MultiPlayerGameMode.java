// Part of the stand-in for the game.
package net.minecraft.client.multiplayer;

import net.minecraft.client.Minecraft;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ClickType;

public class MultiPlayerGameMode {
    private final Minecraft minecraft;
    private final ClientPacketListener connection;

    public MultiPlayerGameMode(Minecraft minecraft, ClientPacketListener connection) {
        this.minecraft = minecraft;
        this.connection = connection;
    }

    /** Applies the click to the player's menu on the client, then to the same menu on the server. */
    public void handleInventoryMouseClick(int containerId, int slotId, int mouseButton, ClickType clickType, Player player) {
        if (player.containerMenu.containerId == containerId) player.containerMenu.clicked(slotId, mouseButton, clickType, player);
        MinecraftServer server = minecraft.getSingleplayerServer();
        if (server == null) return;
        ServerPlayer serverPlayer = server.getPlayerList().getPlayer(player.getUUID());
        if (serverPlayer != null && serverPlayer != player && serverPlayer.containerMenu.containerId == containerId)
            serverPlayer.containerMenu.clicked(slotId, mouseButton, clickType, serverPlayer);
    }

    public void handleInventoryButtonClick(int containerId, int buttonId) {
        MinecraftServer server = minecraft.getSingleplayerServer();
        if (server == null || minecraft.player == null) return;
        ServerPlayer player = server.getPlayerList().getPlayer(minecraft.player.getUUID());
        if (player != null && player.containerMenu.containerId == containerId)
            player.containerMenu.clickMenuButton(player, buttonId);
    }
}

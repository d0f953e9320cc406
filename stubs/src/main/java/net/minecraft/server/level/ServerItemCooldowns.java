// Part of the stand-in for the game.
package net.minecraft.server.level;

import net.minecraft.network.protocol.game.ClientboundCooldownPacket;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemCooldowns;

/** A server player's cooldowns: each one started or ended is sent to his client. */
public class ServerItemCooldowns extends ItemCooldowns {
    private final ServerPlayer player;

    public ServerItemCooldowns(ServerPlayer player) { this.player = player; }

    @Override
    protected void onCooldownStarted(Item item, int ticks) {
        super.onCooldownStarted(item, ticks);
        if (player.connection != null) player.connection.send(new ClientboundCooldownPacket(item, ticks));
    }

    @Override
    protected void onCooldownEnded(Item item) {
        super.onCooldownEnded(item);
        if (player.connection != null) player.connection.send(new ClientboundCooldownPacket(item, 0));
    }
}

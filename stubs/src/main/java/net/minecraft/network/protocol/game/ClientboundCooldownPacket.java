// Part of the stand-in for the game.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.item.Item;

/** The player's cooldown of the item started for that many ticks, or ended (a duration of 0). */
public record ClientboundCooldownPacket(Item item, int duration) implements Packet<ClientGamePacketListener> {
    @Override public void handle(ClientGamePacketListener listener) { listener.handleItemCooldown(this); }
}

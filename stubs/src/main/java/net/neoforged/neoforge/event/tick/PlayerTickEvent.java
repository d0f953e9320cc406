// Part of the stand-in for the NeoForge loader.
package net.neoforged.neoforge.event.tick;

import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

/** Posted before (Pre) and after (Post) a player ticks. */
public abstract class PlayerTickEvent extends PlayerEvent {
    protected PlayerTickEvent(Player player) {
        super(player);
    }

    public static class Pre extends PlayerTickEvent {
        public Pre(Player player) { super(player); }
    }

    public static class Post extends PlayerTickEvent {
        public Post(Player player) { super(player); }
    }
}

package io.github.branelia.lantea.server.people;

import io.github.branelia.lantea.entity.people.Folk;

import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

/** Remembers when each player last arrived in the world of a people. */
public final class Arrivals {

    private Arrivals() {}

    /** Records the arrival time when a player enters a people's world. */
    public static void onChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        Peoples.of(event.getTo()).ifPresent(folk -> {
            Player player = event.getEntity();
            player.getPersistentData().putLong(key(folk), player.level().getGameTime());
        });
    }

    /** Did they arrive in this people's world within the last half of its rhythm? */
    public static boolean cameLately(Player player, Folk folk) {
        String key = key(folk);
        if (!player.getPersistentData().contains(key)) {
            return false;
        }
        // A negative gap counts as not lately. With a rhythm of 24000 ticks, only arrivals within
        // the last 12000 ticks count, and an odd length rounds down.
        long since = player.level().getGameTime() - player.getPersistentData().getLong(key);
        return since >= 0 && since < folk.rhythm().length() / 2;
    }

    private static String key(Folk folk) {
        // Only the path of the world is used, so two worlds with the same path in different
        // namespaces share one key.
        return "lantea:came_to_" + folk.world().location().getPath();
    }
}

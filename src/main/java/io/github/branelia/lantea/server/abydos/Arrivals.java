package io.github.branelia.lantea.server.abydos;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

/**
 * When each player last came to Abydos, which decides whether a townsman may speak of the
 * stranger at all.
 *
 * It is kept on the player's persistent data. Only the latest arrival is kept.
 */
public final class Arrivals
{
    /** The key of the arrival time in the player's persistent data. */
    private static final String CAME = "lantea:came_to_abydos";

    /** How many ticks of game time a stranger is still news in the sand. */
    private static final long LATELY = 18_000L;

    private Arrivals() {}

    /**
     * When a player steps into Abydos, records the game time as a new arrival.
     */
    public static void onChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event)
    {
        // Arrivals are recorded only on entering Abydos; leaving changes nothing, so the last
        // arrival time still stands while the player is away.
        if (!event.getTo().equals(AbydosSites.ABYDOS)) return;

        Player player = event.getEntity();
        CompoundTag data = player.getPersistentData();
        // This overwrites any earlier arrival, so only the latest one is kept.
        data.m_128356_(CAME, player.m_9236_().m_46467_());
    }

    /**
     * Whether this player came to Abydos recently enough for a townsman to know it.
     *
     * A player who has never come reads false, as does one whose recorded arrival lies in
     * the future of the level's clock.
     */
    public static boolean cameLately(Player player)
    {
        CompoundTag data = player.getPersistentData();
        if (!data.m_128441_(CAME)) return false;

        // A negative result means the recorded arrival lies ahead of the level's clock, and it
        // reads false. An arrival at 1000 reads true up to 18999 and false from 19000.
        long since = player.m_9236_().m_46467_() - data.m_128454_(CAME);
        return since >= 0 && since < LATELY;
    }
}

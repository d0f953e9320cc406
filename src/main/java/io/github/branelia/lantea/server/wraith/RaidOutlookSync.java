/*
 * Once a second, sends each connected player the raid outlook for the world they are in, but only
 * when it differs from what they were last sent. A static map keyed by player UUID holds that last
 * value; logging out drops a player's entry, and server start clears the map, so a returning
 * player or a new server run gets the outlook sent afresh.
 */
package io.github.branelia.lantea.server.wraith;

import io.github.branelia.lantea.core.wraith.RaidOutlook;
import io.github.branelia.lantea.network.LanteaNetwork;
import io.github.branelia.lantea.network.packet.RaidOutlookS2C;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStartingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Sends each player the raid outlook for their world whenever it changes.
 */
@EventBusSubscriber(modid = "lantea")
public final class RaidOutlookSync {

    /** What each player was last told, so they are sent it when it changes and not before. */
    private static final Map<UUID, RaidOutlook> TOLD = new HashMap<>();

    private RaidOutlookSync() {}

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        MinecraftServer server = event.getServer();
        // Runs on ticks 10, 30, 50 and so on.
        if (server.getTickCount() % 20 != 10) return;

        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            if (player.connection == null
                    || player.connection.getConnection().channel() == null
                    || !player.connection.hasChannel(RaidOutlookS2C.TYPE)) {
                continue;            // the client cannot receive the packet
            }
            RaidOutlook outlook = RaidCalendar.outlook(player.serverLevel());
            // put returns the previous value, null for a player not yet told, so a first outlook
            // is always sent; values are compared by reference.
            if (TOLD.put(player.getUUID(), outlook) != outlook) {
                // Only the ordinal travels, so the client must read it against the same constant
                // order.
                LanteaNetwork.sendTo(player, new RaidOutlookS2C(outlook.ordinal()));
            }
        }
    }

    @SubscribeEvent
    public static void onLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        TOLD.remove(event.getEntity().getUUID());
    }

    @SubscribeEvent
    public static void onServerStarting(ServerStartingEvent event) {
        TOLD.clear();
    }
}

package io.github.branelia.lantea.server.galaxy;

import io.github.branelia.lantea.network.LanteaNetwork;
import io.github.branelia.lantea.network.packet.GalaxyHereS2C;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.event.OnDatapackSyncEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

/**
 * Tells each player's client the galaxy codes of the galaxy it is in: on joining (the datapack
 * sync), after a reload, on changing dimension and on respawning.
 */
public final class GalaxyHereSync {

    private GalaxyHereSync() {}

    public static void onDatapackSync(OnDatapackSyncEvent event) {
        // A joining player comes alone; a reload syncs everyone.
        if (event.getPlayer() != null) {
            tell(event.getPlayer());
        } else {
            event.getPlayerList().getPlayers().forEach(GalaxyHereSync::tell);
        }
    }

    public static void onChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) tell(player);
    }

    public static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) tell(player);
    }

    private static void tell(ServerPlayer player) {
        // Fake players have no client to tell.
        if (player instanceof FakePlayer) return;
        String dimension = player.level().dimension().location().toString();
        LanteaNetwork.sendTo(player, new GalaxyHereS2C(GalaxyLoader.current().galaxyOf(dimension).codes()));
    }
}

package io.github.branelia.lantea.server.transit;

import io.github.branelia.lantea.jumper.JumperGate;
import io.github.branelia.lantea.server.LanteaServerServices;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

/**
 * Whether a player is currently held in transit, and a guard that ignores their packets while they are.
 */
public final class InTransit {

    private InTransit() {}

    /**
     * Only server players can be held, so on the client this is always false. Without server
     * services, a player not aboard a jumper counts as not held.
     */
    public static boolean held(Player player) {
        if (player instanceof ServerPlayer server) {
            // Riding inside a jumper passing through a gate counts as held.
            if (JumperGate.aboardInside(server)) {
                return true;
            }
            return LanteaServerServices.get(server.server)
                    .map(services -> services.transit().holds(server))
                    .orElse(false);
        }
        return false;
    }

    /**
     * Packets from a held player are dropped silently; the wrapped handler is not called and
     * nothing is sent back.
     */
    public static <T extends CustomPacketPayload> IPayloadHandler<T> unlessInTransit(IPayloadHandler<T> handler) {
        return (payload, context) -> {
            if (!held(context.player())) {
                handler.handle(payload, context);
            }
        };
    }
}

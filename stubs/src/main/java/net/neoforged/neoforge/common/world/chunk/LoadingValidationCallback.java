// Part of the stand-in for the NeoForge loader.
package net.neoforged.neoforge.common.world.chunk;

import net.minecraft.server.level.ServerLevel;

/** Called when a level loads with the tickets a controller had saved, to drop the ones no longer wanted. */
@FunctionalInterface
public interface LoadingValidationCallback {
    void validateTickets(ServerLevel level, TicketHelper ticketHelper);
}

// Part of the stand-in for the NeoForge loader.
package net.neoforged.neoforge.common.world.chunk;

import it.unimi.dsi.fastutil.longs.LongSet;

/** The chunks (as packed chunk positions) one owner keeps loaded, without and with ticking. */
public record TicketSet(LongSet nonTicking, LongSet ticking) {
}

// Part of the stand-in for the NeoForge loader.
package net.neoforged.neoforge.common.world.chunk;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

/** The tickets one controller holds in one level, handed to its validation callback to drop unwanted ones. */
public class TicketHelper {
    private final TicketController controller;
    private final ServerLevel level;
    private final Map<BlockPos, TicketSet> blockTickets = new HashMap<>();
    private final Map<UUID, TicketSet> entityTickets = new HashMap<>();

    public TicketHelper(TicketController controller, ServerLevel level) {
        this.controller = controller;
        this.level = level;
        controller.ownersIn(level).forEach((owner, set) -> {
            if (owner instanceof BlockPos pos) blockTickets.put(pos, set);
            else if (owner instanceof UUID uuid) entityTickets.put(uuid, set);
        });
    }

    public Map<BlockPos, TicketSet> getBlockTickets() { return Collections.unmodifiableMap(new HashMap<>(blockTickets)); }

    public Map<UUID, TicketSet> getEntityTickets() { return Collections.unmodifiableMap(new HashMap<>(entityTickets)); }

    public void removeTicket(BlockPos owner, long chunk, boolean ticking) { controller.remove(level, owner, chunk, ticking); }

    public void removeTicket(UUID owner, long chunk, boolean ticking) { controller.remove(level, owner, chunk, ticking); }

    public void removeAllTickets(BlockPos owner) {
        blockTickets.remove(owner);
        controller.removeAll(level, owner);
    }

    public void removeAllTickets(UUID owner) {
        entityTickets.remove(owner);
        controller.removeAll(level, owner);
    }
}

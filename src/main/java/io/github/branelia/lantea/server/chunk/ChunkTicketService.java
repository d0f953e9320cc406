/*
 * Keeps chunks around registered gates loaded on behalf of connections, through one NeoForge
 * ticket controller that onRegisterTicketControllers must register. hold resolves the gate's
 * location and level, forces each chunk in the span with the gate position as ticket owner, and
 * records it under the connection. release removes that record and unforces only the chunks no
 * other connection still lists. The held map is the shared state that release, heldElsewhere and
 * heldChunks read, while dropPersistedTickets clears tickets saved by an earlier run when the
 * controller hands them over.
 */
package io.github.branelia.lantea.server.chunk;

import com.mojang.logging.LogUtils;

import io.github.branelia.lantea.core.chunk.ChunkKey;
import io.github.branelia.lantea.core.chunk.ChunkSpan;
import io.github.branelia.lantea.core.connection.ConnectionId;
import io.github.branelia.lantea.core.id.GateId;
import io.github.branelia.lantea.core.model.GateLocation;
import io.github.branelia.lantea.core.model.GateRecord;
import io.github.branelia.lantea.core.registry.GateRegistry;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.IntSupplier;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.neoforged.neoforge.common.world.chunk.RegisterTicketControllersEvent;
import net.neoforged.neoforge.common.world.chunk.TicketController;
import net.neoforged.neoforge.common.world.chunk.TicketHelper;

import org.slf4j.Logger;

public final class ChunkTicketService implements GateChunkLoader {

    /** Whether forced chunks are also ticked, not only kept loaded. */
    private static final boolean FORCE_BLOCK_TICKS = false;

    /**
     * The controller names its tickets under this id, and dropPersistedTickets is passed as the
     * callback that receives this controller's saved tickets.
     */
    private static final TicketController TICKETS = new TicketController(
            ResourceLocation.fromNamespaceAndPath("lantea", "gates"),
            ChunkTicketService::dropPersistedTickets);

    public static void onRegisterTicketControllers(
            RegisterTicketControllersEvent event) {
        event.register(TICKETS);
    }

    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Record equality over level, owner and chunk is what heldElsewhere matches on, so two
     * connections holding the same gate produce equal entries.
     */
    private record Held(ServerLevel level, BlockPos owner, ChunkKey chunk) {
    }

    private final MinecraftServer server;
    private final GateRegistry registry;
    private final IntSupplier radiusBlocks;
    private final IntSupplier powerRadiusBlocks;

    /** Chunks forced for each connection, in insertion order. */
    private final Map<ConnectionId, List<Held>> held = new LinkedHashMap<>();

    public ChunkTicketService(MinecraftServer server, GateRegistry registry,
                              IntSupplier radiusBlocks, IntSupplier powerRadiusBlocks) {
        this.server = Objects.requireNonNull(server, "server");
        this.registry = Objects.requireNonNull(registry, "registry");
        this.radiusBlocks = Objects.requireNonNull(radiusBlocks, "radiusBlocks");
        this.powerRadiusBlocks = Objects.requireNonNull(powerRadiusBlocks, "powerRadiusBlocks");
    }

    @Override
    public void hold(ConnectionId connection, GateId gate) {
        hold(connection, gate, radiusBlocks.getAsInt());
    }

    @Override
    public void holdPowerSources(ConnectionId connection, GateId gate) {
        // The power radius never narrows the area: a normal radius of 32 with a power radius of 16
        // still holds 32.
        hold(connection, gate, Math.max(radiusBlocks.getAsInt(), powerRadiusBlocks.getAsInt()));
    }

    private void hold(ConnectionId connection, GateId gate, int radius) {
        Optional<GateRecord> record = registry.byId(gate);
        if (record.isEmpty()) {
            LOGGER.warn("Cannot hold chunks for gate {}: it is not in the registry", gate);
            return;
        }
        GateLocation location = record.get().location();
        ServerLevel level = level(location.dimension());
        if (level == null) {
            LOGGER.warn("Cannot hold chunks for gate {}: this server has no dimension {}",
                    gate, location.dimension());
            return;
        }

        BlockPos owner = new BlockPos(location.x(), location.y(), location.z());
        // A second hold on the same connection appends again, so the list may contain duplicates;
        // release unforces each entry and tolerates that.
        List<Held> chunks = held.computeIfAbsent(connection, id -> new ArrayList<>());
        int forced = 0;

        for (ChunkKey chunk : ChunkSpan.around(location, radius)) {
            // Every chunk is recorded, even one whose ticket already exists for another
            // connection, so release can tell whether the ticket is still needed.
            chunks.add(new Held(level, owner, chunk));
            // The ticket is keyed by the gate position as owner, so holds for different gates on
            // the same chunk add separate tickets.
            if (TICKETS.forceChunk(level, owner, chunk.x(), chunk.z(), true, FORCE_BLOCK_TICKS)) {
                forced++;
            }
        }
        LOGGER.debug("Connection {} holds {} chunk(s) for gate {}", connection, forced, gate);
    }

    @Override
    public void release(ConnectionId connection) {
        // Removing the list first matters: heldElsewhere must see only other connections,
        // otherwise every chunk would look held and none would be released.
        List<Held> chunks = held.remove(connection);
        if (chunks == null || chunks.isEmpty()) {
            return;
        }
        for (Held chunk : chunks) {
            // Only an equal entry (same level, gate owner and chunk) keeps the ticket; another
            // gate's hold on that chunk has its own ticket and does not.
            if (heldElsewhere(chunk)) {
                continue;
            }
            TICKETS.forceChunk(chunk.level(), chunk.owner(),
                    chunk.chunk().x(), chunk.chunk().z(), false, FORCE_BLOCK_TICKS);
        }
        LOGGER.debug("Connection {} released {} chunk(s)", connection, chunks.size());
    }

    private boolean heldElsewhere(Held chunk) {
        // Scans every recorded list for each released chunk, so release costs grow with the total
        // number of held entries.
        return held.values().stream().anyMatch(list -> list.contains(chunk));
    }

    /** How many distinct chunks this server is currently forcing for gates. */
    public int heldChunks() {
        // Distinct on dimension and chunk position, ignoring owner: two connections each holding
        // the same 9 chunks report 9, not 18.
        return (int) held.values().stream()
                .flatMap(List::stream)
                .map(chunk -> Map.entry(chunk.level().dimension(), chunk.chunk()))
                .distinct()
                .count();
    }

    /**
     * Receives the block tickets saved by a previous run and drops them all: no connection
     * survives a restart, so none of them has a holder any more.
     */
    public static void dropPersistedTickets(ServerLevel level, TicketHelper helper) {
        // Copies the owners before removing tickets, so the loop does not iterate a key set that
        // removal may change.
        Set<BlockPos> owners = Set.copyOf(helper.getBlockTickets().keySet());
        if (owners.isEmpty()) {
            return;
        }
        LOGGER.info("Dropping chunk tickets left by {} gate(s) in {}", owners.size(),
                level.dimension().location());
        for (BlockPos owner : owners) {
            helper.removeAllTickets(owner);
        }
    }

    @Nullable
    private ServerLevel level(String dimension) {
        // A malformed dimension string parses to null and yields no level, which makes hold log a
        // warning and skip the gate.
        ResourceLocation id = ResourceLocation.tryParse(dimension);
        return id == null ? null : server.getLevel(ResourceKey.create(Registries.DIMENSION, id));
    }
}

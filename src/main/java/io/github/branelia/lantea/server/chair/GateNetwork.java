/*
 * Builds the chair's gate-network map for one player. It covers every assembled gate in a
 * reachable dimension, with no filter for which gates the player has seen, sorted same-dimension
 * first, then by distance from the chair, and capped at GateNetworkS2C.MOST, along with the list
 * of starred worlds. A gate whose controller is loaded reports live state, the far end of its
 * connection and its current feed, and that feed is stored in RememberedFeeds. An unloaded gate
 * reports its remembered feed, or ASLEEP. When energy is required and nothing is remembered, a
 * temporary chunk ticket is placed around the gate, throttled per gate through the shared WOKEN
 * map.
 */
package io.github.branelia.lantea.server.chair;

import io.github.branelia.lantea.blockentity.ControlChairBlockEntity;
import io.github.branelia.lantea.config.LanteaConfig;
import io.github.branelia.lantea.core.chair.PlanetarySystems;
import io.github.branelia.lantea.core.connection.GateConnection;
import io.github.branelia.lantea.core.energy.GateFeed;
import io.github.branelia.lantea.core.galaxy.Planet;
import io.github.branelia.lantea.core.id.AddressCodec;
import io.github.branelia.lantea.core.id.GateId;
import io.github.branelia.lantea.core.model.GateLocation;
import io.github.branelia.lantea.core.model.GateRecord;
import io.github.branelia.lantea.network.LanteaNetwork;
import io.github.branelia.lantea.network.packet.GateNetworkS2C;
import io.github.branelia.lantea.server.LanteaServerServices;
import io.github.branelia.lantea.server.energy.GateFeeds;
import io.github.branelia.lantea.server.energy.RememberedFeeds;
import io.github.branelia.lantea.server.galaxy.PlanetLoader;
import io.github.branelia.lantea.server.gate.GateController;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.phys.Vec3;

/**
 * Fills the chair's map with every assembled gate the chart reaches, live where its controller
 * is loaded, from the remembered last feed where it is not. A gate with nothing remembered gets
 * a forced chunk load, at most once a minute.
 */
public final class GateNetwork {
    /** Ticket for waking a gate's chunks; expires after 200 ticks. */
    private static final TicketType<ChunkPos>
            WAKE =
            TicketType.create(
                    "lantea_gate_wake",
                    Comparator.comparingLong(ChunkPos::toLong),
                    200);

    /** Chunk radius of a wake ticket. */
    private static final int WAKE_RADIUS = 2;

    /** At most one forced load per gate per minute. */
    private static final long WAKE_AGAIN_MILLIS = 60_000;

    /**
     * Wall-clock milliseconds of the last wake per gate, shared by every player and thread.
     * Entries are only written here, one per gate woken.
     */
    private static final Map<GateId, Long> WOKEN =
            new ConcurrentHashMap<>();

    private GateNetwork() {}

    public static void send(ServerPlayer player, ControlChairBlockEntity chair) {
        if (!chair.networkShown()) {
            return; // map not shown: do no work for it
        }
        LanteaServerServices.get(player.server)
                .ifPresent(
                        services -> {
                            // Called for its side effect only.
                            services.gates();
                            // The player's level, not the chair's, decides which gates count as
                            // local. The chair's axis is the point distances are measured from.
                            String here = player.serverLevel().dimension().location().toString();
                            Vec3 at = chair.axis();
                            List<GateRecord> records = new ArrayList<>();
                            for (GateRecord record : services.registry().all()) {
                                if (record.assembled()
                                        && PlanetLoader
                                                .reachable(record.location().dimension())) {
                                    records.add(record);
                                }
                            }
                            // Same-dimension gates come first, then gates in ascending squared
                            // distance from the chair's axis to each gate's centred point,
                            // compared across dimensions too.
                            records.sort(
                                    Comparator
                                            .<GateRecord, Boolean>comparing(
                                                    record ->
                                                            !record.location()
                                                                    .dimension()
                                                                    .equals(here))
                                            .thenComparingDouble(
                                                    record ->
                                                            distanceSquared(
                                                                    at, record.location())));
                            List<GateNetworkS2C.Gate> gates = new ArrayList<>();
                            for (GateRecord record : records) {
                                if (gates.size() >= GateNetworkS2C.MOST) {
                                    break;
                                }
                                gates.add(gate(player.server, services, record, here, at));
                            }
                            // records.size() counts every reachable assembled gate, so the second
                            // field is how many were cut off by the cap.
                            LanteaNetwork.sendTo(
                                    player,
                                    new GateNetworkS2C(
                                            gates, records.size() - gates.size(), worlds()));
                        });
    }

    /** The charted system number of the chair's home star, or 0. */
    public static int home(ControlChairBlockEntity chair) {
        // A chair that is not placed in a level has no home system and reports 0.
        if (chair.getLevel() == null) {
            return 0;
        }
        String dimension = chair.getLevel().dimension().location().toString();
        // 0 also covers a dimension with no planet, a planet with no star, and a star that is not
        // charted.
        return PlanetLoader.current()
                .byDimension(dimension)
                .flatMap(Planet::star)
                .map(star -> PlanetarySystems.charted(star).orElse(0))
                .orElse(0);
    }

    /** Every planet that sits under a star, by its short name. */
    private static List<GateNetworkS2C.World> worlds() {
        List<GateNetworkS2C.World> worlds = new ArrayList<>();
        for (Planet planet :
                PlanetLoader.current().all()) {
            // Strips the namespace, so "a:b" becomes "b". An id without a colon is kept whole
            // because indexOf returns -1.
            String name = planet.id().substring(planet.id().indexOf(':') + 1);
            planet.star()
                    .ifPresent(
                            star ->
                                    worlds.add(
                                            new GateNetworkS2C.World(
                                                    name, planet.dimension(), star)));
        }
        return worlds;
    }

    private static GateNetworkS2C.Gate gate(
            MinecraftServer server,
            LanteaServerServices services,
            GateRecord record,
            String here,
            Vec3 chair) {
        GateLocation location = record.location();
        // Each gate's address is written in its own record's glyph set, unlike the console list,
        // which uses the dialing gate's set for every address.
        String address =
                AddressCodec.format(
                        services.dialing().written(record, record.address().glyphSet()));
        // Off-world gates get -1, and same-dimension gates get rounded blocks from the chair.
        int distance =
                location.dimension().equals(here)
                        ? (int) Math.round(Math.sqrt(distanceSquared(chair, location)))
                        : -1;
        Optional<GateController> controller = services.controller(record.id());
        if (controller.isEmpty()) {
            // Without energy rules, every unloaded gate reports FREE and is never woken. Otherwise
            // only a gate with no remembered feed triggers a wake.
            Optional<GateFeed> remembered =
                    LanteaConfig.energyRequired()
                            ? RememberedFeeds.of(server).recall(record.id())
                            : Optional.of(GateFeed.FREE);
            if (remembered.isEmpty()) {
                wake(server, record); // nothing remembered yet: load it so it reports later
            }
            GateFeed feed =
                    remembered.orElse(GateFeed.ASLEEP);
            // An unloaded gate sends blank state, remote address and remote dimension, and is
            // never marked outgoing.
            return new GateNetworkS2C.Gate(
                    address,
                    location.dimension(),
                    distance,
                    "",
                    "",
                    "",
                    false,
                    feed.kind(),
                    feed.stored(),
                    feed.capacity());
        }
        String remote = "";
        String remoteDimension = "";
        boolean outgoing = false;
        Optional<GateConnection> connection = services.connections().involving(record.id());
        if (connection.isPresent()) {
            // outgoing is true when this gate is the connection's source, and the far end is
            // whichever id is not this gate.
            outgoing = connection.get().source().equals(record.id());
            GateId other =
                    outgoing ? connection.get().destination() : connection.get().source();
            Optional<GateRecord> found = services.registry().byId(other);
            // A far gate missing from the registry shows a blank address and dimension.
            remote =
                    found.map(far -> AddressCodec.format(
                                    services.dialing().written(far, far.address().glyphSet())))
                            .orElse("");
            remoteDimension = found.map(far -> far.location().dimension()).orElse("");
        }
        // The live feed is stored on each send, so the remembered value is the last one read while
        // the gate was loaded.
        GateFeed feed =
                GateFeeds.first(services, record.id());
        RememberedFeeds.of(server).remember(record.id(), feed);
        return new GateNetworkS2C.Gate(
                address,
                location.dimension(),
                distance,
                controller.get().state().name(),
                remote,
                remoteDimension,
                outgoing,
                feed.kind(),
                feed.stored(),
                feed.capacity());
    }

    /**
     * Force-loads the chunks around a gate, at most once a minute per gate.
     */
    private static void wake(
            MinecraftServer server,
            GateRecord record) {
        // The throttle uses wall-clock time, so it counts real minutes even when server ticks lag.
        long now = System.currentTimeMillis();
        Long last = WOKEN.get(record.id());
        if (last != null && now - last < WAKE_AGAIN_MILLIS) {
            return;
        }
        // An unparseable dimension, or one the server has no level for, returns before a time is
        // recorded, so it is tried again on the next send.
        ResourceLocation dimension =
                ResourceLocation.tryParse(
                        record.location().dimension());
        ServerLevel level =
                dimension == null
                        ? null
                        : server.getLevel(
                                ResourceKey.create(
                                        Registries.DIMENSION,
                                        dimension));
        if (level == null) {
            return;
        }
        // The time is recorded before the ticket is added, so sends within the next minute skip
        // this gate even while its chunks are still loading.
        WOKEN.put(record.id(), now);
        ChunkPos chunk =
                new ChunkPos(
                        new BlockPos(
                                record.location().x(), record.location().y(), record.location().z()));
        // The gate's own chunk is both the ticket's centre and its value, which the ticket type
        // orders by packed long.
        level.getChunkSource()
                .addRegionTicket(WAKE, chunk, WAKE_RADIUS, chunk);
    }

    /**
     * Same reference point as ChairGates.within: half a block in and 3.5 blocks up from the stored
     * gate position.
     */
    private static double distanceSquared(Vec3 chair, GateLocation gate) {
        return chair.distanceToSqr(gate.x() + 0.5, gate.y() + 3.5, gate.z() + 0.5);
    }
}

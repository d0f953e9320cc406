package io.github.branelia.lantea.server;

import io.github.branelia.lantea.blockentity.StargateControllerBlockEntity;
import io.github.branelia.lantea.config.LanteaConfig;
import io.github.branelia.lantea.core.galaxy.PlanetAddresses;
import io.github.branelia.lantea.core.id.GateId;
import io.github.branelia.lantea.core.shield.ShieldPower;
import io.github.branelia.lantea.core.util.RandomSource;
import io.github.branelia.lantea.server.chair.ChairGateLinks;
import io.github.branelia.lantea.server.chunk.ChunkTicketService;
import io.github.branelia.lantea.server.connection.ConnectionManager;
import io.github.branelia.lantea.server.dial.DhdService;
import io.github.branelia.lantea.server.dial.ServerDialService;
import io.github.branelia.lantea.server.dial.ShieldHold;
import io.github.branelia.lantea.server.energy.CabledGatePower;
import io.github.branelia.lantea.server.energy.CapacitorGatePower;
import io.github.branelia.lantea.server.energy.DhdGatePower;
import io.github.branelia.lantea.server.energy.DialEnergyMeter;
import io.github.branelia.lantea.server.energy.GateCapacitors;
import io.github.branelia.lantea.server.energy.ZpmHubs;
import io.github.branelia.lantea.server.galaxy.GalaxyLoader;
import io.github.branelia.lantea.server.galaxy.PlanetGates;
import io.github.branelia.lantea.server.galaxy.PlanetLoader;
import io.github.branelia.lantea.server.gate.GateController;
import io.github.branelia.lantea.server.gate.GateHost;
import io.github.branelia.lantea.server.registry.GateLifecycleService;
import io.github.branelia.lantea.server.registry.PersistentGateRegistry;
import io.github.branelia.lantea.server.transit.KawooshHazard;
import io.github.branelia.lantea.server.transit.TransitService;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.server.MinecraftServer;

/**
 * The mod's services for one running server: the persistent registry, the loaded gate
 * controllers, the gate lifecycle that creates identities, the dialing service and the
 * travellers in flight. Constructed when a server starts and torn down when it stops.
 */
public final class LanteaServerServices {

    private static volatile LanteaServerServices current;

    private final MinecraftServer server;
    /**
     * The bound is exclusive and must be positive, or ThreadLocalRandom throws
     * IllegalArgumentException.
     */
    private final RandomSource random = bound -> ThreadLocalRandom.current().nextInt(bound);

    /** How often, in ticks, the feeds of every loaded gate are remembered. */
    private static final long REMEMBER_FEEDS_TICKS = 40L;

    private final Map<GateId, GateController> loadedGates = new LinkedHashMap<>();

    private PersistentGateRegistry registry;
    private GateLifecycleService gates;
    private ServerDialService dialing;
    private ConnectionManager connections;
    private ChunkTicketService chunkTickets;
    private DhdService dhd;
    private TransitService transit;
    private KawooshHazard kawoosh;
    private DialEnergyMeter power;
    private ChairGateLinks chairLinks;
    private ZpmHubs hubs;
    /** The tick whose work is settled; spends stamped after it land on the next tick. */
    private long settledTick = Long.MIN_VALUE;

    /** Decides when a raised shield can no longer be held up. */
    private final ShieldHold shieldHold = new ShieldHold();

    /**
     * Headroom added to a gate's cable demand while it holds a wormhole to another galaxy open.
     */
    private static final long CABLE_ROOM = 64L;

    private LanteaServerServices(MinecraftServer server) {
        this.server = Objects.requireNonNull(server, "server");
    }

    public static void start(MinecraftServer server) {
        // Replaces any previous instance outright; its loaded gates and connections are not closed
        // here.
        current = new LanteaServerServices(server);
    }

    public static void stop() {
        current = null;
    }

    public static Optional<LanteaServerServices> get(MinecraftServer server) {
        LanteaServerServices services = current;
        // The server is compared by identity, so services left from an earlier server are never
        // handed to a new one.
        return services != null && services.server == server ? Optional.of(services) : Optional.empty();
    }

    public PersistentGateRegistry registry() {
        if (registry == null) {
            registry = PersistentGateRegistry.get(server);
        }
        return registry;
    }

    public GateLifecycleService gates() {
        if (gates == null) {
            // Built once, on the first call. Later changes to the planet list or config are not
            // applied to it.
            gates = new GateLifecycleService(registry(), random);
            gates.completeAddresses();
            // Planet addresses follow the world's seed.
            gates.reservePlanetGates(PlanetLoader.current().all().stream()
                    .map(planet -> PlanetAddresses.forWorld(planet, server.getWorldData().worldGenOptions().seed(),
                            LanteaConfig.planetAddressesRandom()))
                    .toList(), planet -> PlanetGates.location(server, planet));
        }
        return gates;
    }

    public ServerDialService dialing() {
        if (dialing == null) {
            dialing = new ServerDialService(registry(), power(), GalaxyLoader::current);
        }
        return dialing;
    }

    /** The energy decisions the Stargate dials with. */
    public DialEnergyMeter power() {
        if (power == null) {
            // The gate's energy sources, read by gate id.
            DhdGatePower sources = new DhdGatePower(registry(), this::dhd, LanteaConfig::energyCosts,
                    LanteaConfig::energyRequired, gate -> dhd().powerCrystals(gate),
                    chairLinks()::feeds, hubs()::feeds, GalaxyLoader::current,
                    this::powerNodes, (gate, eu) -> nodeHost(gate)
                            .ifPresent(host -> host.chargePowerNodes(eu)));
            // Cabled energy buffers sit on top of those sources, and capacitors on top of both.
            CabledGatePower cabled = new CabledGatePower(sources,
                    id -> controller(id).flatMap(gate -> gate.host().energyBuffer()), this::tickCount);
            power = new DialEnergyMeter(new CapacitorGatePower(cabled, sources, () -> GateCapacitors.of(server),
                    this::adapterFeeds, this::startsFull), () -> List.copyOf(loadedGates.values()),
                    LanteaConfig::timings, () -> LanteaConfig.connectionPolicy().establishTicks());
        }
        return power;
    }

    /**
     * The tick to stamp on a spend: the next tick once the current one is settled.
     */
    public long spendingTick() {
        long now = server.getTickCount();
        // Once tick() has stamped the current count as settled, spends land on the next tick. With
        // settledTick at 100, a spend at count 100 is stamped 101, and one at count 101 is stamped
        // 101. Before the first tick, settledTick is Long.MIN_VALUE, so spends keep the current
        // count.
        return settledTick >= now ? now + 1 : now;
    }

    /**
     * What a gate's cable must carry: the room left in its capacitors, plus, while it holds a
     * wormhole to another galaxy open, the sustain cost due and some headroom.
     */
    public long cableDemand(GateController gate, long now) {
        var gateId = gate.gateId();
        DialEnergyMeter meter = power();
        long room = meter.capacitors().map(capacitors -> capacitors.room(gateId)).orElse(0L);
        // Only the gate that dialled out pays; a gate on the receiving end of a connection gets no
        // holding demand.
        GateId destination = connections().involving(gateId)
                .filter(connection -> connection.source().equals(gateId))
                .map(io.github.branelia.lantea.core.connection.GateConnection::destination)
                .orElse(null);
        // Only another galaxy's wormhole holds the cable open.
        long holding = destination != null && meter.otherGalaxy(gateId, destination)
                ? connections().sustainDue(gateId, now) + CABLE_ROOM : 0L;
        return room + holding;
    }

    /** The gate feeds of the ZPM adapters cabled to a gate's controller block. */
    private java.util.List<DhdGatePower.Feed> adapterFeeds(GateId gateId) {
        // Hosts that are not controller blocks, or have no level yet, give an empty list rather
        // than failing.
        return nodeHost(gateId).filter(host -> host.getLevel() != null)
                .map(host -> io.github.branelia.lantea.energy.PowerCableNetwork.joinedTo(
                        host.getLevel(), host.getBlockPos()))
                .map(blocks -> blocks.stream()
                        .filter(io.github.branelia.lantea.blockentity.ZpmAdapterBlockEntity.class::isInstance)
                        .map(io.github.branelia.lantea.blockentity.ZpmAdapterBlockEntity.class::cast)
                        .flatMap(adapter -> adapter.gateFeed().stream()).toList())
                .orElse(java.util.List.of());
    }

    /** Heliopolis gates start with full capacitors. */
    private boolean startsFull(GateId gateId) {
        // Compares the dimension by its exact id string. A gate with no registry record does not
        // start full.
        return registry().byId(gateId)
                .map(record -> record.location().dimension().equals("lantea:heliopolis"))
                .orElse(false);
    }

    /** ZPM hubs, resolved through each gate's location. */
    public ZpmHubs hubs() {
        if (hubs == null) {
            hubs = new ZpmHubs(id -> registry().byId(id).map(io.github.branelia.lantea.core.model.GateRecord::location));
        }
        return hubs;
    }

    /** Chair links, resolved through each gate's location. */
    public ChairGateLinks chairLinks() {
        if (chairLinks == null) {
            chairLinks = new ChairGateLinks(id -> registry().byId(id).map(io.github.branelia.lantea.core.model.GateRecord::location));
        }
        return chairLinks;
    }

    public ChunkTicketService chunkTickets() {
        if (chunkTickets == null) {
            chunkTickets = new ChunkTicketService(server, registry(), LanteaConfig::chunkRadiusBlocks,
                    LanteaConfig::dhdLinkRange);
        }
        return chunkTickets;
    }

    public DhdService dhd() {
        if (dhd == null) {
            dhd = new DhdService(registry(), this::controller, dialing(), LanteaConfig::dhdLinkRange, power());
        }
        return dhd;
    }

    public ConnectionManager connections() {
        if (connections == null) {
            connections = new ConnectionManager(LanteaConfig::connectionPolicy, this::controller, chunkTickets(),
                    power(), (source, plan) -> dialing().route(source, plan.address()));
        }
        return connections;
    }

    public TransitService transit() {
        if (transit == null) {
            // Gets its own snapshot of the loaded gates on each call, so it never iterates the
            // live map.
            transit = new TransitService(() -> List.copyOf(loadedGates.values()), this::controller, connections(),
                    LanteaConfig::transitCooldownTicks, LanteaConfig::transitTravelTicks, LanteaConfig::instantTravel,
                    power()::holdsOpen, LanteaConfig::transitAutoCloseTicks, LanteaConfig::transitRadarRadius);
            transit.onShieldStruck((gate, hit, sound) -> controller(gate).map(GateController::host)
                    .filter(StargateControllerBlockEntity.class::isInstance)
                    .map(StargateControllerBlockEntity.class::cast)
                    .ifPresent(host -> {
                        // The shield takes precedence over the iris. A hit on a raised shield also
                        // wears it through the DHD, while a shut iris only plays the strike.
                        if (host.shieldUp()) {
                            dhd().wearShield(gate, hit);
                            host.shieldStruck(sound);
                        } else if (host.irisShut()) {
                            host.irisStruck(sound);
                        }
                    }));
        }
        return transit;
    }

    public KawooshHazard kawoosh() {
        if (kawoosh == null) {
            kawoosh = new KawooshHazard(() -> List.copyOf(loadedGates.values()),
                    LanteaConfig::kawooshDestroysBlocks, LanteaConfig::kawooshKillsEntities);
        }
        return kawoosh;
    }

    // -- loaded gates --------------------------------------------------------

    public GateController attach(GateHost host) {
        // Precondition: the host already has an identity. A second attach with the same id
        // replaces the earlier controller in the map.
        GateId gateId = Objects.requireNonNull(host.gateId(), "a gate must have an identity before it is attached");
        GateController controller = new GateController(host, LanteaConfig.timings(),
                LanteaConfig.connectionPolicy(), connections());
        loadedGates.put(gateId, controller);
        return controller;
    }

    public void detach(GateId gateId) {
        // Removed before its connections are released, so controller() no longer finds this gate
        // while they close.
        loadedGates.remove(gateId);
        // End every connection on this gate, with the reason that says why.
        connections().releaseInvolving(gateId, io.github.branelia.lantea.core.connection.CloseReason.ENDPOINT_LOST,
                tickCount());
    }

    /**
     * Drop every transient relationship at shutdown: jumper passengers, players in transit and
     * every open connection.
     */
    public void shutdown() {
        // Jumper passengers and players in transit are dropped before the connections close with
        // SERVER_STOPPING.
        io.github.branelia.lantea.jumper.JumperGate.loseEveryone();
        transit().loseEveryone(server.getPlayerList().getPlayers());
        connections().closeAll(io.github.branelia.lantea.core.connection.CloseReason.SERVER_STOPPING, tickCount());
    }

    public List<GateController> loadedGates() {
        // A snapshot: later attach or detach calls do not change the returned list, and it cannot
        // be modified.
        return List.copyOf(loadedGates.values());
    }

    public Optional<GateController> controller(GateId gateId) {
        return Optional.ofNullable(loadedGates.get(gateId));
    }

    /** The feeds of the power nodes attached to a gate's controller block. */
    public List<io.github.branelia.lantea.server.energy.DhdGatePower.Feed> powerNodes(GateId gateId) {
        // Gates whose host is not a controller block have no power nodes and give an empty list.
        return nodeHost(gateId).map(StargateControllerBlockEntity::powerNodeFeeds).orElse(List.of());
    }

    private Optional<StargateControllerBlockEntity> nodeHost(GateId gateId) {
        return controller(gateId).map(GateController::host)
                .filter(StargateControllerBlockEntity.class::isInstance)
                .map(StargateControllerBlockEntity.class::cast);
    }

    public void tick() {
        long now = server.getTickCount();
        // Set before any gate or bill runs, so every spend made during this tick is stamped for
        // the next one.
        settledTick = now;
        // Gates tick first, before energy and connections.
        // Copy before iterating: ticking a gate may change the loaded gates.
        for (GateController gate : new ArrayList<>(loadedGates.values())) {
            // Each gate's computers tick right after that gate, in the order the gates were
            // attached.
            gate.tick(now);
            io.github.branelia.lantea.server.computer.GateComputers.tick(this, gate, now);
        }
        // Settle energy before connections and transit.
        power().tick(now);
        connections().tick(now);
        kawoosh().tick(now);
        // Once the energy is settled, shields that can no longer be held come down.
        // Gather the falling shields before lowering any of them.
        List<StargateControllerBlockEntity> falling = null;
        for (GateController controller : loadedGates.values()) {
            // Only controller-block hosts with a raised shield are asked; other hosts never lose a
            // shield here.
            if (controller.host() instanceof StargateControllerBlockEntity gate
                    && gate.shieldUp()
                    && shieldHold.falls(gate, controller.gateId(), dhd(),
                            power().draw(controller.gateId(), null, ShieldPower.PER_TICK),
                            now)) {
                // The list is made only when a shield falls, so null means none fall this tick.
                if (falling == null) {
                    falling = new ArrayList<>();
                }
                falling.add(gate);
            }
        }
        if (falling != null) {
            falling.forEach(gate -> gate.setShield(false));
        }
        transit().tick(now);
        io.github.branelia.lantea.server.transit.UnseenTravellers.tick(server);
        for (GateController controller : loadedGates.values()) {
            // After every bill of the tick, each gate's buffer ends its tick.
            controller.host().energyBuffer().ifPresent(io.github.branelia.lantea.core.energy.GateEnergyBuffer::endTick);
        }
        // Periodically remember which feeds power each loaded gate.
        if (now % REMEMBER_FEEDS_TICKS == 0 && !loadedGates.isEmpty()) {
            var remembered = io.github.branelia.lantea.server.energy.RememberedFeeds.of(server);
            // Copy before iterating: remembering may change the loaded gates.
            for (var gate : List.copyOf(loadedGates.keySet())) {
                remembered.remember(gate, io.github.branelia.lantea.server.energy.GateFeeds.first(this, gate));
            }
        }
    }

    public long tickCount() {
        return server.getTickCount();
    }
}

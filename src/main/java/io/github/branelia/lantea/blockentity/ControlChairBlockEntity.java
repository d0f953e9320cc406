package io.github.branelia.lantea.blockentity;

import io.github.branelia.lantea.api.chair.ChairShows;
import io.github.branelia.lantea.block.PowerCableBlock;
import io.github.branelia.lantea.core.chair.ChairCapacitor;
import io.github.branelia.lantea.core.chair.ChairPower;
import io.github.branelia.lantea.core.chair.Elements;
import io.github.branelia.lantea.core.chair.PlanetarySystems;
import io.github.branelia.lantea.core.energy.FairShare;
import io.github.branelia.lantea.energy.EnergyCell;
import io.github.branelia.lantea.energy.PowerSources;
import io.github.branelia.lantea.entity.ControlChairSeat;
import io.github.branelia.lantea.entity.DroneEntity;
import io.github.branelia.lantea.registry.LanteaBlockEntities;
import io.github.branelia.lantea.registry.LanteaEntities;
import io.github.branelia.lantea.server.gene.AncientGenes;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.energy.IEnergyStorage;

/**
 * The control chair. Holds a single energy module and wakes only for a gene carrier.
 */
public class ControlChairBlockEntity extends BlockEntity {

    private final FairShare moduleShare = new FairShare();

    private static final String KEY_MODULE = "Module";
    private static final String KEY_RAISED = "ModuleRaised";
    private static final String KEY_VERSION = "Version";
    private static final int VERSION = 2;
    private static final String KEY_AWAKE = "Awake";
    private static final String KEY_DRAW = "Draw";
    private static final String KEY_MAP = "Map";
    private static final String KEY_MAP_YAW = "MapYaw";
    private static final String KEY_LEFT_YAW = "LeftYaw";
    private static final String KEY_MAP_LEVEL = "MapLevel";
    private static final String KEY_MAP_GALAXY = "MapGalaxy";
    private static final String KEY_MAP_NETWORK = "MapNetwork";
    private static final String KEY_MAP_SYSTEM = "MapSystem";
    private static final String KEY_MAP_HOME = "MapHome";
    private static final String KEY_ATOMS = "Atoms";
    private static final String KEY_ATOM_LEVEL = "AtomLevel";
    private static final String KEY_ATOM_ELEMENT = "AtomElement";
    private static final String KEY_ATOM_GROUP = "AtomGroup";
    private static final String KEY_SHOW = "Show";
    private static final String KEY_SHOW_ID = "ShowId";
    private static final String KEY_DIAL_GATE = "DialGate";
    private static final String KEY_DIAL_START = "DialStart";
    private static final String KEY_DIAL_CHEVRONS = "DialChevrons";
    private static final String KEY_DRONES = "Drones";
    private static final String KEY_LAUNCH_PAD = "LaunchPad";
    private static final String KEY_CAPACITOR = "Capacitor";

    public static final int ATOM_SWIRL = 0;
    public static final int ATOM_WHOLE = 1;
    public static final int ATOM_NUCLEUS = 2;

    public static final int MILKY_WAY = 0;
    public static final int PEGASUS = 1;
    public static final int IDA = 2;
    public static final int BETWEEN = 3;

    private static final int DRAW_WINDOW = 20;

    private ItemStack module = ItemStack.EMPTY;

    /** Raised, not removed: it still sits in {@link #module}. */
    private boolean raised;
    private boolean awake;

    /** One second of draw, averaged so the reading stays steady. */
    private final long[] drawWindow = new long[DRAW_WINDOW];
    private int drawSlot;
    private long drawThisTick;

    /** Average draw per tick over the window, as last broadcast. */
    private long averageDraw;

    /** The chair's own energy bank. */
    private final ChairCapacitor capacitor = new ChairCapacitor();
    private boolean charging;

    /** Cable input from below, feeding the chair's capacitor. */
    private final IEnergyStorage cablePort = new IEnergyStorage() {
        @Override
        public int receiveEnergy(int maxReceive, boolean simulate) {
            // Charges the chair itself, never the rider's module.
            int rate = io.github.branelia.lantea.energy.GateCableInput.fePerEu();
            // Converts FE into capacitor units by whole division, so any remainder below one unit
            // is refused. Returning taken * rate reports only what was really stored. With a rate
            // of 4, an offer of 10 stores 2 and reports 8.
            long taken = capacitor.insert(maxReceive / rate, gameTime(), cableCharges(), simulate);
            if (!simulate && taken > 0) {
                setChanged();
            }
            return (int) (taken * rate);
        }

        @Override
        public int extractEnergy(int maxExtract, boolean simulate) {
            return 0;
        }

        @Override
        public int getEnergyStored() {
            // The long product can exceed an int, so it is capped at Integer.MAX_VALUE before the
            // cast rather than wrapping.
            return (int) Math.min(Integer.MAX_VALUE, capacitor.stored() * io.github.branelia.lantea.energy.GateCableInput.fePerEu());
        }

        @Override
        public int getMaxEnergyStored() {
            // The reported capacity is the fixed bank size times the rate, capped the same way.
            return (int) Math.min(Integer.MAX_VALUE, ChairCapacitor.CAPACITY * io.github.branelia.lantea.energy.GateCableInput.fePerEu());
        }

        @Override
        public boolean canExtract() {
            return false;
        }

        @Override
        public boolean canReceive() {
            return true;
        }
    };

    private @Nullable Object gregTechPort;

    /** A drone called for but not yet launched. Not saved. */
    private record PendingDrone(UUID commander, int targetId, @Nullable Vec3 aim, BlockPos pad, long leaves) {
    }

    /** Drones waiting to leave their pads. */
    private final java.util.List<PendingDrone> pending = new java.util.ArrayList<>();

    /** Not saved; sent to clients in the update tag. */
    private boolean mapOpen;

    /** Where the rider was looking when the map came up. */
    private float mapYaw;

    private int mapLevel;

    private int mapGalaxy;
    private int mapSystem;
    private int mapHome;

    /** Showing the whole network rather than a single galaxy. */
    private boolean mapNetwork;
    private boolean atomsOpen;
    private int atomLevel;
    private int atomElement = 1;

    /** Index into {@link Elements.Group#values()}. */
    private int atomGroup;

    /** The show playing on the chair, if any. */
    private @Nullable ResourceLocation show;

    /** Game time the show started; 0 when none is playing. */
    private long showStart;

    /** The gate this chair is dialling, and when the dial began. A start of 0 means idle. */
    private @Nullable BlockPos dialGate;
    private long dialStart;
    /** The address's symbols plus the point of origin. */
    private int dialChevrons = 7;
    /** The gate and address being dialled. */
    private @Nullable io.github.branelia.lantea.core.id.GateId dialGateId;
    private @Nullable io.github.branelia.lantea.core.id.GateAddress dialAddress;
    /** Who started the dial. */
    private @Nullable UUID dialRider;
    /** Whether the gate has already been locked for this dial. */
    private boolean dialLocked;
    /** The gate this chair last dialled, released once no dial is running. */
    private @Nullable io.github.branelia.lantea.core.id.GateId paidGate;

    /** Drones held in the chair, ready to be laid on a pad. */
    private int drones;

    /** The launch pad this chair is linked to. */
    private @Nullable BlockPos launchPad;

    /** Client clock time the awake state last changed. */
    private long awakeChangedAt;

    /**
     * When the module in the plinth last arrived on, or left, its cradle. Client only, not saved.
     */
    private long moduleMovedAt;

    /** Set after the first load, so the initial sync is not taken for a module moving. */
    private boolean synced;

    /** Client clock time the map last opened, closed or changed galaxy. */
    private long mapChangedAt;
    private long mapLevelChangedAt;

    /** Whether a dial is running. */
    public boolean dialing() {
        return dialStart > 0;
    }

    public @Nullable BlockPos dialGate() {
        return dialGate;
    }

    public long dialStart() {
        return dialStart;
    }

    public int dialChevrons() {
        return dialChevrons;
    }

    /** Called by the gate when a dial through this chair begins. */
    public void beginDial(BlockPos gatePos, io.github.branelia.lantea.core.id.GateId gateId,
            io.github.branelia.lantea.core.id.GateAddress address, UUID rider) {
        if (level == null) {
            return;
        }
        this.dialGate = gatePos;
        this.dialStart = level.getGameTime();
        // Symbols plus the point of origin: six symbols give 7.
        this.dialChevrons = address.symbols().size() + 1;
        this.dialGateId = gateId;
        this.dialAddress = address;
        this.dialRider = rider;
        this.dialLocked = false;
        // paidGate outlives endDial, so the gate keeps being released until forgetGate clears it.
        this.paidGate = gateId;
        changed();
    }

    /** Clears the running dial. */
    public void endDial() {
        this.dialGate = null;
        this.dialStart = 0;
        this.dialGateId = null;
        this.dialAddress = null;
        this.dialRider = null;
        this.dialLocked = false;
        changed();
    }

    /** Forgets the gate this chair last dialled, so it is not released again. */
    public void forgetGate() {
        this.paidGate = null;
    }

    private void tickDial() {
        if (level == null) {
            return;
        }
        if (dialStart > 0) {
            long elapsed = level.getGameTime() - dialStart;
            // Lock the gate once the dial has run twelve ticks.
            if (!dialLocked && elapsed >= io.github.branelia.lantea.core.chair.ChairDial.LEAD_TICKS && dialGateId != null && dialAddress != null) {
                dialLocked = true;
                io.github.branelia.lantea.server.chair.ChairGates.lock(this, dialGateId, dialAddress,
                        dialRider == null ? null : (level.getPlayerByUUID(dialRider)));
            }
            if (dialStart > 0
                    && elapsed > io.github.branelia.lantea.core.chair.ChairDial.drawnFor(dialChevrons)) {
                endDial();
            }
        }
        // With no dial running, release the gate this chair last dialled.
        if (paidGate != null && dialStart == 0 && level.getGameTime() % 20 == 0) {
            io.github.branelia.lantea.server.chair.ChairGates.release(this, paidGate);
        }
    }

    /** Every change goes to the client as the block entity's own update tag. */
    private void changed() {
        setChanged();
        if (level != null && !level.isClientSide) {
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_CLIENTS);
        }
    }

    public long awakeChangedAt() {
        return awakeChangedAt;
    }

    /** Where the seat settles when no one is riding; NaN until it has rested. */
    private float restingYaw = Float.NaN;

    /** Where the rider left the seat facing; NaN if no one has. Saved. */
    private float leftYaw = Float.NaN;

    /** How far back the seat leant when it came to rest. */
    private float restingRecline;

    /** Game time the seat came to rest. */
    private long restingSince;

    public float restingYaw() {
        return restingYaw;
    }

    public float restingRecline() {
        return restingRecline;
    }

    public long restingSince() {
        return restingSince;
    }

    /** Sets the seat's resting pose. */
    public void rest(float yaw, float recline, long since) {
        this.restingYaw = yaw;
        this.restingRecline = recline;
        this.restingSince = since;
    }

    public ControlChairBlockEntity(BlockPos pos, BlockState state) {
        super(LanteaBlockEntities.CONTROL_CHAIR.get(), pos, state);
    }

    /** Registers the chair with the server's chair links. */
    @Override
    public void onLoad() {
        super.onLoad();
        // Links are attached only on the server. setRemoved detaches them before the base class
        // runs.
        if (level instanceof ServerLevel server) {
            io.github.branelia.lantea.server.LanteaServerServices.get(server.getServer())
                    .ifPresent(s -> s.chairLinks().attach(this));
        }
    }

    @Override
    public void setRemoved() {
        if (level instanceof ServerLevel server) {
            io.github.branelia.lantea.server.LanteaServerServices.get(server.getServer())
                    .ifPresent(s -> s.chairLinks().detach(this));
        }
        super.setRemoved();
    }

    /** The chair's centre point in the world. */
    public net.minecraft.world.phys.Vec3 axis() {
        return net.minecraft.world.phys.Vec3.atLowerCornerOf(worldPosition)
                .add(io.github.branelia.lantea.block.ControlChairBlock.centre(getBlockState()));
    }

    public boolean hasModule() {
        return !module.isEmpty() && !raised;
    }

    /** The module is in the plinth at all, raised or seated. */
    public boolean holdsModule() {
        return !module.isEmpty();
    }

    /** The module is in the plinth but raised. */
    public boolean moduleRaised() {
        return raised && !module.isEmpty();
    }

    /**
     * Client nano time the module was last set in or raised; 0 when it is not moving.
     */
    public long moduleMovedAt() {
        return moduleMovedAt;
    }

    /** The seated module, or empty while it is raised. */
    private ItemStack working() {
        return raised ? ItemStack.EMPTY : module;
    }

    public boolean awake() {
        return awake;
    }

    public boolean moduleCharged() {
        return PowerSources.cell(module).map(c -> c.stored() > 0).orElse(false);
    }

    public boolean moduleIsShell() {
        return PowerSources.isShell(module);
    }

    public long moduleStored() {
        return PowerSources.cell(module).map(EnergyCell::stored).orElse(0L);
    }

    public double moduleFraction() {
        return PowerSources.cell(module).map(c -> c.capacity() <= 0 ? 0.0 : (double) c.stored() / c.capacity()).orElse(0.0);
    }

    public long capacitorStored() {
        return capacitor.stored();
    }

    public double capacitorFraction() {
        return capacitor.fraction();
    }

    /**
     * Cable power charges the bank only while a carrier sits and the seated module has nothing
     * of its own to give.
     */
    private boolean cableCharges() {
        // A seated module with energy blocks cable charging. No cell, a raised module or an empty
        // cell lets the cable charge.
        return charging && PowerSources.cell(working()).map(EnergyCell::stored).orElse(0L) <= 0;
    }

    /** Tops the capacitor up from the seated module while a carrier sits. */
    private void chargeFromModule() {
        if (!charging) {
            return;
        }
        var cell = PowerSources.cell(working());
        // Takes from the module only as much as the capacitor says it has room for, so nothing is
        // pulled and then lost.
        long room = capacitor.wants(gameTime(), true);
        if (cell.isEmpty() || room <= 0) {
            return;
        }
        long take = cell.get().extract(room, false);
        if (take > 0) {
            capacitor.insert(take, gameTime(), true, false);
            setChanged();
        }
    }

    /** Whether a cable or energy carrier sits below the chair. */
    public boolean cableBelow() {
        if (level == null) {
            return false;
        }
        BlockPos below = worldPosition.below();
        // An unloaded position below reads as no cable.
        if (!level.isLoaded(below)) {
            return false;
        }
        if (level.getBlockState(below).getBlock() instanceof PowerCableBlock) {
            return true;
        }
        var found = level.getBlockEntity(below);
        if (found == null) {
            return false;
        }
        // Anything with an energy capability facing up counts, and GregTech carriers count only
        // when GregTech is loaded.
        if (io.github.branelia.lantea.energy.EnergyAt.of(found, net.minecraft.core.Direction.UP) != null) {
            return true;
        }
        return PowerSources.gregTechLoaded()
                && io.github.branelia.lantea.integration.gregtech.GregTechPower.carriesEnergy(found);
    }

    /** What the capacitor holds to spend. */
    private long available() {
        return capacitor.stored();
    }

    private long spend(long amount) {
        return capacitor.take(amount, false);
    }

    /** Energy goes in only from below. */
    public @Nullable IEnergyStorage energyAt(@Nullable net.minecraft.core.Direction side) {
        // Only the bottom face takes energy. A null side gets nothing.
        return side == net.minecraft.core.Direction.DOWN ? cablePort : null;
    }

    /** The GregTech input, from below only, mirroring {@link #cablePort}. */
    public @Nullable Object gregTechAt(@Nullable net.minecraft.core.Direction side) {
        if (side != net.minecraft.core.Direction.DOWN || !PowerSources.gregTechLoaded()) {
            return null;
        }
        // Created once on first request from below and reused after that.
        if (gregTechPort == null) {
            gregTechPort = io.github.branelia.lantea.integration.gregtech.GregTechPower.chairInput(
                    capacitor, this::gameTime, this::cableCharges, this::setChanged);
        }
        return gregTechPort;
    }

    private long gameTime() {
        return level == null ? 0 : level.getGameTime();
    }

    /**
     * Queues a drone to launch from {@code pad} at {@code target}, or toward {@code aim}.
     */
    public void fire(Player commander, BlockPos pad, @Nullable Entity target, @Nullable Vec3 aim) {
        if (level == null) {
            return;
        }
        if (!io.github.branelia.lantea.config.LanteaConfig.dronesEnabled()) {
            tell(commander, "lantea.control_chair.drones_off");
            return;
        }
        if (!sees(pad)) {
            tell(commander, "lantea.control_chair.no_pad");
            return;
        }
        if (io.github.branelia.lantea.block.DroneLaunchPadBlock.obstructed(level, pad)) {
            tell(commander, "lantea.control_chair.pad_obstructed");
            return;
        }
        // A drone not yet off the ground is still counted in the pad's stack.
        int waiting = 0;
        // Drones already queued on this pad have not left its stack yet. A pad holding 2 with two
        // queued refuses a third.
        for (var drone : pending) {
            if (drone.pad().equals(pad)) {
                waiting++;
            }
        }
        if (io.github.branelia.lantea.block.DroneLaunchPadBlock.drones(level, pad) <= waiting) {
            tell(commander, "lantea.control_chair.pad_empty");
            return;
        }
        // Every waiting drone must still be payable.
        if (!canPayForDrones(pending.size() + 1)) {
            tell(commander, "lantea.control_chair.drones_spent");
            return;
        }
        // launch returns the game time the drone leaves. launchPending fires it once that time is
        // reached.
        long leaves = io.github.branelia.lantea.block.DroneLaunchPadBlock.launch(level, pad);
        pending.add(new PendingDrone(commander.getUUID(), target == null ? -1 : target.getId(),
                aim, pad.immutable(), leaves));
    }

    /** Whether {@code pad} is an origin pad this chair can reach. */
    public boolean sees(BlockPos pad) {
        if (level == null
                || !io.github.branelia.lantea.block.DroneLaunchPadBlock.isOrigin(level.getBlockState(pad))) {
            return false;
        }
        // A pad outside entity-ticking range cannot launch.
        if (level instanceof ServerLevel server && !server.isPositionEntityTicking(pad)) {
            return false;
        }
        return io.github.branelia.lantea.block.DroneLaunchPadBlock
                .forChair(level, axis()).contains(pad);
    }

    private static void tell(Player player, String key) {
        player.displayClientMessage(Component.translatable(key).withStyle(ChatFormatting.GOLD), true);
    }

    /** Launches every pending drone whose wait is over. */
    private void launchPending() {
        if (level == null || pending.isEmpty()) {
            return;
        }
        long now = level.getGameTime();
        var waiting = pending.iterator();
        while (waiting.hasNext()) {
            PendingDrone next = waiting.next();
            if (next.leaves() > now) {
                continue;
            }
            // Removed before any check, so a launch that fails for any reason below is dropped,
            // not retried.
            waiting.remove();
            Player commander = level.getPlayerByUUID(next.commander());
            if (commander == null
                    || !io.github.branelia.lantea.block.DroneLaunchPadBlock.isOrigin(level.getBlockState(next.pad()))) {
                // The commander must be online and the pad still standing.
                continue;
            }
            if (io.github.branelia.lantea.block.DroneLaunchPadBlock.obstructed(level, next.pad())) {
                tell(commander, "lantea.control_chair.pad_obstructed");
                continue;
            }
            if (io.github.branelia.lantea.block.DroneLaunchPadBlock.drones(level, next.pad()) <= 0) {
                tell(commander, "lantea.control_chair.pad_empty");
                continue;
            }
            // Power may have run dry while the drone waited.
            if (!canPayForDrones(1)) {
                tell(commander, "lantea.control_chair.drones_spent");
                continue;
            }
            DroneEntity drone = LanteaEntities.DRONE.get().create(level);
            if (drone == null) {
                continue;
            }
            Vec3 stood = io.github.branelia.lantea.block.DroneLaunchPadBlock.take(level, next.pad());
            if (stood == null) {
                continue;
            }
            // Paid only once a drone entity exists and the pad gave up a position, so a failed
            // launch costs nothing.
            payForDrone();
            // A stored id of -1 means no target. If the target has gone, the drone flies toward
            // the saved aim instead.
            Entity target = next.targetId() < 0 ? null : level.getEntity(next.targetId());
            drone.launch(commander, stood, target, target == null ? next.aim() : null, Vec3.ZERO);
            drone.riseOutOfShaft(stood);
            level.addFreshEntity(drone);
        }
    }

    /**
     * Lays the chair's stored drones onto its pads. Whatever does not fit is dropped from the count.
     */
    public void handOverStore() {
        if (level == null || level.isClientSide || drones <= 0) {
            return;
        }
        var pads = io.github.branelia.lantea.block.DroneLaunchPadBlock.forChair(level, axis());
        // With no pads in reach, the count is kept. With pads present, anything they cannot take
        // is dropped.
        if (pads.isEmpty()) {
            return;
        }
        for (BlockPos pad : pads) {
            if (drones <= 0) {
                break;
            }
            drones -= io.github.branelia.lantea.block.DroneLaunchPadBlock.lay(level, pad, drones);
        }
        // Whatever the pads did not take is discarded here.
        drones = 0;
        changed();
    }

    /** Opens or closes the map, staying in the current galaxy and system. */
    public void projectMap(Player rider, boolean open, int level) {
        projectMap(rider, open, level, mapGalaxy, mapSystem);
    }

    /** Opens the map on a given system in the current galaxy. */
    public void projectMapInto(Player rider, boolean open, int level, int system) {
        projectMap(rider, open, level, mapGalaxy, system);
    }

    /**
     * Unlike the public four-argument form, this keeps the network view while opening. It only
     * leaves the network view on closing.
     */
    private void projectMap(Player rider, boolean open, int level, int galaxy, int system) {
        // Only an awake chair opens a map.
        if (open && !awake) {
            return;
        }
        // Closing leaves the network view.
        if (!open && mapNetwork) {
            mapNetwork = false;
            changed();
        }
        projectMapKeepingNetwork(rider, open, level, galaxy);
        // At the deepest Milky Way level, remember the system being shown.
        if (open && mapOpen && mapGalaxy == MILKY_WAY && mapLevel == 2) {
            int charted = Math.max(0, Math.min(PlanetarySystems.MILKY_WAY.size() - 1, system));
            if (charted != mapSystem) {
                mapSystem = charted;
                changed();
            }
        }
    }

    public void projectMap(Player rider, boolean open, int level, int galaxy) {
        if (open && !awake) {
            return;
        }
        // Asking for a single galaxy leaves the network view.
        if (mapNetwork) {
            mapNetwork = false;
            changed();
        }
        projectMapKeepingNetwork(rider, open, level, galaxy);
    }

    /** Opens the network view on the home system, or closes it. */
    public void projectNetwork(Player rider, boolean open, int home) {
        if (open && !awake) {
            return;
        }
        if (!open) {
            if (mapNetwork) {
                mapNetwork = false;
                mapOpen = false;
                changed();
            }
            return;
        }
        endShow();
        // Keep the yaw from when the map first came up.
        if (!mapOpen) {
            mapYaw = rider.getYRot();
        }
        atomsOpen = false;

        mapOpen = true;
        mapNetwork = true;
        // The network view always opens on the Milky Way at level 2, on the home system clamped
        // into the chart.
        mapGalaxy = MILKY_WAY;
        mapLevel = 2;
        mapSystem = Math.max(0, Math.min(PlanetarySystems.MILKY_WAY.size() - 1, home));
        changed();
    }

    /** Moves the network view to another galaxy. */
    public void crossNetwork(int galaxy) {
        // Ida cannot be crossed to, and BETWEEN can. Crossing resets the level to 0.
        if (!awake || !networkShown()
                || (galaxy != MILKY_WAY && galaxy != PEGASUS && galaxy != BETWEEN) || galaxy == mapGalaxy) {
            return;
        }
        atomsOpen = false;
        mapGalaxy = galaxy;

        mapLevel = 0;
        changed();
    }

    private void projectMapKeepingNetwork(Player rider, boolean open, int level, int galaxy) {
        if (open) {
            endShow();
        }
        // Any galaxy other than PEGASUS or IDA, including BETWEEN, opens the Milky Way map.
        int chosen = galaxy == PEGASUS ? PEGASUS : galaxy == IDA ? IDA : MILKY_WAY;
        // The Milky Way goes two levels deep, Pegasus one, Ida none.
        int deepest = chosen == MILKY_WAY ? 2 : chosen == PEGASUS ? 1 : 0;
        // Clamps the requested level to the galaxy's depth. Level 5 in Pegasus becomes 1, and a
        // negative level becomes 0.
        int wanted = Math.max(0, Math.min(deepest, level));
        // Opening, or switching galaxy, starts at the top level facing the rider.
        if (open && (!mapOpen || mapGalaxy != chosen)) {
            mapYaw = rider.getYRot();
            wanted = 0;
            atomsOpen = false;
        }
        if (mapOpen != open || mapLevel != wanted || (open && mapGalaxy != chosen)) {
            mapOpen = open;
            // Closing keeps the level and galaxy, so the next call with the current galaxy reopens
            // the same galaxy.
            mapLevel = open ? wanted : mapLevel;
            mapGalaxy = open ? chosen : mapGalaxy;
            changed();
        }
    }

    /** Opens or closes the element table, keeping the current group. */
    public void projectAtoms(Player rider, boolean open, int level, int element) {
        projectAtoms(rider, open, level, element, atomGroup);
    }

    /**
     * Opens or closes the element table. Like the map, it needs an awake chair.
     */
    public void projectAtoms(Player rider, boolean open, int level, int element, int group) {
        if (open && !awake) {
            return;
        }
        if (open) {
            endShow();
        }
        int wantedGroup = Math.max(0, Math.min(
                io.github.branelia.lantea.core.chair.Elements.Group.values().length - 1, group));
        int wanted = Math.max(0, Math.min(ATOM_NUCLEUS, level));
        // Element numbers start at 1, so 0 or a negative value becomes 1.
        int shown = Math.max(1, Math.min(Elements.SHOWN.size(), element));
        // Opening, or switching group, starts at the top level on the group's first element.
        if (open && (!atomsOpen || atomGroup != wantedGroup)) {
            mapYaw = rider.getYRot();
            wanted = 0;
            // Opening or switching group ignores the requested element. The group's element list
            // must not be empty, or get(0) throws.
            shown = io.github.branelia.lantea.core.chair.Elements.of(
                    io.github.branelia.lantea.core.chair.Elements.Group.values()[wantedGroup]).get(0).number();
            // A projection is one or the other, not both.
            mapOpen = false;
        }
        if (atomsOpen != open || atomLevel != wanted || atomElement != shown
                || (open && atomGroup != wantedGroup)) {
            atomsOpen = open;
            // Closing leaves level, element and group as they were.
            if (open) {
                atomLevel = wanted;
                atomElement = shown;
                atomGroup = wantedGroup;
            }
            changed();
        }
    }

    /**
     * Starts a show on the chair. Kinds that stay, or are unknown, are refused.
     *
     * <p>{@code from} starts the show that many ticks in.
     */
    public void playShow(Player rider, ResourceLocation kind, int from) {
        if (!awake || level == null) {
            return;
        }
        // An unknown id counts as staying and is refused.
        if (ChairShows.byId(kind).map(ChairShows.Kind::stays).orElse(true)) {
            return;
        }
        if (level instanceof ServerLevel server) {
            // The server may hand back a different kind, so the result is checked again. A
            // client-side call skips the start.
            kind = ChairShows.start(server, worldPosition, rider, kind);
            if (kind == null || ChairShows.byId(kind).map(ChairShows.Kind::stays).orElse(true)) {
                return;
            }
        }
        mapYaw = rider.getYRot();
        // One projection at a time.
        mapOpen = false;
        atomsOpen = false;
        // An unknown kind gives a length of 1, which clamps from to 0.
        int length = ChairShows.byId(kind).map(ChairShows.Kind::ticks).orElse(1);
        show = kind;
        // Started late, the clock starts behind.
        showStart = Math.max(1, level.getGameTime() - Math.max(0, Math.min(length - 1, from)));
        changed();
    }

    /** Stops the show, if it is the one playing. */
    public void stopShow(Player rider, ResourceLocation kind) {
        if (level == null || !kind.equals(show) || !showPlaying()) {
            return;
        }
        show = null;
        showStart = 0;
        changed();
    }

    /** Ends any show that is playing. */
    private void endShow() {
        if (!showPlaying()) {
            return;
        }
        show = null;
        showStart = 0;
        changed();
    }

    /** Whether a show is mid-play. */
    public boolean showPlaying() {
        if (level == null || show == null || showStart <= 0) {
            return false;
        }
        long since = level.getGameTime() - showStart;
        // An unknown show has length 0 and so never counts as playing.
        return since >= 0 && since < ChairShows.byId(show).map(ChairShows.Kind::ticks).orElse(0);
    }

    /** When the show began; not meaningful while {@link #showPlaying} is false. */
    public long showStart() {
        return showStart;
    }

    /** Which show is on the chair; null between shows. */
    public @Nullable ResourceLocation show() {
        return show;
    }

    public boolean atomsOpen() {
        return atomsOpen;
    }

    /** One of {@link #ATOM_SWIRL}, {@link #ATOM_WHOLE} or {@link #ATOM_NUCLEUS}. */
    public int atomLevel() {
        return atomLevel;
    }

    public int atomElement() {
        return atomElement;
    }

    public int atomGroup() {
        return atomGroup;
    }

    /** When the table last opened or closed. Client state. */
    private long atomsChangedAt;

    /** When the table's level last changed; 0 when it just opened. Client state. */
    private long atomLevelChangedAt;

    /** The level shown before the last change. Client state. */
    private int atomLevelBefore;

    public long atomsChangedAt() {
        return atomsChangedAt;
    }

    public long atomLevelChangedAt() {
        return atomLevelChangedAt;
    }

    public int atomLevelBefore() {
        return atomLevelBefore;
    }

    public int mapGalaxy() {
        return mapGalaxy;
    }

    /** The home system, as sent by the server. */
    public int mapHome() {
        return mapHome;
    }

    public int mapSystem() {
        return mapSystem;
    }

    public int mapLevel() {
        return mapLevel;
    }

    /**
     * Client nano time the map level or system last changed; 0 when the map has just opened or
     * crossed galaxies.
     */
    public long mapLevelChangedAt() {
        return mapLevelChangedAt;
    }

    public boolean mapOpen() {
        return mapOpen;
    }

    /** Whether the open map shows the gate network. */
    public boolean networkShown() {
        return mapOpen && mapNetwork;
    }

    /** Where the rider was looking when the map came up. */
    public float mapYaw() {
        return mapYaw;
    }

    /** When the network view last crossed to another galaxy. Client clock. */
    private long mapCrossedAt;

    /** The galaxy shown before that crossing. */
    private int mapCrossedFrom;

    public long mapChangedAt() {
        return mapChangedAt;
    }

    public long mapCrossedAt() {
        return mapCrossedAt;
    }

    public int mapCrossedFrom() {
        return mapCrossedFrom;
    }

    /** The chair's own spend, averaged over {@link #DRAW_WINDOW} ticks. */
    public long averageDraw() {
        return averageDraw;
    }

    /** The drone pad the chair is linked to, or null. */
    public @Nullable BlockPos launchPad() {
        return launchPad;
    }

    /** Links the chair to a launch pad. */
    public void chooseLaunchPad(BlockPos pos) {
        // Choosing the same pad again changes nothing and does not relink.
        if (pos.equals(launchPad)) {
            return;
        }
        // Unlink the old pad before linking the new one.
        if (level != null && !level.isClientSide && launchPad != null) {
            io.github.branelia.lantea.block.DroneLaunchPadBlock.link(level, launchPad, false);
        }
        launchPad = pos.immutable();
        if (level != null && !level.isClientSide) {
            io.github.branelia.lantea.block.DroneLaunchPadBlock.link(level, launchPad, rider().isPresent());
        }
        changed();
    }

    /** Every five ticks, keeps the linked pad lit exactly while someone rides. */
    private void keepPadLit() {
        // Runs every five ticks, and links or unlinks only when the pad's state differs.
        if (level == null || launchPad == null || level.getGameTime() % 5 != 0) {
            return;
        }
        boolean seated = rider().isPresent();
        if (io.github.branelia.lantea.block.DroneLaunchPadBlock.linked(level, launchPad) != seated) {
            io.github.branelia.lantea.block.DroneLaunchPadBlock.link(level, launchPad, seated);
        }
    }

    public int drones() {
        return drones;
    }

    /** Sets the number of drones held in the chair. */
    public void stockDrones(int count) {
        // A negative count is stored as 0.
        drones = Math.max(0, count);
        changed();
    }

    /** Whether the capacitor can pay for launching {@code count} drones. */
    public boolean canPayForDrones(int count) {
        return available() >= ChairPower.PER_DRONE * count;
    }

    /**
     * Charges the cost of launching one drone, or nothing at all when there isn't that much to take.
     */
    public boolean payForDrone() {
        if (available() < ChairPower.PER_DRONE) {
            return false;
        }
        // Counted into this tick's draw, so launches show in the average.
        drawThisTick += spend(ChairPower.PER_DRONE);
        setChanged();
        return true;
    }

    public boolean insert(ItemStack stack) {
        // Refused while any module is held, raised ones included.
        if (holdsModule() || !PowerSources.accepts(stack)) {
            return false;
        }
        // Keeps a single copy, so the caller must take the item from its own stack.
        module = stack.copyWithCount(1);
        raised = false;
        changed();
        io.github.branelia.lantea.server.praclarush.TaonasAlarmSystem.moduleSet(this);
        return true;
    }

    /** Raises the seated module; it stays in the plinth. */
    public boolean raiseModule() {
        if (!hasModule()) {
            return false;
        }
        raised = true;
        // Raising puts the chair to sleep at once rather than waiting for the next tick.
        awake = false;
        changed();
        return true;
    }

    public ItemStack takeModule() {
        ItemStack taken = module;
        module = ItemStack.EMPTY;
        raised = false;
        awake = false;
        changed();
        // The alarm fires only when something was actually taken.
        if (!taken.isEmpty()) {
            io.github.branelia.lantea.server.praclarush.TaonasAlarmSystem.moduleTaken(this);
        }
        return taken;
    }

    public java.util.Optional<Player> rider() {
        if (level == null) {
            return java.util.Optional.empty();
        }
        Vec3 axis = axis();
        // Searching from a point inflated by 0.5, 1 and 0.5 gives a box 1 wide and 2 tall. The
        // first seat with a player on it wins.
        for (ControlChairSeat seat : level.getEntitiesOfClass(ControlChairSeat.class,
                new AABB(axis, axis).inflate(0.5, 1, 0.5))) {
            if (seat.getFirstPassenger() instanceof Player player) {
                return java.util.Optional.of(player);
            }
        }
        return java.util.Optional.empty();
    }

    public void serverTick() {
        // The socket state is refreshed once every 20 ticks.
        if (level != null && level.getGameTime() % 20 == 0) {
            io.github.branelia.lantea.block.ControlChairBlock.refreshSocket(level, worldPosition, getBlockState());
        }
        // Order matters. Drones launched here pay from the capacitor before this tick's demand is
        // checked, so a launch can leave too little for the demand and put the chair to sleep on
        // the same tick.
        launchPending();
        keepPadLit();
        tickDial();
        var rider = rider();
        // charging must be set from this tick's rider before chargeFromModule and any cable input
        // read it through cableCharges.
        boolean carrier = rider.map(AncientGenes::carries).orElse(false);
        charging = carrier;
        chargeFromModule();
        // A playing show sets the draw for its current tick.
        boolean playing = showPlaying();
        long demand = ChairPower.demand(capacitor.stored() > 0, carrier,
                mapOpen || atomsOpen, playing);
        if (playing) {
            long tick = level == null ? 0 : level.getGameTime() - showStart;
            // Uses the show's own draw for the tick reached, in place of ChairPower's demand.
            demand = ChairShows.byId(show).map(k -> ChairShows.drawAt(k, (int) tick)).orElse(demand);
        }
        // Draw only when the whole demand can be paid.
        long drawn = 0;
        // All or nothing. If the capacitor holds less than the full demand, nothing is taken, the
        // tick counts as unpaid and the chair falls asleep.
        if (demand > 0 && capacitor.stored() >= demand) {
            drawn = spend(demand);
            setChanged();
        }
        drawThisTick += drawn;

        // Ring buffer of the last DRAW_WINDOW ticks. This tick's total goes into the current slot,
        // then the slot advances and wraps. One drone launch of 4096000 therefore reads as an
        // average of 204800 per tick for the next twenty ticks, then drops out.
        drawWindow[drawSlot] = drawThisTick;
        drawSlot = (drawSlot + 1) % DRAW_WINDOW;
        drawThisTick = 0;
        long total = 0;
        for (long d : drawWindow) {
            total += d;
        }
        averageDraw = total / DRAW_WINDOW;

        // Awake only while a carrier sits and this tick's demand was paid.
        boolean paid = demand > 0 && drawn >= demand;
        boolean nowAwake = carrier && paid;
        // The gauges are read live, so broadcast often enough to read.
        if ((nowAwake || charging) && level != null && level.getGameTime() % 10 == 0) {
            changed();
        }
        // Projections close once the chair is no longer awake.
        if ((mapOpen || atomsOpen) && !nowAwake) {
            mapOpen = false;
            atomsOpen = false;
            changed();
        }
        // A show whose draw could not be paid ends.
        if (playing && !paid) {
            show = null;
            showStart = 0;
            changed();
        }
        // Runs only on a change. The message goes to a seated rider when the chair falls asleep.
        if (nowAwake != awake) {
            if (awake && rider.isPresent()) {
                rider.get().displayClientMessage(
                        Component.translatable("lantea.control_chair.capacitor_empty")
                                .withStyle(ChatFormatting.GOLD),
                        true);
            }
            awake = nowAwake;
            changed();
        }
    }

    /** The seated module's energy cell, if any. */
    public java.util.Optional<EnergyCell> moduleCell() {
        return PowerSources.cell(working());
    }

    public void moduleDrawn(long amount) {
        drawThisTick += amount;
        setChanged();
    }

    /** Shares the module fairly between those drawing from it. */
    public io.github.branelia.lantea.server.energy.DhdGatePower.Share shareFor(Object who, int ticks) {
        return new io.github.branelia.lantea.server.energy.DhdGatePower.Share() {
            @Override
            public long allowed(long want) {
                // All shares use one FairShare, keyed by who, with a fixed cap and the given tick
                // span.
                return moduleShare.allowed(who, want, ticks, io.github.branelia.lantea.item.ZeroPointModuleItem.TRANSFER_LIMIT, gameTime());
            }

            @Override
            public void took(long amount) {
                moduleShare.took(who, amount);
            }
        };
    }

    /** Where the seat points: where its rider left it, or the way the chair faces for one who never did. */
    public float seatYaw() {
        return Float.isNaN(leftYaw)
                ? getBlockState().getValue(io.github.branelia.lantea.block.ControlChairBlock.FACING).toYRot()
                : leftYaw;
    }

    /** Remembers where someone left the seat. */
    public void leftAt(float yaw) {
        // Wrapped into -180 to 180 degrees before it is stored.
        leftYaw = Mth.wrapDegrees(yaw);
        changed();
    }

    /** Keeps the drone count on the item when the chair is picked up. */
    @Override
    protected void collectImplicitComponents(DataComponentMap.Builder components) {
        super.collectImplicitComponents(components);
        // Only the drone count goes on the item. The module, capacitor and pad link are not
        // carried.
        CompoundTag tag = new CompoundTag();
        tag.putInt(KEY_DRONES, drones);
        // BLOCK_ENTITY_DATA needs the block entity type id alongside the data.
        BlockEntity.addEntityType(tag, getType());
        components.set(DataComponents.BLOCK_ENTITY_DATA, CustomData.of(tag));
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        // Written so loadAdditional can tell whether the raised flag is present.
        tag.putInt(KEY_VERSION, VERSION);
        // Saved whether seated or raised.
        if (holdsModule()) {
            tag.put(KEY_MODULE, module.save(registries));
            tag.putBoolean(KEY_RAISED, raised);
        }
        tag.putBoolean(KEY_AWAKE, awake);
        tag.putInt(KEY_DRONES, drones);
        tag.putLong(KEY_CAPACITOR, capacitor.stored());
        if (launchPad != null) {
            tag.putLong(KEY_LAUNCH_PAD, launchPad.asLong());
        }
        // NaN means no one has left the seat, and it is never written.
        if (!Float.isNaN(leftYaw)) {
            tag.putFloat(KEY_LEFT_YAW, leftYaw);
        }
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        // Captured before the module is overwritten, so the client can tell what moved.
        boolean held = holdsModule();
        boolean wasRaised = raised;
        module = tag.contains(KEY_MODULE)
                ? ItemStack.parseOptional(registries, io.github.branelia.lantea.item.OldItemStacks.stack(tag.getCompound(KEY_MODULE)))
                : ItemStack.EMPTY;
        // Older versions never stored a raised module.
        raised = !module.isEmpty() && tag.getInt(KEY_VERSION) >= 2 && tag.getBoolean(KEY_RAISED);
        // Client side, after the first sync: note when the module was set in or raised.
        if (level == null || level.isClientSide) {
            // The first load, or any load before a level is set, only records the state.
            // moduleMovedAt stays 0 and no animation starts.
            boolean seen = synced && level != null;
            // setIn means nothing was held and now a module is seated. risen means a seated module
            // is now raised. Lowering a raised module matches neither.
            boolean setIn = !held && holdsModule() && !raised;
            boolean risen = held && !wasRaised && raised;
            if (seen && (setIn || risen)) {
                moduleMovedAt = System.nanoTime();
            } else if (!holdsModule() || !seen) {
                moduleMovedAt = 0;
            }
            synced = true;
        }
        boolean wasAwake = awake;
        awake = tag.getBoolean(KEY_AWAKE);
        drones = tag.getInt(KEY_DRONES);
        capacitor.setStored(tag.getLong(KEY_CAPACITOR));
        launchPad = tag.contains(KEY_LAUNCH_PAD) ? BlockPos.of(tag.getLong(KEY_LAUNCH_PAD)) : null;
        // A missing key restores NaN, so seatYaw falls back to the block's facing.
        leftYaw = tag.contains(KEY_LEFT_YAW) ? tag.getFloat(KEY_LEFT_YAW) : Float.NaN;

        // Only the update tag carries the draw.
        if (tag.contains(KEY_DRAW)) {
            averageDraw = tag.getLong(KEY_DRAW);
        }
        boolean wasOpen = mapOpen;
        int wasLevel = mapLevel;
        int wasGalaxy = mapGalaxy;
        int wasSystem = mapSystem;
        boolean wasNetwork = mapNetwork;
        // A saved world tag lacks these keys, so a reload reads them as false or 0. The map, table
        // and dial come back closed or idle.
        mapOpen = tag.getBoolean(KEY_MAP);
        mapYaw = tag.getFloat(KEY_MAP_YAW);
        mapLevel = tag.getInt(KEY_MAP_LEVEL);
        mapGalaxy = tag.getInt(KEY_MAP_GALAXY);
        mapNetwork = tag.getBoolean(KEY_MAP_NETWORK);
        mapSystem = tag.getInt(KEY_MAP_SYSTEM);
        mapHome = tag.getInt(KEY_MAP_HOME);
        if (level != null && level.isClientSide) {
            // Crossing galaxies in the network view is tracked apart from opening or switching, so
            // it gets its own timing.
            if (wasOpen && mapOpen && wasNetwork && mapNetwork && wasGalaxy != mapGalaxy) {
                // Crossing galaxies in the network view.
                mapCrossedAt = System.nanoTime();
                mapCrossedFrom = wasGalaxy;
                // 0 means the view has arrived at its level rather than moving between levels.
                mapLevelChangedAt = 0;
            } else if (wasOpen != mapOpen || (mapOpen && wasGalaxy != mapGalaxy)) {
                mapChangedAt = System.nanoTime();
                // Opening arrives at a level, not on its way to one.
                if (mapOpen) {
                    mapLevelChangedAt = 0;
                }
            } else if (wasLevel != mapLevel || wasSystem != mapSystem) {
                mapLevelChangedAt = System.nanoTime();
            }
        }
        boolean wereAtoms = atomsOpen;
        int wasAtomLevel = atomLevel;
        atomsOpen = tag.getBoolean(KEY_ATOMS);
        atomGroup = tag.getInt(KEY_ATOM_GROUP);
        atomLevel = tag.getInt(KEY_ATOM_LEVEL);
        // A missing key reads as 0, which is below the first element, so it is raised to 1.
        atomElement = Math.max(1, tag.getInt(KEY_ATOM_ELEMENT));
        showStart = tag.getLong(KEY_SHOW);
        show = tag.contains(KEY_SHOW_ID) ? ResourceLocation.tryParse(tag.getString(KEY_SHOW_ID)) : null;
        dialStart = tag.getLong(KEY_DIAL_START);
        // Defaults to 7 when absent, matching the field's initial value.
        dialChevrons = tag.contains(KEY_DIAL_CHEVRONS) ? tag.getInt(KEY_DIAL_CHEVRONS) : 7;
        dialGate = tag.contains(KEY_DIAL_GATE) ? BlockPos.of(tag.getLong(KEY_DIAL_GATE)) : null;
        if (level != null && level.isClientSide) {
            if (wereAtoms != atomsOpen) {
                atomsChangedAt = System.nanoTime();
                if (atomsOpen) {
                    atomLevelChangedAt = 0;
                }
            } else if (wasAtomLevel != atomLevel) {
                atomLevelBefore = wasAtomLevel;
                atomLevelChangedAt = System.nanoTime();
            }
        }
        if (level != null && level.isClientSide && wasAwake != awake) {
            awakeChangedAt = System.nanoTime();
        }
    }

    /** Adds the projection, show and dial state that is synced but not saved. */
    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        // Starts from the saved fields, module included, then adds the state that is only synced.
        CompoundTag tag = saveWithoutMetadata(registries);
        tag.putLong(KEY_DRAW, averageDraw);
        tag.putBoolean(KEY_MAP, mapOpen);
        tag.putFloat(KEY_MAP_YAW, mapYaw);
        tag.putInt(KEY_MAP_LEVEL, mapLevel);
        tag.putInt(KEY_MAP_GALAXY, mapGalaxy);
        tag.putBoolean(KEY_MAP_NETWORK, mapNetwork);
        tag.putInt(KEY_MAP_SYSTEM, mapSystem);
        // The home system is worked out each time the tag is built.
        tag.putInt(KEY_MAP_HOME, io.github.branelia.lantea.server.chair.GateNetwork.home(this));
        tag.putBoolean(KEY_ATOMS, atomsOpen);
        tag.putInt(KEY_ATOM_LEVEL, atomLevel);
        tag.putInt(KEY_ATOM_ELEMENT, atomElement);
        tag.putInt(KEY_ATOM_GROUP, atomGroup);
        tag.putLong(KEY_SHOW, showStart);
        if (show != null) {
            tag.putString(KEY_SHOW_ID, show.toString());
        }
        tag.putLong(KEY_DIAL_START, dialStart);
        tag.putInt(KEY_DIAL_CHEVRONS, dialChevrons);
        if (dialGate != null) {
            tag.putLong(KEY_DIAL_GATE, dialGate.asLong());
        }
        return tag;
    }

    @Override
    public @Nullable Packet<ClientGamePacketListener> getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }

    /** Unbounded while dialling; otherwise a box around the chair. */
    public AABB renderBounds() {
        // Unbounded while dialling. Otherwise the box is 6 wide, 6 deep and 4.5 tall around the
        // axis.
        if (dialStart > 0) {
            return AABB.INFINITE;
        }
        Vec3 a = axis();
        return new AABB(a.x - 3, a.y, a.z - 3, a.x + 3, a.y + 4.5, a.z + 3);
    }
}

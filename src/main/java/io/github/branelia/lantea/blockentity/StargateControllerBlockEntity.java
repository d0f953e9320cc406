package io.github.branelia.lantea.blockentity;

import io.github.branelia.lantea.block.GateCells;
import io.github.branelia.lantea.block.GateCover;
import io.github.branelia.lantea.block.GateShieldBlock;
import io.github.branelia.lantea.block.PowerCableBlock;
import io.github.branelia.lantea.block.PowerNodeBlock;
import io.github.branelia.lantea.block.StargateControllerBlock;
import io.github.branelia.lantea.client.LanteaClient;
import io.github.branelia.lantea.config.LanteaConfig;
import io.github.branelia.lantea.core.connection.CloseReason;
import io.github.branelia.lantea.core.connection.ConnectionRole;
import io.github.branelia.lantea.core.dial.DialFailure;
import io.github.branelia.lantea.core.dial.DialInitiator;
import io.github.branelia.lantea.core.energy.GateEnergyBuffer;
import io.github.branelia.lantea.core.energy.PowerNodes;
import io.github.branelia.lantea.core.galaxy.PointOfOrigin;
import io.github.branelia.lantea.core.id.AddressCodec;
import io.github.branelia.lantea.core.id.AddressParseException;
import io.github.branelia.lantea.core.id.GateAddress;
import io.github.branelia.lantea.core.id.GateId;
import io.github.branelia.lantea.core.id.GlyphSet;
import io.github.branelia.lantea.core.iris.IrisMetal;
import io.github.branelia.lantea.core.iris.IrisMotion;
import io.github.branelia.lantea.core.iris.IrisState;
import io.github.branelia.lantea.core.model.GateLocation;
import io.github.branelia.lantea.core.praclarush.PraclarushQuakes;
import io.github.branelia.lantea.core.shield.ShieldFlash;
import io.github.branelia.lantea.core.shield.ShieldHitSound;
import io.github.branelia.lantea.core.shield.ShieldRise;
import io.github.branelia.lantea.core.state.GateCue;
import io.github.branelia.lantea.core.state.GateEvent;
import io.github.branelia.lantea.core.state.GateMotion;
import io.github.branelia.lantea.core.state.GatePhase;
import io.github.branelia.lantea.core.state.GateSnapshot;
import io.github.branelia.lantea.core.state.GateState;
import io.github.branelia.lantea.core.state.GlyphLights;
import io.github.branelia.lantea.core.structure.GateKind;
import io.github.branelia.lantea.core.structure.MilkyWayStargatePattern;
import io.github.branelia.lantea.core.structure.StargateStructureOffset;
import io.github.branelia.lantea.core.transit.GateFrame;
import io.github.branelia.lantea.core.transit.HorizonShape;
import io.github.branelia.lantea.core.transit.HorizonTear;
import io.github.branelia.lantea.core.transit.KawooshProfile;
import io.github.branelia.lantea.core.transit.Vector3;
import io.github.branelia.lantea.energy.EnergyAt;
import io.github.branelia.lantea.energy.EnergyCell;
import io.github.branelia.lantea.energy.GateCableInput;
import io.github.branelia.lantea.energy.PowerSources;
import io.github.branelia.lantea.energy.PowerTooltip;
import io.github.branelia.lantea.integration.gregtech.GregTechPower;
import io.github.branelia.lantea.item.PowerNodeItem;
import io.github.branelia.lantea.registry.LanteaBlockEntities;
import io.github.branelia.lantea.registry.LanteaBlocks;
import io.github.branelia.lantea.registry.LanteaSounds;
import io.github.branelia.lantea.server.LanteaServerServices;
import io.github.branelia.lantea.server.brotherhood.SudariaSettlement;
import io.github.branelia.lantea.server.computer.GateComputers;
import io.github.branelia.lantea.server.energy.DhdGatePower;
import io.github.branelia.lantea.server.galaxy.PlanetLoader;
import io.github.branelia.lantea.server.gate.GateController;
import io.github.branelia.lantea.server.gate.GateHost;
import io.github.branelia.lantea.server.gate.GateOvergrowth;
import io.github.branelia.lantea.server.registry.GateIdentity;
import io.github.branelia.lantea.server.structure.StargateStructureService;
import io.github.branelia.lantea.server.transit.HorizonSite;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.client.model.data.ModelData;
import net.neoforged.neoforge.energy.IEnergyStorage;

/**
 * The stargate controller: holds the gate's identity, its server-side
 * {@link GateController} attachment, and the state synced to clients for
 * rendering — ring motion, lit glyphs, kawoosh, shield, iris, cover and
 * power nodes.
 */
public class StargateControllerBlockEntity extends BlockEntity
        implements GateHost, HorizonSite, GateCableInput, GateCover.Holder {

    /**
     * Save and update-tag keys. State, chevrons, length, origin and shown nodes appear only in the
     * update tag; node version and stored nodes appear only in the save.
     */
    private static final String KEY_GATE_ID = "GateId";
    private static final String KEY_GATE_ADDRESS = "GateAddress";
    private static final String KEY_STATE = "GateState";
    private static final String KEY_CHEVRONS = "Chevrons";
    private static final String KEY_LENGTH = "Length";
    private static final String KEY_COUPLER = "PowerCoupler";
    private static final String KEY_ORIGIN = "Origin";
    private static final String KEY_NODES = "PowerNodes";
    private static final String KEY_NODES_VERSION = "PowerNodesVersion";
    private static final String KEY_NODES_SHOWN = "PowerNodesShown";
    private static final String KEY_SHIELD = "Shield";
    private static final String KEY_SHIELD_HOLDER = "ShieldHolder";
    private static final String KEY_IRIS = "Iris";
    private static final String KEY_IRIS_SHUT = "IrisShut";
    private static final String KEY_IRIS_SIGNAL = "IrisSignal";

    /**
     * Minimum ticks between syncs of a charge change that is not sent at once;
     * changes inside that window wait for a scheduled tick.
     */
    private static final long NODES_SYNC_TICKS = 20;

    /** Minimum ticks between two refused-voltage notices. */
    private static final long REFUSAL_NOTICE_TICKS = 40;

    /** How far around the gate players get the refused-voltage notice. */
    private static final double ANNOUNCE_RANGE = 16.0;

    private @Nullable GateId gateId;
    private @Nullable GateAddress gateAddress;
    /** The server-side attachment; null on the client and before attach. */
    private @Nullable GateController controller;
    /** Why the last dial failed. */
    private @Nullable DialFailure recentFailure;

    private GateSnapshot snapshot = GateSnapshot.IDLE;
    private GateMotion motion = GateMotion.REST;
    /** Server tick count minus level game time, so the client can run the motion clock. */
    private long motionClockOffset;

    /** The symbols lit on the ring. */
    private List<Integer> litSymbols = List.of();

    /** Who started the current dial out of this gate; only DHD dials are recorded. */
    private @Nullable DialInitiator dialedBy;

    /** The player who sent the current dial; cleared when the gate goes idle. */
    private @Nullable UUID sender;

    /** When the wormhole opened, on the motion clock; drives the kawoosh. */
    private long kawooshStart;
    private int kawooshDuration;
    private double kawooshLength;
    private long kawooshSeed;

    /**
     * Client game time at which the horizon was last seen closing, or
     * {@link Long#MIN_VALUE} for none yet seen.
     */
    private long horizonClosedAt = Long.MIN_VALUE;

    /**
     * Motion-clock time at which this client first saw the kawoosh, or
     * {@link Long#MIN_VALUE} when it arrived after the kawoosh was over.
     */
    private long kawooshShownFrom = Long.MIN_VALUE;

    /** The point of origin synced from the server. */
    private PointOfOrigin origin = PointOfOrigin.TAURI;

    /** Whether a power coupler is fitted. */
    private boolean powerCoupler;
    /** The charge held in each power node place. */
    private long[] powerNodes = PowerNodes.none();
    /** The node charges the client draws, as last synced. */
    private long[] powerNodesShown = PowerNodes.none();
    /** True when nodes read from an older save still need their blocks laid. */
    private boolean powerNodesUnlaid;
    /** True while laying nodes, so breaking one of them is not mistaken for one coming out. */
    private boolean layingNodes;
    /** Game time of the last sync, or {@link Long#MIN_VALUE} for none yet. */
    private long powerNodesSentAt = Long.MIN_VALUE;
    /** True while a charge change has not yet gone out. */
    private boolean powerNodesWaiting;

    /** Whether the shield is up; only a Pegasus gate carries one. */
    private boolean shield;
    /** The position remembered as holding the shield up, or null. */
    private @Nullable BlockPos shieldHolder;
    /**
     * Client game time at which the shield last began to move, or Long.MIN_VALUE when no movement
     * was seen.
     */
    private long shieldMovedAt = Long.MIN_VALUE;

    /** The iris fitted, or null; only a Milky Way gate carries one. */
    private @Nullable IrisMetal iris;
    /**
     * Meaningful only while an iris is fitted.
     */
    private boolean irisShut;
    /** The last redstone signal heard at the iris; only changes act on it. */
    private boolean irisSignal;
    /** When the iris last started to move, or {@link Long#MIN_VALUE} if it has not. */
    private long irisMovedAt = Long.MIN_VALUE;
    /** Whether the end of the last iris movement has been reported. */
    private boolean irisArrivalTold = true;
    /** The block worn over the gate, or none. */
    private @Nullable BlockState cover;

    /** An identity to take back, answered by {@link #comeBackIfAsked}. */
    private @Nullable GateId comingBack;

    /** The buffer cable power is fed into. */
    private final GateEnergyBuffer cableEnergy = new GateEnergyBuffer();

    /**
     * The spending tick the buffer's limit was last set for, or
     * {@link Long#MIN_VALUE} for never.
     */
    private long demandReckonedFor = Long.MIN_VALUE;

    /** The gate as a Forge energy input, handed out at the coupler sockets. */
    private IEnergyStorage forgeEnergyInput = GateCableInput.forgeEnergy(this);

    /** The gate as a GregTech input, built on first request. */
    private @Nullable Object gregTechInput;

    /** When a refusal was last announced, or {@link Long#MIN_VALUE} for never. */
    private long lastRefusalNotice = Long.MIN_VALUE;

    /** Block event id for a shield hit flash. */
    private static final int SHIELD_FLASHED = 1;

    public GateMotion motion() {
        return motion;
    }

    public PointOfOrigin origin() {
        return origin;
    }

    @Override
    public GateKind kind() {
        // A block that is not a controller block counts as Milky Way.
        return getBlockState().getBlock() instanceof StargateControllerBlock block
            ? block.kind() : GateKind.MILKY_WAY;
    }

    public List<Integer> litSymbols() {
        return litSymbols;
    }

    /** Smooth, render-frame time on the gate's own clock. */
    public double motionTime(float partialTick) {
        // Adds the synced offset to local game time, so times recorded on the server tick clock,
        // such as motion and kawoosh start, compare directly. Without a level it returns 0.
        return level == null ? 0 : (double) (level.getGameTime() + motionClockOffset) + partialTick;
    }

    @Override
    public @Nullable KawooshProfile kawooshProfile() {
        // Null until a kawoosh has started with a positive duration and length.
        return kawooshDuration > 0 && kawooshLength > 0
            ? new KawooshProfile(
                kawooshDuration,
                kawooshLength,
                HorizonShape.MILKY_WAY.halfWidth(),
                kawooshSeed) : null;
    }

    /** Render-frame ticks since the kawoosh started. */
    public double kawooshTicks(float partialTick) {
        return motionTime(partialTick) - kawooshStart;
    }

    /** Render-frame ticks since the kawoosh was first shown, or since it started if it never was. */
    public double kawooshShownTicks(float partialTick) {
        // Falls back to the kawoosh start when this client never saw the kawoosh. The ticks are
        // then counted from the server's opening.
        return motionTime(partialTick) - (kawooshShownFrom != Long.MIN_VALUE ? kawooshShownFrom : kawooshStart);
    }

    public long kawooshSeed() {
        return kawooshSeed;
    }

    /** How the horizon comes apart, derived from the kawoosh seed. */
    public HorizonTear horizonTear() {
        // Derived from the synced seed, so every client computes the same tear without extra data.
        // XORing with a fixed constant keeps the seed the tear uses apart from the kawoosh seed
        // itself.
        return new HorizonTear(kawooshSeed ^ 0x2545F4914F6CDD1DL);
    }

    /** Ticks since the horizon closed while the tear still runs, or -1. */
    public double horizonClosingTicks(float partialTick) {
        // Returns -1 while the horizon is open or before a close was seen. horizonClosedAt is set
        // only on the client.
        if (level == null || horizonClosedAt == Long.MIN_VALUE || snapshot.horizonOpen()) {
            return -1;
        }
        double ticks = level.getGameTime() - horizonClosedAt + partialTick;
        return horizonTear().going(ticks) ? ticks : -1;
    }

    @Override
    public long kawooshStart() {
        return kawooshStart;
    }

    public StargateControllerBlockEntity(BlockPos pos, BlockState state) {
        super(LanteaBlockEntities.STARGATE_CONTROLLER.get(), pos, state);
    }

    @Override
    public @Nullable GateId gateId() { return gateId; }

    /** Whether the block state says the structure is assembled. */
    @Override
    public boolean structureAssembled() {
        BlockState state = getBlockState();
        // False when the block state has no assembled property.
        return state.hasProperty(StargateControllerBlock.ASSEMBLED)
            ? state.getValue(StargateControllerBlock.ASSEMBLED) : false;
    }

    public AABB renderBounds() {
        BlockState state = getBlockState();
        if (!state.hasProperty(StargateControllerBlock.FACING)) {
            // Without a facing, only the controller's own block is covered.
            return new AABB(worldPosition);
        }

        int minX = worldPosition.getX();
        int minY = worldPosition.getY();
        int minZ = worldPosition.getZ();
        int maxX = minX;
        int maxY = minY;
        int maxZ = minZ;

        for (StargateStructureOffset offset : MilkyWayStargatePattern.parts().keySet()) {
            BlockPos pos = StargateStructureService.worldPosition(
                worldPosition,
                state.getValue(StargateControllerBlock.FACING),
                offset);
            minX = Math.min(minX, pos.getX());
            minY = Math.min(minY, pos.getY());
            minZ = Math.min(minZ, pos.getZ());
            maxX = Math.max(maxX, pos.getX());
            maxY = Math.max(maxY, pos.getY());
            maxZ = Math.max(maxZ, pos.getZ());
        }

        Direction facing = state.getValue(StargateControllerBlock.FACING);
        // The box covers the whole structure, grows by 1.5 with nodes fitted or 0.5 without, and
        // stretches one block past the kawoosh length out of the front. For example, a length of 6
        // reaches 7 blocks out.
        double reach = Math.max(kawooshLength, 0.0) + 1.0;
        return new AABB(minX, minY, minZ, maxX + 1, maxY + 1, maxZ + 1)
            .inflate(powerNodeCount() > 0 ? 1.5 : 0.5)
            .expandTowards(facing.getStepX() * reach, 0.0, facing.getStepZ() * reach);
    }

    /** The live attachment, or null if this block entity isn't in a served level. */
    public @Nullable GateController controller() {
        return controller;
    }

    public @Nullable GateAddress gateAddress() {
        return gateAddress;
    }

    public void presetIdentity(GateId id, GateAddress address) {
        this.gateId = id;
        this.gateAddress = address;
        this.setChanged();
    }

    /** Records an identity for {@link #comeBackIfAsked} to take back. */
    public void comeBackAs(GateId id) {
        comingBack = id;
    }

    /** Takes back an identity recorded by {@link #comeBackAs}, once. */
    public void comeBackIfAsked() {
        GateId id = comingBack;
        comingBack = null;
        if (id != null) {
            comeBack(id);
        }
    }

    private void comeBack(GateId id) {
        if (!(level instanceof ServerLevel serverLevel)) return;
        LanteaServerServices.get(serverLevel.getServer()).ifPresent(services -> {
            // The identity this gate holds now, if it is already attached under it.
            GateId standIn = controller != null ? gateId : null;
            // The old identity is detached before the fields change. The gate is then attached
            // again under the recovered one, so the services never hold both.
            services.gates().bringBack(id, location(serverLevel), standIn).ifPresent(identity -> {
                if (standIn != null) {
                    services.detach(standIn);
                }
                gateId = identity.id();
                gateAddress = identity.address();
                setChanged();
                // Without a live attachment, only the stored identity changes; nothing is attached
                // here.
                if (standIn != null) {
                    // Re-attach under the recovered identity.
                    controller = services.attach(this);
                    controller.apply(new GateEvent.Recovered(services.tickCount()));
                    services.dhd().gateNetworkChanged(location(serverLevel));
                }
            });
        });
    }

    /** What the last dial failed for, or null if nothing has gone wrong. */
    public @Nullable DialFailure recentFailure() {
        return recentFailure;
    }

    /** Whether this gate is currently the open end of a wormhole. */
    public boolean horizonOpen() {
        return snapshot.horizonOpen();
    }

    public GateSnapshot snapshot() {
        return snapshot;
    }

    @Override
    public void onLoad() {
        super.onLoad();
        if (!(level instanceof ServerLevel serverLevel)) {
            return;
        }

        // A shown cover can change the light at this block, so the light engine rechecks it on
        // load.
        if (io.github.branelia.lantea.block.GateCover.shown(getBlockState())) {
            serverLevel.getChunkSource().getLightEngine().checkBlock(worldPosition);
        }

        LanteaServerServices.get(serverLevel.getServer()).ifPresent(services -> {
            // The registry may hand back a different id or address than was saved. The gate adopts
            // it and marks itself changed so the new one is saved.
            GateIdentity identity = services.gates().onGateLoaded(
                gateId,
                gateAddress,
                location(serverLevel),
                structureAssembled());
            if (!identity.id().equals(gateId) || !Objects.equals(identity.address(), gateAddress)) {
                gateId = identity.id();
                gateAddress = identity.address();
                setChanged();
            }

            // Attach, replay recovery into the state machine, tell the DHD network, then start
            // ticking: the state machine has a controller before its first tick.
            controller = services.attach(this);
            controller.apply(new GateEvent.Recovered(services.tickCount()));
            services.dhd().gateNetworkChanged(location(serverLevel));

            // Start the block ticking so the state machine runs.
            serverLevel.scheduleTick(worldPosition, getBlockState().getBlock(), 1);
        });
    }

    @Override
    public void setRemoved() {
        // Runs when the block is removed AND when the chunk unloads; only the
        // controller attachment ends here. Identity teardown is
        // onBlockRemoved().
        detach();
        super.setRemoved();
    }

    /**
     * The block is gone: ends any wormhole and removes the gate, unless a
     * block snapshot restore lets it forget an unused identity instead.
     */
    public void onBlockRemoved(ServerLevel serverLevel) {
        if (gateId == null) {
            return;
        }
        LanteaServerServices.get(serverLevel.getServer()).ifPresent(services -> {
            // Wormholes through this gate are closed first, so neither end is left connected to a
            // gate that is gone.
            services.connections().releaseInvolving(
                gateId,
                CloseReason.ENDPOINT_DESTROYED,
                services.tickCount());
            // forgetUnused is tried only while block snapshots are restored. Outside that, or when
            // it refuses, the gate is removed the normal way.
            if (!serverLevel.restoringBlockSnapshots || !services.gates().forgetUnused(gateId)) {
                services.gates().onGateRemoved(gateId);
            }
            services.dhd().gateNetworkChanged(location(serverLevel));
        });
    }

    /** Whether a power coupler is fitted. */
    public boolean hasPowerCoupler() {
        return powerCoupler;
    }

    @Override
    public @Nullable BlockState cover() {
        return cover;
    }

    /** Wears a block as this gate's cover, or takes it off. */
    @Override
    public void setCover(@Nullable BlockState cover) {
        // Setting the same cover again does nothing: no save, no node move, no update.
        if (java.util.Objects.equals(this.cover, cover)) {
            return;
        }
        boolean wasSunk = sunk();
        this.cover = cover;
        setChanged();
        // The node places move with the cover.
        if (wasSunk != sunk() && powerNodeCount() > 0) {
            layPowerNodes(wasSunk);
        }
        if (level != null && !level.isClientSide()) {
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_CLIENTS);
        }
    }

    /** The direction the gate faces, or north without a facing property. */
    public Direction facing() {
        BlockState state = getBlockState();
        return state.hasProperty(StargateControllerBlock.FACING)
            ? state.getValue(StargateControllerBlock.FACING) : Direction.NORTH;
    }

    /** Whether a cover is worn. */
    public boolean sunk() {
        return cover != null;
    }

    /** The synced charges on the client, the stored ones on the server. */
    private long[] nodes() {
        // The client reads the synced array and the server the stored one. Counts, masks and
        // fitted checks therefore follow whichever side calls them.
        return level != null && level.isClientSide() ? powerNodesShown : powerNodes;
    }

    public int powerNodeCount() {
        return PowerNodes.count(nodes());
    }

    public boolean powerNodeFitted(int place) {
        return PowerNodes.fitted(nodes(), place);
    }

    public int powerNodeMask() {
        return PowerNodes.mask(nodes());
    }

    /** Whether a node is holding a charge. */
    public boolean powerNodeLit(int place) {
        return powerNodeCharge(place) > 0;
    }

    /** What the client believes a node holds, or 0 for an empty place. */
    public long powerNodeCharge(int place) {
        // Always reads the synced array, whichever side calls it.
        return PowerNodes.fitted(powerNodesShown, place) ? powerNodesShown[place] : 0;
    }

    /** The total charge stored in the nodes. */
    public long powerNodesStored() {
        return PowerNodes.stored(powerNodes);
    }

    /** Whether there is a solid, non-node block under the controller. */
    public boolean blockUnder() {
        if (level == null) {
            return true;
        }
        BlockState below = level.getBlockState(worldPosition.below());
        // A node block under the controller does not count as ground.
        return !below.isAir()
            && !below.canBeReplaced()
            && !(below.getBlock() instanceof PowerNodeBlock);
    }

    /** Ground under the gate, a cover, or a coupler. */
    private boolean standsOnSomething() {
        return blockUnder() || cover != null || powerCoupler;
    }

    /** Whether there is any place left to set a node in. */
    public boolean powerNodePlaceLeft() {
        boolean standing = standsOnSomething();
        for (int place = 0; place < PowerNodes.SLOTS; place++) {
            if (!PowerNodes.fitted(powerNodes, place) && PowerNodes.usable(place, standing)) {
                return true;
            }
        }
        return false;
    }

    /** A cover can be worn only while node place 2 is empty. */
    @Override
    public boolean takesCover() {
        // On the client this reads the synced nodes.
        return !powerNodeFitted(PowerNodes.BOTTOM);
    }

    /** Whether the plinth is drawn under the gate. */
    public boolean plinthShown() {
        return PowerNodes.plinthShown(blockUnder(), this.powerCoupler, powerNodeFitted(PowerNodes.BOTTOM));
    }

    /** Sets a charged node into the next free place, or -1 if there is none. */
    public int fitPowerNode(long charge) {
        // Only a Pegasus gate takes nodes.
        if (kind() != GateKind.PEGASUS || level == null) {
            return -1;
        }
        Direction facing = facing();
        boolean sunk = sunk();
        int place = PowerNodes.next(powerNodes, standsOnSomething(),
            at -> PowerNodeBlock.free(level, worldPosition, facing, at, sunk));
        if (place < 0) {
            return -1;
        }
        powerNodes[place] = PowerNodes.clamp(charge);
        PowerNodeBlock.set(level, worldPosition, facing, place, sunk);
        powerNodesChanged(true);
        return place;
    }

    /** Empties a place, returning what it held, or -1 for an empty place. */
    public long takePowerNode(int place) {
        if (!PowerNodes.fitted(powerNodes, place)) {
            return -1;
        }
        long charge = powerNodes[place];
        // -1 marks an empty place. 0 is a fitted node with no charge, which stays fitted but
        // unlit.
        powerNodes[place] = PowerNodes.ABSENT;
        if (level != null) {
            PowerNodeBlock.clear(level, worldPosition, facing(), place, sunk());
        }
        powerNodesChanged(true);
        return charge;
    }

    /**
     * A node block was broken: the node drops as an item with its charge.
     * Ignored while this entity is laying its own nodes.
     */
    public void powerNodeBroken(int place, BlockPos where) {
        // takePowerNode returns -1 for a place already emptied, so nothing drops twice.
        if (layingNodes || level == null) {
            return;
        }
        long charge = takePowerNode(place);
        if (charge >= 0) {
            Block.popResource(level, where, PowerNodeItem.withCharge(charge));
        }
    }

    /** Empties every place at once and returns the charges taken. */
    public long[] takeAllPowerNodes() {
        // The array length equals the fitted count. Charges come in place order, with empty places
        // skipped.
        long[] taken = new long[powerNodeCount()];
        int n = 0;
        for (int place = 0; place < PowerNodes.SLOTS; place++) {
            long charge = takePowerNode(place);
            if (charge >= 0) {
                taken[n++] = charge;
            }
        }
        return taken;
    }

    /**
     * Moves the node blocks from their old places to the current ones; a node
     * with no free place drops as an item with its charge.
     */
    private void layPowerNodes(boolean wasSunk) {
        if (level == null || level.isClientSide()) {
            return;
        }
        Direction facing = facing();
        boolean sunk = sunk();
        // Set before any node block is cleared, so the resulting block breaks reach
        // powerNodeBroken and are ignored there instead of dropping the node a second time.
        layingNodes = true;
        try {
            for (int place = 0; place < PowerNodes.SLOTS; place++) {
                if (!PowerNodes.fitted(powerNodes, place)) {
                    continue;
                }

                // The old block is cleared before checking the new place. Where old and new
                // positions coincide, the node's own block therefore does not count as occupying
                // it.
                PowerNodeBlock.clear(level, worldPosition, facing, place, wasSunk);
                if (PowerNodeBlock.free(level, worldPosition, facing, place, sunk)) {
                    PowerNodeBlock.set(level, worldPosition, facing, place, sunk);
                } else {
                    Block.popResource(
                        level,
                        worldPosition,
                        PowerNodeItem.withCharge(powerNodes[place]));
                    powerNodes[place] = PowerNodes.ABSENT;
                    // A node with no free place drops at the controller and its place is emptied.
                    powerNodesChanged(true);
                }
            }
        } finally {
            layingNodes = false;
        }
    }

    public List<DhdGatePower.Feed> powerNodeFeeds() {
        if (!structureAssembled() || powerNodeCount() == 0) {
            return List.of();
        }
        List<DhdGatePower.Feed> feeds = new ArrayList<>(PowerNodes.SLOTS);
        for (int place = 0; place < PowerNodes.SLOTS; place++) {
            if (!PowerNodes.fitted(powerNodes, place)) {
                continue;
            }
            final int index = place;
            feeds.add(new DhdGatePower.Feed(
                new EnergyCell() {
                    @Override
                    public long stored() {
                        // An empty place (-1) reports 0 rather than a negative charge.
                        return Math.max(0, powerNodes[index]);
                    }

                    @Override
                    public long capacity() {
                        return PowerNodes.CAPACITY;
                    }

                    @Override
                    public long extract(long amount, boolean simulate) {
                        if (!PowerNodes.fitted(powerNodes, index)) {
                            return 0;
                        }
                        // The take is limited to a non-negative request and the stored charge. For
                        // example, a node holding 500 asked for 800 gives 500 and ends at 0.
                        long taken = Math.min(
                            Math.max(0, amount),
                            powerNodes[index]);
                        if (!simulate && taken > 0) {
                            powerNodes[index] -= taken;
                            // A node running empty is sent at once.
                            powerNodesChanged(powerNodes[index] == 0);
                        }
                        return taken;
                    }
                },
                paid -> { }));
        }
        return feeds;
    }

    public void chargePowerNodes(long amount) {
        if (powerNodeCount() == 0 || amount <= 0 || !structureAssembled()) {
            return;
        }
        // The sync is immediate if any fitted node was empty before the fill, since it is about to
        // light up. An empty place (-1) does not count as dark.
        boolean wasDark = false;
        for (long charge : powerNodes) {
            wasDark |= charge == 0L;
        }
        PowerNodes.fill(powerNodes, amount);
        powerNodesChanged(wasDark);
    }

    /** Saves the nodes, and sends them to clients now or after the sync interval. */
    private void powerNodesChanged(boolean show) {
        setChanged();
        if (!(level instanceof ServerLevel serverLevel)) {
            return;
        }
        long now = serverLevel.getGameTime();
        // A change is sent at once when asked, when nothing was sent yet, or when the interval has
        // passed. Otherwise one scheduled tick is booked. For example, last sent at 100 and
        // changed at 110: a tick is booked in max(1, 100 + 20 - 110) = 10 ticks. Further changes
        // meanwhile only wait, because powerNodesWaiting is already set.
        if (show || powerNodesSentAt == Long.MIN_VALUE || now - powerNodesSentAt >= NODES_SYNC_TICKS) {
            sendPowerNodes(now);
        } else if (!powerNodesWaiting) {
            powerNodesWaiting = true;
            serverLevel.scheduleTick(worldPosition, getBlockState().getBlock(),
                (int) Math.max(1, powerNodesSentAt + NODES_SYNC_TICKS - now));
        }
    }

    public void flushPowerNodes() {
        // Nodes from an older save are laid once, then saved.
        if (powerNodesUnlaid) {
            powerNodesUnlaid = false;
            layPowerNodes(sunk());
            setChanged();
        }
        if (powerNodesWaiting && level != null) {
            sendPowerNodes(level.getGameTime());
        }
    }

    private void sendPowerNodes(long now) {
        powerNodesSentAt = now;
        powerNodesWaiting = false;
        level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_CLIENTS);
    }

    public ModelData getModelData() {
        return GateCells.modelData(level, worldPosition, worldPosition, cover);
    }

    public boolean shieldUp() { return shield; }

    /** The position remembered as holding the shield up, or null. */
    public @Nullable BlockPos shieldHolder() { return shieldHolder; }

    /** Remembers the holder while the shield is up. */
    public void rememberShieldHolder(BlockPos holder) {
        // Remembered only while the shield is up. An immutable copy is kept, since the position
        // passed in may be mutable.
        if (shield && !holder.equals(shieldHolder)) {
            shieldHolder = holder.immutable();
            setChanged();
        }
    }

    /**
     * Raises or lowers the shield, building or removing its blocks. Only a
     * Pegasus gate carries one; returns false for any other.
     */
    public boolean setShield(boolean up) {
        if (kind() != GateKind.PEGASUS) {
            return false;
        }
        if (shield != up) {
            shield = up;
            // Lowering the shield forgets its holder, and a holder is saved only while the shield
            // is up.
            if (!up) {
                shieldHolder = null;
            }
            setChanged();
            if (level != null) {
                level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_CLIENTS);
                if (!level.isClientSide()) {
                    shieldWall(up);
                    level.playSound(null, worldPosition.above(3),
                        (up ? LanteaSounds.GATE_SHIELD_UP : LanteaSounds.GATE_SHIELD_DOWN).get(),
                        SoundSource.BLOCKS, 1.5f, 1.0f);
                }
            }
        }
        return true;
    }

    /** Plays the hit sound and sends the flash to clients as a block event. */
    public void shieldStruck(ShieldHitSound strength) {
        shieldHitSound(strength);
        if (level instanceof ServerLevel serverLevel) {
            // The strength travels as its ordinal, which triggerEvent bounds-checks before
            // indexing.
            serverLevel.blockEvent(worldPosition, getBlockState().getBlock(),
                SHIELD_FLASHED, strength.ordinal());
        }
    }

    /** The shield hit sound, louder for stronger hits. */
    private void shieldHitSound(ShieldHitSound strength) {
        if (!(level instanceof ServerLevel serverLevel)) return;
        serverLevel.playSound(null, worldPosition.above(3), LanteaSounds.gateShieldHit(strength),
            SoundSource.BLOCKS, hitReach(strength), 0.94f + serverLevel.random.nextFloat() * 0.12f);
    }

    private static float hitReach(ShieldHitSound strength) {
        return switch (strength) {
            case WEAK -> 1.0f;
            case MEDIUM -> 1.5f;
            case STRONG -> 2.5f;
            case HUGE -> 4.0f;
        };
    }

    /** The flash currently being played: when, how big, and where. */
    private long shieldFlashAt = Long.MIN_VALUE;
    private ShieldHitSound shieldFlashSize = ShieldHitSound.WEAK;
    private double shieldFlashAside;
    private double shieldFlashRaised;
    private long shieldFlashSeed;

    /** How far a flash's centre is randomly moved across and up. */
    private static final double HIT_SPREAD_ACROSS = 0.36;
    private static final double HIT_SPREAD_UP = 0.16;

    /** The client's half of the shield flash block event. */
    @Override
    public boolean triggerEvent(int id, int param) {
        // The event is accepted on either side, but only the client records a flash.
        if (id == SHIELD_FLASHED && param >= 0 && param < ShieldHitSound.values().length) {
            if (level != null && level.isClientSide()) {
                shieldFlashAt = level.getGameTime();
                shieldFlashSize = ShieldHitSound.values()[param];
                // The centre moves randomly within ±0.18 across and ±0.08 up.
                shieldFlashAside = (level.random.nextDouble() - 0.5) * HIT_SPREAD_ACROSS;
                shieldFlashRaised = (level.random.nextDouble() - 0.5) * HIT_SPREAD_UP;
                shieldFlashSeed = level.random.nextLong();
            }
            return true;
        }
        return super.triggerEvent(id, param);
    }

    /** Ticks since the flash started, or -1 when it has finished. */
    public double shieldFlashTicks(float partialTick) {
        if (shieldFlashAt == Long.MIN_VALUE || level == null) return -1.0;
        double ticks = level.getGameTime() - shieldFlashAt + partialTick;
        return ShieldFlash.lasts(ticks) ? ticks : -1.0;
    }

    public ShieldHitSound shieldFlashSize() { return shieldFlashSize; }

    public long shieldFlashSeed() { return shieldFlashSeed; }

    public double shieldFlashAcross() { return shieldFlashAside; }

    public double shieldFlashUp() { return ShieldFlash.struckAt(shieldFlashSize) + shieldFlashRaised; }

    /** How bright the flash is at a point of the shield. Returns 0 once spent. */
    public double shieldFlash(float partialTick, double across, double up) {
        double ticks = shieldFlashTicks(partialTick);
        if (ticks < 0) return 0.0;
        double dx = across - shieldFlashAside;
        double dy = up - shieldFlashUp();
        return ShieldFlash.flare(shieldFlashSize, ticks, Math.sqrt(dx * dx + dy * dy), shieldFlashSeed);
    }

    public boolean shieldFlashing(float partialTick) {
        return shieldFlashTicks(partialTick) >= 0;
    }

    /** Places the shield blocks, or takes back the ones there. */
    private void shieldWall(boolean up) {
        Direction facing = facing();
        BlockState wall = LanteaBlocks.GATE_SHIELD.get()
            .defaultBlockState()
            .setValue(GateShieldBlock.FACING, facing);
        for (StargateStructureOffset cell : HorizonShape.MILKY_WAY.coveredCells()) {
            BlockPos inside = StargateStructureService.worldPosition(worldPosition, facing, cell);
            BlockState there = level.getBlockState(inside);
            // Shield blocks go only into air or replaceable cells; other blocks are left in place.
            // Lowering removes only shield blocks.
            if (up && (there.isAir() || there.canBeReplaced()) && !there.is(wall.getBlock())) {
                level.setBlock(inside, wall, Block.UPDATE_ALL);
            } else if (!up && there.is(wall.getBlock())) {
                level.setBlock(inside, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
            }
        }
    }

    /** How far the shield is up this frame, from 0 to 1. */
    public double shieldLevel(float partialTick) {
        if (shieldMovedAt == Long.MIN_VALUE || level == null) {
            // With no movement seen yet, the shield stands fully at its current end.
            return shield ? 1.0 : 0.0;
        }
        return ShieldRise.level(shield, level.getGameTime() - shieldMovedAt + partialTick);
    }

    public @Nullable IrisMetal iris() { return iris; }

    public boolean irisShut() { return iris != null && irisShut; }

    /**
     * Fits or removes the iris. Only a Milky Way gate carries one; returns
     * false for any other.
     */
    public boolean setIris(@Nullable IrisMetal metal) {
        if (kind() != GateKind.MILKY_WAY) {
            return false;
        }
        if (iris != metal) {
            // A shut iris's blocks come out with it.
            boolean wasShut = irisShut();
            iris = metal;
            // A new or removed iris starts open and at rest, with no arrival to report.
            irisShut = false;
            irisMovedAt = Long.MIN_VALUE;
            irisArrivalTold = true;
            setChanged();
            if (level != null) {
                level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_CLIENTS);
                if (!level.isClientSide()) {
                    if (wasShut) {
                        irisWall(false);
                    }
                    GateComputers.iris(this, irisState());
                }
            }
        }
        return true;
    }

    /** Shuts or opens the iris; returns false when none is fitted. */
    public boolean setIrisShut(boolean shut) {
        if (iris == null) {
            return false;
        }
        if (irisShut != shut) {
            // Read before the change, so a reversal continues from where the iris is.
            double levelWas = irisLevel(0);
            irisShut = shut;
            setChanged();
            if (level != null) {
                level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_CLIENTS);
                if (!level.isClientSide()) {
                    // Back-dates the start of the movement so the motion curve picks up at the
                    // level reached before the reversal, rather than jumping to either end. A
                    // later arrival report therefore comes sooner after a mid-way reversal.
                    irisMovedAt = level.getGameTime() - Math.round(IrisMotion.ticksAt(levelWas, shut));
                    irisArrivalTold = false;
                    GateComputers.iris(this, shut ? IrisState.CLOSING : IrisState.OPENING);
                    irisWall(shut);
                    level.playSound(null, worldPosition.above(3),
                        (shut ? LanteaSounds.GATE_IRIS_CLOSE : LanteaSounds.GATE_IRIS_OPEN).get(),
                        SoundSource.BLOCKS, 1.5f, 1.0f);
                }
            }
        }
        return true;
    }

    /** Something hit the iris: tells the computers and plays the hit sound. */
    public void irisStruck(ShieldHitSound strength) {
        if (!(level instanceof ServerLevel serverLevel)) return;
        GateComputers.irisStruck(this, strength);
        serverLevel.playSound(null, worldPosition.above(3), LanteaSounds.gateIrisHit(strength),
            SoundSource.BLOCKS, hitReach(strength), 0.94f + serverLevel.random.nextFloat() * 0.12f);
    }

    /** Whether the shield is up or the iris is shut. */
    public boolean closedOver() {
        return shieldUp() || irisShut();
    }

    /** Places the iris blocks, or takes back the ones there. */
    private void irisWall(boolean shut) {
        Direction facing = facing();
        BlockState wall = LanteaBlocks.GATE_IRIS.get()
            .defaultBlockState()
            .setValue(GateShieldBlock.FACING, facing);
        for (StargateStructureOffset cell : HorizonShape.MILKY_WAY.coveredCells()) {
            BlockPos inside = StargateStructureService.worldPosition(worldPosition, facing, cell);
            BlockState there = level.getBlockState(inside);
            // Iris blocks go only into air or replaceable cells. Opening removes only iris blocks.
            if (shut && (there.isAir() || there.canBeReplaced()) && !there.is(wall.getBlock())) {
                level.setBlock(inside, wall, Block.UPDATE_ALL);
            } else if (!shut && there.is(wall.getBlock())) {
                level.setBlock(inside, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
            }
        }
    }

    /** A redstone signal at the iris; only a change moves it. */
    public void irisSignal(boolean powered) {
        // Only a change in the signal acts. The signal is recorded even without an iris, so one
        // fitted later waits for the next change.
        if (powered == irisSignal) return;
        irisSignal = powered;
        setChanged();
        // A rising signal shuts the iris, a falling one opens it.
        if (iris != null) setIrisShut(powered);
    }

    public IrisState irisState() { return IrisState.of(iris != null, irisShut, irisLevel(0)); }

    /** The iris state once its movement has ended, reported only once; otherwise null. */
    public @Nullable IrisState irisArrived() {
        if (irisArrivalTold || irisMovedAt == Long.MIN_VALUE || level == null) {
            return null;
        }
        // Reported on the first call at least this many ticks after the (possibly back-dated)
        // start of the movement. irisArrivalTold then blocks any repeat until the next movement.
        if (level.getGameTime() - irisMovedAt < IrisMotion.TICKS) {
            return null;
        }
        irisArrivalTold = true;
        return irisState();
    }

    /** How far the iris is shut this frame, from 0 to 1. */
    public double irisLevel(float partialTick) {
        if (iris == null) {
            return 0.0;
        }
        // With no movement seen yet, the iris stands fully at its current end.
        if (irisMovedAt == Long.MIN_VALUE || level == null) {
            return irisShut ? 1.0 : 0.0;
        }
        return IrisMotion.shut(irisShut, level.getGameTime() - irisMovedAt + partialTick);
    }

    /** Fits or removes the power coupler. */
    public void setPowerCoupler(boolean fitted) {
        if (powerCoupler == fitted) {
            return;
        }
        powerCoupler = fitted;
        setChanged();
        // The coupler adds or removes the sockets, so fresh inputs are built and capabilities
        // invalidated for neighbours to query again.
        resetCableInputs();
        if (level != null) {
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_CLIENTS);
            notifyCableNeighbours();
        }
    }

    /** The coupler's cable sockets: the bottom and the back of the gate. */
    public boolean junctionSocket(@Nullable Direction side) {
        BlockState state = getBlockState();
        if (!this.powerCoupler || side == null || !state.hasProperty(StargateControllerBlock.FACING)) {
            return false;
        }
        // FACING points out of the gate, so the back is its opposite.
        return side == Direction.DOWN
            || side == state.getValue(StargateControllerBlock.FACING).getOpposite();
    }

    /** Whether a cable or an energy block sits at one of the coupler's sockets. */
    public boolean cableAtJunction() {
        if (level == null) return false;
        for (Direction side : Direction.values()) {
            if (!junctionSocket(side)) continue;
            BlockPos there = worldPosition.relative(side);
            if (level.getBlockState(there).getBlock() instanceof PowerCableBlock
                || EnergyAt.of(level.getBlockEntity(there), side.getOpposite()) != null) {
                return true;
            }
        }
        return false;
    }

    /** The gate's Forge energy input at a socket, or null. */
    public @Nullable IEnergyStorage energyAt(@Nullable Direction side) {
        return junctionSocket(side) ? forgeEnergyInput : null;
    }

    /** The gate's GregTech input at a socket, or null when GregTech isn't loaded. */
    public @Nullable Object gregTechAt(@Nullable Direction side) {
        if (!junctionSocket(side) || !PowerSources.gregTechLoaded()) {
            return null;
        }
        // Built once and kept until the coupler changes, which resets it to null.
        if (gregTechInput == null) {
            gregTechInput = GregTechPower.gateInput(this);
        }
        return gregTechInput;
    }

    private void resetCableInputs() {
        forgeEnergyInput = GateCableInput.forgeEnergy(this);
        gregTechInput = null;
        invalidateCapabilities();
    }

    private void notifyCableNeighbours() {
        if (level != null && !level.isClientSide()) {
            level.updateNeighborsAt(worldPosition, getBlockState().getBlock());
        }
    }

    @Override public java.util.Optional<GateEnergyBuffer> energyBuffer() {
        return java.util.Optional.of(cableEnergy);
    }

    @Override public java.util.Optional<GateEnergyBuffer> cableBuffer() {
        if (!(level instanceof ServerLevel serverLevel) || !structureAssembled()) {
            return java.util.Optional.empty();
        }
        java.util.Optional<LanteaServerServices> services =
                LanteaServerServices.get(serverLevel.getServer());
        long spending = services.map(LanteaServerServices::spendingTick).orElse(now());
        // The limit is set once per spending tick.
        if (spending != demandReckonedFor) {
            demandReckonedFor = spending;
            // Without a controller, the demand and so the limit are 0.
            long demand = controller == null ? 0 : services
                .map(s -> s.cableDemand(controller, spending))
                .orElse(0L);
            cableEnergy.limit(demand);
        }
        return java.util.Optional.of(cableEnergy);
    }

    @Override public long now() {
        return level instanceof ServerLevel serverLevel
            ? serverLevel.getServer().getTickCount() : 0;
    }

    @Override public void voltageRefused(long incoming) {
        if (!(level instanceof ServerLevel serverLevel)) return;
        long now = now();
        // At most one notice per interval. For example, a notice at tick 100 blocks the next until
        // tick 140.
        if (lastRefusalNotice != Long.MIN_VALUE
                && now - lastRefusalNotice < REFUSAL_NOTICE_TICKS) {
            return;
        }
        lastRefusalNotice = now;
        Component message = Component.translatable(
            "lantea.gate.power.voltage_refused",
            PowerTooltip.eu(incoming),
            PowerTooltip.eu(GateEnergyBuffer.MAX_VOLTAGE))
            .withStyle(ChatFormatting.RED);
        for (ServerPlayer player : serverLevel.getEntitiesOfClass(
                ServerPlayer.class,
                new AABB(worldPosition).inflate(ANNOUNCE_RANGE))) {
            // Shown on the action bar rather than in chat.
            player.displayClientMessage(message, true);
        }
    }

    /** The structure was assembled or broke apart under a loaded controller. */
    public void onStructureChanged(boolean assembled) {
        setChanged();
        if (!(level instanceof ServerLevel serverLevel) || gateId == null) {
            return;
        }
        LanteaServerServices.get(serverLevel.getServer()).ifPresent(services -> {
            if (assembled) {
                GateIdentity identity = services.gates().onGateAssembled(
                    gateId,
                    gateAddress,
                    location(serverLevel));
                gateAddress = identity.address();
                setChanged();
            } else {
                gateAddress = services.gates().onGateDisassembled(
                    gateId,
                    gateAddress,
                    location(serverLevel));
                // With a live controller the state machine handles the broken structure. Without
                // one, connections are released directly so the other end is not left open.
                if (controller != null) {
                    controller.apply(new GateEvent.StructureInvalidated(services.tickCount()));
                } else {
                    services.connections().releaseInvolving(
                        gateId,
                        CloseReason.STRUCTURE_INCOMPLETE,
                        services.tickCount());
                }
            }
            services.dhd().gateNetworkChanged(location(serverLevel));
        });
    }

    private void detach() {
        // The registry is told only on the server with an identity. The controller reference is
        // dropped in every case.
        if (level instanceof ServerLevel serverLevel && gateId != null) {
            LanteaServerServices.get(serverLevel.getServer()).ifPresent(services -> {
                services.gates().onGateUnloaded(gateId, location(serverLevel));
                services.detach(gateId);
            });
        }
        controller = null;
    }

    @Override
    public void onPhaseChanged(GatePhase phase) {
        if (level == null) return;

        if (phase instanceof GatePhase.Establishing establishing) {
            // The initiator is kept until the next Establishing phase replaces it.
            dialedBy = establishing.plan().initiator();
        }
        if (phase.kind() == GateState.IDLE) {
            sender = null;
        }

        GateSnapshot next = GateSnapshot.of(phase);
        boolean motionChanged = false;
        boolean litChanged = false;
        if (level instanceof ServerLevel serverLevel) {
            long now = serverLevel.getServer().getTickCount();
            GateMotion nextMotion = motion.advance(
                phase, now, kind());
            motionChanged = !nextMotion.equals(motion);
            // A new ring turn that has not finished yet.
            boolean startsTurn = motionChanged && nextMotion.index() >= 0 && nextMotion.stop() > now
                && (nextMotion.index() != motion.index() || nextMotion.start() != motion.start());
            motion = nextMotion;
            // The offset is recomputed on every phase change and synced, so the client can run the
            // server's tick clock on its own game time. For example, server tick 1000 at game time
            // 600 gives an offset of 400, and client game time 610 then reads as 1010.
            motionClockOffset = now - serverLevel.getGameTime();
            List<Integer> nextLit = GlyphLights.locked(phase, litSymbols);
            litChanged = !nextLit.equals(litSymbols);
            litSymbols = nextLit;

            // The kawoosh starts and the dial is recorded only on the step from closed to open,
            // and only when the phase carries the connection.
            if (next.horizonOpen() && !snapshot.horizonOpen()
                    && phase instanceof GatePhase.Connected connected) {
                startKawoosh(connected.openedAt());
                recordConnection(serverLevel, connected);
            }

            // The ring sound is scheduled only while encoding.
            boolean encodes = phase instanceof GatePhase.Encoding || phase instanceof GatePhase.Manual;
            if (startsTurn && encodes) {
                // The sound is due at the turn's start. Calling onTick at once plays it now if
                // that start has already been reached; otherwise it waits for a later tick.
                rollAt = nextMotion.start();
                onTick(now);
            } else if (!encodes) {
                rollAt = -1;
            }
            // A manual chevron lock is heard when its symbol becomes pending.
            if (phase instanceof GatePhase.Manual manual
                    && manual.pending() >= 0
                    && !(seenByComputers instanceof GatePhase.Manual was && was.pending() >= 0)) {
                playCue(serverLevel, manual.pending() == GlyphSet.MILKY_WAY.pointOfOrigin()
                    ? GateCue.CHEVRON_LOCKED_FINAL : GateCue.CHEVRON_LOCKED);
            }
            // The computers get both the previous and the new phase, so seenByComputers is
            // replaced only after this call.
            GateComputers.changed(this, seenByComputers, phase);
            seenByComputers = phase;
        }

        // Cues are worked out between the old and the new snapshot, so the snapshot is replaced
        // only after they have played. A change only in motion or lit symbols still triggers a
        // sync.
        if (!next.equals(snapshot) || motionChanged || litChanged) {
            if (level instanceof ServerLevel serverLevelCues) {
                for (GateCue cue : GateCue.between(snapshot, next)) {
                    // Manual chevron locks were already played above.
                    boolean heardAlready = phase instanceof GatePhase.Manual
                        && (cue == GateCue.CHEVRON_LOCKED || cue == GateCue.CHEVRON_LOCKED_FINAL);
                    if (!heardAlready) {
                        playCue(serverLevelCues, cue);
                    }
                }
            }
            snapshot = next;
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_CLIENTS);
        }

        // Keep the block's ACTIVE property in step with the gate being busy.
        BlockState state = getBlockState();
        if (!state.hasProperty(StargateControllerBlock.ACTIVE)) {
            return;
        }
        boolean busy = phase.kind().isBusy();
        if (state.getValue(StargateControllerBlock.ACTIVE) != busy) {
            // ACTIVE is written only when it differs, so an unchanged phase causes no block
            // update.
            level.setBlock(worldPosition, state.setValue(StargateControllerBlock.ACTIVE, busy), Block.UPDATE_ALL);
        }
    }

    /** Records an outgoing DHD dial once its connection is open. */
    private void recordConnection(ServerLevel serverLevel, GatePhase.Connected connected) {
        if (gateId == null) return;

        // Only outgoing dials started by a DHD are recorded.
        if (connected.role() != ConnectionRole.OUTGOING || dialedBy != DialInitiator.DHD) {
            return;
        }

        LanteaServerServices.get(serverLevel.getServer()).ifPresent(services ->
            services.connections().involving(gateId).filter(
                connection -> connection.id().equals(connected.connection())).ifPresent(connection ->
                services.dhd().recordDial(
                    gateId,
                    connection.destination(),
                    serverLevel.getGameTime())));
    }

    private void startKawoosh(long openedAt) {
        KawooshProfile profile = LanteaConfig.kawooshProfile();
        kawooshStart = openedAt;
        kawooshDuration = profile.durationTicks();
        kawooshLength = profile.maxLength();
        long identity = gateId == null ? 0 : gateId.value().getMostSignificantBits();
        // The seed depends on both the gate's identity and the opening tick, so each opening of
        // each gate gets its own kawoosh. Without an id only the tick contributes.
        kawooshSeed = identity ^ (openedAt * -7046029254386353131L);
    }

    private void playCue(ServerLevel serverLevel, GateCue cue) {
        boolean pegasus = kind() == GateKind.PEGASUS;
        // A non-Pegasus gate plays no ring sound from here.
        if (cue == GateCue.RING_TURNING && !pegasus) {
            return; // Only a Pegasus gate plays the ring sound here.
        }

        var sound = switch (cue) {
            case RING_TURNING -> pegasus
                ? LanteaSounds.PEGASUS_RING_ROLL
                : LanteaSounds.RING_ROLL;
            case CHEVRON_LOCKED -> pegasus
                ? LanteaSounds.PEGASUS_CHEVRON_LOCK
                : LanteaSounds.CHEVRON_LOCK;
            case CHEVRON_LOCKED_FINAL -> pegasus
                ? LanteaSounds.PEGASUS_CHEVRON_LOCK
                : LanteaSounds.CHEVRON_LOCK_FINAL;
            case WORMHOLE_OPENED -> pegasus
                ? LanteaSounds.PEGASUS_WORMHOLE_OPEN
                : LanteaSounds.WORMHOLE_OPEN;
            case WORMHOLE_CLOSING -> LanteaSounds.WORMHOLE_CLOSE;
            case DIAL_FAILED -> pegasus
                ? LanteaSounds.PEGASUS_DIAL_FAIL
                : LanteaSounds.DIAL_FAIL;
        };
        serverLevel.playSound(
            null,
            worldPosition.above(3),
            sound.get(),
            SoundSource.BLOCKS,
            1.5f,
            1.0f);

        // A wormhole opening against a raised shield strikes it.
        if (cue == GateCue.WORMHOLE_OPENED && shield) {
            shieldHitSound(ShieldHitSound.STRONG);
        }
    }

    // Server tick at which the ring sound is due, or -1; not saved.
    private long rollAt = -1;
    // The phase last reported to the computers.
    private GatePhase seenByComputers = GatePhase.IDLE;

    /** Plays the ring sound once its scheduled tick has come. */
    @Override
    public void onTick(long now) {
        if (rollAt < 0 || now < rollAt) {
            return;
        }
        if (level instanceof ServerLevel serverLevel) {
            // Cleared before playing so the sound plays once per turn.
            rollAt = -1;
            playCue(serverLevel, GateCue.RING_TURNING);
        }
    }

    @Override
    public void onAbandoned() {
        GateComputers.abandoned(this);
    }

    @Override
    public void onFailure(DialFailure reason) {
        recentFailure = reason;
        GateComputers.failed(this, reason);
        // The failure is recorded and the computers are told even for a banned dial; only the
        // message is withheld.
        if (!(level instanceof ServerLevel serverLevel)
            || reason == DialFailure.BANNED) {
            return; // No message for a banned dial.
        }

        // An incoming wormhole is shown on the action bar, other failures in chat.
        Component message = Component.translatable(reason.translationKey());
        boolean passing = reason == DialFailure.INCOMING_WORMHOLE;
        for (ServerPlayer player : toldOfTheDial(serverLevel)) {
            if (passing) {
                player.displayClientMessage(message, true);
            } else {
                player.sendSystemMessage(message);
            }
        }
    }

    @Override
    public void onRerouted() {
        if (!(level instanceof ServerLevel serverLevel)) return;
        Component message = Component.translatable("lantea.dial.failsafe_reroute")
            .withStyle(ChatFormatting.GOLD);
        for (ServerPlayer player : toldOfTheDial(serverLevel)) {
            player.displayClientMessage(message, true);
        }
    }

    @Override
    public void sentBy(UUID player) { sender = player; }

    @Override
    public Optional<UUID> sender() { return Optional.ofNullable(sender); }

    /** The players near the gate, plus the dial's sender wherever they are. */
    private List<ServerPlayer> toldOfTheDial(ServerLevel serverLevel) {
        List<ServerPlayer> told = new ArrayList<>(serverLevel.getEntitiesOfClass(
            ServerPlayer.class,
            new AABB(worldPosition).inflate(16)));
        // The sender is added only when online and not already nearby.
        ServerPlayer far = sender == null ? null
            : serverLevel.getServer().getPlayerList().getPlayer(sender);
        if (far != null && !told.contains(far)) {
            told.add(far);
        }
        return told;
    }

    /**
     * Whether something solid blocks the horizon area. Shield and iris blocks
     * do not count, and overgrowth is cleared where it can be.
     */
    @Override
    public boolean arrivalObstructed() {
        if (!(level instanceof ServerLevel serverLevel)) {
            return false;
        }

        BlockState state = getBlockState();
        if (!state.hasProperty(StargateControllerBlock.FACING)) {
            return false;
        }
        Direction facing = state.getValue(StargateControllerBlock.FACING);
        SudariaSettlement.openGate(serverLevel, worldPosition);
        GateOvergrowth growth = GateOvergrowth.of(serverLevel, worldPosition);
        for (StargateStructureOffset cell : HorizonShape.MILKY_WAY.coveredCells()) {
            BlockPos inside = StargateStructureService.worldPosition(worldPosition, facing, cell);
            BlockState there = serverLevel.getBlockState(inside);
            if (there.is(LanteaBlocks.GATE_SHIELD.get())) {
                continue;
            }
            if (there.is(LanteaBlocks.GATE_IRIS.get())) {
                continue;
            }
            if (!there.getCollisionShape(serverLevel, inside).isEmpty()) {
                // Blocking overgrowth is cleared where it can be taken. Any other solid block
                // obstructs, and growth.done() runs only when no cell does.
                if (!growth.take(serverLevel, inside, there)) {
                    return true;
                }
            }
        }
        growth.done();
        return false;
    }

    @Override
    public @Nullable ServerLevel horizonLevel() {
        return level instanceof ServerLevel serverLevel ? serverLevel : null;
    }

    @Override
    public GateFrame horizonFrame() {
        BlockState state = getBlockState();
        Direction facing = state.hasProperty(StargateControllerBlock.FACING)
            ? state.getValue(StargateControllerBlock.FACING) : Direction.NORTH;
        return new GateFrame(
            new Vector3(worldPosition.getX() + 0.5, worldPosition.getY(), worldPosition.getZ() + 0.5),
            facing.getStepX(),
            facing.getStepZ());
    }

    private GateLocation location(ServerLevel serverLevel) {
        return new GateLocation(
            serverLevel.dimension().location().toString(),
            worldPosition.getX(),
            worldPosition.getY(),
            worldPosition.getZ());
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        // A tag without an id leaves the gate without one until the registry assigns it on load.
        gateId = tag.hasUUID(KEY_GATE_ID) ? new GateId(tag.getUUID(KEY_GATE_ID)) : null;
        powerCoupler = tag.getBoolean(KEY_COUPLER);
        shield = tag.getBoolean(KEY_SHIELD);
        shieldHolder = shield && tag.contains(KEY_SHIELD_HOLDER)
            ? BlockPos.of(tag.getLong(KEY_SHIELD_HOLDER)) : null;
        iris = IrisMetal.byId(tag.getString(KEY_IRIS)).orElse(null);
        // irisShut is never true without an iris.
        irisShut = iris != null && tag.getBoolean(KEY_IRIS_SHUT);
        irisSignal = tag.getBoolean(KEY_IRIS_SIGNAL);
        cover = GateCover.load(tag);
        int nodesVersion = tag.getInt(KEY_NODES_VERSION);
        powerNodes = PowerNodes.read(tag.getLongArray(KEY_NODES), nodesVersion);
        // Saves written before node version 2 keep their nodes but have no blocks laid.
        // flushPowerNodes lays them once. A tag without nodes reads version 0 but has no nodes, so
        // this flag stays false.
        powerNodesUnlaid = nodesVersion < PowerNodes.VERSION && PowerNodes.count(powerNodes) > 0;
        // Reset first, so a missing or unreadable address leaves it null.
        gateAddress = null;
        if (tag.contains(KEY_GATE_ADDRESS)) {
            try {
                gateAddress = AddressCodec.parse(tag.getString(KEY_GATE_ADDRESS));
            } catch (AddressParseException ignored) {
                // An unreadable address is left null.
            }
        }
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        if (gateId != null) {
            tag.putUUID(KEY_GATE_ID, gateId.value());
        }
        if (gateAddress != null) {
            tag.putString(KEY_GATE_ADDRESS, AddressCodec.format(gateAddress));
        }
        if (powerCoupler) {
            tag.putBoolean(KEY_COUPLER, true);
        }
        if (shield) {
            tag.putBoolean(KEY_SHIELD, true);
            if (shieldHolder != null) {
                tag.putLong(KEY_SHIELD_HOLDER, shieldHolder.asLong());
            }
        }
        if (iris != null) {
            tag.putString(KEY_IRIS, iris.id());
            if (irisShut) {
                tag.putBoolean(KEY_IRIS_SHUT, true);
            }
        }
        if (irisSignal) {
            tag.putBoolean(KEY_IRIS_SIGNAL, true);
        }
        GateCover.save(tag, cover);
        // The nodes and their version are written only when at least one node is fitted.
        if (PowerNodes.count(powerNodes) > 0) {
            tag.putInt(KEY_NODES_VERSION, PowerNodes.VERSION);
            tag.putLongArray(KEY_NODES, powerNodes.clone());
        }
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        CompoundTag tag = new CompoundTag();
        // The update tag carries render state rather than identity. State, chevrons, length,
        // origin and shown node charges are written only here, never to the save.
        tag.putString(KEY_STATE, snapshot.state().name());
        // Sent as bytes; the client clamps both to 0..9.
        tag.putByte(KEY_CHEVRONS, (byte) snapshot.chevrons());
        tag.putByte(KEY_LENGTH, (byte) snapshot.length());
        tag.putLong("MotionStart", motion.start());
        tag.putLong("MotionStop", motion.stop());
        tag.putLong("MotionLockEnd", motion.lockEnd());
        tag.putDouble("MotionFrom", motion.from());
        tag.putDouble("MotionTo", motion.to());
        tag.putInt("MotionIndex", motion.index());
        tag.putInt("MotionSymbol", motion.symbol());
        tag.putLong("MotionClockOffset", motionClockOffset);
        tag.putIntArray("LitSymbols", litSymbols.stream().mapToInt(Integer::intValue).toArray());
        tag.putLong("KawooshStart", kawooshStart);
        tag.putInt("KawooshDuration", kawooshDuration);
        tag.putDouble("KawooshLength", kawooshLength);
        tag.putLong("KawooshSeed", kawooshSeed);
        tag.putBoolean(KEY_COUPLER, powerCoupler);
        tag.putBoolean(KEY_SHIELD, shield);
        tag.putString(KEY_IRIS, iris == null ? "" : iris.id());
        tag.putBoolean(KEY_IRIS_SHUT, irisShut);
        GateCover.save(tag, cover);
        // The server's stored charges become the client's shown ones.
        tag.putLongArray(KEY_NODES_SHOWN, powerNodes.clone());
        if (level != null) {
            tag.putString(KEY_ORIGIN, PointOfOrigin
                .of(PlanetLoader.current(), level.dimension().location().toString()).id());
        }

        return tag;
    }

    @Override
    public @Nullable Packet<ClientGamePacketListener> getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }

    @Override
    public void handleUpdateTag(CompoundTag tag, HolderLookup.Provider registries) {
        boolean wasOpen = snapshot.horizonOpen();

        GateState state;
        try {
            // An unknown state name falls back to idle rather than failing the sync.
            state = GateState.valueOf(tag.getString(KEY_STATE));
        } catch (IllegalArgumentException unknown) {
            state = GateState.IDLE;
        }
        int chevrons = Math.max(0, Math.min(tag.getByte(KEY_CHEVRONS), GateSnapshot.MAX_CHEVRONS));
        int length = Math.max(0, Math.min(tag.getByte(KEY_LENGTH), GateSnapshot.MAX_CHEVRONS));
        snapshot = new GateSnapshot(state, chevrons, length);
        GateMotion motionWas = motion;
        motion = tag.contains("MotionStart")
            ? new GateMotion(
                tag.getLong("MotionStart"),
                tag.getLong("MotionStop"),
                tag.getLong("MotionLockEnd"),
                tag.getDouble("MotionFrom"),
                tag.getDouble("MotionTo"),
                tag.getInt("MotionIndex"),
                tag.getInt("MotionSymbol")) : GateMotion.REST;
        motionClockOffset = tag.getLong("MotionClockOffset");

        // A new ring turn still under way is announced to the client once.
        boolean newTurn = motion.index() >= 0
            && (motion.start() != motionWas.start()
                || motion.index() != motionWas.index());
        // Only a Milky Way client turn still running is announced. The client class is reached
        // only on the physical client.
        if (newTurn && level != null && level.isClientSide()
                && kind() == GateKind.MILKY_WAY
                && motionTime(0) < motion.stop()) {
            if (FMLEnvironment.dist == Dist.CLIENT) {
                LanteaClient.ringTurned(this, motion);
            }
        }
        // Symbols outside the glyph range are dropped.
        litSymbols = Arrays.stream(tag.getIntArray("LitSymbols"))
            .filter(symbol -> symbol >= 0 && symbol < GlyphLights.SYMBOLS)
            .boxed()
            .toList();

        kawooshStart = tag.getLong("KawooshStart");
        kawooshDuration = Math.max(0, tag.getInt("KawooshDuration"));
        kawooshLength = Math.max(0, tag.getDouble("KawooshLength"));
        kawooshSeed = tag.getLong("KawooshSeed");
        powerCoupler = tag.getBoolean(KEY_COUPLER);
        // The shield's movement continues from the level it had reached.
        boolean shieldWas = shield;
        double shieldLevelWas = shieldLevel(0);
        shield = tag.getBoolean(KEY_SHIELD);
        if (shield != shieldWas && level != null && level.isClientSide()) {
            // The start is back-dated from the level reached before the change, so a reversal
            // continues smoothly. This is only set on the client. On the server shieldMovedAt
            // stays Long.MIN_VALUE, so there the level is always 0 or 1.
            shieldMovedAt = level.getGameTime() - Math.round(ShieldRise.ticksAt(shieldLevelWas, shield));
        }
        // Likewise for the iris; a changed iris starts at rest.
        IrisMetal irisWas = iris;
        boolean irisShutWas = irisShut;
        double irisLevelWas = irisLevel(0);
        iris = IrisMetal.byId(tag.getString(KEY_IRIS)).orElse(null);
        irisShut = iris != null && tag.getBoolean(KEY_IRIS_SHUT);
        // A changed iris resets its movement; only a change in shut on the same iris animates.
        if (iris != irisWas) {
            irisMovedAt = Long.MIN_VALUE;
        } else if (iris != null && irisShut != irisShutWas
                && level != null && level.isClientSide()) {
            irisMovedAt = level.getGameTime() - Math.round(IrisMotion.ticksAt(irisLevelWas, irisShut));
        }
        powerNodesShown = PowerNodes.read(tag.getLongArray(KEY_NODES_SHOWN), PowerNodes.VERSION);
        BlockState coverBefore = cover;
        cover = GateCover.load(tag);
        // The cover is redrawn only when it actually changed.
        if (!java.util.Objects.equals(coverBefore, cover)) {
            GateCover.redraw(level, this);
        }
        origin = PointOfOrigin.byId(tag.getString(KEY_ORIGIN));

        // Closing is seen only on the step from open to closed.
        if (wasOpen && !snapshot.horizonOpen() && level != null && level.isClientSide()) {
            horizonClosedAt = level.getGameTime();
        }
        if (!wasOpen && snapshot.horizonOpen() && level != null && level.isClientSide()) {
            // The kawoosh is shown only if this client sees it before it ends.
            long seen = (long) Math.floor(motionTime(0));
            // The kawoosh is shown only if this client sees the horizon open before the kawoosh
            // has run its course. For example, start 1000 and duration 40: first seen at 1025
            // gives 25 < 40, so it is shown from 1025; first seen at 1050 gives Long.MIN_VALUE.
            kawooshShownFrom = seen - kawooshStart < kawooshDuration ? seen : Long.MIN_VALUE;
            if (kawooshShownFrom != Long.MIN_VALUE
                    && "lantea:praclarush".equals(level.dimension().location().toString())) {
                // Subtracting the offset turns the motion-clock start back into this level's game
                // time.
                PraclarushQuakes.wormholeOpened(
                    kawooshStart - motionClockOffset, kawooshSeed);
            }
        }
        // This also runs without a level, unlike the checks above.
        if (!wasOpen && snapshot.horizonOpen() && (level == null || level.isClientSide())
                && FMLEnvironment.dist == Dist.CLIENT) {
            LanteaClient.startWormholeLoop(this);
        }
    }

    @Override
    public void onDataPacket(
        Connection connection,
        ClientboundBlockEntityDataPacket packet,
        HolderLookup.Provider registries) {
        handleUpdateTag(packet.getTag(), registries);
    }
}

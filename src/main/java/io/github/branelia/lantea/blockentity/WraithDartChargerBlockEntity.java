/*
 * A charger block that accepts energy from neighbours through one IEnergyStorage exposed on every
 * side except its facing side, keeps it as EU in stored, and every EVERY ticks passes part of it
 * into one held WraithDart. The held dart is tracked by UUID plus a tendon Way; hold, holdAgain,
 * letGo and recheck change it, and DartChargerLinks is asked to find a dart whenever lookSoon is
 * set. Live numbers reach menus through a 12-slot ContainerData, while held-dart, cable and path
 * details reach clients through a custom update tag that loadAdditional decodes. saveAdditional
 * stores only settings, stored energy and the bend seed.
 */
package io.github.branelia.lantea.blockentity;

import io.github.branelia.lantea.block.WraithDartChargerBlock;
import io.github.branelia.lantea.config.LanteaConfig;
import io.github.branelia.lantea.core.dart.ChargerSockets;
import io.github.branelia.lantea.core.dart.DartBattery;
import io.github.branelia.lantea.core.dart.DartTendon;
import io.github.branelia.lantea.dart.DartChargerLinks;
import io.github.branelia.lantea.dart.WraithDart;
import io.github.branelia.lantea.registry.LanteaBlockEntities;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.Function;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.client.model.data.ModelData;
import net.neoforged.neoforge.client.model.data.ModelProperty;
import net.neoforged.neoforge.energy.IEnergyStorage;

public class WraithDartChargerBlockEntity extends BlockEntity {
    /**
     * serverTick does its work only on game times divisible by this value.
     */
    public static final int EVERY = 20;
    /**
     * A multiple of EVERY, so the recheck in serverTick falls on a working tick (every 100 ticks).
     */
    public static final int RECHECK = EVERY * 5;
    public static final int STEP = 5;
    /**
     * Written as ChargerVersion both in saves and in item data.
     */
    private static final int VERSION = 3;

    /**
     * Each 32-bit value takes two slots, index and index + 1, which is why DATA_IN starts at 2 and
     * DATA_OUT at 4.
     */
    public static final int DATA_STORED = 0;
    public static final int DATA_IN = 2;
    public static final int DATA_OUT = 4;
    public static final int DATA_GIVE = 6;
    public static final int DATA_FLAGS = 7;
    public static final int DATA_DART = 8;
    public static final int DATA_DART_CHARGE = 10;
    public static final int DATA_CABLES = 11;
    public static final int DATA_COUNT = 12;

    public static final int FLAG_ON = 1;
    public static final int FLAG_TAKES_IN = 2;
    public static final int FLAG_CHARGES = 4;

    // Container data slots are 16 bits wide, so 32-bit values are sent as two halves.
    private static int half(final int value, final int which) {
        // Example: 70000 is 65536 + 4464, so half 0 gives 4464 and half 1 gives 1.
        return which == 0 ? value & 0xFFFF : (value >>> 16) & 0xFFFF;
    }

    private double stored;

    /**
     * The game tick of the last accepted input and the EU taken within it, so several
     * receiveEnergy calls in one tick share one CHARGER_INTAKE budget; -1 never matches a real
     * game time.
     */
    private long cableTick = -1;
    private double cableThisTick;

    private boolean on = true;
    private boolean takesIn = true;
    private boolean charging = true;
    private int give = 100;

    /**
     * EU received since the last working tick; serverTick turns it into inRate and resets it.
     */
    private double cableSince;
    private double inRate;
    private double outRate;

    /**
     * Read-only view: set ignores writes, and stored is capped at Integer.MAX_VALUE before it is
     * split.
     */
    private final ContainerData data = new ContainerData() {
        public int get(final int index) {
            return switch (index) {
                case DATA_STORED, DATA_STORED + 1 -> half((int) Math.min(Integer.MAX_VALUE, stored), index - DATA_STORED);
                case DATA_IN, DATA_IN + 1 -> half((int) Math.round(inRate), index - DATA_IN);
                case DATA_OUT, DATA_OUT + 1 -> half((int) Math.round(outRate), index - DATA_OUT);
                case DATA_GIVE -> give;
                case DATA_FLAGS -> (on ? FLAG_ON : 0) | (takesIn ? FLAG_TAKES_IN : 0) | (charging ? FLAG_CHARGES : 0);
                case DATA_DART, DATA_DART + 1 -> half(heldId, index - DATA_DART);
                // No dart gives -1 & 0xFFFF = 65535; otherwise the value is 0 to 1000.
                case DATA_DART_CHARGE -> dartCharge() & 0xFFFF;
                case DATA_CABLES -> cables();
                default -> 0;
            };
        }

        public void set(final int index, final int value) {
        }

        public int getCount() {
            return DATA_COUNT;
        }
    };

    @Nullable
    private UUID held;
    @Nullable
    private DartTendon.Way way;
    /**
     * Entity network id of the held dart for clients, -1 when none.
     */
    private int heldId = -1;
    private int heldPort;
    /**
     * Game time the current hold began; holdAgain backdates it by HELD_LONG_AGO ticks.
     */
    private long heldSince;
    /**
     * Saved, and re-rolled by letGo whenever a dart was held.
     */
    private long bendSeed = ThreadLocalRandom.current().nextLong();
    private static final long HELD_LONG_AGO = 1200L;
    /**
     * Set by onChunkUnloaded so setRemoved can tell a chunk unload from other removals.
     */
    private boolean unloading;
    /**
     * Whether the last working tick gave energy; a change triggers tell.
     */
    private boolean flowing;
    @Nullable
    private double[][] shownPath;

    public ContainerData data() {
        return data;
    }

    // Held dart's charge in thousandths, or -1 when no dart is held.
    private int dartCharge() {
        final WraithDart dart = heldDart();
        if (dart == null) return -1;
        // Battery is clamped to 0..1 of capacity first: a dart at a quarter of CAPACITY gives 250.
        return (int) Math.round(Math.max(0, Math.min(1, dart.battery() / DartBattery.CAPACITY)) * 1000);
    }

    // Bit mask of sides that have an energy-capable neighbour.
    private int cables() {
        if (level == null) return 0;
        int bits = 0;
        for (final Direction side : Direction.values()) {
            if (energyAt(side) == null) continue;
            final BlockPos next = worldPosition.relative(side);
            if (!level.isLoaded(next)) continue;
            if (level.getCapability(Capabilities.EnergyStorage.BLOCK, next, side.getOpposite()) != null) {
                bits |= 1 << side.get3DDataValue();
            }
        }
        return bits;
    }

    public boolean on() {
        return on;
    }

    public void setOn(final boolean on) {
        this.on = on;
        // Switching off releases the dart and zeroes both rates; switching on sets lookSoon so the
        // next working tick searches for a dart.
        if (!on) {
            letGo();
            inRate = 0;
            outRate = 0;
        } else {
            lookSoon = true;
        }
        setChanged();
    }

    public void setTakesIn(final boolean takesIn) {
        this.takesIn = takesIn;
        setChanged();
    }

    public void setCharging(final boolean charging) {
        this.charging = charging;
        setChanged();
    }

    public void setGive(final int percent) {
        // Kept within 0..100: 150 becomes 100 and -5 becomes 0.
        give = Math.max(0, Math.min(100, percent));
        setChanged();
    }

    public WraithDartChargerBlockEntity(final BlockPos pos, final BlockState state) {
        super(LanteaBlockEntities.WRAITH_DART_CHARGER.get(), pos, state);
    }

    @Nullable
    public IEnergyStorage energyAt(@Nullable final Direction side) {
        final BlockState state = getBlockState();
        // Without a FACING property the facing side is taken as UP; all other sides share the same
        // input storage.
        final Direction mouth = state.hasProperty(WraithDartChargerBlock.FACING) ? state.getValue(WraithDartChargerBlock.FACING) : Direction.UP;
        return side == mouth ? null : input;
    }

    public double stored() {
        return stored;
    }

    public void setStored(final double eu) {
        stored = Math.max(0, Math.min(DartBattery.CHARGER_CAPACITY, eu));
        setChanged();
        // Updates the CHARGE block property to match the new amount.
        show();
    }

    public void serverTick() {
        if (!(level instanceof final ServerLevel server)) return;
        if (server.getGameTime() % EVERY != 0) return;

        if (lookSoon) {
            lookSoon = false;
            // A null source means only a changed side mask sends an update.
            cablesNow(null);
            if (on) DartChargerLinks.look(server, this);
        }

        double given = 0;
        if (held != null) {
            final WraithDart dart = heldDart();
            if (dart == null) {
                letGo();
            } else {
                // recheck may call letGo, so held is tested again on the next line.
                if (server.getGameTime() % RECHECK == 0) recheck();
                if (held != null && charging && stored > 0) {
                    // Per-tick rate scaled by the give percentage; over EVERY ticks at most 20
                    // times that is moved, limited by stored and by the dart's free room, CAPACITY
                    // minus battery.
                    final double rate = DartBattery.CHARGER_RATE * give / 100;
                    given = Math.max(0, Math.min(rate * EVERY, Math.min(stored, DartBattery.CAPACITY - dart.battery())));
                    if (given > 0) {
                        dart.setBattery(dart.battery() + given);
                        stored -= given;
                        setChanged();
                    }
                }
            }
        }
        // Per-tick averages over the 20-tick window: 400 EU received since the last working tick
        // gives an inRate of 20.
        inRate = cableSince / EVERY;
        outRate = given / EVERY;
        cableSince = 0;
        // Clients are told only when flowing flips, not on every working tick.
        if ((given > 0) != flowing) {
            flowing = given > 0;
            tell();
        }
        show();
    }

    public boolean holds() {
        return held != null;
    }

    public boolean holding(final WraithDart dart) {
        return held != null && held.equals(dart.getUUID());
    }

    @Nullable
    public WraithDart heldDart() {
        if (held == null || !(level instanceof final ServerLevel server)) return null;
        // Null on clients, when the UUID finds no entity, or when it is not a living WraithDart.
        return server.getEntity(held) instanceof final WraithDart dart && dart.isAlive() ? dart : null;
    }

    @Nullable
    public AABB tendonBox() {
        if (way == null) return null;
        final double[] b = way.box();
        // The six box values go straight to the AABB constructor as two corners.
        return new AABB(b[0], b[1], b[2], b[3], b[4], b[5]);
    }

    private boolean lookSoon = true;

    public void lookSoon() {
        lookSoon = true;
    }

    public void hold(final WraithDart dart, final DartTendon.Way way) {
        take(dart, way, false);
    }

    public void holdAgain(final WraithDart dart, final DartTendon.Way way) {
        take(dart, way, true);
    }

    private void take(final WraithDart dart, final DartTendon.Way way, final boolean whole) {
        // True when the same dart is taken again on the same port; heldSince is then kept, so
        // re-holding does not restart the timer, unless whole backdates it anyway.
        final boolean already = dart.getUUID().equals(held) && this.way != null && this.way.port() == way.port();
        held = dart.getUUID();
        this.way = way;
        dart.setCharger(worldPosition);
        dart.setPlugged(way.port().ordinal());
        heldId = dart.getId();
        heldPort = way.port().ordinal();
        final long now = level == null ? 0 : level.getGameTime();
        if (whole) {
            heldSince = now - HELD_LONG_AGO;
        } else if (!already) {
            heldSince = now;
        }
        tell();
    }

    @Nullable
    public DartTendon.Way way() {
        return way;
    }

    public long bendSeed() {
        return bendSeed;
    }

    public void letGo() {
        final WraithDart dart = heldDart();
        // The dart's charger is cleared only if it points here, so a dart linked to another
        // charger keeps that link.
        if (dart != null && worldPosition.equals(dart.charger())) dart.setCharger(null);
        final boolean wasHolding = held != null;
        if (wasHolding && level != null) bendSeed = level.getRandom().nextLong();
        held = null;
        way = null;
        heldId = -1;
        // heldSince is reset even when nothing was held.
        heldSince = level == null ? 0 : level.getGameTime();
        if (wasHolding) tell();
    }

    public void recheck() {
        if (!(level instanceof final ServerLevel server) || held == null) return;
        final WraithDart dart = heldDart();
        // The hold is kept when the dart is holdable, a way exists and it is still clear;
        // otherwise a new way is sought, and failing that the dart is released and rested if it is
        // still.
        if (dart != null && DartChargerLinks.holdable(dart) && way != null && DartChargerLinks.stillClear(server, this, dart, way)) return;
        final DartTendon.Way now = dart == null || !DartChargerLinks.holdable(dart) ? null : DartChargerLinks.reach(server, this, dart);
        if (now == null) {
            letGo();
            if (dart != null && DartChargerLinks.holdable(dart) && dart.still()) DartChargerLinks.rest(dart);
        } else {
            hold(dart, now);
        }
    }

    private int cableSides;
    private int socketsTold;
    private int socketsDrawn = -1;

    /**
     * from is a neighbour that changed. If it sits on a side that has or had an energy block,
     * clients are told even when the mask is unchanged: with mask 5 and from the block below, bit
     * 0 is set, so socketsTold is bumped.
     */
    public void cablesNow(@Nullable final BlockPos from) {
        if (level == null || level.isClientSide) return;
        final int sides = cables();
        boolean onASide = false;
        if (from != null) {
            for (final Direction side : Direction.values()) {
                if (worldPosition.relative(side).equals(from)) onASide = ((sides | cableSides) >> side.get3DDataValue() & 1) != 0;
            }
        }
        if (sides == cableSides && !onASide) return;
        cableSides = sides;
        // The counter changes on every notice, so clients can spot a redraw request even when
        // Cables is the same.
        socketsTold++;
        tell();
    }

    public int cableSides() {
        return cableSides;
    }

    public record SideSocket(Direction side, ChargerSockets.Socket socket) {}

    public static final ModelProperty<List<SideSocket>> SOCKETS = new ModelProperty<>();
    /**
     * Replaceable function producing this entity's model data, empty by default; volatile so an
     * assignment from another thread is seen.
     */
    public static volatile Function<WraithDartChargerBlockEntity, ModelData> socketsSeen = be -> ModelData.EMPTY;

    @Override
    public ModelData getModelData() {
        return socketsSeen.apply(this);
    }

    private void tell() {
        setChanged();
        if (level != null && !level.isClientSide) {
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_CLIENTS);
        }
    }

    @Override
    public void onLoad() {
        super.onLoad();
        lookSoon = true;
    }

    @Override
    public void onChunkUnloaded() {
        super.onChunkUnloaded();
        unloading = true;
    }

    @Override
    public void setRemoved() {
        if (level != null && !level.isClientSide && held != null) {
            final WraithDart dart = heldDart();
            if (dart != null && worldPosition.equals(dart.charger())) {
                // Only on a chunk unload does the dart record this charger and port through
                // heldTill before its link is cleared.
                if (unloading) dart.heldTill(worldPosition, heldPort);
                dart.setCharger(null);
            }
            held = null;
            way = null;
            heldId = -1;
        }
        super.setRemoved();
    }

    private void show() {
        if (level == null || level.isClientSide) return;
        final BlockState state = getBlockState();
        final int rows = DartBattery.chargerRows(stored);
        // The block is rewritten only when the row count derived from stored differs from CHARGE,
        // not on every call.
        if (!state.hasProperty(WraithDartChargerBlock.CHARGE) || state.getValue(WraithDartChargerBlock.CHARGE) == rows) return;
        level.setBlock(worldPosition, state.setValue(WraithDartChargerBlock.CHARGE, rows), Block.UPDATE_CLIENTS);
    }

    @Override
    public CompoundTag getUpdateTag(final HolderLookup.Provider registries) {
        // Built for clients rather than saving; Flowing is false whenever nothing is held.
        final CompoundTag tag = new CompoundTag();
        tag.putInt("Held", heldId);
        tag.putInt("Port", heldPort);
        tag.putLong("Since", heldSince);
        tag.putBoolean("Flowing", flowing && held != null);
        tag.putInt("Cables", cableSides);
        tag.putInt("Sockets", socketsTold);
        if (way != null) {
            // Path points are sent relative to the block, in thousandths.
            final double[][] path = way.path();
            final int[] at = new int[path.length * 3];
            for (int i = 0; i < path.length; i++) {
                // Example: a point at x 100.5 with the block at x 100 is sent as 500.
                at[i * 3] = (int) Math.round((path[i][0] - worldPosition.getX()) * 1000);
                at[i * 3 + 1] = (int) Math.round((path[i][1] - worldPosition.getY()) * 1000);
                at[i * 3 + 2] = (int) Math.round((path[i][2] - worldPosition.getZ()) * 1000);
            }
            tag.putIntArray("Path", at);
        }
        return tag;
    }

    public int heldId() {
        return heldId;
    }

    public int heldPort() {
        return heldPort;
    }

    public long heldSince() {
        return heldSince;
    }

    public boolean shownFlowing() {
        return flowing;
    }

    @Nullable
    public double[][] shownPath() {
        return shownPath;
    }

    @Nullable
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }

    @Override
    protected void collectImplicitComponents(final DataComponentMap.Builder components) {
        super.collectImplicitComponents(components);
        // Empty chargers add nothing; otherwise the item keeps stored under the same Stored key
        // that loadAdditional reads, along with the type id.
        if (stored <= 0) return;
        final CompoundTag tag = new CompoundTag();
        tag.putInt("ChargerVersion", VERSION);
        tag.putDouble("Stored", stored);
        BlockEntity.addEntityType(tag, getType());
        components.set(DataComponents.BLOCK_ENTITY_DATA, CustomData.of(tag));
    }

    @Override
    protected void loadAdditional(final CompoundTag tag, final HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        // Each key is optional, so a tag carrying only Stored, such as item data, leaves the
        // settings as they were.
        if (tag.contains("Stored")) stored = Math.max(0, Math.min(DartBattery.CHARGER_CAPACITY, tag.getDouble("Stored")));
        if (tag.contains("On")) on = tag.getBoolean("On");
        if (tag.contains("TakesIn")) takesIn = tag.getBoolean("TakesIn");
        if (tag.contains("Charges")) charging = tag.getBoolean("Charges");
        if (tag.contains("Give")) give = Math.max(0, Math.min(100, tag.getInt("Give")));
        if (tag.contains("BendSeed")) bendSeed = tag.getLong("BendSeed");
        // Held is never written by saveAdditional, so its presence marks a client update tag.
        if (tag.contains("Held")) {
            heldId = tag.getInt("Held");
            heldPort = tag.getInt("Port");
            heldSince = tag.getLong("Since");
            flowing = tag.getBoolean("Flowing");
            cableSides = tag.getInt("Cables");
            final int told = tag.getInt("Sockets");
            // On a client, a new Sockets counter requests fresh model data and an immediate
            // re-render.
            if (told != socketsDrawn && level != null && level.isClientSide) {
                socketsDrawn = told;
                requestModelDataUpdate();
                level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_IMMEDIATE);
            }
            socketsDrawn = told;
            if (heldId >= 0 && tag.contains("Path")) {
                final int[] at = tag.getIntArray("Path");
                // Integer division drops a trailing partial triple, and paths with fewer than two
                // points become null.
                final double[][] path = new double[at.length / 3][];
                for (int i = 0; i < path.length; i++) {
                    path[i] = new double[]{
                            worldPosition.getX() + at[i * 3] / 1000.0,
                            worldPosition.getY() + at[i * 3 + 1] / 1000.0,
                            worldPosition.getZ() + at[i * 3 + 2] / 1000.0
                    };
                }
                shownPath = path.length >= 2 ? path : null;
            } else if (heldId >= 0) {
                shownPath = null;
            }
        }
    }

    @Override
    protected void saveAdditional(final CompoundTag tag, final HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        tag.putInt("ChargerVersion", VERSION);
        tag.putDouble("Stored", stored);
        tag.putBoolean("On", on);
        tag.putBoolean("TakesIn", takesIn);
        tag.putBoolean("Charges", charging);
        tag.putInt("Give", give);
        tag.putLong("BendSeed", bendSeed);
    }

    private final IEnergyStorage input = new IEnergyStorage() {
        @Override
        public int receiveEnergy(final int offer, final boolean simulate) {
            if (!takesIn) return 0;
            // At least 1, so the FE to EU division never divides by zero.
            final int fePerEu = Math.max(1, LanteaConfig.fePerEu());
            final long now = level == null ? 0 : level.getGameTime();
            // Cable input is limited per game tick as well as by the remaining capacity.
            final double already = now == cableTick ? cableThisTick : 0;
            // Room in EU: the smaller of what is left of this tick's intake and what is left of
            // capacity.
            final double room = Math.min(DartBattery.CHARGER_INTAKE - already, DartBattery.CHARGER_CAPACITY - stored);
            // Example: with fePerEu 4 and 10.3 EU of room, floor(41.2) allows 41 FE; an offer of
            // 100 takes 41, which stores 10.25 EU.
            final int taken = (int) Math.max(0, Math.min(offer, (long) Math.floor(room * fePerEu)));
            // A simulated offer reports the amount without changing any state.
            if (taken <= 0 || simulate) return taken;
            final double eu = (double) taken / fePerEu;
            stored += eu;
            cableTick = now;
            cableThisTick = already + eu;
            cableSince += eu;
            setChanged();
            return taken;
        }

        @Override
        public int extractEnergy(final int amount, final boolean simulate) {
            return 0;
        }

        @Override
        public int getEnergyStored() {
            // FE values are EU times fePerEu, capped at Integer.MAX_VALUE.
            return (int) Math.min(Integer.MAX_VALUE, stored * Math.max(1, LanteaConfig.fePerEu()));
        }

        @Override
        public int getMaxEnergyStored() {
            return (int) Math.min(Integer.MAX_VALUE, DartBattery.CHARGER_CAPACITY * Math.max(1, LanteaConfig.fePerEu()));
        }

        @Override
        public boolean canExtract() {
            return false;
        }

        @Override
        public boolean canReceive() {
            return takesIn && stored < DartBattery.CHARGER_CAPACITY;
        }
    };
}

/*
 * Block entity behind a dialing block (a DHD or the Atlantis console) that holds item slots for a
 * power source, a power crystal, a master crystal, auxiliary crystals and a shield crystal, along
 * with the pressed-symbol buffer and the linked gate's label, position, galaxy symbol and origin.
 * The fitted crystals decide what the block can do: address length, wormhole stabilising and
 * holding, player access and connection memory. On the server, serverTick periodically reads the
 * linked gate's outside feed, power lack and capacitor charge from the server services and pushes
 * changes to clients in throttled block updates. Slot and field changes go through
 * setChangedAndSynced. saveAdditional and loadAdditional persist state, and getUpdateTag adds the
 * power figures and memory world names that only clients receive. onLoad attaches the block to the
 * dial service and setRemoved detaches it.
 */
package io.github.branelia.lantea.blockentity;

import io.github.branelia.lantea.block.AtlantisConsoleBlock;
import io.github.branelia.lantea.block.DhdBlock;
import io.github.branelia.lantea.core.console.ConsoleKeys;
import io.github.branelia.lantea.core.dial.ConnectionLog;
import io.github.branelia.lantea.core.dial.DhdBuffer;
import io.github.branelia.lantea.core.dial.DhdCrystal;
import io.github.branelia.lantea.core.dial.DhdCrystals;
import io.github.branelia.lantea.core.dial.DhdSecurity;
import io.github.branelia.lantea.core.dial.SymbolEntry;
import io.github.branelia.lantea.core.energy.FeedKind;
import io.github.branelia.lantea.core.energy.GateFeed;
import io.github.branelia.lantea.core.energy.PowerLack;
import io.github.branelia.lantea.core.galaxy.PointOfOrigin;
import io.github.branelia.lantea.core.id.GateAddress;
import io.github.branelia.lantea.core.model.GateRecord;
import io.github.branelia.lantea.core.shield.ShieldCrystal;
import io.github.branelia.lantea.core.structure.GateKind;
import io.github.branelia.lantea.energy.EnergyCell;
import io.github.branelia.lantea.energy.PowerSources;
import io.github.branelia.lantea.item.DhdCrystalItem;
import io.github.branelia.lantea.item.OldItemStacks;
import io.github.branelia.lantea.registry.LanteaBlockEntities;
import io.github.branelia.lantea.registry.LanteaItems;
import io.github.branelia.lantea.server.LanteaServerServices;
import io.github.branelia.lantea.server.energy.GateFeeds;
import io.github.branelia.lantea.server.galaxy.KnownWorlds;
import io.github.branelia.lantea.server.gateroom.GateRoomMemory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.items.ItemStackHandler;

public class DhdBlockEntity extends BlockEntity {
	private static final String KEY_GATE_LABEL = "GateLabel";

	private static final String KEY_GATE_POS = "GatePos";

	private static final String KEY_GALAXY_SYMBOL = "GalaxySymbol";

	private static final String KEY_ORIGIN = "Origin";

	private static final String KEY_SYMBOLS = "Symbols";

	private static final String KEY_POWER = "Power";

	private static final String KEY_MASTER = "Master";

	private static final String KEY_AUXILIARY = "Auxiliary";

	private static final String KEY_POWER_CRYSTAL = "PowerCrystal";

	private static final String KEY_SHIELD_CRYSTAL = "ShieldCrystal";

	private static final String KEY_CRYSTAL_LAYOUT = "CrystalLayout";

	/**
	 * Save-format version for the crystal slots. A load whose stored value is smaller, including a
	 * missing key that reads as 0, is converted by layOutCrystals before the slots are filled.
	 */
	private static final int CRYSTAL_LAYOUT = 2;

	private static final String KEY_OUTSIDE = "Outside";

	private static final String KEY_OUTSIDE_STORED = "OutsideStored";

	private static final String KEY_OUTSIDE_CAPACITY = "OutsideCapacity";

	private static final String KEY_LACK = "Lack";

	private static final String KEY_GATE_CHARGE = "GateCharge";

	private static final String KEY_GATE_CHARGING = "GateCharging";

	private static final String KEY_LACK_METRES = "LackMetres";

	private static final String KEY_ROOM_MEMORY = "RoomMemory";

	private static final String KEY_MEMORY_WORLDS = "MemoryWorlds";

	/**
	 * Minimum gap in game ticks between power-driven client updates sent from serverTick. A
	 * pending change waits until the gap has passed.
	 */
	private static final int POWER_SYNC_TICKS = 10;

	/**
	 * Refresh period for the outside feed. Each block uses one phase taken from its position hash:
	 * a hash of -3 gives floorMod 17, so it refreshes whenever game time % 20 == 17.
	 */
	private static final int OUTSIDE_TICKS = 20;

	// Far in the past, yet far enough from Long.MIN_VALUE that subtracting it does not overflow.
	private long lastPowerSync = Long.MIN_VALUE / 2;

	/**
	 * Set whenever client-visible power state changes. It is cleared only when serverTick actually
	 * sends the block update.
	 */
	private boolean powerSyncPending;

	private GateFeed outside = GateFeed.NONE;

	private PowerLack lack = PowerLack.NONE;

	/**
	 * -1 means no known charge, either because there is no gate or because there is no capacitor
	 * service. The rising check in serverTick treats a previous value of -1 as never rising.
	 */
	private long gateCharge = -1;

	private boolean gateCharging;

	private String gateLabel = "";

	@Nullable
	private BlockPos gatePos;

	private int galaxySymbol = -1;

	private PointOfOrigin origin = PointOfOrigin.TAURI;

	/**
	 * kind() reads the block state, which the superclass constructor has already set before field
	 * initialisers run, so the glyph set matches the placed block.
	 */
	private DhdBuffer buffer = DhdBuffer.empty(kind().glyphSet());

	private int roomMemory = 0;

	/**
	 * Written only by getUpdateTag, so this list comes from sync data. Its order follows
	 * connectionLog().entries(), with an empty string for an address that has no known name.
	 */
	private List<String> memoryWorlds = List.of();

	/**
	 * One-item slot for anything PowerSources accepts. Every content change marks the block and
	 * syncs it to clients.
	 */
	private final ItemStackHandler power = new ItemStackHandler(1) {
		@Override
		public boolean isItemValid(int slot, ItemStack stack) {
			return PowerSources.accepts(stack);
		}

		@Override
		public int getSlotLimit(int slot) {
			return 1;
		}

		@Override
		protected void onContentsChanged(int slot) {
			setChangedAndSynced();
		}
	};

	private final ItemStackHandler master = masterHandler(this::setChangedAndSynced);

	private final ItemStackHandler powerCrystal = powerCrystalHandler(this::setChangedAndSynced);

	/**
	 * Uses auxiliaryChanged instead of plain syncing so that gate room memory is checked again on
	 * the server whenever an auxiliary crystal changes.
	 */
	private final ItemStackHandler auxiliary = auxiliaryHandler(this::auxiliaryChanged);

	private final ItemStackHandler shieldCrystal = shieldHandler(this::setChangedAndSynced);
	/**
	 * Client-side game time of the last press of each console key, starting at a far-past value so
	 * no key looks recently pressed.
	 */
	private final long[] keyPressed = neverPressed();

	public DhdBlockEntity(BlockPos pos, BlockState state) {
		super(LanteaBlockEntities.DHD.get(), pos, state);
	}

	/**
	 * One-item slot that accepts only crystals passing DhdCrystals.fitsShield. Stacks that are not
	 * crystals give an empty Optional, which maps to false. onChange runs after every content
	 * change.
	 */
	public static ItemStackHandler shieldHandler(Runnable onChange) {
		return new ItemStackHandler(1) {
			@Override
			public boolean isItemValid(int slot, ItemStack stack) {
				return DhdCrystalItem.of(stack).map(DhdCrystals::fitsShield).orElse(false);
			}

			@Override
			public int getSlotLimit(int slot) {
				return 1;
			}

			@Override
			protected void onContentsChanged(int slot) {
				onChange.run();
			}
		};
	}

	public boolean isConsole() {
		return getBlockState().getBlock() instanceof AtlantisConsoleBlock;
	}
	/**
	 * Handles the console key-press block event. Other event ids, or params outside 0 to
	 * ConsoleKeys.COUNT - 1, go to the superclass. Only the client stores the press time, but both
	 * sides return true so the event counts as handled.
	 */
	@Override
	public boolean triggerEvent(int id, int param) {
		if (id != AtlantisConsoleBlock.KEY_PRESSED || param < 0 || param >= ConsoleKeys.COUNT) {
			return super.triggerEvent(id, param);
		}
		if (level != null && level.isClientSide) {
			keyPressed[param] = level.getGameTime();
		}
		return true;
	}
	/**
	 * key must lie in 0 to ConsoleKeys.COUNT - 1, the same range triggerEvent checks before
	 * writing.
	 */
	public long keyPressedAt(int key) {
		return keyPressed[key];
	}
	/**
	 * Uses the same far-past value as lastPowerSync, so subtracting a stored time from the current
	 * game time cannot overflow.
	 */
	private static long[] neverPressed() {
		long[] times = new long[ConsoleKeys.COUNT];
		Arrays.fill(times, Long.MIN_VALUE / 2);
		return times;
	}

	public ItemStackHandler shieldCrystalSlot() {
		return shieldCrystal;
	}

	/**
	 * Present only on a console block holding a SHIELD crystal. On a DHD block the slot contents
	 * are ignored here.
	 */
	public Optional<ItemStack> shieldCrystal() {
		ItemStack stack = shieldCrystal.getStackInSlot(0);
		return isConsole() && DhdCrystalItem.is(stack, DhdCrystal.SHIELD)
			? Optional.of(stack)
			: Optional.empty();
	}

	/**
	 * Needs both a fitting master crystal and a shield crystal whose strength passes
	 * ShieldCrystal.holds.
	 */
	public boolean holdsShield() {
		return hasMasterCrystal()
			&& shieldCrystal().map(DhdCrystalItem::strength).filter(ShieldCrystal::holds).isPresent();
	}

	/**
	 * Does nothing without a shield crystal. The stack is changed in place rather than through the
	 * handler, so the explicit setChangedAndSynced is what marks and syncs the new strength.
	 */
	public void wearShield(ShieldCrystal.Hit hit) {
		shieldCrystal().ifPresent(stack -> {
			DhdCrystalItem.setStrength(stack, ShieldCrystal.afterHit(DhdCrystalItem.strength(stack), hit));
			setChangedAndSynced();
		});
	}

	/**
	 * One-item slot that accepts only crystals passing DhdCrystals.fitsMaster, with onChange run
	 * after each change.
	 */
	public static ItemStackHandler masterHandler(Runnable onChange) {
		return new ItemStackHandler(1) {
			@Override
			public boolean isItemValid(int slot, ItemStack stack) {
				return DhdCrystalItem.of(stack).map(DhdCrystals::fitsMaster).orElse(false);
			}

			@Override
			public int getSlotLimit(int slot) {
				return 1;
			}

			@Override
			protected void onContentsChanged(int slot) {
				onChange.run();
			}
		};
	}

	/**
	 * One-item slot that accepts only crystals passing DhdCrystals.fitsPower, with onChange run
	 * after each change.
	 */
	public static ItemStackHandler powerCrystalHandler(Runnable onChange) {
		return new ItemStackHandler(1) {
			@Override
			public boolean isItemValid(int slot, ItemStack stack) {
				return DhdCrystalItem.of(stack).map(DhdCrystals::fitsPower).orElse(false);
			}

			@Override
			public int getSlotLimit(int slot) {
				return 1;
			}

			@Override
			protected void onContentsChanged(int slot) {
				onChange.run();
			}
		};
	}

	/**
	 * Whether a crystal fits depends on the other slots. The check collects the crystals in every
	 * slot except the target and passes that set to fitsAuxiliary. Leaving out the target slot
	 * means the stack being replaced never blocks its own replacement.
	 */
	public static ItemStackHandler auxiliaryHandler(Runnable onChange) {
		return new ItemStackHandler(DhdCrystals.AUXILIARY_SLOTS) {
			@Override
			public boolean isItemValid(int slot, ItemStack stack) {
				Set<DhdCrystal> others = EnumSet.noneOf(DhdCrystal.class);
				for (int other = 0; other < getSlots(); other++) {
					if (other != slot) {
						DhdCrystalItem.of(getStackInSlot(other)).ifPresent(others::add);
					}
				}
				return DhdCrystalItem.of(stack)
					.map(crystal -> DhdCrystals.fitsAuxiliary(crystal, others))
					.orElse(false);
			}

			@Override
			public int getSlotLimit(int slot) {
				return 1;
			}

			@Override
			protected void onContentsChanged(int slot) {
				onChange.run();
			}
		};
	}

	/**
	 * A console is always PEGASUS, whatever the DhdBlock check would say. A DhdBlock supplies its
	 * own kind, and any other block falls back to MILKY_WAY.
	 */
	public GateKind kind() {
		if (getBlockState().getBlock() instanceof AtlantisConsoleBlock) {
			return GateKind.PEGASUS;
		}
		return getBlockState().getBlock() instanceof DhdBlock block ? block.kind() : GateKind.MILKY_WAY;
	}
	public ItemStackHandler powerSlot() {
		return power;
	}

	public ItemStackHandler masterSlot() {
		return master;
	}

	public ItemStackHandler powerCrystalSlot() {
		return powerCrystal;
	}

	public ItemStackHandler auxiliarySlots() {
		return auxiliary;
	}

	/**
	 * Checks the master slot content again rather than trusting insertion rules, so an empty slot
	 * or a non-crystal stack gives false.
	 */
	public boolean hasMasterCrystal() {
		return DhdCrystalItem.of(master.getStackInSlot(0))
			.map(DhdCrystals::fitsMaster)
			.orElse(false);
	}

	/**
	 * Only crystals flagged as auxiliary are counted. The EnumSet collapses duplicates, so two
	 * copies of one crystal count once.
	 */
	public Set<DhdCrystal> auxiliaryCrystals() {
		Set<DhdCrystal> fitted = EnumSet.noneOf(DhdCrystal.class);
		for (int slot = 0; slot < auxiliary.getSlots(); slot++) {
			DhdCrystalItem.of(auxiliary.getStackInSlot(slot))
				.filter(DhdCrystal::auxiliary)
				.ifPresent(fitted::add);
		}
		return fitted;
	}

	public boolean reachesOtherGalaxies() {
		return DhdCrystals.reachesOtherGalaxies(auxiliaryCrystals());
	}

	/**
	 * The address length limit grows from IN_GALAXY to LONGEST only when the auxiliary crystals
	 * reach other galaxies.
	 */
	public int longestAddress() {
		return reachesOtherGalaxies() ? GateAddress.LONGEST : GateAddress.IN_GALAXY;
	}

	public boolean stabilisesWormholes() {
		return DhdCrystals.stabilisesWormholes(auxiliaryCrystals());
	}

	public boolean holdsWormholesOpen() {
		return DhdCrystals.holdsWormholesOpen(auxiliaryCrystals());
	}

	/**
	 * Returns the security settings of the first SECURITY crystal in slot order. Any later ones
	 * are ignored.
	 */
	public Optional<DhdSecurity> security() {
		for (int slot = 0; slot < auxiliary.getSlots(); slot++) {
			ItemStack stack = auxiliary.getStackInSlot(slot);
			if (DhdCrystalItem.is(stack, DhdCrystal.SECURITY)) {
				return Optional.of(DhdCrystalItem.security(stack));
			}
		}
		return Optional.empty();
	}

	/**
	 * Without a security crystal every player is allowed. Otherwise the crystal judges by UUID and
	 * profile name.
	 */
	public boolean allows(Player player) {
		return security()
			.map(security -> security.allows(player.getUUID(), player.getGameProfile().getName()))
			.orElse(true);
	}

	/**
	 * Creative players may always break the block. Others need the security crystal's mayRemove,
	 * or no security crystal at all.
	 */
	public boolean mayBreak(Player player) {
		return player.isCreative() || security().map(security -> security.mayRemove(player.getUUID())).orElse(true);
	}

	public Optional<ItemStack> powerCrystal() {
		ItemStack stack = powerCrystal.getStackInSlot(0);
		return DhdCrystalItem.is(stack, DhdCrystal.POWER) ? Optional.of(stack) : Optional.empty();
	}

	public Optional<EnergyCell> powerCrystalCell() {
		return powerCrystal().map(DhdCrystalItem::powerCell);
	}

	/**
	 * Gives an empty log when there is no memory crystal.
	 */
	public ConnectionLog connectionLog() {
		return memoryCrystal().map(DhdCrystalItem::log).orElse(ConnectionLog.empty());
	}

	/**
	 * Returns whether a memory crystal took the entry. Without one, nothing is stored and nothing
	 * is synced.
	 */
	public boolean rememberLongAgo(ConnectionLog.Entry entry) {
		Optional<ItemStack> memory = memoryCrystal();
		memory.ifPresent(stack -> {
			DhdCrystalItem.setLog(stack, DhdCrystalItem.log(stack).rememberingLongAgo(entry));
			setChangedAndSynced();
		});
		return memory.isPresent();
	}

	public List<String> memoryWorlds() {
		return memoryWorlds;
	}

	public int roomMemory() {
		return roomMemory;
	}

	/**
	 * Only marks the block dirty. No client update is sent.
	 */
	public void setRoomMemory(int roomMemory) {
		this.roomMemory = roomMemory;
		setChanged();
	}

	/**
	 * The room memory check runs only on the server, after the change has been marked and synced.
	 */
	private void auxiliaryChanged() {
		setChangedAndSynced();
		if (level instanceof ServerLevel serverLevel) {
			GateRoomMemory.check(serverLevel, this);
		}
	}

	/**
	 * Silently drops the entry when no memory crystal is fitted.
	 */
	public void recordConnection(ConnectionLog.Entry entry) {
		memoryCrystal().ifPresent(stack -> {
			DhdCrystalItem.setLog(stack, DhdCrystalItem.log(stack).record(entry));
			setChangedAndSynced();
		});
	}

	/**
	 * Returns the first MEMORY crystal in slot order. Unlike auxiliaryCrystals, it does not filter
	 * on the auxiliary flag.
	 */
	private Optional<ItemStack> memoryCrystal() {
		for (int slot = 0; slot < auxiliary.getSlots(); slot++) {
			ItemStack stack = auxiliary.getStackInSlot(slot);
			if (DhdCrystalItem.of(stack).filter(crystal -> crystal == DhdCrystal.MEMORY).isPresent()) {
				return Optional.of(stack);
			}
		}
		return Optional.empty();
	}

	/**
	 * Order is power source, power crystal, master crystal, each auxiliary slot, then shield.
	 * Empty stacks are included, so the list always has 4 + AUXILIARY_SLOTS entries.
	 */
	public List<ItemStack> contents() {
		List<ItemStack> contents = new ArrayList<>();
		contents.add(power.getStackInSlot(0));
		contents.add(powerCrystal.getStackInSlot(0));
		contents.add(master.getStackInSlot(0));
		for (int slot = 0; slot < auxiliary.getSlots(); slot++) {
			contents.add(auxiliary.getStackInSlot(slot));
		}
		contents.add(shieldCrystal.getStackInSlot(0));
		return contents;
	}

	/**
	 * Flags a pending sync and runs serverTick at once, so the update can go out now if
	 * POWER_SYNC_TICKS have passed since the last one.
	 */
	public void onPowerDrawn() {
		setChanged();
		powerSyncPending = true;
		serverTick();
	}

	/**
	 * The refresh block runs only on its staggered tick. The sync step below runs on every call.
	 */
	public void serverTick() {
		// Each DHD refreshes its outside feed once per period, staggered by position.
		if (level instanceof ServerLevel server && server.getGameTime() % OUTSIDE_TICKS == Math.floorMod(worldPosition.hashCode(), OUTSIDE_TICKS)) {
			LanteaServerServices.get(server.getServer()).ifPresent(services -> {
				Optional<GateRecord> gate = services.dhd().gateFor(this);
				// Ended dials are dropped before the gate's feed and charge are read.
				services.dhd().dropEndedDial(this, gate);
				GateFeed found = gate.map(record -> GateFeeds.outside(services, record.id())).orElse(GateFeed.NONE);
				// With no linked gate, the lack reason is NO_GATE and the feed is NONE.
				PowerLack why = gate.map(record -> GateFeeds.lack(services, record.id(), found)).orElse(PowerLack.NO_GATE);
				if (!found.equals(outside) || !why.equals(lack)) {
					outside = found;
					lack = why;
					powerSyncPending = true;
				}
				// -1 when there is no gate or no capacitor service, which matches the field's
				// unknown value.
				long charge = gate.flatMap(record -> services.power().capacitors()
						.map(capacitors -> capacitors.stored(record.id())))
					.orElse(-1L);
				// A rise needs a known earlier charge. Going from 100 to 150 counts as rising, but
				// going from -1 to 150 does not.
				boolean rising = charge > gateCharge && gateCharge >= 0;
				if (charge != gateCharge || rising != gateCharging) {
					gateCharging = rising;
					gateCharge = charge;
					powerSyncPending = true;
				}
			});
		}
		// Client levels and calls with nothing pending stop here.
		if (!powerSyncPending || level == null || level.isClientSide) {
			return;
		}
		long now = level.getGameTime();
		// With the last sync at 100, calls at 105 keep the change pending and a call at 110 sends
		// it. The initial far-past value lets the first sync through at once.
		if (now - lastPowerSync >= POWER_SYNC_TICKS) {
			lastPowerSync = now;
			powerSyncPending = false;
			level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_CLIENTS);
		}
	}

	public ItemStack powerSource() {
		return power.getStackInSlot(0);
	}

	public GateFeed outsideFeed() {
		return outside;
	}

	public long gateCharge() {
		return gateCharge;
	}

	public boolean gateCharging() {
		return gateCharging;
	}

	public PowerLack powerLack() {
		return lack;
	}

	public Optional<EnergyCell> powerCell() {
		return PowerSources.cell(powerSource());
	}

	/**
	 * On the server, registers with the dial service and checks gate room memory once the block is
	 * in a level.
	 */
	@Override
	public void onLoad() {
		super.onLoad();
		if (level instanceof ServerLevel serverLevel) {
			LanteaServerServices.get(serverLevel.getServer()).ifPresent(services -> services.dhd().attach(this));
			GateRoomMemory.check(serverLevel, this);
		}
	}

	/**
	 * Detaches from the dial service before the superclass marks the block removed.
	 */
	@Override
	public void setRemoved() {
		if (level instanceof ServerLevel serverLevel) {
			LanteaServerServices.get(serverLevel.getServer()).ifPresent(services -> services.dhd().detach(this));
		}
		super.setRemoved();
	}

	public String gateLabel() {
		return gateLabel;
	}

	public int galaxySymbol() {
		return galaxySymbol;
	}

	public PointOfOrigin origin() {
		return origin;
	}

	/**
	 * Syncs only on an actual change, which avoids redundant block updates.
	 */
	public void setOrigin(PointOfOrigin origin) {
		if (this.origin != origin) {
			this.origin = origin;
			setChangedAndSynced();
		}
	}

	public void setGalaxySymbol(int symbol) {
		if (galaxySymbol != symbol) {
			galaxySymbol = symbol;
			setChangedAndSynced();
		}
	}

	public void setGateLabel(String label) {
		if (!gateLabel.equals(label)) {
			gateLabel = label;
			setChangedAndSynced();
		}
	}

	public Optional<BlockPos> gatePos() {
		return Optional.ofNullable(gatePos);
	}

	/**
	 * Stores an immutable copy so a mutable position passed in cannot change the stored link
	 * later.
	 */
	public void setGatePos(@Nullable BlockPos pos) {
		if (!Objects.equals(gatePos, pos)) {
			gatePos = pos == null ? null : pos.immutable();
			setChangedAndSynced();
		}
	}

	public DhdBuffer buffer() {
		return buffer;
	}

	/**
	 * Always marks and syncs, even when the same buffer is set again.
	 */
	public void setBuffer(DhdBuffer buffer) {
		this.buffer = buffer;
		setChangedAndSynced();
	}

	/**
	 * On the client this only marks the block changed. On the server the UPDATE_CLIENTS block
	 * update makes clients fetch getUpdatePacket and getUpdateTag.
	 */
	private void setChangedAndSynced() {
		setChanged();
		if (level != null && !level.isClientSide) {
			level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_CLIENTS);
		}
	}

	@Override
	protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
		super.loadAdditional(tag, registries);
		gateLabel = tag.getString(KEY_GATE_LABEL);
		gatePos = tag.contains(KEY_GATE_POS) ? BlockPos.of(tag.getLong(KEY_GATE_POS)) : null;
		galaxySymbol = tag.contains(KEY_GALAXY_SYMBOL) ? tag.getInt(KEY_GALAXY_SYMBOL) : -1;
		origin = PointOfOrigin.byId(tag.getString(KEY_ORIGIN));
		// Rebuilds the buffer by replaying each saved symbol with the LONGEST limit. Symbols the
		// glyph set rejects are skipped, so a bad entry drops out instead of failing the load.
		DhdBuffer restored = DhdBuffer.empty(kind().glyphSet());
		for (int symbol : tag.getIntArray(KEY_SYMBOLS)) {
			if (restored.press(symbol, GateAddress.LONGEST) instanceof SymbolEntry.Accepted accepted) {
				restored = accepted.buffer();
			}
		}
		buffer = restored;
		power.deserializeNBT(registries, OldItemStacks.handler(tag.getCompound(KEY_POWER)));
		master.deserializeNBT(registries, OldItemStacks.handler(tag.getCompound(KEY_MASTER)));
		// Copies are taken because layOutCrystals edits these tags in place.
		CompoundTag auxiliaryTag = OldItemStacks.handler(tag.getCompound(KEY_AUXILIARY)).copy();
		CompoundTag powerCrystalTag = OldItemStacks.handler(tag.getCompound(KEY_POWER_CRYSTAL)).copy();
		// Conversion must happen before deserialising, so that the widened auxiliary size and the
		// moved power crystal are already in the tags.
		if (tag.getInt(KEY_CRYSTAL_LAYOUT) < CRYSTAL_LAYOUT) {
			layOutCrystals(auxiliaryTag, powerCrystalTag);
		}
		auxiliary.deserializeNBT(registries, auxiliaryTag);
		powerCrystal.deserializeNBT(registries, powerCrystalTag);
		// The shield crystal is only written when the slot holds something, so a missing key
		// means an empty slot.
		if (tag.contains(KEY_SHIELD_CRYSTAL)) {
			shieldCrystal.deserializeNBT(registries, tag.getCompound(KEY_SHIELD_CRYSTAL));
		} else {
			// Loading an empty tag clears the slot. A client whose shield crystal was removed
			// therefore sees the slot emptied when an update arrives without the key.
			shieldCrystal.deserializeNBT(registries, new CompoundTag());
		}
		roomMemory = tag.getInt(KEY_ROOM_MEMORY);
		// The list is replaced only when the tag carries it, which only update tags do. Otherwise
		// the previous names remain.
		if (tag.contains(KEY_MEMORY_WORLDS, Tag.TAG_LIST)) {
			ListTag worlds = tag.getList(KEY_MEMORY_WORLDS, Tag.TAG_STRING);
			List<String> names = new ArrayList<>(worlds.size());
			for (int i = 0; i < worlds.size(); i++) {
				names.add(worlds.getString(i));
			}
			memoryWorlds = List.copyOf(names);
		}
		// These power fields come only from getUpdateTag. When they are absent, the current values
		// are kept.
		if (tag.contains(KEY_OUTSIDE)) {
			outside = new GateFeed(FeedKind.of(tag.getInt(KEY_OUTSIDE)),
				tag.getLong(KEY_OUTSIDE_STORED),
				tag.getLong(KEY_OUTSIDE_CAPACITY));
		}
		if (tag.contains(KEY_LACK)) {
			lack = new PowerLack(PowerLack.Kind.of(tag.getInt(KEY_LACK)), tag.getInt(KEY_LACK_METRES));
		}
		if (tag.contains(KEY_GATE_CHARGE)) {
			gateCharge = tag.getLong(KEY_GATE_CHARGE);
			gateCharging = tag.getBoolean(KEY_GATE_CHARGING);
		}
	}

	// Converts an older save: widens the auxiliary slots and moves a power crystal kept there into its own slot.
	static void layOutCrystals(CompoundTag auxiliary, CompoundTag powerCrystal) {
		// Size is raised to at least AUXILIARY_SLOTS, and the power crystal slot is fixed at 1.
		auxiliary.putInt("Size", Math.max(auxiliary.getInt("Size"), DhdCrystals.AUXILIARY_SLOTS));
		powerCrystal.putInt("Size", 1);
		ListTag fitted = powerCrystal.getList("Items", Tag.TAG_COMPOUND);
		ListTag items = auxiliary.getList("Items", Tag.TAG_COMPOUND);
		String id = BuiltInRegistries.ITEM.getKey(LanteaItems.DHD_POWER_CRYSTAL.get()).toString();
		// Only the first power crystal found is moved, and only while the power crystal slot is
		// still empty. Once it is filled the loop stops, so removing at index i cannot make it
		// skip an entry.
		for (int i = 0; i < items.size() && fitted.isEmpty(); i++) {
			CompoundTag item = items.getCompound(i);
			if (id.equals(item.getString("id"))) {
				items.remove(i);
				item.putInt("Slot", 0);
				fitted.add(item);
			}
		}
		auxiliary.put("Items", items);
		powerCrystal.put("Items", fitted);
	}

	/**
	 * Writes the current layout version, so the next load skips conversion. Outside feed, lack,
	 * charge and memory world names are not saved here, and the shield key is omitted when its
	 * slot is empty.
	 */
	@Override
	protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
		super.saveAdditional(tag, registries);
		tag.putString(KEY_GATE_LABEL, gateLabel);
		if (gatePos != null) {
			tag.putLong(KEY_GATE_POS, gatePos.asLong());
		}
		tag.putInt(KEY_GALAXY_SYMBOL, galaxySymbol);
		tag.putString(KEY_ORIGIN, origin.id());
		tag.putIntArray(KEY_SYMBOLS, buffer.keys());
		tag.put(KEY_POWER, power.serializeNBT(registries));
		tag.put(KEY_MASTER, master.serializeNBT(registries));
		tag.put(KEY_AUXILIARY, auxiliary.serializeNBT(registries));
		tag.put(KEY_POWER_CRYSTAL, powerCrystal.serializeNBT(registries));
		if (!shieldCrystal.getStackInSlot(0).isEmpty()) {
			tag.put(KEY_SHIELD_CRYSTAL, shieldCrystal.serializeNBT(registries));
		}
		tag.putInt(KEY_CRYSTAL_LAYOUT, CRYSTAL_LAYOUT);
		tag.putInt(KEY_ROOM_MEMORY, roomMemory);
	}

	/**
	 * Builds on the saved data and adds client-only fields. Memory world names are resolved only
	 * on a server level, with an empty string for each address KnownWorlds cannot name. Kinds are
	 * sent as ordinals and read back with their of methods.
	 */
	@Override
	public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
		CompoundTag tag = saveWithoutMetadata(registries);
		if (level instanceof ServerLevel serverLevel) {
			ListTag worlds = new ListTag();
			for (ConnectionLog.Entry entry : connectionLog().entries()) {
				worlds.add(StringTag.valueOf(KnownWorlds.nameOf(serverLevel, entry.address()).orElse("")));
			}
			tag.put(KEY_MEMORY_WORLDS, worlds);
		}
		tag.putInt(KEY_OUTSIDE, outside.kind().ordinal());
		tag.putLong(KEY_OUTSIDE_STORED, outside.stored());
		tag.putLong(KEY_OUTSIDE_CAPACITY, outside.capacity());
		tag.putInt(KEY_LACK, lack.kind().ordinal());
		tag.putInt(KEY_LACK_METRES, lack.metres());
		tag.putLong(KEY_GATE_CHARGE, gateCharge);
		tag.putBoolean(KEY_GATE_CHARGING, gateCharging);
		return tag;
	}

	/**
	 * The packet carries this block entity's update tag, which is what loadAdditional reads on the
	 * client.
	 */
	@Nullable
	@Override
	public Packet<ClientGamePacketListener> getUpdatePacket() {
		return ClientboundBlockEntityDataPacket.create(this);
	}
}

/*
 * Runs one naquadah generator block. serverTick rolls the energy averages, opens a full vial from
 * the item store into the tank, burns tank energy into the buffer, then pushes the buffer to
 * energy receivers around the connectors on the plugged output sides, split with EvenSplit.
 * Outside code can also draw the buffer through the extract-only FE socket or the GregTech output,
 * and can reach the vial slots through the feed handler on the other faces. The ContainerData view
 * cuts each counter into two 16-bit halves. The tank, pouring amount, buffer and vials are saved,
 * and an older layout is read back in: its leftover stack is held in oldIngots until the first
 * server load drops it.
 */
package io.github.branelia.lantea.blockentity;

import io.github.branelia.lantea.block.NaquadahGeneratorBlock;
import io.github.branelia.lantea.block.NaquadahGeneratorConnectorBlock;
import io.github.branelia.lantea.block.PowerCableBlock;
import io.github.branelia.lantea.core.energy.DrawAverage;
import io.github.branelia.lantea.core.energy.EvenSplit;
import io.github.branelia.lantea.core.energy.GeneratorMark;
import io.github.branelia.lantea.core.energy.NaquadahTank;
import io.github.branelia.lantea.energy.EnergyAt;
import io.github.branelia.lantea.energy.GateCableInput;
import io.github.branelia.lantea.energy.PowerSources;
import io.github.branelia.lantea.integration.gregtech.GregTechPower;
import io.github.branelia.lantea.item.OldItemStacks;
import io.github.branelia.lantea.registry.LanteaBlockEntities;
import io.github.branelia.lantea.registry.LanteaItems;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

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
import net.minecraft.world.Containers;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.energy.IEnergyStorage;
import net.neoforged.neoforge.items.IItemHandler;
import net.neoforged.neoforge.items.ItemStackHandler;

/**
 * The Naquadah Generator.
 *
 * <p>Full naquadah vials go into one slot and empties come out of the other. Each opened
 * vial fills the tank, the tank charges the buffer, and the buffer is pushed out through
 * the connectors on the output sides.
 */
public class NaquadahGeneratorBlockEntity extends BlockEntity {
    /**
     * Keys of the current layout, written both by saveAdditional and by collectImplicitComponents,
     * so a placed block and its item form carry the same tag.
     */
    private static final String KEY_VIALS = "Vials";
    private static final String KEY_TANK = "Tank";
    private static final String KEY_POURING = "Pouring";
    private static final String KEY_BUFFER = "Buffer";

    // Keys of the older save layout.
    private static final String KEY_OLD_STORE = "Store";
    /**
     * Read into the tank's energy only when a tag has no KEY_VIALS entry.
     */
    private static final String KEY_OLD_CHARGE = "Charge";
    /**
     * Holds a one-slot handler that is read through OldItemStacks and placed by placeOldCell,
     * whichever layout the tag uses.
     */
    private static final String KEY_OLD_CELL = "Fuel";

    /**
     * Indices into store; only FULL_SLOT passes isItemValid, and only for naquadah vials.
     */
    public static final int FULL_SLOT = 0;
    public static final int EMPTY_SLOT = 1;

    // The tablet reads these, paired so each counter fits in two slots; an even slot is the
    // low half, the odd one the high half.
    public static final int DATA_MAX_OUTPUT = 0;

    /**
     * Each constant is the even, low-half index; get strips index % 2, so index 3 reads the high
     * half of the tank counter.
     */
    public static final int DATA_TANK = 2;
    public static final int DATA_DRAW = 4;
    public static final int DATA_BUFFER = 6;
    public static final int DATA_CHARGING = 8;
    public static final int DATA_RIGHT = 10;
    public static final int DATA_LEFT = 12;
    public static final int DATA_BUFFER_SIZE = 14;
    public static final int DATA_TANK_SIZE = 16;
    public static final int DATA_POURING = 18;
    /**
     * Ten counters times two halves gives the 20 slots that getCount reports.
     */
    public static final int DATA_COUNT = 20;

    /**
     * Fixed at construction from the block, and sets the tank size, buffer size, max output,
     * voltage and amperage.
     */
    private final GeneratorMark mark;

    private final NaquadahTank tank;

    /**
     * A stack from the old store, dropped above the generator the first time it loads on
     * the server.
     */
    private ItemStack oldIngots = ItemStack.EMPTY;

    /**
     * draw adds up energy leaving the buffer, and charging adds up energy moved from the tank into
     * the buffer.
     */
    private final DrawAverage draw = new DrawAverage();
    private final DrawAverage charging = new DrawAverage();

    /** [right, left]. */
    private final DrawAverage[] bySide = {new DrawAverage(), new DrawAverage()};

    /**
     * Kept between 0 and mark.buffer(): charge adds at most the free room, spend floors at zero,
     * and loading clamps.
     */
    private long buffer;

    /** Extract-only FE view of the buffer. */
    private final IEnergyStorage socket = new IEnergyStorage() {
        // Nothing can be inserted through this view.
        public int receiveEnergy(int maxReceive, boolean simulate) {
            return 0;
        }

        public int extractEnergy(int maxExtract, boolean simulate) {
            // Converts FE to whole EU, rounding down. With rate 4 and maxExtract 10 it takes 2 EU
            // and returns 8 FE.
            int rate = GateCableInput.fePerEu();
            long wanted = Math.min(maxExtract / rate, deliverable());
            if (!simulate) {
                // Side -1 counts toward draw but toward no per-side average.
                spend(wanted, -1);
            }
            return (int) Math.min(Integer.MAX_VALUE, wanted * rate);
        }

        public int getEnergyStored() {
            // Scales EU to FE and clamps the result to int range.
            return (int) Math.min(Integer.MAX_VALUE, stored() * GateCableInput.fePerEu());
        }

        public int getMaxEnergyStored() {
            return (int) Math.min(Integer.MAX_VALUE, storedMost() * GateCableInput.fePerEu());
        }

        public boolean canExtract() { return true; }

        public boolean canReceive() { return false; }
    };

    /** Created lazily, and only while GregTech is loaded. */
    @Nullable
    private Object gregTechSocket;

    private final ItemStackHandler store = storeHandler(this::setChangedAndSynced);

    /** Inserts only into the full slot and extracts only from the empty slot. */
    private final IItemHandler feed = new IItemHandler() {
        @Override public int getSlots() { return 2; }
        @Override public ItemStack getStackInSlot(int slot) { return store.getStackInSlot(slot); }

        // Any slot other than FULL_SLOT hands the whole stack back untouched.
        @Override public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
            return slot == FULL_SLOT ? store.insertItem(slot, stack, simulate) : stack;
        }

        @Override public ItemStack extractItem(int slot, int amount, boolean simulate) {
            return slot == EMPTY_SLOT ? store.extractItem(slot, amount, simulate) : ItemStack.EMPTY;
        }

        @Override public int getSlotLimit(int slot) { return store.getSlotLimit(slot); }

        @Override public boolean isItemValid(int slot, ItemStack stack) { return store.isItemValid(slot, stack); }
    };

    private final ContainerData data = new ContainerData() {
        @Override
        public int get(int index) {
            // index - index % 2 maps both halves to one counter, so 4 and 5 both read
            // draw.perTick().
            long value = switch (index - index % 2) {
                case DATA_MAX_OUTPUT -> mark.maxOutput();
                case DATA_TANK -> tank.energy();
                case DATA_DRAW -> draw.perTick();
                case DATA_BUFFER -> buffer;
                case DATA_CHARGING -> charging.perTick();
                case DATA_RIGHT -> bySide[0].perTick();
                case DATA_LEFT -> bySide[1].perTick();
                case DATA_BUFFER_SIZE -> mark.buffer();
                case DATA_TANK_SIZE -> tank.capacity();
                case DATA_POURING -> tank.pouring();
                default -> 0L;
            };
            // Clamping first keeps larger counters from wrapping when they are cast to int.
            int clamped = (int) Math.min(Integer.MAX_VALUE, value);

            // Keeps each slot within 16 bits. For example, 70000 splits into low 4464 and high 1,
            // which together give 4464 + (1 << 16).
            return index % 2 == 0 ? clamped & 0xFFFF : clamped >>> 16 & 0xFFFF;
        }

        @Override
        public void set(int index, int value) {
        }

        @Override
        public int getCount() {
            return DATA_COUNT;
        }
    };

    public NaquadahGeneratorBlockEntity(BlockPos pos, BlockState state) {
        super(LanteaBlockEntities.NAQUADAH_GENERATOR.get(), pos, state);

        // Falls back to MARK_I when the state's block is not a NaquadahGeneratorBlock.
        this.mark = state.getBlock() instanceof NaquadahGeneratorBlock generator
                ? generator.mark()
                : GeneratorMark.MARK_I;
        this.tank = new NaquadahTank(mark.tankMb());
    }

    /**
     * Static, so other code can build the same two-slot handler with its own change callback.
     */
    public static ItemStackHandler storeHandler(Runnable onChange) {
        return new ItemStackHandler(2) {
            @Override
            public boolean isItemValid(int slot, ItemStack stack) {
                // The empty slot accepts nothing from outside; pour fills it with setStackInSlot,
                // which does not consult isItemValid.
                return slot == FULL_SLOT && isFuel(stack);
            }

            @Override
            protected void onContentsChanged(int slot) {
                onChange.run();
            }
        };
    }

    public static boolean isFuel(ItemStack stack) {
        return stack.is(LanteaItems.NAQUADAH_VIAL.get());
    }

    public GeneratorMark mark() {
        return mark;
    }

    /** The socket sides for this mark, relative to the way the block faces. */
    public List<Direction> outputSides() {
        BlockState state = getBlockState();
        // Falls back to NORTH when the state has no FACING property.
        Direction facing = state.hasProperty(NaquadahGeneratorBlock.FACING)
                ? state.getValue(NaquadahGeneratorBlock.FACING)
                : Direction.NORTH;

        return NaquadahGeneratorBlock.socketSides(mark, facing);
    }

    /** A face is live when it is an output side and a connector stands on it. */
    public boolean plugged(Direction side) {
        // Live only when there is a level, the side is an output side, and the neighbour on that
        // side is a connector block.
        return level != null
                && outputSides().contains(side)
                && NaquadahGeneratorConnectorBlock.isConnector(level.getBlockState(worldPosition.relative(side)));
    }

    public void serverTick() {
        // Averages roll to the current tick before anything is added. Charge runs before push, so
        // energy charged this tick is already in the buffer when push reads deliverable().
        long now = now();
        draw.roll(now);
        charging.roll(now);

        for (DrawAverage side : bySide) {
            side.roll(now);
        }

        pour();
        charge(now);
        push();
    }

    /** Opens a full vial into the tank when the empty slot has room for its empty. */
    private void pour() {
        ItemStack full = store.getStackInSlot(FULL_SLOT);
        ItemStack empties = store.getStackInSlot(EMPTY_SLOT);

        // The empty slot must hold nothing, or empty vials that are not yet a full stack.
        boolean roomForEmpty = empties.isEmpty()
                || empties.is(LanteaItems.EMPTY_NAQUADAH_VIAL.get())
                && empties.getCount() < empties.getMaxStackSize();

        // openVial is only reached when there is a full vial and room for its empty, so the tank
        // is never asked when the vial could not be moved.
        if (!full.isEmpty() && roomForEmpty && tank.openVial()) {
            store.extractItem(FULL_SLOT, 1, false);
            // Replaces the slot with count + 1 rather than inserting, since insertItem on
            // EMPTY_SLOT would fail isItemValid. With 3 empties it becomes 4.
            store.setStackInSlot(EMPTY_SLOT, new ItemStack(
                    LanteaItems.EMPTY_NAQUADAH_VIAL.get(),
                    empties.isEmpty() ? 1 : empties.getCount() + 1));
        }

        // Marks the entity dirty on every tick that the tank reports flow.
        if (tank.flow() > 0L) {
            setChanged();
        }
    }

    private void charge(long now) {
        // Asks for the smaller of free room and max output. With size 10000, buffer 9800 and
        // output 512, it asks for 200; burn returns what actually moved.
        long room = mark.buffer() - buffer;
        long move = tank.burn(Math.min(room, mark.maxOutput()));

        // Nothing moved, so nothing is counted and the entity is not marked dirty.
        if (move <= 0L) {
            return;
        }

        buffer += move;
        charging.add(now, move);

        setChanged();
    }

    /** A block next to a connector that takes energy, either through GregTech or as FE. */
    private record Taker(BlockEntity block, Direction face, int side, boolean gregTech, @Nullable IEnergyStorage fe) {
    }

    private void push() {
        if (level == null) {
            return;
        }

        // The whole buffer is offered as this tick's limit.
        long limit = deliverable();

        if (limit <= 0L) {
            return;
        }

        List<Taker> takers = new ArrayList<>();
        List<Direction> sides = outputSides();

        // s indexes both sides and bySide; spend ignores any index past the two bySide entries.
        for (int s = 0; s < sides.size(); s++) {
            Direction side = sides.get(s);

            if (!plugged(side)) {
                continue;
            }

            // Look at every block around the connector except the generator itself.
            BlockPos connector = worldPosition.relative(side);

            // Checks the connector's five other neighbours, skipping the direction back toward the
            // generator.
            for (Direction out : Direction.values()) {
                if (out == side.getOpposite()) {
                    continue;
                }

                BlockPos target = connector.relative(out);

                // Skips unloaded positions, so pushing never touches an unloaded chunk.
                if (!level.isLoaded(target)) {
                    continue;
                }

                BlockEntity block = level.getBlockEntity(target);

                // Other connector entities are never counted as takers.
                if (block == null || block instanceof NaquadahGeneratorConnectorBlockEntity) {
                    continue;
                }

                Direction face = out.getOpposite();

                // GregTech takes precedence when it is loaded and the block accepts energy there;
                // otherwise the FE capability must exist and report canReceive.
                if (PowerSources.gregTechLoaded() && GregTechPower.takesEnergy(block, face)) {
                    takers.add(new Taker(block, face, s, true, null));
                } else {
                    IEnergyStorage receiver = EnergyAt.of(block, face);

                    if (receiver != null && receiver.canReceive()) {
                        takers.add(new Taker(block, face, s, false, receiver));
                    }
                }
            }
        }

        if (takers.isEmpty()) {
            return;
        }

        int rate = GateCableInput.fePerEu();
        long[] wants = new long[takers.size()];

        for (int i = 0; i < wants.length; i++) {
            Taker taker = takers.get(i);

            if (taker.gregTech()) {
                wants[i] = GregTechPower.wouldTake(taker.block(), taker.face(), limit);
            } else {
                // Caps the offer so offered * rate fits in an int; with rate 4 the cap is
                // 536870911 EU. The simulated FE reply is divided by rate and rounds down.
                long offered = Math.min(limit, Integer.MAX_VALUE / rate);

                wants[i] = Objects.requireNonNull(taker.fe()).receiveEnergy((int) (offered * rate), true) / rate;
            }
        }

        // One share per taker in list order; shares of zero or less are skipped below.
        long[] shares = EvenSplit.share(limit, wants);

        for (int i = 0; i < shares.length; i++) {
            if (shares[i] <= 0L) {
                continue;
            }

            Taker taker = takers.get(i);
            long given;

            if (taker.gregTech()) {
                // With rate 4, a receiver that accepts 6 FE is charged (6 + 3) / 4 = 2 EU.
                given = GregTechPower.pushWithin(taker.block(), taker.face(), shares[i]);
            } else {
                // Round up: a partly accepted EU is still charged to the buffer.
                given = (Objects.requireNonNull(taker.fe()).receiveEnergy((int) (shares[i] * rate), false) + rate - 1) / rate;
            }

            // Clamping to the share means a receiver reporting more than it was offered cannot
            // drain more than its allotment.
            spend(Math.min(given, shares[i]), taker.side());
        }
    }

    /**
     * The single limit used both by push and by external extraction through the socket.
     */
    private long deliverable() {
        return buffer;
    }

    /**
     * Zero or negative amounts change nothing. The buffer is floored at zero even if amount
     * exceeds it.
     */
    private void spend(long amount, int side) {
        if (amount <= 0L) {
            return;
        }

        long now = now();

        draw.add(now, amount);

        if (side >= 0 && side < bySide.length) {
            bySide[side].add(now, amount);
        }

        buffer = Math.max(0L, buffer - amount);

        setChanged();
    }

    @Override
    public void onLoad() {
        super.onLoad();

        // Only the server drops stacks and updates cables.
        if (!(level instanceof ServerLevel server)) {
            return;
        }

        BlockPos pos = worldPosition;

        // Deferred onto the server's task queue, then rechecks that the position is loaded and
        // still holds a generator entity before doing anything.
        server.getServer().execute(() -> {
            if (!server.isLoaded(pos) || !(server.getBlockEntity(pos) instanceof NaquadahGeneratorBlockEntity)) {
                return;
            }

            if (!oldIngots.isEmpty()) {
                // Drops at the centre of the top face.
                Containers.dropItemStack(server, pos.getX() + 0.5D, pos.getY() + 1.0D, pos.getZ() + 0.5D, oldIngots);

                // Cleared and marked dirty, so the next save no longer writes KEY_OLD_STORE.
                oldIngots = ItemStack.EMPTY;
                setChanged();
            }

            // Let power cables on the output sides re-check their connections.
            for (Direction side : outputSides()) {
                BlockPos next = pos.relative(side);

                if (server.isLoaded(next) && server.getBlockState(next).getBlock() instanceof PowerCableBlock) {
                    PowerCableBlock.lookRound(server.getBlockState(next), server, next);
                }
            }
        });
    }

    /** Energy is exposed only on plugged output sides. */
    @Nullable
    public IEnergyStorage energyAt(@Nullable Direction side) {
        // A null side gets nothing.
        return side != null && plugged(side) ? socket : null;
    }

    @Nullable
    public IItemHandler itemsAt(@Nullable Direction side) {
        // A null side or any face that is not an output side gets the feed handler; output sides
        // get none.
        return side == null || !outputSides().contains(side) ? feed : null;
    }

    public IEnergyStorage socket() {
        return socket;
    }

    /** The GregTech output, exposed only on plugged output sides. */
    @Nullable
    public Object gregTechAt(@Nullable Direction side) {
        return side != null && plugged(side) ? gregTechSocket() : null;
    }

    @Nullable
    public Object gregTechSocket() {
        // Returns null while GregTech is absent; otherwise the output is built once and cached. It
        // reads the buffer live through this::stored, while the capacity is passed as a value.
        if (!PowerSources.gregTechLoaded()) {
            return null;
        }

        if (gregTechSocket == null) {
            gregTechSocket = GregTechPower.generatorOutput(this::stored, storedMost(), mark.voltage(), mark.amperage());
        }

        return gregTechSocket;
    }

    private long stored() {
        return buffer;
    }

    private long storedMost() {
        return mark.buffer();
    }

    public long tankEnergy() {
        return tank.energy();
    }

    public long pouring() {
        return tank.pouring();
    }

    private long now() {
        // Without a level every timestamp is 0.
        return level == null ? 0L : level.getGameTime();
    }

    public long buffer() {
        return buffer;
    }

    public ItemStackHandler store() {
        return store;
    }

    public ContainerData data() {
        return data;
    }

    /**
     * The store's change callback; on the server it also sends a block update so clients receive
     * getUpdateTag's data.
     */
    private void setChangedAndSynced() {
        setChanged();

        if (level != null && !level.isClientSide) {
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_CLIENTS);
        }
    }

    @Override
    protected void collectImplicitComponents(DataComponentMap.Builder components) {
        super.collectImplicitComponents(components);

        if (level == null) {
            return;
        }

        CompoundTag tag = new CompoundTag();
        tag.put(KEY_VIALS, store.serializeNBT(level.registryAccess()));
        tag.putLong(KEY_TANK, tank.energy());
        tag.putLong(KEY_POURING, tank.pouring());
        tag.putLong(KEY_BUFFER, buffer);

        if (!oldIngots.isEmpty()) {
            ItemStackHandler old = new ItemStackHandler(1);

            old.setStackInSlot(0, oldIngots);
            tag.put(KEY_OLD_STORE, old.serializeNBT(level.registryAccess()));
        }

        BlockEntity.addEntityType(tag, getType());
        components.set(DataComponents.BLOCK_ENTITY_DATA, CustomData.of(tag));
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);

        // KEY_VIALS picks the current layout. Otherwise Store and Charge are read as the old
        // layout, and the old Store stack waits in oldIngots to be dropped.
        if (tag.contains(KEY_VIALS)) {
            store.deserializeNBT(registries, tag.getCompound(KEY_VIALS));
            tank.setEnergy(tag.getLong(KEY_TANK));
            tank.setPouring(tag.getLong(KEY_POURING));

            if (tag.contains(KEY_OLD_STORE)) {
                this.oldIngots = oldStore(tag, registries);
            }
        } else {
            this.oldIngots = oldStore(tag, registries);
            tank.setEnergy(tag.getLong(KEY_OLD_CHARGE));
        }

        // An old cell can appear in either layout and overwrites whichever slot placeOldCell
        // picks.
        if (tag.contains(KEY_OLD_CELL)) {
            ItemStackHandler old = new ItemStackHandler(1);

            old.deserializeNBT(registries, OldItemStacks.handler(tag.getCompound(KEY_OLD_CELL)));
            placeOldCell(old.getStackInSlot(0));
        }

        // A missing key reads as 0, and a saved value above the mark's buffer size is cut down to
        // it.
        this.buffer = Math.max(0L, Math.min(mark.buffer(), tag.getLong(KEY_BUFFER)));
    }

    /** Puts an old cell's vial into the matching slot: empties into the empty slot, the rest into the full one. */
    private void placeOldCell(ItemStack cell) {
        if (!cell.isEmpty()) {
            // A copy is stored, so the handler never shares the loaded stack.
            store.setStackInSlot(cell.is(LanteaItems.EMPTY_NAQUADAH_VIAL.get()) ? EMPTY_SLOT : FULL_SLOT, cell.copy());
        }
    }

    private static ItemStack oldStore(CompoundTag tag, HolderLookup.Provider registries) {
        ItemStackHandler old = new ItemStackHandler(1);

        old.deserializeNBT(registries, tag.getCompound(KEY_OLD_STORE));
        return old.getStackInSlot(0).copy();
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);

        // The tank's energy and pouring amount are saved separately, so an unfinished pour resumes
        // after loading.
        tag.put(KEY_VIALS, store.serializeNBT(registries));
        tag.putLong(KEY_TANK, tank.energy());
        tag.putLong(KEY_POURING, tank.pouring());
        tag.putLong(KEY_BUFFER, buffer);

        // An old stack that has not been dropped yet is kept until it is.
        if (!oldIngots.isEmpty()) {
            ItemStackHandler old = new ItemStackHandler(1);

            old.setStackInSlot(0, oldIngots);
            tag.put(KEY_OLD_STORE, old.serializeNBT(registries));
        }
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        // Sends the full saved data, so the client sees the vials, tank and buffer.
        return saveWithoutMetadata(registries);
    }

    @Nullable
    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        // The packet carries the tag from getUpdateTag.
        return ClientboundBlockEntityDataPacket.create(this);
    }
}

package io.github.branelia.lantea.blockentity;

import io.github.branelia.lantea.block.NaquadahRefineryBlock;
import io.github.branelia.lantea.core.energy.NaquadahRefining;
import io.github.branelia.lantea.integration.tfc.TfcHeat;
import io.github.branelia.lantea.registry.LanteaBlockEntities;
import io.github.branelia.lantea.registry.LanteaItems;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.Containers;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.FluidUtil;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import net.neoforged.neoforge.fluids.capability.IFluidHandlerItem;
import net.neoforged.neoforge.items.IItemHandler;
import net.neoforged.neoforge.items.ItemStackHandler;

/**
 * Refines naquadah nuggets and an empty vial into a naquadah vial, using water
 * and either burning fuel or TFC heat from below. Both top slots are the same
 * kind of input. Once lit, the fire burns out its full fuel time.
 */
public class NaquadahRefineryBlockEntity extends BlockEntity {
    private static final String KEY_ITEMS = "Items";
    private static final String KEY_WATER = "Water";
    private static final String KEY_PROGRESS = "Progress";
    private static final String KEY_STARTED = "Started";
    private static final String KEY_LIT = "Lit";
    private static final String KEY_LIT_DURATION = "LitDuration";

    // Slot layout: two top inputs, water in and emptied containers out,
    // finished vials out, and fuel.
    public static final int LEFT_INPUT_SLOT = 0;
    public static final int WATER_SLOT = 1;
    public static final int RIGHT_INPUT_SLOT = 2;
    public static final int FULL_SLOT = 3;
    public static final int BUCKET_SLOT = 4;
    public static final int FUEL_SLOT = 5;
    public static final int SLOTS = 6;

    public static final int DATA_PROGRESS = 0;
    public static final int DATA_WATER = 1;
    public static final int DATA_FLAME = 2;
    public static final int DATA_COUNT = 3;

    /** The flame readout runs 0–1000; this is a full flame. */
    public static final int FLAME_WHOLE = 1000;
    /** TFC heat in °C at which heat from below works the refinery without fuel. */
    public static final float TFC_HEAT_NEEDED = 100.0f;
    /** How many ticks a TFC heat report is kept after the last one arrives. */
    private static final int TFC_HEAT_HOLD_TICKS = 5;

    private final NaquadahRefining refining = new NaquadahRefining();

    /** Water held, in mB. */
    private int water;
    /** Remaining burn ticks of the current fuel, out of {@link #litDuration}. */
    private int lit;
    private int litDuration;
    private final ItemStackHandler items = itemHandler(this::setChanged);

    /**
     * The water slot and emptied-container slot as they were when emptying last
     * failed; emptying is not retried until either of them changes.
     */
    @Nullable
    private ItemStack waitIn;
    @Nullable
    private ItemStack waitOut;

    /** Heat last reported by TFC in °C, and how many more ticks it is kept. */
    private float tfcHeat;
    private int tfcHeatTicks;
    /** The TFC heat receiver, created once and then reused. */
    @Nullable
    private Object tfcHeatReceiver;

    /**
     * The handler automation sees: inputs go in, only the output slots (and a
     * spent bucket in the fuel slot) come out.
     */
    private final IItemHandler feed = new IItemHandler() {
        @Override
        public int getSlots() {
            return SLOTS;
        }

        @Override
        public ItemStack getStackInSlot(int slot) {
            return items.getStackInSlot(slot);
        }

        @Override
        public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
            // Output slots refuse insertion, and an empty input refuses an item the other input
            // already holds, so automation tends to keep one kind per input.
            if (isOutput(slot) || keptForTheOther(items, slot, stack)) {
                return stack;
            }
            return items.insertItem(slot, stack, simulate);
        }

        @Override
        public ItemStack extractItem(int slot, int amount, boolean simulate) {
            // The fuel slot only gives up an empty bucket, such as the remainder of a burnt lava
            // bucket; live fuel stays put.
            boolean burntOut = slot == FUEL_SLOT && items.getStackInSlot(FUEL_SLOT).is(Items.BUCKET);
            return isOutput(slot) || burntOut ? items.extractItem(slot, amount, simulate) : ItemStack.EMPTY;
        }

        @Override
        public int getSlotLimit(int slot) {
            return items.getSlotLimit(slot);
        }

        @Override
        public boolean isItemValid(int slot, ItemStack stack) {
            return !isOutput(slot) && items.isItemValid(slot, stack);
        }
    };

    private final ContainerData data = new ContainerData() {
        @Override
        public int get(int slot) {
            return switch (slot) {
                case DATA_PROGRESS -> refining.progress();
                case DATA_WATER -> water;
                // Heat from below always reads as a full flame. Otherwise, 800 of 1600 ticks left
                // reads 500, and ceil keeps any remaining burn at 1 or more.
                case DATA_FLAME -> heatedFromBelow()
                    ? FLAME_WHOLE
                    : (litDuration <= 0 ? 0 : (int) Math.ceil(lit * 1000.0 / litDuration));
                default -> 0;
            };
        }

        @Override
        public void set(int slot, int value) {
            // read-only for the client
        }

        @Override
        public int getCount() {
            return DATA_COUNT;
        }
    };

    public NaquadahRefineryBlockEntity(BlockPos pos, BlockState state) {
        super(LanteaBlockEntities.NAQUADAH_REFINERY.get(), pos, state);
    }

    private static boolean isOutput(int slot) {
        return slot == FULL_SLOT || slot == BUCKET_SLOT;
    }

    private static boolean isInput(int slot) {
        return slot == LEFT_INPUT_SLOT || slot == RIGHT_INPUT_SLOT;
    }

    /** Items accepted in the two top input slots. */
    public static boolean isTopItem(ItemStack stack) {
        return stack.is(LanteaItems.NAQUADAH_NUGGET.get()) || stack.is(LanteaItems.EMPTY_NAQUADAH_VIAL.get());
    }

    /**
     * Whether an empty input slot should refuse a stack because the other input
     * already holds that item.
     */
    public static boolean keptForTheOther(IItemHandler items, int slot, ItemStack stack) {
        if (!isInput(slot) || !items.getStackInSlot(slot).isEmpty()) {
            return false;
        }
        // The other input slot is the one checked for the same item.
        int other = slot == LEFT_INPUT_SLOT ? RIGHT_INPUT_SLOT : LEFT_INPUT_SLOT;
        return items.getStackInSlot(other).is(stack.getItem());
    }

    /** Total count of the item across both input slots. */
    private int topCount(Item item) {
        int count = 0;
        for (int slot : new int[] {LEFT_INPUT_SLOT, RIGHT_INPUT_SLOT}) {
            ItemStack stack = items.getStackInSlot(slot);
            if (stack.is(item)) {
                count += stack.getCount();
            }
        }
        return count;
    }

    /** Removes exactly what was used, from whichever input held it. */
    private void takeFromTop(Item item, int count) {
        for (int slot : new int[] {LEFT_INPUT_SLOT, RIGHT_INPUT_SLOT}) {
            if (count <= 0 || !items.getStackInSlot(slot).is(item)) {
                continue;
            }
            // extractItem returns what it actually took, so the rest comes from the next slot:
            // with 3 and 5 nuggets, taking 4 takes 3 from the left and 1 from the right.
            count -= items.extractItem(slot, count, false).getCount();
        }
    }

    /** Burn time of the stack in ticks; 0 means it will not burn at all. */
    public static int burnTime(ItemStack stack) {
        return stack.isEmpty() ? 0 : stack.getBurnTime(RecipeType.SMELTING);
    }

    public static ItemStackHandler itemHandler(Runnable onChange) {
        return new ItemStackHandler(SLOTS) {
            @Override
            public boolean isItemValid(int slot, ItemStack stack) {
                return switch (slot) {
                    case LEFT_INPUT_SLOT, RIGHT_INPUT_SLOT -> isTopItem(stack);
                    case WATER_SLOT -> holdsWater(stack);
                    // Containers holding water are kept out of the fuel slot even if they burn, so
                    // they cannot be burnt as fuel.
                    case FUEL_SLOT -> burnTime(stack) > 0 && !holdsWater(stack);
                    default -> false;
                };
            }

            @Override
            public void deserializeNBT(HolderLookup.Provider registries, CompoundTag nbt) {
                super.deserializeNBT(registries, nbt);
                // saves with fewer slots are padded out to the full layout
                if (stacks.size() < SLOTS) {
                    NonNullList<ItemStack> saved = stacks;
                    stacks = NonNullList.withSize(SLOTS, ItemStack.EMPTY);
                    for (int i = 0; i < saved.size(); i++) {
                        stacks.set(i, saved.get(i));
                    }
                }
            }

            @Override
            protected void onContentsChanged(int slot) {
                onChange.run();
            }
        };
    }

    /**
     * Order per tick: take in water, age the heat report, burn down the fire, light new fuel if
     * needed, then refine.
     */
    public void serverTick() {
        if (level == null) {
            return;
        }
        fillWater();
        // A heat report holds for TFC_HEAT_HOLD_TICKS ticks; with no new report, heat drops to 0
        // and work from below stops.
        if (tfcHeatTicks > 0) {
            tfcHeatTicks--;
        } else {
            tfcHeat = 0.0f;
        }
        // Captured before burning down, so the entity is only marked dirty when the burning state
        // actually flips.
        boolean wasLit = lit > 0;
        if (lit > 0) {
            lit--;
        }

        ItemStack done = items.getStackInSlot(FULL_SLOT);
        boolean room = done.isEmpty() || done.getCount() < done.getMaxStackSize();
        int nuggets = topCount(LanteaItems.NAQUADAH_NUGGET.get());
        int empties = topCount(LanteaItems.EMPTY_NAQUADAH_VIAL.get());
        // fuel is only lit when there is no heat from below and a run is ready
        boolean fromBelow = heatedFromBelow();
        // Fuel is spent only when a run is ready and there is no heat from below; heat never
        // consumes fuel.
        if (lit == 0 && !fromBelow && refining.ready(nuggets, water, empties, room)) {
            light();
        }
        if (wasLit != lit > 0) {
            setChanged();
        }
        showFire(lit > 0 || fromBelow);
        // With no fire and no heat, refining does not advance this tick.
        if (lit == 0 && !fromBelow) {
            return;
        }

        switch (refining.tick(nuggets, water, empties, room)) {
            case STARTED -> {
                // Starting a run costs 1 mB of water.
                water--;
                setChanged();
            }
            case WORKED -> setChanged();
            case DONE -> {
                // four nuggets and one empty vial make one full vial
                takeFromTop(LanteaItems.NAQUADAH_NUGGET.get(), NaquadahRefining.NUGGETS_PER_VIAL);
                takeFromTop(LanteaItems.EMPTY_NAQUADAH_VIAL.get(), 1);
                // One vial is added to whatever already sits in the output slot.
                items.setStackInSlot(FULL_SLOT, new ItemStack(LanteaItems.NAQUADAH_VIAL.get(),
                        done.isEmpty() ? 1 : done.getCount() + 1));
            }
            default -> {
            }
        }
    }

    /** Mirrors the burning state onto the block's lit property. */
    private void showFire(boolean burning) {
        BlockState state = getBlockState();
        if (!state.hasProperty(NaquadahRefineryBlock.LIT)
                || state.getValue(NaquadahRefineryBlock.LIT) == burning) {
            return;
        }
        // Flag 3 updates neighbours and sends the change to clients.
        level.setBlock(worldPosition, state.setValue(NaquadahRefineryBlock.LIT, burning), Block.UPDATE_ALL);
    }

    /** Whether TFC heat from below is hot enough to work without fuel. */
    private boolean heatedFromBelow() {
        // Exactly 100 °C is enough.
        return tfcHeat >= TFC_HEAT_NEEDED;
    }

    /** The TFC heat receiver for this refinery, created lazily and then reused. */
    @Nullable
    public Object tfcHeatReceiver() {
        // If the receiver comes back null it is tried again on the next call.
        if (tfcHeatReceiver == null) {
            // The receiver reads the current heat; each report also resets the hold to
            // TFC_HEAT_HOLD_TICKS.
            tfcHeatReceiver = TfcHeat.receiver(() -> tfcHeat, heat -> {
                tfcHeat = heat;
                tfcHeatTicks = TFC_HEAT_HOLD_TICKS;
            });
        }
        return tfcHeatReceiver;
    }

    /**
     * Burns one unit of whatever sits in the fuel slot, leaving its crafting
     * remainder behind when it is the last one.
     */
    private void light() {
        ItemStack fuel = items.getStackInSlot(FUEL_SLOT);
        int time = burnTime(fuel);
        if (time <= 0) {
            return;
        }
        lit = time;
        litDuration = time;
        ItemStack left = fuel.getCraftingRemainingItem();
        // The last unit is swapped for its remainder, for example a lava bucket becoming an empty
        // bucket.
        if (fuel.getCount() == 1 && !left.isEmpty()) {
            items.setStackInSlot(FUEL_SLOT, left.copy());
        } else {
            items.extractItem(FUEL_SLOT, 1, false);
        }
    }

    /** Whether the stack is a container holding only water, at most 4000 mB. */
    public static boolean holdsWater(ItemStack stack) {
        if (stack.isEmpty()) {
            return false;
        }
        // A one-item copy is probed so the real stack is never touched.
        var container = FluidUtil.getFluidHandler(stack.copyWithCount(1)).orElse(null);
        int inside = container == null ? -1 : waterIn(container);
        // 4000 mB is the refinery's full tank, so a larger container could never be emptied.
        return inside > 0 && inside <= NaquadahRefining.WATER_CAPACITY;
    }

    /** What sits inside, were it all water; {@code -1} if anything in it is not. */
    private static int waterIn(IFluidHandler container) {
        long water = 0;
        for (int tank = 0; tank < container.getTanks(); tank++) {
            FluidStack fluid = container.getFluidInTank(tank);
            if (fluid.isEmpty()) {
                continue;
            }
            if (!fluid.getFluid().defaultFluidState().is(FluidTags.WATER)) {
                return -1;
            }
            water += fluid.getAmount();
        }
        // Capped at 4001 so a huge total still reads as over 4000 without overflowing an int.
        return (int) Math.min(water, 4001);
    }

    private void fillWater() {
        ItemStack in = items.getStackInSlot(WATER_SLOT);
        if (in.isEmpty()) {
            return;
        }
        ItemStack out = items.getStackInSlot(BUCKET_SLOT);
        if (in.is(Items.BUCKET)) {
            // an empty bucket just moves down to the output
            ItemStack bucket = new ItemStack(Items.BUCKET);
            if (!roomBelow(out, bucket)) {
                return;
            }
            moveDown(in, out, bucket);
            return;
        }
        // A full output slot stops all water intake.
        if (!out.isEmpty() && out.getCount() >= out.getMaxStackSize()) {
            return;
        }
        // a container that already failed to empty waits until something changes
        if (waitIn != null && ItemStack.matches(in, waitIn) && ItemStack.matches(out, waitOut)) {
            return;
        }
        waitIn = null;
        waitOut = null;
        ItemStack one = in.copyWithCount(1);
        var container = FluidUtil.getFluidHandler(one).orElse(null);
        if (container == null) {
            return;
        }
        int inside = waterIn(container);
        // Only a container whose entire content fits is emptied: with 3500 mB held, a 1000 mB
        // bucket waits.
        if (inside <= 0 || inside > NaquadahRefining.WATER_CAPACITY - water) {
            return;
        }
        // drain repeatedly, since a single drain may move less than asked
        int poured = 0;
        // Capped at 64 drains so a handler that keeps moving tiny amounts cannot stall the tick.
        for (int tries = 0; poured < inside && tries < 64; tries++) {
            FluidStack taken = container.drain(inside - poured, IFluidHandler.FluidAction.EXECUTE);
            if (taken.isEmpty() || !taken.getFluid().defaultFluidState().is(FluidTags.WATER)) {
                break;
            }
            poured += taken.getAmount();
        }
        // The container after draining, in its emptied form; empty means nothing goes to the
        // output.
        ItemStack emptied = container.getContainer();
        // Draining ran on the copy, so on failure the real water-slot stack is unchanged and no
        // water is added.
        if (poured != inside || waterIn(container) != 0 || !roomBelow(out, emptied)) {
            // could not empty it fully or place what is left: wait for a change
            waitIn = in.copy();
            waitOut = out.copy();
            return;
        }
        water += poured;
        moveDown(in, out, emptied);
    }

    /** Whether the emptied container fits where it has to go. */
    private static boolean roomBelow(ItemStack out, ItemStack emptied) {
        // An empty result always fits; otherwise it must stack with the output item and leave it
        // below its limit.
        return emptied.isEmpty() || out.isEmpty()
            || (ItemStack.isSameItemSameComponents(out, emptied) && out.getCount() < out.getMaxStackSize());
    }

    private void moveDown(ItemStack in, ItemStack out, ItemStack emptied) {
        in.shrink(1);
        // setStackInSlot, not just shrink, so the handler reports the change and the entity is
        // marked dirty.
        items.setStackInSlot(WATER_SLOT, in.isEmpty() ? ItemStack.EMPTY : in);
        if (!emptied.isEmpty()) {
            items.setStackInSlot(BUCKET_SLOT,
                out.isEmpty() ? emptied.copyWithCount(1) : out.copyWithCount(out.getCount() + 1));
        }
    }

    public void dropContents() {
        if (level == null) {
            return;
        }
        for (int slot = 0; slot < SLOTS; slot++) {
            Containers.dropItemStack(level, worldPosition.getX() + 0.5, worldPosition.getY() + 0.5,
                worldPosition.getZ() + 0.5, items.getStackInSlot(slot));
        }
    }

    public @Nullable IItemHandler itemsAt(@Nullable Direction side) {
        // Every side, and the null side, gets the same restricted handler.
        return feed;
    }

    public ItemStackHandler items() {
        return items;
    }

    public ContainerData data() {
        return data;
    }

    public int water() {
        return water;
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        items.deserializeNBT(registries, tag.getCompound(KEY_ITEMS));
        // Water is clamped to 0–4000 mB; litDuration is at least lit, so the flame readout never
        // exceeds 1000.
        water = Math.max(0, Math.min(NaquadahRefining.WATER_CAPACITY, tag.getInt(KEY_WATER)));
        refining.setProgress(tag.getInt(KEY_PROGRESS));
        refining.setStarted(tag.getBoolean(KEY_STARTED));
        lit = Math.max(0, tag.getInt(KEY_LIT));
        litDuration = Math.max(lit, tag.getInt(KEY_LIT_DURATION));
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        tag.put(KEY_ITEMS, items.serializeNBT(registries));
        tag.putInt(KEY_WATER, water);
        tag.putInt(KEY_PROGRESS, refining.progress());
        tag.putBoolean(KEY_STARTED, refining.started());
        tag.putInt(KEY_LIT, lit);
        tag.putInt(KEY_LIT_DURATION, litDuration);
    }
}

package io.github.branelia.lantea.blockentity;

import io.github.branelia.lantea.block.NaquadahReactorBlock;
import io.github.branelia.lantea.block.NaquadahReactorOutputBlock;
import io.github.branelia.lantea.block.PowerCableBlock;
import io.github.branelia.lantea.core.energy.DrawAverage;
import io.github.branelia.lantea.core.energy.EvenSplit;
import io.github.branelia.lantea.core.energy.NaquadahReactor;
import io.github.branelia.lantea.core.energy.ReactorLayout;
import io.github.branelia.lantea.energy.EnergyAt;
import io.github.branelia.lantea.energy.GateCableInput;
import io.github.branelia.lantea.energy.PowerSources;
import io.github.branelia.lantea.integration.gregtech.GregTechPower;
import io.github.branelia.lantea.registry.LanteaBlockEntities;
import io.github.branelia.lantea.registry.LanteaItems;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.WeakHashMap;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.energy.IEnergyStorage;
import net.neoforged.neoforge.items.IItemHandler;
import net.neoforged.neoforge.items.ItemStackHandler;

/**
 * The controller of a multiblock naquadah reactor.
 * <p>
 * It checks the surrounding blocks for a complete frame and, once whole,
 * marks them as formed, runs the reactor simulation and pushes the
 * generated energy out through the frame's output blocks.
 */
public class NaquadahReactorControllerBlockEntity extends BlockEntity {
  public static final int FULL_SLOT = 0;
  public static final int EMPTY_SLOT = 1;
  public static final int DATA_BUFFER = 0;
  public static final int DATA_MAKING = 2;
  public static final int DATA_GIVING = 4;
  public static final int DATA_VIALS = 6;
  public static final int DATA_HEAT = 8;
  public static final int DATA_STATE = 9;
  public static final int DATA_FORMED = 10;
  public static final int DATA_RESTART = 11;
  public static final int DATA_COUNT = 12;
  public static final int BUTTON_START = 0;
  public static final int BUTTON_STOP = 1;
  public static final int BUTTON_RESTART_LOWER = 2;
  public static final int BUTTON_RESTART_RAISE = 3;
  public static final int BUTTON_POWER = 4;
  private static final String KEY_VERSION = "Version";
  private static final String KEY_VIALS = "Vials";
  private static final String KEY_STARTED = "Started";
  private static final String KEY_ON = "On";
  private static final String KEY_HEAT = "Heat";
  private static final String KEY_FUEL = "Fuel";
  private static final String KEY_BUFFER = "Buffer";
  private static final String KEY_RESTING = "Resting";
  private static final String KEY_RESTART_BELOW = "RestartBelow";
  private static final String KEY_FORMED = "Formed";
  private static final int LOOK_EVERY = 20;

  /** Slot zero holds full vials waiting in, slot one holds empty ones waiting out. */
  private final ItemStackHandler store = new ItemStackHandler(2) {
    @Override
    public boolean isItemValid(int slot, ItemStack stack) {
      // The empty slot never accepts anything here, so empties only get there through
      // setStackInSlot in pour, which bypasses this check.
      return slot == FULL_SLOT && isFuel(stack);
    }

    @Override
    protected void onContentsChanged(int slot) {
      setChanged();
    }
  };
  /** Vials go in the full slot, empties come out of the other, nothing does otherwise. */
  private final IItemHandler feed = new IItemHandler() {
    @Override
    public int getSlots() {
      return 2;
    }

    @Override
    public ItemStack getStackInSlot(int slot) {
      return store.getStackInSlot(slot);
    }

    @Override
    public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
      // Inserting into the empty slot is refused by handing the whole stack back unchanged.
      return slot == FULL_SLOT ? store.insertItem(slot, stack, simulate) : stack;
    }

    @Override
    public ItemStack extractItem(int slot, int amount, boolean simulate) {
      // Full vials can't be pulled back out through this face. Only empties leave.
      return slot == EMPTY_SLOT ? store.extractItem(slot, amount, simulate) : ItemStack.EMPTY;
    }

    @Override
    public int getSlotLimit(int slot) {
      return store.getSlotLimit(slot);
    }

    @Override
    public boolean isItemValid(int slot, ItemStack stack) {
      return slot == FULL_SLOT && isFuel(stack);
    }
  };
  private final NaquadahReactor reactor = new NaquadahReactor();
  /** Average energy handed out per tick, what the panel reads. */
  private final DrawAverage giving = new DrawAverage();
  /** Average energy produced per tick, what the panel reads. */
  private final DrawAverage making = new DrawAverage();
  /** Whether the frame around the reactor is complete. Everything else hinges on this. */
  private boolean formed;
  /** Ticks until the next look around for a whole frame of the right kind. */
  private int lookIn;
  /** The vial count and heat the clients were last told about, so a change gets sent once. */
  private int shownVials = -1;
  private int shownHeat = -1;
  /**
   * The Forge Energy face of the reactor. It never accepts energy, it only gives
   * from the buffer and only while the reactor is formed and switched on.
   */
  private final IEnergyStorage socket = new IEnergyStorage() {
    @Override
    public int receiveEnergy(int maxReceive, boolean simulate) {
      return 0;
    }

    @Override
    public int extractEnergy(int maxExtract, boolean simulate) {
      if (!formed || !reactor.on()) {
        return 0;
      }
      int rate = GateCableInput.fePerEu();
      // FE is turned into whole EU by integer division, so a request below one EU's worth gets
      // nothing. With a rate of 4, asking for 10 FE spends 2 EU and reports 8 FE.
      long wanted = Math.min(maxExtract / rate, reactor.buffer());
      if (!simulate) {
        spend(wanted);
      }
      // The buffer is a long, so the FE figure is capped to fit an int.
      return (int) Math.min(Integer.MAX_VALUE, wanted * rate);
    }

    @Override
    public int getEnergyStored() {
      return (int) Math.min(Integer.MAX_VALUE, reactor.buffer() * GateCableInput.fePerEu());
    }

    @Override
    public int getMaxEnergyStored() {
      // This is the same EU capacity the GregTech generator is given in gregTechSocket.
      return (int) Math.min(Integer.MAX_VALUE, NaquadahReactor.BUFFER * GateCableInput.fePerEu());
    }

    @Override
    public boolean canExtract() {
      return formed && reactor.on();
    }

    @Override
    public boolean canReceive() {
      return false;
    }
  };
  /** The EU generator GregTech sees instead, only ever made when that mod is present. */
  @Nullable
  private Object gregTechSocket;
  private final ContainerData data = new ContainerData() {
    @Override
    public int get(int index) {
      if (index == DATA_HEAT) {
        return reactor.heatPercent();
      } else if (index == DATA_STATE) {
        return reactor.state().ordinal();
      } else if (index == DATA_RESTART) {
        return reactor.restartBelow();
      } else if (index == DATA_FORMED) {
        // The flags are packed as bits: 1 formed, 2 started, 4 on.
        return (formed ? 1 : 0)
          | (reactor.started() ? 2 : 0)
          | (reactor.on() ? 4 : 0);
      }
      // Long values take two slots each. The even index carries bits 0 to 15 and the odd index
      // carries bits 16 to 31, so every slot stays within 16 bits and anything above bit 31 is
      // lost. For example, a buffer of 131072000 is 0x7D00000, which sends 0 in the low slot and
      // 2000 in the high slot.
      long value = switch (index & ~1) {
        case DATA_BUFFER -> reactor.buffer();
        case DATA_MAKING -> making.perTick();
        case DATA_GIVING -> giving.perTick();
        case DATA_VIALS -> reactor.vials();
        default -> 0;
      };
      return (int) ((index & 1) == 0 ? value & 0xffff : value >>> 16 & 0xffff);
    }

    @Override
    public void set(int index, int value) {
    }

    @Override
    public int getCount() {
      return DATA_COUNT;
    }
  };

  public NaquadahReactorControllerBlockEntity(BlockPos pos, BlockState state) {
    super(LanteaBlockEntities.NAQUADAH_REACTOR_CONTROLLER.get(), pos, state);
  }

  /** Keeps track of controllers loaded on the client. */
  private static final Set<NaquadahReactorControllerBlockEntity> ON_CLIENT =
    Collections.newSetFromMap(new WeakHashMap<>());

  /**
   * The set is copied under the lock so callers can iterate without holding it. The weak keys let
   * controllers that are dropped without setRemoved still be collected.
   */
  public static List<NaquadahReactorControllerBlockEntity> onClient() {
    synchronized (ON_CLIENT) {
      return new ArrayList<>(ON_CLIENT);
    }
  }

  @Override
  public void onLoad() {
    super.onLoad();
    if (level != null && level.isClientSide) {
      synchronized (ON_CLIENT) {
        ON_CLIENT.add(this);
      }
    }
  }

  @Override
  public void setRemoved() {
    super.setRemoved();
    synchronized (ON_CLIENT) {
      ON_CLIENT.remove(this);
    }
  }

  public static boolean isFuel(ItemStack stack) {
    return stack.is(LanteaItems.NAQUADAH_VIAL.get());
  }

  /** Finds the controller close enough to govern the given block, if any. */
  @Nullable
  public static NaquadahReactorControllerBlockEntity near(Level level, BlockPos pos) {
    // This only finds a controller at most three blocks below and two to either side. contains
    // then confirms the block really is one of its cells.
    for (BlockPos at : BlockPos.betweenClosed(pos.offset(-2, -3, -2), pos.offset(2, 0, 2))) {
      if (level.getBlockEntity(at) instanceof NaquadahReactorControllerBlockEntity controller
        && controller.contains(pos)) {
        return controller;
      }
    }
    return null;
  }

  /** Which way is forward, as the controller placed itself. */
  private Direction facing() {
    BlockState state = getBlockState();
    return state.hasProperty(NaquadahReactorBlock.FACING)
      ? state.getValue(NaquadahReactorBlock.FACING) : Direction.NORTH;
  }

  /** Where a cell of the frame sits in the world, given the way the controller faces. */
  public BlockPos at(ReactorLayout.Cell cell) {
    Direction front = facing();
    // A cell's right offset runs counter-clockwise from the facing, and its back offset runs away
    // from the front.
    Direction right = front.getCounterClockWise();
    Direction back = front.getOpposite();
    return worldPosition.relative(right, cell.right()).above(cell.up()).relative(back, cell.back());
  }

  private boolean contains(BlockPos pos) {
    for (ReactorLayout.Cell cell : ReactorLayout.cells()) {
      if (at(cell).equals(pos)) {
        return true;
      }
    }
    return false;
  }

  // Running.

  public void serverTick() {
    if (level == null) {
      return;
    }
    long now = level.getGameTime();
    giving.roll(now);
    making.roll(now);

    // The frame is only checked every LOOK_EVERY ticks.
    if (--lookIn <= 0) {
      lookIn = LOOK_EVERY;
      look();
    }
    if (!formed) {
      return;
    }

    pour();
    long made = reactor.tick();
    if (made > 0) {
      making.add(now, made);
    }
    push();
    setChanged();

    // Send a block update only when the vial count or the heat changed enough.
    int vials = reactor.vials();
    int heat = reactor.heatPercent();
    // A one-point heat change is not sent, but going to or from zero always is. The starting value
    // of -1 forces the first update.
    if (vials != shownVials || Math.abs(heat - shownHeat) >= 2
      || (heat == 0) != (shownHeat == 0)) {
      shownVials = vials;
      shownHeat = heat;
      level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(),
        Block.UPDATE_CLIENTS);
    }
  }

  /** Asks for a look around without waiting out the timer. */
  public void lookAgain() {
    lookIn = 0;
  }

  private void look() {
    boolean whole = true;
    for (ReactorLayout.Cell cell : ReactorLayout.cells()) {
      BlockState state = level.getBlockState(at(cell));
      if (!(state.getBlock() instanceof NaquadahReactorBlock block) || block.part() != cell.part()) {
        whole = false;
        break;
      }
    }
    // form runs on every successful look, not only the first. It re-marks the blocks and
    // re-attaches the outputs, and it only wakes cables when some state actually changed.
    if (whole) {
      form();
    } else if (formed) {
      unform();
    }
  }

  private void form() {
    Direction front = facing();
    // The first forming counts as a change even if every block already carries the right state.
    boolean changed = !formed;
    // Every block of the frame is marked formed, with the controller's facing and its cell in the layout.
    for (ReactorLayout.Cell cell : ReactorLayout.cells()) {
      BlockPos pos = at(cell);
      BlockState state = level.getBlockState(pos);
      BlockState shaped = state
        .setValue(NaquadahReactorBlock.FORMED, true)
        .setValue(NaquadahReactorBlock.FACING, front)
        .setValue(NaquadahReactorBlock.CELL, cell.cell());
      if (shaped.hasProperty(NaquadahReactorOutputBlock.OUT)) {
        Direction out = outward(cell);
        shaped = shaped.setValue(NaquadahReactorOutputBlock.OUT, out)
          .setValue(NaquadahReactorOutputBlock.SOCKET,
            NaquadahReactorOutputBlock.socket(level, pos, out));
      }
      // setValue returns the shared state object, so an identity check is enough to tell whether
      // anything differs.
      if (shaped != state) {
        level.setBlock(pos, shaped, Block.UPDATE_ALL);
        changed = true;
      }
      if (cell.part() == ReactorLayout.Part.OUTPUT
        && level.getBlockEntity(pos) instanceof NaquadahReactorOutputBlockEntity output) {
        output.attach(worldPosition, outward(cell));
      }
    }
    formed = true;
    if (changed) {
      setChanged();
      wakeCables();
    }
  }

  /** Lets go of the reactor's frame. */
  public void unform() {
    if (level == null) {
      return;
    }
    formed = false;
    for (ReactorLayout.Cell cell : ReactorLayout.cells()) {
      BlockPos pos = at(cell);
      BlockState state = level.getBlockState(pos);
      if (state.getBlock() instanceof NaquadahReactorBlock
        && state.getValue(NaquadahReactorBlock.FORMED) && !pos.equals(worldPosition)) {
        level.setBlock(pos, state.setValue(NaquadahReactorBlock.FORMED, false)
          .setValue(NaquadahReactorBlock.CELL, 0), Block.UPDATE_ALL);
      }
      if (level.getBlockEntity(pos) instanceof NaquadahReactorOutputBlockEntity output) {
        output.detach();
      }
    }
    // The controller's own block is unmarked last.
    BlockState own = level.getBlockState(worldPosition);
    if (own.getBlock() instanceof NaquadahReactorBlock
      && own.getValue(NaquadahReactorBlock.FORMED)) {
      level.setBlock(worldPosition, own.setValue(NaquadahReactorBlock.FORMED, false), Block.UPDATE_ALL);
    }
    setChanged();
    // The cables at the outputs are asked to look around again and let go of the frame.
    wakeCables();
  }

  /** The way an output block of the frame faces out, away from the reactor. */
  public Direction outward(ReactorLayout.Cell cell) {
    int[] out = ReactorLayout.outward(cell);
    Direction front = facing();
    if (out == null) {
      return front;
    }
    // out[1] > 0 points backwards. Otherwise, out[0] > 0 is the same right-hand side that at()
    // uses for cell.right.
    if (out[1] > 0) {
      return front.getOpposite();
    }
    return out[0] > 0 ? front.getCounterClockWise() : front.getClockWise();
  }

  /** Refreshes the outputs' capabilities and asks the cables in front of them to look around again. */
  private void wakeCables() {
    for (ReactorLayout.Cell cell : ReactorLayout.cells()) {
      if (cell.part() != ReactorLayout.Part.OUTPUT) {
        continue;
      }
      // Cached capability lookups on the outputs must be dropped, because forming or unforming
      // changes what those blocks expose.
      level.invalidateCapabilities(at(cell));
      BlockPos next = at(cell).relative(outward(cell));
      BlockState state = level.getBlockState(next);
      if (state.getBlock() instanceof PowerCableBlock) {
        PowerCableBlock.lookRound(state, level, next);
      }
    }
  }

  // The vials.

  /** Turns the vial in the loading slot into fuel, at most one a tick, and puts the empty in the other slot. */
  private void pour() {
    ItemStack full = store.getStackInSlot(FULL_SLOT);
    ItemStack empties = store.getStackInSlot(EMPTY_SLOT);
    if (full.isEmpty() || !isFuel(full)) {
      return;
    }
    // Because && binds tighter than ||, this reads as: the slot is empty, or it holds empty vials
    // with space for one more.
    boolean room = empties.isEmpty()
      || empties.is(LanteaItems.EMPTY_NAQUADAH_VIAL.get())
      && empties.getCount() < empties.getMaxStackSize();
    // Room for the empty is checked before pourVial, so the reactor never takes a vial whose empty
    // could not be stored.
    if (!room || !reactor.pourVial()) {
      return;
    }
    store.extractItem(FULL_SLOT, 1, false);
    if (empties.isEmpty()) {
      // The slot is written directly because store refuses any insert into the empty slot.
      store.setStackInSlot(EMPTY_SLOT, new ItemStack(LanteaItems.EMPTY_NAQUADAH_VIAL.get()));
    } else {
      store.setStackInSlot(EMPTY_SLOT, empties.copyWithCount(empties.getCount() + 1));
    }
  }

  // Sending the energy on.

  /** One machine or cable waiting for a share of the energy, with the power system it speaks. */
  private record Taker(BlockEntity block, Direction face, boolean gregTech,
                       @Nullable IEnergyStorage fe) {
  }

  /** Hands out what the reactor has buffered, split evenly, spending only what was taken. */
  private void push() {
    // A switched-off reactor keeps its buffer and hands none of it out.
    long limit = reactor.on() ? reactor.buffer() : 0;
    if (limit <= 0) {
      return;
    }
    List<Taker> takers = new ArrayList<>();
    for (ReactorLayout.Cell cell : ReactorLayout.cells()) {
      if (cell.part() != ReactorLayout.Part.OUTPUT) {
        continue;
      }
      Direction out = outward(cell);
      BlockPos target = at(cell).relative(out);
      if (!level.isLoaded(target)) {
        continue;
      }
      BlockEntity block = level.getBlockEntity(target);
      // Reactor outputs are never fed.
      if (block == null || block instanceof NaquadahReactorOutputBlockEntity) {
        continue;
      }
      Direction face = out.getOpposite();
      // GregTech is asked first, so a block that takes both kinds of power is fed EU.
      if (PowerSources.gregTechLoaded() && GregTechPower.takesEnergy(block, face)) {
        takers.add(new Taker(block, face, true, null));
        continue;
      }
      IEnergyStorage receiver = EnergyAt.of(block, face);
      if (receiver != null && receiver.canReceive()) {
        takers.add(new Taker(block, face, false, receiver));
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
        // The offer is capped so that offered * rate still fits an int. The answer is rounded
        // down, so a taker wanting less than one EU's worth wants zero.
        long offered = Math.min(limit, Integer.MAX_VALUE / rate);
        wants[i] = Objects.requireNonNull(taker.fe()).receiveEnergy((int) (offered * rate), true) / rate;
      }
    }
    // The shares line up by index with takers and wants.
    long[] shares = EvenSplit.share(limit, wants);
    for (int i = 0; i < shares.length; i++) {
      if (shares[i] <= 0) {
        continue;
      }
      Taker taker = takers.get(i);
      long given;
      if (taker.gregTech()) {
        given = GregTechPower.pushWithin(taker.block(), taker.face(), shares[i]);
      } else {
        // Any FE accepted rounds up to a whole EU. With a rate of 4, 9 FE taken costs 3 EU, then
        // the amount is capped by the share below.
        given = (Objects.requireNonNull(taker.fe()).receiveEnergy((int) (shares[i] * rate), false) + rate - 1) / rate;
      }
      // Never draw more than the share that was offered.
      spend(Math.min(given, shares[i]));
    }
  }

  private void spend(long amount) {
    // Nothing is recorded for a zero or negative draw. What counts as given is what reactor.draw
    // returns, not the amount asked for.
    if (amount <= 0 || level == null) {
      return;
    }
    giving.add(level.getGameTime(), reactor.draw(amount));
    setChanged();
  }

  // The buttons.

  public void press(int button) {
    if (button == BUTTON_POWER) {
      reactor.setOn(!reactor.on());
    } else if (button == BUTTON_START && reactor.on()) {
      reactor.start();
    } else if (button == BUTTON_STOP && reactor.on()) {
      reactor.setStarted(false);
    } else if (button == BUTTON_RESTART_LOWER) {
      // The restart threshold moves in steps of 5.
      reactor.setRestartBelow(reactor.restartBelow() - NaquadahReactor.RESTART_STEP);
    } else if (button == BUTTON_RESTART_RAISE) {
      reactor.setRestartBelow(reactor.restartBelow() + NaquadahReactor.RESTART_STEP);
    }
    setChanged();
  }

  // The faces it shows the rest of the world.

  public IEnergyStorage socket() {
    return socket;
  }

  /** The generator GregTech asks for, made only when that mod is here to have a use for it. */
  @Nullable
  public Object gregTechSocket() {
    if (!PowerSources.gregTechLoaded()) {
      return null;
    }
    if (gregTechSocket == null) {
      // The generator is made once and reads the buffer through the method reference, so it always
      // sees the current amount.
      gregTechSocket = GregTechPower.generatorOutput(reactor::buffer,
        NaquadahReactor.BUFFER, 32768L, 2L);
    }
    return gregTechSocket;
  }

  @Nullable
  public IItemHandler itemsAt(@Nullable Direction side) {
    // Every side, including null, gets the same handler.
    return feed;
  }

  public ItemStackHandler store() {
    return store;
  }

  public ContainerData data() {
    return data;
  }

  public boolean formed() {
    return formed;
  }

  /** Vials in the tank as a share of 2000. */
  public float fuelShare() {
    return reactor.vials() / 2000.0F;
  }

  public int heatPercent() {
    return reactor.heatPercent();
  }

  // Saving and sending.

  private CompoundTag write(HolderLookup.Provider registries) {
    CompoundTag tag = new CompoundTag();
    // The saved layout carries version 1.
    tag.putInt(KEY_VERSION, 1);
    tag.put(KEY_VIALS, store.serializeNBT(registries));
    tag.putBoolean(KEY_STARTED, reactor.started());
    tag.putBoolean(KEY_ON, reactor.on());
    tag.putInt(KEY_HEAT, reactor.heat());
    tag.putLong(KEY_FUEL, reactor.fuel());
    tag.putLong(KEY_BUFFER, reactor.buffer());
    tag.putBoolean(KEY_RESTING, reactor.resting());
    tag.putInt(KEY_RESTART_BELOW, reactor.restartBelow());
    return tag;
  }

  @Override
  protected void collectImplicitComponents(DataComponentMap.Builder components) {
    super.collectImplicitComponents(components);
    if (level != null) {
      // The item form keeps its fuel but is stored stopped and cold.
      CompoundTag tag = write(level.registryAccess());
      // The FORMED flag is not part of write, so the item form never carries it.
      tag.putBoolean(KEY_STARTED, false);
      tag.putInt(KEY_HEAT, 0);
      // The entity type is recorded so that placing the item applies this data to the new
      // controller.
      BlockEntity.addEntityType(tag, getType());
      components.set(DataComponents.BLOCK_ENTITY_DATA, CustomData.of(tag));
    }
  }

  @Override
  protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
    super.loadAdditional(tag, registries);
    if (tag.contains(KEY_VIALS)) {
      store.deserializeNBT(registries, tag.getCompound(KEY_VIALS));
    }
    reactor.setStarted(tag.getBoolean(KEY_STARTED));
    // A save without the key counts as switched on.
    reactor.setOn(!tag.contains(KEY_ON) || tag.getBoolean(KEY_ON));
    reactor.setHeat(tag.getInt(KEY_HEAT));
    reactor.setFuel(tag.getLong(KEY_FUEL));
    reactor.setBuffer(tag.getLong(KEY_BUFFER));
    reactor.setResting(tag.getBoolean(KEY_RESTING));
    reactor.setRestartBelow(tag.contains(KEY_RESTART_BELOW)
      ? tag.getInt(KEY_RESTART_BELOW) : NaquadahReactor.RESTART_FIRST);
    // The loaded flag only holds until the first look, which happens on the first server tick.
    formed = tag.getBoolean(KEY_FORMED);
  }

  @Override
  protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
    super.saveAdditional(tag, registries);
    tag.merge(write(registries));
    tag.putBoolean(KEY_FORMED, formed);
  }

  @Override
  public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
    // Only fuel, heat and whether it is formed go to the client.
    CompoundTag tag = new CompoundTag();
    tag.putLong(KEY_FUEL, reactor.fuel());
    tag.putInt(KEY_HEAT, reactor.heat());
    tag.putBoolean(KEY_FORMED, formed);
    return tag;
  }

  @Override
  public void handleUpdateTag(CompoundTag tag, HolderLookup.Provider registries) {
    reactor.setFuel(tag.getLong(KEY_FUEL));
    reactor.setHeat(tag.getInt(KEY_HEAT));
    formed = tag.getBoolean(KEY_FORMED);
  }

  @Override
  public void onDataPacket(Connection connection, ClientboundBlockEntityDataPacket packet,
                           HolderLookup.Provider registries) {
    // Block updates and the initial chunk data both go through handleUpdateTag, so the client
    // reads the same three values either way.
    handleUpdateTag(packet.getTag(), registries);
  }

  @Nullable
  @Override
  public Packet<ClientGamePacketListener> getUpdatePacket() {
    return ClientboundBlockEntityDataPacket.create(this);
  }
}

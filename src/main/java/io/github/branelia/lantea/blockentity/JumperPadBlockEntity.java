package io.github.branelia.lantea.blockentity;

import io.github.branelia.lantea.block.JumperPadBlock;
import io.github.branelia.lantea.config.LanteaConfig;
import io.github.branelia.lantea.core.jumper.JumperBattery;
import io.github.branelia.lantea.core.jumper.PadStore;
import io.github.branelia.lantea.jumper.PuddleJumper;
import io.github.branelia.lantea.registry.LanteaBlockEntities;
import io.github.branelia.lantea.server.LanteaServerServices;
import io.github.branelia.lantea.server.energy.DhdGatePower;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.energy.IEnergyStorage;

/**
 * A jumper pad: stores charge taken from cable or from nearby hubs and chair links, and
 * charges a puddle jumper docked on top of it. The {@link JumperBattery.Pad} of its block
 * decides capacity, rates and whether it is a cable pad.
 */
public class JumperPadBlockEntity extends BlockEntity {
    /** Settle cadence in game ticks. */
    public static final int EVERY = 20;
    /** Horizontal reach around the pad top when looking for a jumper. */
    static final double ACROSS = 1.5;
    /** Vertical tolerance around the pad top when looking for a jumper. */
    static final double OVER = 0.35;
    /** A jumper counts as at rest below this speed and climb. */
    static final double STILL = 0.02;

    public static final int STEP = 5;
    /** How many sources {@link #listSources()} shows at most. */
    public static final int MOST_SOURCES = 4;

    private static final int VERSION = 2;

    public static final int DATA_STORED = 0; // + DATA_STORED+1, stored charge split into 16-bit halves
    public static final int DATA_IN = 2; // + DATA_IN+1, incoming per tick split into 16-bit halves
    public static final int DATA_OUT = 4; // + DATA_OUT+1, outgoing per tick split into 16-bit halves
    public static final int DATA_GIVE = 6; // % of the pad rate offered to a jumper
    public static final int DATA_DRAW = 7; // % of the intake drawn
    public static final int DATA_FLAGS = 8; // FLAG_* mask
    public static final int DATA_CHARGES = 9; // 1 charges, 0 doesn't
    public static final int DATA_JUMPER = 10; // + DATA_JUMPER+1, entity id; -1 when none
    public static final int DATA_JUMPER_CHARGE = 12; // occupant charge, permille
    public static final int DATA_SOURCE = 13; // index into the listed sources; -1 = any
    public static final int DATA_COUNT = 14;

    public static final int FLAG_ON = 1 << 0;
    public static final int FLAG_TAKES_IN = 1 << 1;
    public static final int FLAG_FROM_CABLE = 1 << 2;

    /** Stored charge in EU. */
    private double stored;
    private int give = 100;
    private int draw = 100;
    private boolean on = true;
    /** Whether the pad takes energy in. */
    private boolean takesIn = true;
    /** Whether the pad charges a jumper docked on it. */
    private boolean charging = true;
    /** Whether the pad is fed from cable instead of from hubs and chair links. */
    private boolean fromCable;

    /** Pinned source position; null means any. */
    @Nullable
    private BlockPos source;

    /** Game tick of the last cable intake and the amount taken in it, to cap intake per tick. */
    private long cableTick = -1L;
    private double cableThisTick;

    /** EU taken from cable since the last settle. */
    private double cableSince;
    /** Rates of the last settle, per tick. */
    private double inRate, outRate;

    /** Entity id of the docked jumper at the last settle, -1 when none. */
    private int jumperSeen = -1;
    /** That jumper's charge in permille, -1 when none. */
    private int jumperCharge = -1;

    private final IEnergyStorage input = new IEnergyStorage() {
        @Override
        public int receiveEnergy(int offered, boolean simulate) {
            if (!on || !takesIn || cableIntake() <= 0) return 0;
            // At least 1 FE per EU, so the division below never divides by zero.
            int fePerEu = Math.max(1, LanteaConfig.fePerEu());
            long now = level == null ? 0 : level.getGameTime();
            // The amount taken this tick only carries over while the game tick is unchanged; a new
            // tick starts again from zero.
            double already = now == cableTick ? cableThisTick : 0;
            double intake = cableIntake() - already;
            // Room this tick is the per-tick cable intake less what earlier calls this tick
            // already took, also capped by free capacity, then turned into FE. With 4 FE per EU,
            // 10 EU intake and 3 EU already taken, the room is 7 EU, so at most 28 FE are
            // accepted. If stored is above capacity the room goes negative and nothing is
            // accepted.
            double feRoom = Math.min(intake, pad().capacity() - stored) * fePerEu;
            // Flooring keeps the accepted FE within the room, and the result never exceeds
            // offered, so it fits an int.
            int accepted = (int) Math.max(0, Math.min(offered, (long) Math.floor(feRoom)));
            if (accepted > 0 && !simulate) {
                double eu = (double) accepted / fePerEu;
                stored += eu;
                cableSince += eu;
                cableTick = now;
                cableThisTick = already + eu;
                setChanged();
            }
            return accepted;
        }

        @Override
        public int extractEnergy(int amount, boolean simulate) {
            return 0;
        }

        @Override
        public int getEnergyStored() {
            // Stored and capacity in FE are capped at Integer.MAX_VALUE rather than overflowing.
            return (int) Math.min(Integer.MAX_VALUE, (long) (stored * Math.max(1, LanteaConfig.fePerEu())));
        }

        @Override
        public int getMaxEnergyStored() {
            return (int) Math.min(Integer.MAX_VALUE, (long) (pad().capacity() * Math.max(1, LanteaConfig.fePerEu())));
        }

        @Override
        public boolean canExtract() { return false; }

        @Override
        public boolean canReceive() { return on && takesIn && cableIntake() > 0; }
    };

    private final ContainerData data = new ContainerData() {
        @Override
        public int get(int index) {
            return switch (index) {
                // Each data slot carries 16 bits, so 32-bit values go out as a low half, then a
                // high half. Stored 70000 sends 4464 and 1. Stored is capped at Integer.MAX_VALUE
                // first.
                case DATA_STORED, DATA_STORED + 1 ->
                        half((int) Math.min(Integer.MAX_VALUE, (long) stored), index - DATA_STORED);
                case DATA_IN, DATA_IN + 1 ->
                        half((int) Math.round(inRate), index - DATA_IN);
                case DATA_OUT, DATA_OUT + 1 ->
                        half((int) Math.round(outRate), index - DATA_OUT);
                case DATA_GIVE -> give;
                case DATA_DRAW -> draw;
                case DATA_FLAGS -> (on ? FLAG_ON : 0)
                        | (takesIn ? FLAG_TAKES_IN : 0)
                        | (fromCable ? FLAG_FROM_CABLE : 0);
                case DATA_CHARGES -> charging ? 1 : 0;
                // An id of -1 splits into two 0xFFFF halves, which rejoin as -1.
                case DATA_JUMPER, DATA_JUMPER + 1 ->
                        half(jumperSeen, index - DATA_JUMPER);
                // A value of -1 reads here as 0xFFFF (65535), and the same holds for the source
                // index.
                case DATA_JUMPER_CHARGE -> jumperCharge & 0xFFFF;
                case DATA_SOURCE -> sourceIndex() & 0xFFFF;
                default -> 0;
            };
        }

        @Override
        public void set(int index, int value) {
            // read-only
        }

        @Override
        public int getCount() {
            return DATA_COUNT;
        }
    };

    /** The sources as last listed, so an index can name one. */
    private List<DhdGatePower.Near> listed = List.of();

    public JumperPadBlockEntity(BlockPos pos, BlockState state) {
        super(LanteaBlockEntities.JUMPER_PAD.get(), pos, state);
    }

    /** Pads that aren't cable pads register with the hubs. */
    @Override
    public void onLoad() {
        super.onLoad();
        // Only pads that aren't cable pads attach to the hubs, but removal and chunk unload detach
        // in every case.
        if (level instanceof ServerLevel server && !pad().cable()) {
            LanteaServerServices.get(server.getServer()).ifPresent(services ->
                    services.hubs().attach(this));
        }
    }

    @Override
    public void setRemoved() {
        if (level instanceof ServerLevel server) {
            LanteaServerServices.get(server.getServer()).ifPresent(services ->
                    services.hubs().detach(this));
        }
        super.setRemoved();
    }

    @Override
    public void onChunkUnloaded() {
        if (level instanceof ServerLevel server) {
            LanteaServerServices.get(server.getServer()).ifPresent(services ->
                    services.hubs().detach(this));
        }
        super.onChunkUnloaded();
    }

    private static int half(int value, int index) {
        // Index 0 is the low half and any other index is the high half. The unsigned shift keeps
        // the sign out of the high half.
        return index == 0 ? value & 0xFFFF : (value >>> 16) & 0xFFFF;
    }

    /** The pad kind of this block, Earth if the block isn't a jumper pad. */
    public JumperBattery.Pad pad() {
        // A block other than a jumper pad falls back to the Earth pad.
        return getBlockState().getBlock() instanceof JumperPadBlock pad ? pad.pad() : JumperBattery.Pad.EARTH;
    }

    /** Centre of the pad's top surface, where a docked jumper sits. */
    public Vec3 top() {
        double top = getBlockState().getBlock() instanceof JumperPadBlock pad ? pad.top() : 1.0D;
        return new Vec3(worldPosition.getX() + 0.5D, worldPosition.getY() + top, worldPosition.getZ() + 0.5D);
    }

    // --- data ---------------------------------------------------------------

    public ContainerData data() { return data; }

    public double stored() { return stored; }

    public int give() { return give; }

    public int draw() { return draw; }

    public boolean on() { return on; }

    public boolean takesIn() { return takesIn; }

    public boolean charging() { return charging; }

    public boolean fromCable() { return fromCable; }

    public void setFromCable(boolean value) {
        fromCable = value;
        setChanged();
    }

    /** Cable intake per tick: the full intake for a cable pad, scaled by draw when fed from
     *  cable, otherwise nothing. */
    private double cableIntake() {
        return pad().cable() ? pad().intake()
                : fromCable ? pad().intake() * draw / 100.0 : 0;
    }

    public void setGive(int percent) {
        give = Mth.clamp(percent, 0, 100);
        setChanged();
    }

    public void setDraw(int percent) {
        draw = Mth.clamp(percent, 0, 100);
        setChanged();
    }

    public void setOn(boolean value) {
        on = value;
        // Switching off zeros the rates at once rather than at the next settle.
        if (!on) {
            inRate = 0;
            outRate = 0;
        }
        setChanged();
    }

    public void setTakesIn(boolean value) {
        takesIn = value;
        setChanged();
    }

    public void setCharging(boolean value) {
        charging = value;
        setChanged();
    }

    /** Pins the source at the given index of the last listed sources; an index out of range
     *  clears the pin. */
    public void chooseSource(int index) {
        // The index refers to the list from the last listSources call, so that list must be
        // current before choosing.
        source = index >= 0 && index < listed.size() ? listed.get(index).pos() : null;
        setChanged();
    }

    /** Where the pinned source sits in the last listed sources, or -1. */
    private int sourceIndex() {
        if (source == null) return -1;

        for (int i = 0; i < listed.size(); i++) {
            if (listed.get(i).pos().equals(source)) return i;
        }

        return -1;
    }

    /**
     * The sources the screen may show, at most MOST_SOURCES of them. A pinned source past the
     * limit replaces the last entry so it stays listed.
     */
    public List<DhdGatePower.Near> listSources() {
        List<DhdGatePower.Near> all = sourcesNear();
        // The sublist is copied into its own list so entries can be removed and added without
        // touching all.
        List<DhdGatePower.Near> shown = new ArrayList<>(all.subList(0, Math.min(MOST_SOURCES, all.size())));

        if (source != null && shown.stream().noneMatch(near -> near.pos().equals(source))) {
            all.stream().filter(near -> near.pos().equals(source)).findFirst().ifPresent(near -> {
                // When the list is full, the pinned source takes the last place so it stays
                // selectable. A pinned source that isn't near at all is not listed, and its index
                // reads -1.
                if (shown.size() == MOST_SOURCES) shown.remove(MOST_SOURCES - 1);
                shown.add(near);
            });
        }

        listed = List.copyOf(shown);
        return listed;
    }

    /** The energy receiver for a face, or {@code null} where that face takes no cable. */
    @Nullable
    public IEnergyStorage energyAt(@Nullable Direction side) {
        // The top face never takes cable, and a slim pad takes it only from below. A null side
        // skips every face check and gets the receiver.
        if ((side == Direction.UP || (side != null && pad().slim() && side != Direction.DOWN))) return null;

        if (side != null && level != null
                && getBlockState().getBlock() instanceof JumperPadBlock jpb
                && !jpb.takesCableFrom(level, worldPosition, getBlockState(), side)) return null;

        // With a port set, only that face takes cable.
        if (side != null && getBlockState().hasProperty(JumperPadBlock.PORT)) {
            JumperPadBlock.Port port = getBlockState().getValue(JumperPadBlock.PORT);
            // A port of NONE leaves every remaining face open.
            return port == JumperPadBlock.Port.NONE || port.side() == side ? input : null;
        }

        return input;
    }

    /** The docked jumper to charge, or null when charging is off or none is there. */
    @Nullable
    public PuddleJumper standing() {
        return standing(false);
    }

    /** Whoever is at rest on the pad, whether or not charging is on. */
    @Nullable
    public PuddleJumper occupant() {
        return standing(true);
    }

    /** Whether the pad accepts a jumper: any, while it is on. */
    public boolean welcomes(PuddleJumper jumper) {
        return on;
    }

    @Nullable
    private PuddleJumper standing(boolean anyone) {
        // Charging asks for a jumper docked on this pad, while occupant accepts any resting one.
        // The box is a first cut, the exact height and distance checks follow, and the jumper
        // nearest the top wins.
        if (!anyone && !charging) return null;
        Vec3 top = top();
        AABB around = new AABB(top, top).inflate(ACROSS, OVER, ACROSS);
        return level.getEntitiesOfClass(PuddleJumper.class, around, j ->
                        !j.inWormhole()
                                && (anyone || j.dock().map(worldPosition::equals).orElse(false))
                                && Math.abs(j.getY() - top.y) <= OVER
                                && Math.hypot(j.getX() - top.x, j.getZ() - top.z) <= ACROSS
                                && Math.abs(j.speedSeen()) < STILL
                                && Math.abs(j.climbSeen()) < STILL).stream()
                .min(Comparator.comparingDouble(j -> j.position().distanceToSqr(top)))
                .orElse(null);
    }

    private List<DhdGatePower.Near> sourcesNear() {
        LanteaServerServices services = LanteaServerServices.get(level.getServer()).orElse(null);
        if (services == null) return new ArrayList<>();

        String dimension = level.dimension().location().toString();
        Vec3 at = top();

        // Hubs first, then chair links.
        List<DhdGatePower.Near> near = new ArrayList<>(services.hubs().near(dimension, at, 64.0));
        near.addAll(services.chairLinks().near(dimension, at, 64.0));
        return near;
    }

    private long fromAfar(long wanted) {
        long got = 0;
        for (DhdGatePower.Near near : sourcesNear()) {
            if (got >= wanted) break;
            // A pinned source is the only one drawn from.
            if (source != null && !near.pos().equals(source)) continue;
            long taken = near.feed().cell().extract(wanted - got, false);
            if (taken > 0) {
                near.feed().drawn().accept(taken);
                got += taken;
                if (!near.chair() && level.getBlockEntity(near.pos()) instanceof ZpmHubBlockEntity hub) {
                    hub.gaveToPad(worldPosition);
                }
            }
        }
        return got;
    }

    // --- tick ---------------------------------------------------------------

    /** Once every EVERY ticks: refresh the cable state, dock the occupant, draw and charge. */
    public void serverTick() {
        // This runs only on game ticks divisible by EVERY, so every per-settle amount covers 20
        // ticks.
        if (level == null || level.getGameTime() % EVERY != 0) return;

        if (getBlockState().getBlock() instanceof JumperPadBlock block) block.refreshCable(level, worldPosition, getBlockState());

        // Cable intake is read and reset before the on check, so EU taken while off never shows up
        // in a later rate.
        double cable = cableSince;
        cableSince = 0;
        if (!on) { idle(); return; }

        // Dock a resting occupant regardless of the charge switch.
        PuddleJumper resting = occupant();
        // Docking happens before the battery switch is checked, so a pad still docks jumpers when
        // jumper batteries are off.
        if (resting != null && !resting.docked()) resting.dockOn(worldPosition);

        if (!LanteaConfig.jumperBattery()) { idle(); return; }

        PuddleJumper jumper = standing(false);
        boolean charges = jumper != null && jumper.chargeOnce(level.getGameTime());
        // This is the per-settle cap for the jumper: the rate times EVERY, scaled by give. A rate
        // of 50 with give at 40 allows 50 × 20 × 40 / 100 = 400 EU.
        double jumperCap = pad().rate() * EVERY * give / 100.0;
        // Demand is the gap up to the battery's capacity and is never negative. It is zero when the jumper isn't
        // charged this settle.
        double jumperWants = charges ? Math.max(0, JumperBattery.CAPACITY - jumper.battery()) : 0.0;

        // Only a pad that isn't on cable and takes input draws from hubs and chair links.
        double target = 0.0;
        if (!pad().cable() && !fromCable && takesIn)
            target = PadStore.toTake(stored, pad().capacity(), pad().intake() * EVERY * draw / 100.0,
                        Math.min(jumperCap, jumperWants));

        // fromAfar works in whole EU. A target below 1 pulls nothing, and any fraction of the
        // target is dropped.
        double pulled = target >= 1 ? (double) fromAfar((long) target) : 0.0;

        PadStore.Step step = PadStore.settle(stored, pad().capacity(), pulled, jumperCap, jumperWants);
        // Only whole EU reach the jumper and the fraction is added back to the pad, so 12.7 gives
        // 12 and keeps 0.7.
        long given = (long) Math.floor(step.given());
        double fraction = step.given() - given; // the fractional part stays in the pad
        double next = step.stored() + fraction;

        if (given > 0) jumper.setBattery(jumper.battery() + given);

        if (next != stored) {
            // Capacity bounds the stored charge even when the settle plus the kept fraction goes
            // over it.
            stored = Math.min(pad().capacity(), next);
            setChanged();
        }

        // Rates are per tick. A settle that pulled 400 EU, with 200 EU from cable, reports (400 +
        // 200) / 20 = 30 in.
        inRate = (pulled + cable) / EVERY;
        outRate = given / (double) EVERY;

        // Only a jumper docked on this pad is told about it.
        PuddleJumper held = occupant();
        if (held != null && held.dock().map(worldPosition::equals).orElse(false)) {
            // A docked occupant that isn't the charged jumper is told an out rate of 0.
            held.padSays(held == jumper ? (int) Math.round(outRate) : 0, (int) Math.min(Integer.MAX_VALUE, (long) stored));
        }
        show(held != null && held.dock().map(worldPosition::equals).orElse(false) ? held : null);
    }

    /** Zero the rates and report the stored charge to a docked occupant. */
    private void idle() {
        inRate = 0;
        outRate = 0;
        PuddleJumper idle = docked();
        if (idle != null) idle.padSays(0, (int) Math.min(Integer.MAX_VALUE, (long) stored));
        show(idle);
    }

    /** The occupant, if it is docked on this pad. */
    @Nullable
    private PuddleJumper docked() {
        PuddleJumper held = occupant();
        return held != null && held.dock().map(worldPosition::equals).orElse(false) ? held : null;
    }

    /** Record the docked jumper and its charge, and update the block's charge display. Pass
     *  null when no jumper is docked. */
    private void show(@Nullable PuddleJumper jumper) {
        jumperSeen = jumper == null ? -1 : jumper.getId();
        // Permille rounds up, so any charge above zero shows at least 1.
        jumperCharge = jumper == null ? -1 : (int) Math.ceil(JumperBattery.share(jumper.battery()) * 1000);
        if (level != null && getBlockState().getBlock() instanceof JumperPadBlock pad)
            pad.showCharge(level, worldPosition, getBlockState(), stored, outRate > 0);
    }

    // --- persistence --------------------------------------------------------

    @Override
    protected void collectImplicitComponents(DataComponentMap.Builder components) {
        super.collectImplicitComponents(components);
        // The item form keeps only the charge, and only when it is above zero. Switches, percents
        // and the pin return to their defaults when the pad is placed. PadVersion lets loading
        // read Stored rather than Buffer.
        if (stored > 0) {
            CompoundTag tag = new CompoundTag();
            tag.putInt("PadVersion", VERSION);
            tag.putDouble("Stored", stored);
            // The block entity data component needs the type id in its tag.
            BlockEntity.addEntityType(tag, getType());
            components.set(DataComponents.BLOCK_ENTITY_DATA, CustomData.of(tag));
        }
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);

        // A tag without PadVersion reads 0 and takes this path. It returns early, so everything
        // but the charge keeps its default.
        if (tag.getInt("PadVersion") < VERSION) {
            // Older saves kept the charge as FE in Buffer.
            stored = Math.max(0, tag.getInt("Buffer")) / (double) Math.max(1, LanteaConfig.fePerEu());
            return;
        }

        stored = Math.max(0.0D, tag.getDouble("Stored"));
        give = tag.contains("Give") ? Mth.clamp(tag.getInt("Give"), 0, 100) : 100;
        draw = tag.contains("Draw") ? Mth.clamp(tag.getInt("Draw"), 0, 100) : 100;
        // Missing switches default to on; without Charging, it is read from the old Charges value.
        on = !tag.contains("On") || tag.getBoolean("On");
        takesIn = !tag.contains("TakesIn") || tag.getBoolean("TakesIn");
        // An old Charges value of 2 means off; any other value, or none, means charging.
        charging = tag.contains("Charging") ? tag.getBoolean("Charging") : tag.getInt("Charges") != 2;
        fromCable = tag.getBoolean("FromCable");
        source = NbtUtils.readBlockPos(tag, "Source").orElse(null);
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        tag.putInt("PadVersion", VERSION);
        tag.putDouble("Stored", stored);
        tag.putInt("Give", give);
        tag.putInt("Draw", draw);
        tag.putBoolean("On", on);
        tag.putBoolean("TakesIn", takesIn);
        tag.putBoolean("Charging", charging);
        tag.putBoolean("FromCable", fromCable);
        if (source != null) tag.put("Source", NbtUtils.writeBlockPos(source));
    }
}

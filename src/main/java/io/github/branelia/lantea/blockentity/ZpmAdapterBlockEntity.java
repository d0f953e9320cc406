package io.github.branelia.lantea.blockentity;

import io.github.branelia.lantea.block.ZpmAdapterBlock;
import io.github.branelia.lantea.core.energy.EvenSplit;
import io.github.branelia.lantea.core.energy.GeneratorOutput;
import io.github.branelia.lantea.core.hub.AdapterMotion;
import io.github.branelia.lantea.energy.EnergyAt;
import io.github.branelia.lantea.energy.EnergyCell;
import io.github.branelia.lantea.energy.GateCableInput;
import io.github.branelia.lantea.energy.PowerSources;
import io.github.branelia.lantea.energy.ZeroPointFlow;
import io.github.branelia.lantea.integration.gregtech.GregTechPower;
import io.github.branelia.lantea.item.OldItemStacks;
import io.github.branelia.lantea.item.ZeroPointModuleItem;
import io.github.branelia.lantea.registry.LanteaBlockEntities;
import io.github.branelia.lantea.server.energy.DhdGatePower;

import java.util.Optional;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.Containers;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.energy.IEnergyStorage;

/**
 * Holds one power module and serves its charge, as a {@linkplain GeneratorOutput generator}, through
 * two ports: its back face and its bottom face. The module only serves while it is fully seated.
 *
 * <p>Both ports are fed through the {@linkplain ZeroPointFlow end-of-tick flow}, and can also be
 * pulled from through the Forge energy port.
 */
public class ZpmAdapterBlockEntity extends BlockEntity {

    private static final String KEY_VERSION = "Version";
    private static final String KEY_MODULE = "Module";
    private static final String KEY_SINCE = "Since";
    private static final String KEY_LEAVING = "Leaving";
    /**
     * Output and Ports are written only into the client update tag, never by saveAdditional, so
     * after a world load they read as 0 until the next sync.
     */
    private static final String KEY_OUTPUT = "Output";
    private static final String KEY_PORTS = "Ports";
    private static final int VERSION = 1;

    /** How often the energy handed out is averaged and shown to the client. */
    private static final int SYNC_TICKS = 20;

    /** How often the adapter's sockets are re-derived. */
    private static final int SOCKET_TICKS = 20;

    /** Bits in {@link #ports}, telling the sides the adapter actually answers down. */
    private static final int PORT_BACK = 1;
    private static final int PORT_BELOW = 1 << 1;

    private ItemStack module = ItemStack.EMPTY;
    private long since;
    private boolean leaving;

    /** Whether anything drew from the cell since the last sync. */
    private boolean drawnSinceSync;

    /** Energy handed out since the last sync to the client. */
    private long givenSinceSync;

    /** The average EU per tick handed out over the last sync window, as the client shows it. */
    private long output;

    /** The ports that have something connected, as the client draws them: back, then below. */
    private int ports;

    /**
     * Built with the same figure push() asks deliverable() for, so the two stay in step when one
     * changes.
     */
    private final GeneratorOutput out = new GeneratorOutput(ZeroPointModuleItem.TRANSFER_LIMIT);

    /** Forge energy served off the cell to whatever is on the back or bottom face. */
    private final IEnergyStorage port = new IEnergyStorage() {
        @Override
        public int receiveEnergy(int maxReceive, boolean simulate) {
            return 0;
        }

        @Override
        public int extractEnergy(int maxExtract, boolean simulate) {
            // Integer division drops the remainder: with 4 FE per EU, a request for 10 FE becomes
            // 2 EU and returns 8 FE.
            int perEu = GateCableInput.fePerEu();
            long euWanted = maxExtract / perEu;
            // A simulated pull only asks what could be served; nothing leaves the cell and no
            // counters move.
            long euTaken = simulate ? deliverable(euWanted) : give(euWanted);
            // The long result is capped before the cast, so a large charge reads as
            // Integer.MAX_VALUE rather than wrapping negative.
            return (int) Math.min(Integer.MAX_VALUE, euTaken * perEu);
        }

        @Override
        public int getEnergyStored() {
            // stored() is 0 unless the module is fully seated, so this port reports empty while
            // the module moves.
            return (int) Math.min(Integer.MAX_VALUE, stored() * GateCableInput.fePerEu());
        }

        @Override
        public int getMaxEnergyStored() {
            return (int) Math.min(Integer.MAX_VALUE, capacity() * GateCableInput.fePerEu());
        }

        @Override
        public boolean canExtract() {
            return true;
        }

        @Override
        public boolean canReceive() {
            return false;
        }
    };

    /** GregTech generator at the same rates. Only built when GregTech is present: see {@link #gregTechAt}. */
    @Nullable
    private Object gregTechPort;

    public ZpmAdapterBlockEntity(BlockPos pos, BlockState state) {
        super(LanteaBlockEntities.ZPM_ADAPTER.get(), pos, state);
    }

    public Direction facing() {
        return getBlockState().getValue(ZpmAdapterBlock.FACING);
    }

    public ItemStack module() {
        return module;
    }

    public long since() {
        return since;
    }

    public boolean leaving() {
        return leaving;
    }

    private long now() {
        return level == null ? 0L : level.getGameTime();
    }

    public boolean seated() {
        // With no level, now() is 0, so the elapsed time is measured from tick 0.
        return !module.isEmpty() && !leaving && AdapterMotion.seated(now() - since);
    }

    public boolean raised() {
        return !module.isEmpty() && leaving && AdapterMotion.released(now() - since);
    }

    /* ---- Placing and lifting the power source ---- */

    public boolean insert(ItemStack offered) {
        // Only one module at a time; a second offer is refused even if the source would accept it.
        if (!module.isEmpty() || !PowerSources.accepts(offered)) {
            return false;
        }
        // Holds a single item copied from the offer; this method leaves the offered stack's count
        // alone.
        module = offered.copyWithCount(1);
        // Restarts the motion clock, so the cell stays unserved until AdapterMotion reports it
        // seated.
        since = now();
        leaving = false;
        changed();
        return true;
    }

    public boolean raise() {
        // Lifting is only allowed from fully seated, never part way through insertion.
        if (!seated()) {
            return false;
        }
        leaving = true;
        // The same clock now times the release, read by raised().
        since = now();
        changed();
        return true;
    }

    public ItemStack take() {
        // Taking is only possible once the release motion has finished.
        if (!raised()) {
            return ItemStack.EMPTY;
        }
        ItemStack taken = module;
        module = ItemStack.EMPTY;
        leaving = false;
        changed();
        return taken;
    }

    /** Drops the module on the ground above the block, server side only. */
    public void dropModule() {
        if (level == null || level.isClientSide || module.isEmpty()) {
            return;
        }
        Containers.dropItemStack(level, worldPosition.getX() + 0.5, worldPosition.getY() + 1.0,
                worldPosition.getZ() + 0.5, module);
        module = ItemStack.EMPTY;
        leaving = false;
    }

    /* ---- The charge ---- */

    /** The module's cell, only while the module is fully seated. */
    private Optional<EnergyCell> cell() {
        // Empty while inserting or leaving, so stored(), capacity() and every port read zero
        // during the motion.
        return seated() ? PowerSources.cell(module) : Optional.empty();
    }

    public long stored() {
        return cell().map(EnergyCell::stored).orElse(0L);
    }

    public long capacity() {
        return cell().map(EnergyCell::capacity).orElse(0L);
    }

    public double fraction() {
        // Unlike stored(), this reads the cell even while it moves, so the shown charge does not
        // blank out; a capacity of 0 or less reads as 0.0.
        return PowerSources.cell(module)
                .map(c -> c.capacity() <= 0L ? 0.0 : (double) c.stored() / (double) c.capacity())
                .orElse(0.0);
    }

    /* ---- Serving the ports ---- */

    /** How much of {@code wanted} could be handed out right now, without taking it. */
    public long deliverable(long wanted) {
        // Negative requests clamp to 0; the result is also bounded by the generator's rate and the
        // seated charge.
        return Math.min(Math.max(0L, wanted), out.deliverable(now(), stored()));
    }

    /** Takes charge out of the cell. Returns what was handed over. */
    public long give(long wanted) {
        // Only the deliverable part is extracted, and nothing at all unless seated.
        long taken = cell().map(c -> c.extract(deliverable(wanted), false)).orElse(0L);
        if (taken > 0L) {
            // Marks that the next sync must go out even if the rounded average is unchanged.
            drawnSinceSync = true;
            setChanged();
        }
        long served = out.take(now(), taken, Long.MAX_VALUE);
        givenSinceSync += served;
        return served;
    }

    /** The cell, seen as a feed by the dialling device. Empty while nothing is seated. */
    public Optional<DhdGatePower.Feed> gateFeed() {
        // Draws through this feed bypass out and givenSinceSync; they only flag drawnSinceSync.
        return cell().map(c -> new DhdGatePower.Feed(c, taken -> {
            drawnSinceSync = true;
            setChanged();
        }));
    }

    /** The average EU per tick handed out over the last sync window. */
    public long output() {
        return output;
    }

    /** Whether the named port has something connected, as the client draws them. */
    public boolean portUsed(boolean back) {
        return (ports & (back ? PORT_BACK : PORT_BELOW)) != 0;
    }

    /* ---- Ticking: measure the output, feed every port ---- */

    public void serverTick() {
        if (level == null || level.isClientSide) {
            return;
        }
        if (seated()) {
            // Only while seated; the push is handed to ZeroPointFlow instead of being run here.
            ZeroPointFlow.during(this::push);
        }
        // The sockets are re-derived on a clock skewed by position, so adapters do not all refresh
        // on the same tick.
        if (now() % SOCKET_TICKS == Math.floorMod(worldPosition.hashCode(), SOCKET_TICKS)) {
            ZpmAdapterBlock.refreshSockets(level, worldPosition, getBlockState());
        }
        // Averaging and client sync run once every 20 game ticks.
        if (now() % SYNC_TICKS != 0) {
            return;
        }

        // Average per tick over the window, rounded half up: 50 EU in 20 ticks gives 2.5, shown as
        // 3.
        long lately = Math.round(givenSinceSync / (double) SYNC_TICKS);
        givenSinceSync = 0L;
        int used = (connected(facing().getOpposite()) ? PORT_BACK : 0)
                | (connected(Direction.DOWN) ? PORT_BELOW : 0);
        // Nothing changed, so no block update is sent this window.
        if (!drawnSinceSync && lately == output && used == ports) {
            return;
        }
        drawnSinceSync = false;
        output = lately;
        ports = used;
        changed();
    }

    /** Whether the side has another block that can take energy, GregTech or Forge. */
    private boolean connected(Direction side) {
        BlockEntity block = neighbour(side);
        // Other adapters never count as connected, so two adjacent adapters do not feed each
        // other.
        if (block == null || block instanceof ZpmAdapterBlockEntity) {
            return false;
        }
        // Any Forge storage on the side counts, even one that cannot receive right now, unlike
        // receiver().
        return gregTech(block, side) || EnergyAt.of(block, side.getOpposite()) != null;
    }

    /* ---- Pushing the charge ---- */

    /** The sides this adapter answers down: back, and below. */
    private Direction[] ports() {
        // Order matters: push() serves the ports in this order, back first.
        return new Direction[] {facing().getOpposite(), Direction.DOWN};
    }

    /** Splits what can be delivered this tick evenly between the ports by what each would take. */
    private void push() {
        // Bounded by the generator rate and the seated charge; nothing to share means no neighbour
        // is queried.
        long limit = deliverable(ZeroPointModuleItem.TRANSFER_LIMIT);
        if (limit <= 0L) {
            return;
        }
        Direction[] ports = ports();
        long[] wants = new long[ports.length];
        for (int i = 0; i < ports.length; i++) {
            // Each port is asked against the whole limit; EvenSplit then divides the limit between
            // them.
            wants[i] = wants(ports[i], limit);
        }
        long[] shares = EvenSplit.share(limit, wants);
        for (int i = 0; i < ports.length; i++) {
            if (shares[i] > 0L) {
                // The cell is drawn by what the far end actually accepted, not by the share
                // offered.
                give(handOver(ports[i], shares[i]));
            }
        }
    }

    /** The block entity at a side, or null where there is none or it is not loaded. */
    @Nullable
    private BlockEntity neighbour(Direction side) {
        if (level == null) {
            return null;
        }
        BlockPos at = worldPosition.relative(side);
        // An unloaded neighbour reads as none rather than being looked up.
        return level.isLoaded(at) ? level.getBlockEntity(at) : null;
    }

    private static boolean gregTech(@Nullable BlockEntity block, Direction side) {
        // The loaded check comes first, so GregTechPower is not reached without GregTech.
        return PowerSources.gregTechLoaded() && GregTechPower.takesEnergy(block, side.getOpposite());
    }

    @Nullable
    private IEnergyStorage receiver(@Nullable BlockEntity block, Direction side) {
        if (block == null || block instanceof ZpmAdapterBlockEntity) {
            return null;
        }
        IEnergyStorage energy = EnergyAt.of(block, side.getOpposite());
        return energy != null && energy.canReceive() ? energy : null;
    }

    /** How much the side would take now, in EU, without taking it. */
    private long wants(Direction side, long limit) {
        BlockEntity block = neighbour(side);
        // A GregTech receiver takes precedence over a Forge one on the same side.
        if (gregTech(block, side)) {
            return GregTechPower.wouldTake(block, side.getOpposite(), limit);
        }
        IEnergyStorage receiver = receiver(block, side);
        if (receiver == null) {
            return 0L;
        }
        int perEu = GateCableInput.fePerEu();
        // Keeps offered * perEu within int: with 4 FE per EU, at most 536870911 EU is offered.
        long offered = Math.min(limit, Integer.MAX_VALUE / perEu);
        // The simulated answer rounds down, while handOver rounds up what was really taken.
        return receiver.receiveEnergy((int) (offered * perEu), true) / perEu;
    }

    /** Hands a share over. Returns what the far end took, in EU. */
    private long handOver(Direction side, long amount) {
        BlockEntity block = neighbour(side);
        if (gregTech(block, side)) {
            return GregTechPower.pushWithin(block, side.getOpposite(), amount);
        }
        IEnergyStorage receiver = receiver(block, side);
        if (receiver == null) {
            return 0L;
        }
        int perEu = GateCableInput.fePerEu();
        long offered = Math.min(amount, Integer.MAX_VALUE / perEu);
        // Rounded up, so a partial EU taken still counts as taken.
        return (receiver.receiveEnergy((int) (offered * perEu), false) + perEu - 1) / perEu;
    }

    /* ---- Capability access ---- */

    @Nullable
    public IEnergyStorage energyAt(@Nullable Direction side) {
        // Only the back and bottom faces expose energy; any other side, or null, gets none.
        return side == Direction.DOWN || side == facing().getOpposite() ? port : null;
    }

    @Nullable
    public Object gregTechAt(@Nullable Direction side) {
        if ((side == Direction.DOWN || side == facing().getOpposite()) && PowerSources.gregTechLoaded()) {
            // Built once and then shared by both faces.
            if (gregTechPort == null) {
                gregTechPort = GregTechPower.generatorOutput(
                        this::stored, ZeroPointModuleItem.CAPACITY, ZeroPointModuleItem.GT_VOLTAGE, ZeroPointModuleItem.GT_AMPERAGE);
            }
            return gregTechPort;
        }
        return null;
    }

    /* ---- Persistence ---- */

    private void changed() {
        // Unlike a bare setChanged(), this also pushes a block update to clients, so give() avoids
        // it for routine draws.
        setChanged();
        if (level != null && !level.isClientSide) {
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_CLIENTS);
        }
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        tag.putInt(KEY_VERSION, VERSION);
        if (!module.isEmpty()) {
            // An empty module writes no key; loading reads a missing key as EMPTY.
            tag.put(KEY_MODULE, module.save(registries));
        }
        tag.putLong(KEY_SINCE, since);
        tag.putBoolean(KEY_LEAVING, leaving);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        module = tag.contains(KEY_MODULE)
                ? ItemStack.parseOptional(registries, OldItemStacks.stack(tag.getCompound(KEY_MODULE)))
                : ItemStack.EMPTY;
        since = tag.getLong(KEY_SINCE);
        leaving = tag.getBoolean(KEY_LEAVING);
        output = tag.getLong(KEY_OUTPUT);
        ports = tag.getByte(KEY_PORTS);
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        // Starts from the saved fields, then adds the client-only output and port bits.
        CompoundTag tag = saveWithoutMetadata(registries);
        tag.putLong(KEY_OUTPUT, output);
        tag.putByte(KEY_PORTS, (byte) ports);
        return tag;
    }

    @Nullable
    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }

    /** The module rises above the block when raised, so the bounds reach upwards. */
    public AABB renderBounds() {
        // Reaches 0.35 of a block above the top face.
        return new AABB(worldPosition).expandTowards(0.0, 0.35, 0.0);
    }
}

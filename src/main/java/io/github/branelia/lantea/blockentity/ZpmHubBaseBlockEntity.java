package io.github.branelia.lantea.blockentity;

import io.github.branelia.lantea.block.ZpmHubBaseBlock;
import io.github.branelia.lantea.block.ZpmHubBlock;
import io.github.branelia.lantea.energy.EnergyAt;
import io.github.branelia.lantea.energy.GateCableInput;
import io.github.branelia.lantea.energy.PowerSources;
import io.github.branelia.lantea.energy.ZeroPointFlow;
import io.github.branelia.lantea.integration.gregtech.GregTechPower;
import io.github.branelia.lantea.registry.LanteaBlockEntities;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.energy.IEnergyStorage;

/**
 * One base plate under a ZPM hub. It holds no charge of its own: its bottom face serves the hub's
 * stored charge, drawn from the hub as it is taken, and it keeps its powered and plugged flags in
 * step with the hub above and the block below.
 */
public class ZpmHubBaseBlockEntity extends BlockEntity {

    /** How often a base re-reads whether the hub is powered and whether anything is plugged below. */
    private static final int LOOK_TICKS = 10;

    /**
     * Pulls are bounded by the hub's allowance for this base and drawn from the hub; the base
     * itself stores nothing.
     */
    private final IEnergyStorage port = new IEnergyStorage() {
        @Override
        public int receiveEnergy(int maxReceive, boolean simulate) {
            return 0;
        }

        @Override
        public int extractEnergy(int maxExtract, boolean simulate) {
            ZpmHubBlockEntity hub = hub();
            if (hub == null) {
                return 0;
            }
            int perEu = GateCableInput.fePerEu();
            // Integer division drops any FE remainder below one EU.
            long euWanted = maxExtract / perEu;
            long euGiven = hub.allowed(ZpmHubBaseBlockEntity.this, euWanted, 1);
            if (!simulate) {
                // A real pull reports what the hub actually moved, which may be below the
                // allowance a simulated pull reports.
                long moved = hub.drawFor(ZpmHubBaseBlockEntity.this, euGiven);
                return (int) Math.min(Integer.MAX_VALUE, moved * perEu);
            }
            return (int) Math.min(Integer.MAX_VALUE, euGiven * perEu);
        }

        @Override
        public int getEnergyStored() {
            ZpmHubBlockEntity hub = hub();
            // Every base under the same hub reports that hub's whole charge.
            return hub == null ? 0 : (int) Math.min(Integer.MAX_VALUE, hub.stored() * GateCableInput.fePerEu());
        }

        @Override
        public int getMaxEnergyStored() {
            ZpmHubBlockEntity hub = hub();
            return hub == null ? 0 : (int) Math.min(Integer.MAX_VALUE, hub.capacity() * GateCableInput.fePerEu());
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

    @Nullable
    private Object gregTechPort;

    public ZpmHubBaseBlockEntity(BlockPos pos, BlockState state) {
        super(LanteaBlockEntities.ZPM_HUB_BASE.get(), pos, state);
    }

    /** The hub block entity standing above this base, or null when there is none. */
    @Nullable
    public ZpmHubBlockEntity hub() {
        if (level == null) {
            return null;
        }
        BlockPos above = worldPosition.above();
        BlockState overhead = level.getBlockState(above);
        if (!(overhead.getBlock() instanceof ZpmHubBlock)) {
            return null;
        }
        // The block above may be any part of the hub; its block entity sits at the origin part.
        return level.getBlockEntity(ZpmHubBlock.origin(above, overhead))
                instanceof ZpmHubBlockEntity hub ? hub : null;
    }

    private long hubStored() {
        ZpmHubBlockEntity hub = hub();
        return hub == null ? 0L : hub.stored();
    }

    public void serverTick() {
        if (level == null) {
            return;
        }
        // Flags are re-read every 10 ticks, on the same tick for every base.
        if (level.getGameTime() % LOOK_TICKS == 0L) {
            refresh();
        }
        // Only the first part of a base row pushes, for every plugged base in the row.
        if (getBlockState().getValue(ZpmHubBaseBlock.PART) == 0) {
            ZeroPointFlow.during(this::pushForTheBase);
        }
    }

    /** Groups the plugged bases of this row by their hub and pushes each base's allowed share down. */
    private void pushForTheBase() {
        if (level == null) {
            return;
        }
        BlockState own = getBlockState();
        Direction facing = own.getValue(ZpmHubBaseBlock.FACING);
        // Keyed by instance, so bases are grouped per hub block entity.
        Map<ZpmHubBlockEntity, List<ZpmHubBaseBlockEntity>> ports = new IdentityHashMap<>();
        // A row has four parts, 0 to 3, laid out from this first part along its facing.
        for (int part = 0; part <= 3; part++) {
            BlockPos pos = worldPosition.offset(ZpmHubBlock.offset(facing, part));
            BlockState state = level.getBlockState(pos);
            // Relies on the PLUGGED flag, so a newly attached receiver may wait up to 10 ticks
            // before it is fed.
            if (!(state.getBlock() instanceof ZpmHubBaseBlock)
                    || !state.getValue(ZpmHubBaseBlock.PLUGGED)
                    || !(level.getBlockEntity(pos) instanceof ZpmHubBaseBlockEntity port)) {
                continue;
            }
            ZpmHubBlockEntity hub = port.hub();
            if (hub != null) {
                ports.computeIfAbsent(hub, key -> new ArrayList<>()).add(port);
            }
        }
        ports.forEach((hub, under) -> {
            for (ZpmHubBaseBlockEntity base : under) {
                // Each base's want is capped by the hub's cable limit before the hub rules on its
                // share.
                long allowed = hub.allowed(base, base.wants(hub.cableLimit()), 1);
                if (allowed > 0L) {
                    // The hub is drawn only by what the block below actually accepted.
                    hub.drawFor(base, base.give(allowed));
                }
            }
        });
    }

    /** What the block below would take at the given limit, without taking it. In EU. */
    private long wants(long limit) {
        if (level == null) {
            return 0L;
        }
        BlockEntity below = level.getBlockEntity(worldPosition.below());
        if (gregTechBelow(below)) {
            return GregTechPower.wouldTake(below, Direction.UP, limit);
        }
        IEnergyStorage receiver = receiver();
        if (receiver == null) {
            return 0L;
        }
        int perEu = GateCableInput.fePerEu();
        long offered = Math.min(limit, Integer.MAX_VALUE / perEu);
        // Rounded down here; give() rounds up what was really taken.
        long takenFe = (long) receiver.receiveEnergy((int) (offered * perEu), true);
        return takenFe / perEu;
    }

    /** Hands energy to the block below. Returns what it took, in EU. */
    private long give(long wanted) {
        if (level == null) {
            return 0L;
        }
        BlockEntity below = level.getBlockEntity(worldPosition.below());
        if (gregTechBelow(below)) {
            return GregTechPower.pushWithin(below, Direction.UP, wanted);
        }
        IEnergyStorage receiver = receiver();
        if (receiver == null) {
            return 0L;
        }
        int perEu = GateCableInput.fePerEu();
        long offered = Math.min(wanted, Integer.MAX_VALUE / perEu);
        // Rounded up, so a partial EU taken still counts as taken.
        return (receiver.receiveEnergy((int) (offered * perEu), false) + perEu - 1) / perEu;
    }

    /** The Forge receiver plugged to this base's bottom face, read now rather than cached. */
    @Nullable
    private IEnergyStorage receiver() {
        if (level == null) {
            return null;
        }
        BlockPos belowPos = worldPosition.below();
        // An unloaded block below reads as no receiver.
        if (!level.isLoaded(belowPos)) {
            return null;
        }
        BlockEntity below = level.getBlockEntity(belowPos);
        if (below == null) {
            return null;
        }
        IEnergyStorage energy = EnergyAt.of(below, Direction.UP);
        return energy != null && energy.canReceive() ? energy : null;
    }

    /** Whether GregTech is loaded and the block below takes GregTech energy from above. */
    private static boolean gregTechBelow(@Nullable BlockEntity below) {
        return PowerSources.gregTechLoaded()
                && GregTechPower.takesEnergy(below, Direction.UP);
    }

    /**
     * Updates the powered and plugged flags from the hub above and the block below. Writes nothing
     * when both are unchanged.
     */
    public void refresh() {
        if (level == null || level.isClientSide) {
            return;
        }
        ZpmHubBlockEntity hub = hub();
        // Powered means the hub above holds any charge at all.
        boolean powered = hub != null && hub.stored() > 0L;
        boolean plugged = receiver() != null
                || (level.isLoaded(worldPosition.below())
                        && gregTechBelow(level.getBlockEntity(worldPosition.below())));

        BlockState state = getBlockState();
        // Unchanged flags mean no block write and no client update.
        if (state.getValue(ZpmHubBaseBlock.POWERED) == powered
                && state.getValue(ZpmHubBaseBlock.PLUGGED) == plugged) {
            return;
        }
        level.setBlock(worldPosition,
                state.setValue(ZpmHubBaseBlock.POWERED, powered)
                        .setValue(ZpmHubBaseBlock.PLUGGED, plugged),
                Block.UPDATE_CLIENTS);
    }

    @Nullable
    public IEnergyStorage energyAt(@Nullable Direction side) {
        // Only the bottom face exposes energy.
        return side == Direction.DOWN ? port : null;
    }

    @Nullable
    public Object gregTechAt(@Nullable Direction side) {
        if (side == Direction.DOWN && PowerSources.gregTechLoaded()) {
            if (gregTechPort == null) {
                // Built once; the supplier reads whichever hub is above each time it is asked.
                gregTechPort = GregTechPower.generatorOutput(
                        this::hubStored,
                        2_000_000_000_000L, 131_072L, 48L);
            }
            return gregTechPort;
        }
        return null;
    }
}

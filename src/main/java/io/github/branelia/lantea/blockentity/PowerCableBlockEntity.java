package io.github.branelia.lantea.blockentity;

import io.github.branelia.lantea.block.PowerCableBlock;
import io.github.branelia.lantea.energy.PowerCableNetwork;
import io.github.branelia.lantea.registry.LanteaBlockEntities;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.neoforged.neoforge.energy.IEnergyStorage;

/**
 * A power cable's block entity. It stores no energy of its own: power it
 * receives is delivered through the cable network walked from here
 * ({@link PowerCableNetwork}).
 */
public class PowerCableBlockEntity extends BlockEntity {

    /** Where power enters the line; nothing is ever extracted here. */
    private final IEnergyStorage input = new IEnergyStorage() {
        @Override
        public int receiveEnergy(int maxReceive, boolean simulate) {
            // Clients accept nothing. On the server the amount and simulate flag pass to the
            // network, and the returned amount is what was delivered.
            return level == null || level.isClientSide ? 0
                : PowerCableNetwork.deliver(level, worldPosition, maxReceive, simulate);
        }

        @Override
        public int extractEnergy(int maxExtract, boolean simulate) {
            // A pass-through: it never gives energy and always reports an empty, zero-capacity
            // store.
            return 0;
        }

        @Override
        public int getEnergyStored() {
            return 0;
        }

        @Override
        public int getMaxEnergyStored() {
            return 0;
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

    public PowerCableBlockEntity(BlockPos pos, BlockState state) {
        super(LanteaBlockEntities.POWER_CABLE.get(), pos, state);
    }

    /**
     * A cable loaded without any links looks round for its neighbours once,
     * deferred to the server thread. Skipped when it already has a link.
     */
    @Override
    public void onLoad() {
        super.onLoad();
        // Only a cable with no link on any side looks round; a linked cable is left as it is.
        if (level instanceof ServerLevel serverLevel && looksAtNothing(getBlockState())) {
            BlockPos pos = worldPosition;
            // Deferred to the server thread; by then the chunk may be unloaded or the cable gone,
            // so both are checked again.
            serverLevel.getServer().execute(() -> {
                if (serverLevel.isLoaded(pos)
                    && serverLevel.getBlockState(pos).getBlock() instanceof PowerCableBlock) {
                    PowerCableBlock.lookRound(serverLevel.getBlockState(pos), serverLevel, pos);
                }
            });
        }
    }

    /** True when none of its six sides carries a link. */
    private static boolean looksAtNothing(BlockState state) {
        for (EnumProperty<PowerCableBlock.Link> arm : List.of(PowerCableBlock.NORTH, PowerCableBlock.EAST,
                PowerCableBlock.SOUTH, PowerCableBlock.WEST, PowerCableBlock.UP, PowerCableBlock.DOWN)) {
            // A state without one of the arms counts that side as unlinked.
            if (state.hasProperty(arm) && state.getValue(arm) != PowerCableBlock.Link.NONE) {
                return false;
            }
        }
        return true;
    }

    public IEnergyStorage input() {
        return input;
    }
}

package io.github.branelia.lantea.energy;

import javax.annotation.Nullable;

import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.energy.IEnergyStorage;

/** Finds the capability of a machine, letting the level supply the matching context. */
public final class EnergyAt {
    private EnergyAt() {
    }

    /**
     * The machine's energy capability, from whichever side is supplied, or {@code null} when there
     * is no block entity, it has no level, or it declares no capability for that side.
     */
    @Nullable
    public static IEnergyStorage of(@Nullable BlockEntity block, @Nullable Direction side) {
        // A null block and a block without a level both reach the null return, so callers need no
        // separate check.
        var level = block == null ? null : block.getLevel();
        if (level == null) {
            return null;
        }
        // The block's own state and entity are passed as context. A null side is passed through
        // unchanged.
        return level.getCapability(
                Capabilities.EnergyStorage.BLOCK, block.getBlockPos(), block.getBlockState(), block, side);
    }
}

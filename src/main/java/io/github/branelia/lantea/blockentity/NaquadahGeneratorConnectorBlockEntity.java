package io.github.branelia.lantea.blockentity;

import io.github.branelia.lantea.block.NaquadahGeneratorConnectorBlock;
import io.github.branelia.lantea.registry.LanteaBlockEntities;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.energy.IEnergyStorage;

/**
 * The generator connector: it says which faces carry a cable, and passes the generator's
 * energy out on the faces that do not touch a generator.
 */
public class NaquadahGeneratorConnectorBlockEntity extends BlockEntity {
    private static final long LOOK_EVERY = 10L;
    private final boolean[] arms = new boolean[6];
    /**
     * Starting at half of Long.MIN_VALUE means the first arms() call recomputes without overflow,
     * whereas game time minus Long.MIN_VALUE would wrap negative.
     */
    private long looked = Long.MIN_VALUE / 2;

    public NaquadahGeneratorConnectorBlockEntity(BlockPos pos, BlockState state) {
        super(LanteaBlockEntities.NAQUADAH_GENERATOR_CONNECTOR.get(), pos, state);
    }

    /** The generator it serves, whichever side it stands on. */
    @Nullable
    public NaquadahGeneratorBlockEntity generator() {
        if (level == null) {
            return null;
        }

        // If several generators touch this connector, the first one found is used.
        for (Direction side : NaquadahGeneratorConnectorBlock.generatorSides(level, worldPosition)) {
            if (level.getBlockEntity(worldPosition.relative(side)) instanceof NaquadahGeneratorBlockEntity generator) {
                return generator;
            }
        }

        return null;
    }

    private boolean free(@Nullable Direction side) {
        // A null side, or having no level, counts as free.
        return side == null || level == null
                || !NaquadahGeneratorConnectorBlock.generatorSides(level, worldPosition).contains(side);
    }

    /** The generator's socket, on every side that does not face a generator. */
    @Nullable
    public IEnergyStorage energyAt(@Nullable Direction side) {
        NaquadahGeneratorBlockEntity generator = free(side) ? generator() : null;
        // Every connector returns the same socket, so extraction through any connector drains that
        // generator's one buffer.
        return generator == null ? null : generator.socket();
    }

    @Nullable
    public Object gregTechAt(@Nullable Direction side) {
        NaquadahGeneratorBlockEntity generator = free(side) ? generator() : null;
        return generator == null ? null : generator.gregTechSocket();
    }

    /** Which faces grow an arm, recomputed at most every LOOK_EVERY ticks. */
    public boolean[] arms() {
        if (level != null && level.getGameTime() - looked >= LOOK_EVERY) {
            looked = level.getGameTime();

            for (Direction side : Direction.values()) {
                arms[side.get3DDataValue()] = NaquadahGeneratorConnectorBlock.grows(level, worldPosition, side);
            }
        }

        // This is the internal array itself, so callers see later recomputations.
        return arms;
    }
}

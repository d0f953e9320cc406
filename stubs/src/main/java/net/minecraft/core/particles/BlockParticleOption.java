// Part of the stand-in for the game.
package net.minecraft.core.particles;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

public class BlockParticleOption implements ParticleOptions {
    private final ParticleType<BlockParticleOption> type;
    private final BlockState state;
    private final BlockPos pos;

    public BlockParticleOption(ParticleType<BlockParticleOption> type, BlockState state) {
        this(type, state, null);
    }

    public BlockParticleOption(ParticleType<BlockParticleOption> type, BlockState state, BlockPos pos) {
        this.type = type;
        this.state = state;
        this.pos = pos;
    }

    @Override
    public ParticleType<BlockParticleOption> getType() { return type; }

    public BlockState getState() { return state; }

    public BlockPos getPos() { return pos; }
}

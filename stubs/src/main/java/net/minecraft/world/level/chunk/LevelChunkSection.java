// Part of the stand-in for the game.
package net.minecraft.world.level.chunk;

import java.util.function.Predicate;
import net.minecraft.core.Holder;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeResolver;
import net.minecraft.world.level.biome.Climate;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;

/**
 * A 16 by 16 by 16 cube of block states; null entries are air, and an all-air section holds no array. Its biomes are
 * kept by 4 by 4 by 4 cell, none until filled.
 */
public class LevelChunkSection {
    private BlockState[] states;
    private int nonEmptyBlockCount;
    private Holder<Biome>[] biomes;

    private static int index(int x, int y, int z) { return (y & 15) << 8 | (z & 15) << 4 | (x & 15); }

    public BlockState getBlockState(int x, int y, int z) {
        BlockState state = states == null ? null : states[index(x, y, z)];
        return state == null ? Blocks.AIR.defaultBlockState() : state;
    }

    public FluidState getFluidState(int x, int y, int z) { return getBlockState(x, y, z).getFluidState(); }

    public BlockState setBlockState(int x, int y, int z, BlockState state) { return setBlockState(x, y, z, state, true); }

    public BlockState setBlockState(int x, int y, int z, BlockState state, boolean useLocks) {
        int i = index(x, y, z);
        BlockState old = getBlockState(x, y, z);
        if (states == null) {
            if (state.isAir()) return old;
            states = new BlockState[4096];
        }
        if (!old.isAir()) nonEmptyBlockCount--;
        if (!state.isAir()) nonEmptyBlockCount++;
        states[i] = state.isAir() ? null : state;
        return old;
    }

    public boolean hasOnlyAir() { return nonEmptyBlockCount == 0; }

    /** The biome of the cell at the quart position within the section, or null before the biomes are filled. */
    public Holder<Biome> getNoiseBiome(int x, int y, int z) { return biomes == null ? null : biomes[(y & 3) << 4 | (z & 3) << 2 | (x & 3)]; }

    /** Fills each cell with the biome the resolver gives at its quart position, from the section's lowest corner at x, y, z. */
    @SuppressWarnings("unchecked")
    public void fillBiomesFromNoise(BiomeResolver resolver, Climate.Sampler sampler, int x, int y, int z) {
        Holder<Biome>[] filled = new Holder[64];
        for (int dy = 0; dy < 4; dy++) {
            for (int dz = 0; dz < 4; dz++) {
                for (int dx = 0; dx < 4; dx++) filled[dy << 4 | dz << 2 | dx] = resolver.getNoiseBiome(x + dx, y + dy, z + dz, sampler);
            }
        }
        biomes = filled;
    }

    /** A section holding the same states and biomes, apart from this one. */
    public LevelChunkSection copy() {
        LevelChunkSection copy = new LevelChunkSection();
        copy.states = states == null ? null : states.clone();
        copy.nonEmptyBlockCount = nonEmptyBlockCount;
        copy.biomes = biomes;
        return copy;
    }

    public boolean maybeHas(Predicate<BlockState> test) {
        if (test.test(Blocks.AIR.defaultBlockState()) && nonEmptyBlockCount < 4096) return true;
        if (states == null) return false;
        for (BlockState state : states) if (state != null && test.test(state)) return true;
        return false;
    }
}

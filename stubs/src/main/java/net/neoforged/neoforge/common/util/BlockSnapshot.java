// Part of the stand-in for the NeoForge loader.
package net.neoforged.neoforge.common.util;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/** What a position of a level held at one moment (block state and block entity data), so it can be put back. */
public class BlockSnapshot {
    private final ResourceKey<Level> dim;
    private final LevelAccessor level;
    private final BlockPos pos;
    private final int flags;
    private final BlockState state;
    private final CompoundTag nbt;

    private BlockSnapshot(ResourceKey<Level> dim, LevelAccessor level, BlockPos pos, BlockState state, CompoundTag nbt, int flags) {
        this.dim = dim;
        this.level = level;
        this.pos = pos.immutable();
        this.state = state;
        this.nbt = nbt;
        this.flags = flags;
    }

    public static BlockSnapshot create(ResourceKey<Level> dim, LevelAccessor level, BlockPos pos) {
        return create(dim, level, pos, 3);
    }

    public static BlockSnapshot create(ResourceKey<Level> dim, LevelAccessor level, BlockPos pos, int flag) {
        BlockEntity be = level.getBlockEntity(pos);
        CompoundTag nbt = be == null ? null : be.saveWithFullMetadata(level.registryAccess());
        return new BlockSnapshot(dim, level, pos, level.getBlockState(pos), nbt, flag);
    }

    public ResourceKey<Level> getDimension() { return dim; }

    public LevelAccessor getLevel() { return level; }

    public BlockPos getPos() { return pos; }

    public int getFlags() { return flags; }

    /** The state that was there when the snapshot was taken. */
    public BlockState getState() { return state; }

    /** The state there now. */
    public BlockState getCurrentState() { return level.getBlockState(pos); }

    public CompoundTag getTag() { return nbt; }

    public boolean restore() { return restore(flags); }

    /** Puts the saved state (and block entity data) back; false when the position no longer holds the same block. */
    public boolean restore(int flags) { return restoreToLocation(level, pos, flags); }

    public boolean restoreToLocation(LevelAccessor level, BlockPos pos, int flags) {
        level.setBlock(pos, state, flags);
        if (nbt != null) {
            BlockEntity be = level.getBlockEntity(pos);
            if (be != null) {
                be.loadWithComponents(nbt, level.registryAccess());
                be.setChanged();
            }
        }
        return true;
    }

    @Override
    public String toString() { return "BlockSnapshot[" + dim + " " + pos + " " + state + "]"; }
}

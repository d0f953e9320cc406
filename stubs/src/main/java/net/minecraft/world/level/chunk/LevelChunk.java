// Part of the stand-in for the game.
package net.minecraft.world.level.chunk;

import java.util.Map;
import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.status.ChunkStatus;

/** A chunk of a level: setting a state calls the old and new blocks and keeps the block entity in step. */
public class LevelChunk extends ChunkAccess {
    private final Level level;
    private boolean loaded = true;

    public LevelChunk(Level level, ChunkPos pos) {
        super(pos, level);
        this.level = level;
    }

    public Level getLevel() { return level; }

    @Override
    public ChunkStatus getPersistedStatus() { return ChunkStatus.FULL; }

    public Map<BlockPos, BlockEntity> getBlockEntities() { return blockEntities; }

    public boolean isLoaded() { return loaded; }

    public void setLoaded(boolean loaded) { this.loaded = loaded; }

    @Nullable
    @Override
    public BlockState setBlockState(BlockPos pos, BlockState state, boolean isMoving) { return setBlockState(pos, state, isMoving, true); }

    /** As setBlockState; world generation stores the state without calling the blocks, and makes the block entity only. */
    @Nullable
    public BlockState setBlockState(BlockPos pos, BlockState state, boolean isMoving, boolean callBlocks) {
        // The game's chunk also updates its heightmaps and marks itself unsaved during this call;
        // nothing here does either.
        BlockState old = super.setBlockState(pos, state, isMoving);
        if (old == null) return null;
        if (!callBlocks) {
            if (old.hasBlockEntity()) removeBlockEntity(pos);
            if (state.hasBlockEntity() && state.getBlock() instanceof EntityBlock block) {
                BlockEntity entity = block.newBlockEntity(pos.immutable(), state);
                if (entity != null) setBlockEntity(entity);
            }
            return old;
        }
        Block oldBlock = old.getBlock();
        Block newBlock = state.getBlock();
        if (!level.isClientSide) {
            old.onRemove(level, pos, state, isMoving);
        }
        if (old.hasBlockEntity() && (oldBlock != newBlock || !state.hasBlockEntity())) {
            BlockEntity gone = blockEntities.remove(pos);
            if (gone != null) gone.setRemoved();
        }
        if (!level.isClientSide) {
            state.onPlace(level, pos, old, isMoving);
        }
        if (state.hasBlockEntity()) {
            BlockEntity entity = getBlockEntity(pos, EntityCreationType.CHECK);
            if (entity == null) {
                entity = ((EntityBlock) newBlock).newBlockEntity(pos.immutable(), state);
                if (entity != null) addAndRegisterBlockEntity(entity);
            } else {
                entity.setBlockState(state);
            }
        }
        return old;
    }

    /** On the client: the chunk takes the sections the server sent; its block entities go, to be made again from the states. */
    public void replaceWithPacketData(LevelChunkSection[] sent) {
        for (BlockEntity gone : blockEntities.values()) gone.setRemoved();
        blockEntities.clear();
        // The game's chunk reads these sections and its heightmaps from a packet buffer; this stub
        // copies the given section references in, as many as both arrays hold.
        System.arraycopy(sent, 0, sections, 0, Math.min(sent.length, sections.length));
    }

    @Nullable
    public BlockEntity getBlockEntity(BlockPos pos, EntityCreationType creationType) {
        BlockEntity entity = blockEntities.get(pos);
        if (entity != null && entity.isRemoved()) {
            blockEntities.remove(pos);
            entity = null;
        }
        if (entity == null && creationType == EntityCreationType.IMMEDIATE) {
            BlockState state = getBlockState(pos);
            if (state.hasBlockEntity() && state.getBlock() instanceof EntityBlock block) {
                entity = block.newBlockEntity(pos.immutable(), state);
                if (entity != null) addAndRegisterBlockEntity(entity);
            }
        }
        return entity;
    }

    @Nullable
    @Override
    public BlockEntity getBlockEntity(BlockPos pos) { return getBlockEntity(pos, EntityCreationType.CHECK); }

    public void addAndRegisterBlockEntity(BlockEntity entity) {
        // The game's chunk also sets up the block entity's ticker and game event listener here;
        // this stub only stores it and calls onLoad.
        setBlockEntity(entity);
        entity.onLoad();
    }

    @Override
    public void setBlockEntity(BlockEntity entity) {
        BlockPos pos = entity.getBlockPos();
        if (!getBlockState(pos).hasBlockEntity()) return;
        entity.setLevel(level);
        entity.clearRemoved();
        BlockEntity old = blockEntities.put(pos.immutable(), entity);
        if (old != null && old != entity) old.setRemoved();
    }

    @Override
    public void removeBlockEntity(BlockPos pos) {
        BlockEntity gone = blockEntities.remove(pos);
        if (gone != null) gone.setRemoved();
    }

    public enum EntityCreationType {
        IMMEDIATE, QUEUED, CHECK
    }
}

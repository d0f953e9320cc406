// Part of the stand-in for the game.
package net.minecraft.world.entity.item;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public class FallingBlockEntity extends Entity {
    @javax.annotation.Nullable private BlockState blockState;
    public int time;
    public boolean dropItem = true;

    public FallingBlockEntity(EntityType<? extends FallingBlockEntity> type, Level level) {
        super(type, level);
    }

    private FallingBlockEntity(Level level, double x, double y, double z, BlockState state) {
        this(EntityType.FALLING_BLOCK, level);
        this.blockState = state;
        blocksBuilding = true;
        setPos(x, y, z);
        setDeltaMovement(net.minecraft.world.phys.Vec3.ZERO);
        xo = x; yo = y; zo = z;
    }

    public static FallingBlockEntity fall(Level level, BlockPos pos, BlockState state) {
        FallingBlockEntity entity = new FallingBlockEntity(level, pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, state);
        level.removeBlock(pos, false);
        level.addFreshEntity(entity);
        return entity;
    }

    @javax.annotation.Nullable public BlockState getBlockState() { return blockState; }

    /** A falling block is not kept in the chunk: its state lives only while it falls. */
    @Override
    public boolean shouldBeSaved() { return false; }

    /** Falls straight down and sets its block on the first block that is not air below it. */
    @Override
    public void tick() {
        if (blockState == null || blockState.isAir()) {
            discard();
            return;
        }
        time++;
        setDeltaMovement(getDeltaMovement().add(0.0, -0.04, 0.0));
        move(MoverType.SELF, getDeltaMovement());
        if (level().isClientSide) return;
        BlockPos at = blockPosition();
        if (!level().getBlockState(at.below()).isAir() || at.getY() <= level().getMinBuildHeight()) {
            // A block that cannot be placed is lost; the game drops it as an item when dropItem is
            // set and entity drops are on.
            if (level().getBlockState(at).canBeReplaced()) level().setBlock(at, blockState, 3);
            discard();
        } else if (time > 600) {
            discard();
        }
    }

    @Override protected void defineSynchedData(SynchedEntityData.Builder builder) {}

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        // The block state is not saved here, unlike the game, which writes it too.
        tag.putInt("Time", time);
        tag.putBoolean("DropItem", dropItem);
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        time = tag.getInt("Time");
        dropItem = tag.getBoolean("DropItem");
    }
}

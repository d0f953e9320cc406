// Part of the stand-in for the mod Jade.
package snownee.jade.impl;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import snownee.jade.api.BlockAccessor;

public class BlockAccessorImpl implements BlockAccessor {
    private final Level level;
    private final Player player;
    private final CompoundTag serverData;
    private final boolean serverConnected;
    private final boolean showDetails;
    private final BlockHitResult hit;
    private final BlockState state;
    private final BlockEntity blockEntity;

    private BlockAccessorImpl(Builder builder) {
        this.level = builder.level;
        this.player = builder.player;
        this.serverData = builder.serverData == null ? new CompoundTag() : builder.serverData;
        this.serverConnected = builder.serverConnected;
        this.showDetails = builder.showDetails;
        this.hit = builder.hit;
        this.state = builder.state;
        this.blockEntity = builder.blockEntity;
    }

    @Override
    public Level getLevel() { return level; }

    @Override
    public Player getPlayer() { return player; }

    @Override
    public CompoundTag getServerData() { return serverData; }

    @Override
    public BlockHitResult getHitResult() { return hit; }

    @Override
    public boolean isServerConnected() { return serverConnected; }

    @Override
    public boolean showDetails() { return showDetails; }

    @Override
    public Object getTarget() { return blockEntity; }

    @Override
    public Block getBlock() { return state == null ? null : state.getBlock(); }

    @Override
    public BlockState getBlockState() { return state; }

    @Override
    public BlockEntity getBlockEntity() { return blockEntity; }

    @Override
    public BlockPos getPosition() { return hit == null ? null : hit.getBlockPos(); }

    @Override
    public Direction getSide() { return hit == null ? null : hit.getDirection(); }

    public static class Builder implements BlockAccessor.Builder {
        private Level level;
        private Player player;
        private CompoundTag serverData;
        private boolean serverConnected = true;
        private boolean showDetails;
        private BlockHitResult hit;
        private BlockState state;
        private BlockEntity blockEntity;

        @Override
        public Builder level(Level level) { this.level = level; return this; }

        @Override
        public Builder player(Player player) { this.player = player; return this; }

        @Override
        public Builder serverData(CompoundTag data) { this.serverData = data; return this; }

        @Override
        public Builder serverConnected(boolean connected) { this.serverConnected = connected; return this; }

        @Override
        public Builder showDetails(boolean showDetails) { this.showDetails = showDetails; return this; }

        @Override
        public Builder hit(BlockHitResult hit) { this.hit = hit; return this; }

        @Override
        public Builder blockState(BlockState state) { this.state = state; return this; }

        @Override
        public Builder blockEntity(BlockEntity blockEntity) { this.blockEntity = blockEntity; return this; }

        @Override
        public BlockAccessor build() { return new BlockAccessorImpl(this); }
    }
}

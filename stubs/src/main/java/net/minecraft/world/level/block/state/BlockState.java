// Part of the stand-in for the game.
package net.minecraft.world.level.block.state;

public abstract class BlockState {
    public abstract boolean isAir();
    public abstract boolean canBeReplaced();
    public abstract boolean requiresCorrectToolForDrops();
    public abstract net.minecraft.world.phys.shapes.VoxelShape getCollisionShape(net.minecraft.world.level.BlockGetter level, net.minecraft.core.BlockPos pos);
}

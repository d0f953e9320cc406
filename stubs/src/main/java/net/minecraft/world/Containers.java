// Part of the stand-in for the game.
package net.minecraft.world;

import net.minecraft.core.BlockPos;
import net.minecraft.core.NonNullList;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** Drops the contents of containers into the world as item entities. */
public class Containers {
    public static void dropContents(Level level, BlockPos pos, Container container) {
        for (int i = 0; i < container.getContainerSize(); i++) dropItemStack(level, pos.getX(), pos.getY(), pos.getZ(), container.getItem(i));
    }

    public static void dropContents(Level level, net.minecraft.world.entity.Entity entity, Container container) {
        for (int i = 0; i < container.getContainerSize(); i++) dropItemStack(level, entity.getX(), entity.getY(), entity.getZ(), container.getItem(i));
    }

    public static void dropContents(Level level, BlockPos pos, NonNullList<ItemStack> stacks) {
        for (ItemStack stack : stacks) dropItemStack(level, pos.getX(), pos.getY(), pos.getZ(), stack);
    }

    public static void dropItemStack(Level level, double x, double y, double z, ItemStack stack) {
        double width = 0.75;
        double cx = Math.floor(x) + level.random.nextDouble() * width + (1 - width) / 2;
        double cy = Math.floor(y) + level.random.nextDouble() * width;
        double cz = Math.floor(z) + level.random.nextDouble() * width + (1 - width) / 2;
        while (!stack.isEmpty()) {
            ItemEntity entity = new ItemEntity(level, cx, cy, cz, stack.split(level.random.nextInt(21) + 10));
            // The upward speed is fixed at 0.2 in this stub, and the sideways speeds are uniform
            // within ±0.05. The game draws all three speeds at random from triangular spreads.
            entity.setDeltaMovement((level.random.nextDouble() - 0.5) * 0.1, 0.2, (level.random.nextDouble() - 0.5) * 0.1);
            level.addFreshEntity(entity);
        }
    }
}

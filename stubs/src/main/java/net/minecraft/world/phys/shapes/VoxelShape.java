// Part of the stand-in for the game.
package net.minecraft.world.phys.shapes;

public abstract class VoxelShape {
    public abstract boolean isEmpty();
    public abstract java.util.List<net.minecraft.world.phys.AABB> toAabbs();
}

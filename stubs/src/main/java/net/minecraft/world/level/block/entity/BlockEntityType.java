// Part of the stand-in for the game.
package net.minecraft.world.level.block.entity;

public class BlockEntityType<T extends BlockEntity> {
    public static class Builder<T extends BlockEntity> {
    }
}

// Part of the stand-in for the game.
package net.minecraft.world.level.portal;

public record DimensionTransition(net.minecraft.server.level.ServerLevel newLevel, net.minecraft.world.phys.Vec3 pos, net.minecraft.world.phys.Vec3 speed, float yRot, float xRot, PostDimensionTransition postDimensionTransition) {
    public static final PostDimensionTransition DO_NOTHING = entity -> {};

    @FunctionalInterface
    public interface PostDimensionTransition {
        void onTransition(net.minecraft.world.entity.Entity entity);
    }
}

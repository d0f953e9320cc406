// Part of the stand-in for the game.
package net.minecraft.world.entity.ai.util;

import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.phys.Vec3;

/** A random nearby point moved up or down to stand on a block with air above it. */
public final class LandRandomPos {
    private LandRandomPos() {}

    @Nullable
    public static Vec3 getPos(PathfinderMob mob, int horizontal, int vertical) {
        for (int i = 0; i < 10; i++) {
            Vec3 at = DefaultRandomPos.getPos(mob, horizontal, vertical);
            if (at == null) continue;
            BlockPos ground = toGround(mob, BlockPos.containing(at.x, at.y, at.z), vertical);
            if (ground != null) return Vec3.atBottomCenterOf(ground);
        }
        return null;
    }

    @Nullable
    public static Vec3 getPosTowards(PathfinderMob mob, int horizontal, int vertical, Vec3 towards) {
        Vec3 at = DefaultRandomPos.getPosTowards(mob, horizontal, vertical, towards, Math.PI / 2);
        if (at == null) return null;
        BlockPos ground = toGround(mob, BlockPos.containing(at.x, at.y, at.z), vertical);
        return ground == null ? null : Vec3.atBottomCenterOf(ground);
    }

    @Nullable
    public static Vec3 getPosAway(PathfinderMob mob, int horizontal, int vertical, Vec3 awayFrom) {
        Vec3 at = DefaultRandomPos.getPosAway(mob, horizontal, vertical, awayFrom);
        if (at == null) return null;
        BlockPos ground = toGround(mob, BlockPos.containing(at.x, at.y, at.z), vertical);
        return ground == null ? null : Vec3.atBottomCenterOf(ground);
    }

    @Nullable
    private static BlockPos toGround(PathfinderMob mob, BlockPos pos, int vertical) {
        var level = mob.level();
        BlockPos at = pos;
        for (int i = 0; i <= vertical * 2 && !level.getBlockState(at).isAir(); i++) at = at.above();
        for (int i = 0; i <= vertical * 2 && level.getBlockState(at.below()).isAir() && at.getY() > level.getMinBuildHeight(); i++) at = at.below();
        // Only air is tested; the game also rejects a spot where the mob has a path-type malus.
        if (!level.getBlockState(at).isAir() || level.getBlockState(at.below()).isAir()) return null;
        return at;
    }
}

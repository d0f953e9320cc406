// Part of the stand-in for the game.
package net.minecraft.world.entity.ai.util;

import javax.annotation.Nullable;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.phys.Vec3;

/** Random nearby points, picked plainly with the mob's random; the ones outside its restriction are skipped. */
public final class DefaultRandomPos {
    private DefaultRandomPos() {}

    @Nullable
    public static Vec3 getPos(PathfinderMob mob, int horizontal, int vertical) {
        for (int i = 0; i < 10; i++) {
            int dx = mob.getRandom().nextInt(2 * horizontal + 1) - horizontal;
            int dy = mob.getRandom().nextInt(2 * vertical + 1) - vertical;
            int dz = mob.getRandom().nextInt(2 * horizontal + 1) - horizontal;
            Vec3 at = candidate(mob, dx, dy, dz);
            if (at != null) return at;
        }
        return null;
    }

    @Nullable
    public static Vec3 getPosTowards(PathfinderMob mob, int horizontal, int vertical, Vec3 towards, double maxAngle) {
        return getPosInDirection(mob, horizontal, vertical, towards.subtract(mob.getX(), mob.getY(), mob.getZ()), maxAngle);
    }

    @Nullable
    public static Vec3 getPosAway(PathfinderMob mob, int horizontal, int vertical, Vec3 awayFrom) {
        return getPosInDirection(mob, horizontal, vertical, mob.position().subtract(awayFrom), Math.PI / 2);
    }

    @Nullable
    static Vec3 getPosInDirection(PathfinderMob mob, int horizontal, int vertical, Vec3 direction, double maxAngle) {
        double heading = Math.atan2(direction.z, direction.x);
        for (int i = 0; i < 10; i++) {
            double angle = heading + (2.0 * mob.getRandom().nextDouble() - 1.0) * maxAngle;
            double reach = Math.sqrt(mob.getRandom().nextDouble()) * horizontal;
            int dx = (int) Math.round(Math.cos(angle) * reach);
            int dz = (int) Math.round(Math.sin(angle) * reach);
            int dy = mob.getRandom().nextInt(2 * vertical + 1) - vertical;
            Vec3 at = candidate(mob, dx, dy, dz);
            if (at != null) return at;
        }
        return null;
    }

    @Nullable
    private static Vec3 candidate(PathfinderMob mob, int dx, int dy, int dz) {
        net.minecraft.core.BlockPos pos = mob.blockPosition().offset(dx, dy, dz);
        // Only the restriction is checked; the game also rejects spots outside the level, unstable
        // ground and path-type maluses, and prefers a higher walk-target value.
        if (mob.hasRestriction() && !mob.isWithinRestriction(pos)) return null;
        return net.minecraft.world.phys.Vec3.atBottomCenterOf(pos);
    }
}

package io.github.branelia.lantea.jumper;

import javax.annotation.Nullable;

import net.minecraft.world.level.Level;

/**
 * Holds, per thread, the level whose path planning should treat jumper-blocked
 * positions as shut. Passing null clears it.
 */
public final class CraftPaths {

    /**
     * Per thread, so a level set for one thread's planning never affects path checks running on
     * another.
     */
    private static final ThreadLocal<Level> PLANNING = new ThreadLocal<>();

    private CraftPaths() {
    }

    public static void planning(@Nullable Level level) {
        if (level == null) {
            // remove, rather than set(null), so the thread keeps no reference to the level.
            PLANNING.remove();
        } else {
            PLANNING.set(level);
        }
    }

    /**
     * Nothing is shut when no level is set, so pathing elsewhere is unchanged.
     */
    public static boolean shut(int x, int y, int z) {
        Level level = PLANNING.get();
        return level != null && JumperCollision.blocksPath(level, x, y, z);
    }
}

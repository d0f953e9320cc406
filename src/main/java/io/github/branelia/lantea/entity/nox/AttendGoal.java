/*
 * Holds a Nox in place while nox.attending() returns a player, and turns its gaze. While this goal
 * runs, it claims movement and looking. Each tick it halts navigation, then looks at the stored
 * lying position if there is one, or else at the player.
 */
package io.github.branelia.lantea.entity.nox;

import io.github.branelia.lantea.entity.NoxEntity;

import java.util.EnumSet;

import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/**
 * Keeps the Nox standing still while it attends a player, looking at where they lie or, failing
 * that, at the player.
 */
public final class AttendGoal extends Goal {

    private final NoxEntity nox;

    public AttendGoal(NoxEntity nox) {
        this.nox = nox;
        // Claiming MOVE and LOOK keeps other goals that need them from running alongside.
        setFlags(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
    }

    @Override
    public boolean canUse() {
        return nox.attending() != null;
    }

    @Override
    public boolean requiresUpdateEveryTick() {
        // Without this, goal ticks can be throttled, and a path could start moving the Nox between
        // stops.
        return true;
    }

    @Override
    public void start() {
        nox.getNavigation().stop();
    }

    @Override
    public void tick() {
        // Repeated each tick so any path set while attending is cancelled at once.
        nox.getNavigation().stop();
        Player woken = nox.attending();
        // attending() can clear between canUse and this tick.
        if (woken == null) {
            return;
        }
        Vec3 lying = nox.attendingLying();
        if (lying != null) {
            // The 30s cap how far the head may turn per tick in yaw and in pitch.
            nox.getLookControl().setLookAt(lying.x, lying.y, lying.z, 30, 30);
        } else {
            nox.face(woken);
        }
    }
}

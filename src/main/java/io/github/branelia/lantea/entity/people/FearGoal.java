/*
 * Makes a townsperson run from a nearby player its folk fears. At most one tick in ten, canUse
 * finds the nearest player within SEEN blocks, requires a fear verdict and line of sight, then
 * paths to a random spot away from them. The goal lasts until that path ends.
 */
package io.github.branelia.lantea.entity.people;

import io.github.branelia.lantea.entity.TownsfolkEntity;

import java.util.EnumSet;

import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.util.DefaultRandomPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/**
 * Turning away from a player the folk is afraid of ({@link Folk#fears}): once such a player is
 * seen nearby, the person runs off away from them.
 */
public final class FearGoal extends Goal
{
    private static final double SEEN = 5.0D;

    private final TownsfolkEntity person;

    public FearGoal(TownsfolkEntity person)
    {
        this.person = person;
        setFlags(EnumSet.of(Goal.Flag.MOVE));
    }

    @Override
    public boolean canUse()
    {
        if (
            person.lyingDown()
                || (person.tickCount % 10 != 0))
        {
            return false;
        }

        Player near = person.level().getNearestPlayer(person, SEEN);

        if (
            near == null
                || near.isSpectator()
                || !person.folk().fears(person, near)
                || !person.hasLineOfSight(near))
        {
            return false;
        }

        // Looks for a point within 8 blocks across and 4 up or down, on the side away from the
        // player, or null if none is found.
        Vec3 away = DefaultRandomPos.getPosAway(person, 8, 4, near.position());

        // False when no point or path is found, so the goal never starts standing still; children
        // flee at 0.7, others at 0.55.
        return away != null
            && person.getNavigation().moveTo(
            away.x, away.y, away.z, person.role().child() ? 0.7D : 0.55D);
    }

    @Override
    public boolean canContinueToUse()
    {
        return !person.getNavigation().isDone();
    }
}

/*
 * Holds a townsperson still, facing a traveller, for as long as listeningTo returns one and they
 * are not lying down.
 */
package io.github.branelia.lantea.entity.people;

import io.github.branelia.lantea.entity.TownsfolkEntity;

import java.util.EnumSet;

import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.player.Player;

/**
 * Holding still to listen: while a traveller has the person's ear, the folk stands and turns to
 * face them.
 */
public final class ListenGoal extends Goal
{
    private final TownsfolkEntity person;

    public ListenGoal(TownsfolkEntity person)
    {
        this.person = person;
        setFlags(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
    }

    @Override
    public boolean canUse()
    {
        return !person.lyingDown()
            && (person.listeningTo() != null);
    }

    @Override
    public void start()
    {
        person.getNavigation().stop();
    }

    @Override
    public boolean requiresUpdateEveryTick()
    {
        return true;
    }

    @Override
    public void tick()
    {
        Player traveller = person.listeningTo();

        if (traveller != null)
        {
            // Stopping on every tick, not only in start, cancels any path set since then. Once
            // listeningTo returns null, the inherited canContinueToUse, which rechecks canUse,
            // ends the goal.
            person.getNavigation().stop();
            person.face(traveller);
        }
    }
}

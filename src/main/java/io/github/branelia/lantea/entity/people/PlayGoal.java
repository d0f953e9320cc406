package io.github.branelia.lantea.entity.people;

import io.github.branelia.lantea.core.people.Part;
import io.github.branelia.lantea.entity.TownsfolkEntity;

import java.util.EnumSet;
import java.util.List;

import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.util.LandRandomPos;
import net.minecraft.world.phys.Vec3;

/**
 * Children at play: now and then a child chases another child of their kin, or runs off somewhere
 * on their own for a little.
 *
 * <p>Deliberately small: only {@link Part#WORK} and {@link Part#DAWN}, only sometimes, only children.
 */
public final class PlayGoal extends Goal
{
    /** Running pace. */
    private static final double RUN = 0.6D;

    /** How far off a friend may be picked out. */
    private static final double FRIENDS = 16.0D;

    private final TownsfolkEntity child;

    private TownsfolkEntity chasing;
    private int left;

    public PlayGoal(TownsfolkEntity child)
    {
        this.child = child;
        setFlags(EnumSet.of(Goal.Flag.MOVE));
    }

    @Override
    public boolean canUse()
    {
        // Even in the right part of the day, play starts only 1 poll in 40.
        Part part = child.part();

        // most hours of the day a child keeps to hand and heel with everyone else
        if (
            !child.role().child()
                || ((part != Part.WORK) && (part != Part.DAWN))
                || (child.getRandom().nextInt(40) != 0))
        {
            return false;
        }

        // Cleared so a friend from an earlier run is never followed again.
        this.chasing = null;

        // sometimes there is a friend to be had; otherwise the run is alone
        if (child.getRandom().nextBoolean())
        {
            List<TownsfolkEntity> friends = child.level().getEntitiesOfClass(
                TownsfolkEntity.class,
                child.getBoundingBox().inflate(FRIENDS),
                other -> child.kin(other)
                    && other.role().child()
                    && !other.lyingDown());

            if (!friends.isEmpty())
            {
                this.chasing = friends.get(
                    child.getRandom().nextInt(friends.size()));
                // A chase lasts 60 to 139 counts of left.
                this.left = 60 + child.getRandom().nextInt(80);

                return true;
            }
        }

        // A land spot up to 10 blocks across and 4 up or down; null means no run this time.
        Vec3 somewhere = LandRandomPos.getPos(child, 10, 4);

        if (somewhere == null)
        {
            return false;
        }

        // A solo run is capped at 200 counts, even if its path is longer.
        this.left = 200;

        return child.getNavigation().moveTo(
            somewhere.x, somewhere.y, somewhere.z, RUN);
    }

    @Override
    public boolean canContinueToUse()
    {
        // left is counted down only here.
        if (--left <= 0)
        {
            return false;
        }

        // give up on a friend who has run off out of range; the wandering run simply ends when
        // its path does
        if (chasing != null)
        {
            // Friends are picked within 16 blocks but only dropped past 20, so a chase does not
            // flicker at the edge.
            return chasing.isAlive()
                && (child.distanceTo(chasing) < 20.0D);
        }

        return !child.getNavigation().isDone();
    }

    @Override
    public void tick()
    {
        // a moving friend is followed rather than run to where they no longer are
        if ((chasing != null) && (left % 10 == 0))
        {
            // Re-paths every ten counts toward where the friend is now.
            child.getNavigation().moveTo(chasing, RUN);
        }
    }

    @Override
    public void stop()
    {
        chasing = null;
        child.getNavigation().stop();
    }
}

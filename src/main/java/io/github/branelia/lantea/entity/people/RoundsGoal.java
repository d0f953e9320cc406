package io.github.branelia.lantea.entity.people;

import io.github.branelia.lantea.core.people.Part;
import io.github.branelia.lantea.entity.TownsfolkEntity;

import java.util.EnumSet;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.pathfinder.Path;

/**
 * Work the rounds: walk to each errand's stand, and on arrival turn to
 * the work and now and then swing at it.
 *
 * Gives up on an errand after a few tries so a person can never get
 * stuck forever: they move on and keep to their hours.
 */
public final class RoundsGoal extends Goal {

    /**
     * This is the number of failed walks allowed before an errand is given up.
     */
    private static final int TRIES = 5;

    private final TownsfolkEntity person;
    private TownsfolkEntity.Errand errand;
    private int tries;
    private int recheck;
    private int nextStroke;
    /** Where they gave up, and in which part of the day. */
    private BlockPos givenUp;
    private Part givenUpAt;

    public RoundsGoal(TownsfolkEntity person) {
        this.person = person;
        setFlags(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
    }

    @Override
    public boolean canUse() {
        // The errand is re-read only once every 20 calls.
        if (--recheck > 0) {
            return false;
        }
        recheck = 20;
        TownsfolkEntity.Errand next = person.errand();
        // A new part of the day clears the spot given up on.
        if (next != null && next.part() != givenUpAt) {
            givenUp = null;
            person.lostWayTo(null);
        }
        // A stand given up on stays off-limits for the rest of that part of the day.
        if (next == null || next.stand().equals(givenUp)) {
            return false;
        }
        errand = next;
        tries = 0;
        return true;
    }

    @Override
    public boolean canContinueToUse() {
        TownsfolkEntity.Errand now = person.errand();
        // The goal ends when the errand moves to another stand or the tries run out.
        return now != null && now.stand().equals(errand.stand()) && tries < TRIES;
    }

    @Override
    public void start() {
        if (errand.part() != givenUpAt) {
            givenUp = null;
        }
        walk();
    }

    @Override
    public void stop() {
        person.getNavigation().stop();
        if (tries >= TRIES) {
            // can't reach that spot right now — abandon it, and at night
            // or in the shade remember it as out of reach
            givenUp = errand.stand();
            givenUpAt = errand.part();
            if (errand.part() == Part.NIGHT
                    || errand.part() == Part.SHADE) {
                person.lostWayTo(errand.stand());
            }
        }
    }

    @Override
    public boolean requiresUpdateEveryTick() {
        return true;
    }

    @Override
    public void tick() {
        if (person.arrivedAt(errand)) {
            person.getNavigation().stop();
            TownsfolkEntity speaker = person.talkingWith();
            Player near = person.playerNear();
            if (speaker != null) {
                person.face(speaker);
            } else if (near != null) {
                person.face(near);
            } else if (errand.look() != null) {
                person.getLookControl().setLookAt(errand.look());
            }
            // at work: a swing now and again
            if (errand.part() == Part.WORK && --nextStroke <= 0) {
                person.swing(InteractionHand.MAIN_HAND);
                nextStroke = 40 + person.getRandom().nextInt(60);
            }
            return;
        }
        // Not there yet and the walk has ended (couldn't re-path / blocked).
        if (person.getNavigation().isDone()) {
            // walk() may add another try if pathing fails, so one tick can use up two of the five.
            tries++;
            walk();
        }
    }

    private void walk() {
        Path way = person.getNavigation()
                .createPath(errand.stand(), 0);
        if (way == null || !person.getNavigation().moveTo(way, person.walkingSpeed())) {
            tries++;
        }
    }
}

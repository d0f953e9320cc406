package io.github.branelia.lantea.entity.abydonian;

import io.github.branelia.lantea.core.abydos.AbydonianDay;
import io.github.branelia.lantea.entity.AbydonianEntity;

import java.util.EnumSet;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.pathfinder.Path;

/**
 * Walks a villager to the stand of their current errand and, once there, faces
 * whoever is near and works during the work part of the day. Sleeping is handled
 * by {@link SleepGoal}.
 *
 * <p>After five failed attempts at the same stand it is given up until the
 * errand's part of the day changes.</p>
 */
public final class RoundsGoal extends Goal {

    private static final int TRIES = 5;

    private final AbydonianEntity person;
    private AbydonianEntity.Errand errand;
    private int tries;
    private int recheck;
    private int nextStroke;

    /**
     * A stand is given up after TRIES failures. m_8036_ refuses it until the errand's part differs
     * from givenUpAt.
     */
    private BlockPos givenUp;
    /** Part of the day of the errand whose stand was given up. */
    private AbydonianDay.Part givenUpAt;

    public RoundsGoal(AbydonianEntity person) {
        this.person = person;
        this.m_7021_(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    @Override
    public boolean m_8036_() {
        // The errand is polled on only one call in 20.
        if (--recheck > 0) {
            return false;
        }
        recheck = 20;
        AbydonianEntity.Errand next = person.errand();
        // A different part of the day also clears the lost-way mark that is set for NIGHT and
        // SHADE.
        if (next != null && next.part() != givenUpAt) {
            // A new part of the day clears an earlier give-up.
            givenUp = null;
            person.lostWayTo(null);
        }
        // equals is called on the errand's stand, so a null givenUp never matches.
        if (next == null || next.stand().equals(givenUp)) {
            return false;
        }
        this.errand = next;
        this.tries = 0;
        return true;
    }

    @Override
    public boolean m_8045_() {
        AbydonianEntity.Errand now = person.errand();
        // The goal ends when the errand's stand changes or after TRIES failed paths. Arriving does
        // not end it; the villager stays and works.
        return now != null && now.stand().equals(errand.stand()) && tries < TRIES;
    }

    @Override
    public void m_8056_() {
        givenUp = null;
        walk();
    }

    @Override
    public void m_8041_() {
        person.m_21573_().m_26573_();
        if (tries >= TRIES) {
            givenUp = errand.stand();
            givenUpAt = errand.part();
            // Only NIGHT and SHADE errands report the lost stand to the entity.
            if (errand.part() == AbydonianDay.Part.NIGHT || errand.part() == AbydonianDay.Part.SHADE) {
                person.lostWayTo(errand.stand());
            }
        }
    }

    @Override
    public boolean m_183429_() {
        return true;
    }

    @Override
    public void m_8037_() {
        // At the stand the villager stops, then faces a talk partner first, else a nearby player,
        // else the errand's look target.
        if (person.arrivedAt(errand)) {
            person.m_21573_().m_26573_();
            AbydonianEntity speaker = person.talkingWith();
            Player near = person.playerNear();
            if (speaker != null) {
                person.face(speaker);
            } else if (near != null) {
                person.face(near);
            } else if (errand.look() != null) {
                person.m_21563_().m_24964_(errand.look());
            }
            // During WORK, the villager swings once every 40 to 99 ticks.
            if (errand.part() == AbydonianDay.Part.WORK && --nextStroke <= 0) {
                person.m_6674_(InteractionHand.MAIN_HAND);
                nextStroke = 40 + person.m_217043_().m_188503_(60);
            }
        } else if (person.m_21573_().m_26571_()) {
            // The path ended without arriving: count a try and set out again.
            tries++;
            walk();
        }
    }

    private void walk() {
        // A missing or unusable path counts a try here. When a path ends short and a new one then
        // fails, that counts twice in one tick: once in m_8037_ and once here.
        Path way = person.m_21573_().m_7864_(errand.stand(), 0);
        if (way == null || !person.m_21573_().m_26536_(way, person.walkingSpeed())) {
            tries++;
        }
    }
}

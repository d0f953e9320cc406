/*
 * Pairs nearby adult kin for short conversations outside the night part of the day. One person's
 * goal picks a partner and marks both through talkTo, so the partner's goal starts via its
 * talkingWith check. While talking, the person stands still, faces the partner each tick and
 * sometimes swings an arm.
 */
package io.github.branelia.lantea.entity.people;

import io.github.branelia.lantea.core.people.Part;
import io.github.branelia.lantea.entity.TownsfolkEntity;

import java.util.EnumSet;
import java.util.List;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.ai.goal.Goal;

/** A pair of townspeople of the same kin stand facing each other and talk. */
public final class TalkGoal extends Goal {

    private static final double NEAR = 4.0;
    private static final double APART = 6.0;

    private final TownsfolkEntity person;
    private int nextGesture;

    public TalkGoal(TownsfolkEntity person) {
        this.person = person;
        // Claiming MOVE and LOOK keeps other goals with those flags from walking or turning the
        // person mid-talk.
        setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    @Override
    public boolean canUse() {
        // Children never talk, and nobody talks at night.
        if (person.role().child() || person.part() == Part.NIGHT) {
            return false;
        }
        if (person.talkingWith() != null) {
            return true;                    // still mid-conversation with the pair they chose
        }
        if (person.getRandom().nextInt(300) != 0) {
            return false;                   // talk is occasional, not constant
        }
        List<TownsfolkEntity> nearby = person.level().getEntitiesOfClass(TownsfolkEntity.class,
                person.getBoundingBox().inflate(NEAR),
                other -> person.kin(other) && other.isAlive()
                        && !other.role().child() && other.talkingWith() == null && !other.lyingDown());
        if (nearby.isEmpty()) {
            return false;
        }
        TownsfolkEntity partner = nearby.get(person.getRandom().nextInt(nearby.size()));
        // Both sides get the same length, from 100 to 259 ticks.
        int ticks = 100 + person.getRandom().nextInt(160);
        person.talkTo(partner, ticks);
        partner.talkTo(person, ticks);
        return true;
    }

    @Override
    public boolean canContinueToUse() {
        TownsfolkEntity partner = person.talkingWith();
        // APART is wider than the NEAR search radius, so a pair found up to 4 blocks apart keeps
        // talking until they drift 6 apart.
        return partner != null && partner.isAlive()
                && person.distanceTo(partner) < APART
                && person.part() != Part.NIGHT;
    }

    @Override
    public void start() {
        person.getNavigation().stop();
    }

    @Override
    public void stop() {
        // Clears this side's pairing.
        person.stopTalking();
    }

    @Override
    public boolean requiresUpdateEveryTick() {
        return true;
    }

    @Override
    public void tick() {
        TownsfolkEntity partner = person.talkingWith();
        if (partner == null) {
            return;
        }

        person.face(partner);

        // nextGesture starts at 0, so the first tick already rolls the one-in-three swing. Later
        // rolls come 30 to 99 ticks apart.
        if (--nextGesture <= 0) {
            if (person.getRandom().nextInt(3) == 0) {
                person.swing(InteractionHand.MAIN_HAND);
            }
            nextGesture = 30 + person.getRandom().nextInt(70);
        }
    }
}

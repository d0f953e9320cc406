/*
 * Starts and keeps up two-way conversations between adult villagers outside NIGHT. The villager
 * whose check succeeds picks a partner within NEAR and calls talkTo on both sides with the same
 * length, so the partner's own m_8036_ can then pass through its talkingWith branch. Each side
 * faces the other and now and then swings its hand. A talk ends when talkingWith returns null, the
 * partner fails m_6084_, the two are APART or more apart, or the part of the day becomes NIGHT.
 */
package io.github.branelia.lantea.entity.abydonian;

import io.github.branelia.lantea.core.abydos.AbydonianDay;
import io.github.branelia.lantea.entity.AbydonianEntity;

import java.util.EnumSet;
import java.util.List;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.ai.goal.Goal;

/**
 * Now and then pairs two nearby adults into a conversation outside the night;
 * they face each other and gesture until the talk ends or they drift apart.
 */
public final class TalkGoal extends Goal {

    private static final double NEAR = 4.0;
    private static final double APART = 6.0;

    private final AbydonianEntity person;
    private int nextGesture;

    public TalkGoal(AbydonianEntity person) {
        this.person = person;
        this.m_7021_(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    @Override
    public boolean m_8036_() {
        if (person.role().child() || person.part() == AbydonianDay.Part.NIGHT) {
            return false;
        }
        // A villager already drawn into a talk by someone else starts without a roll.
        if (person.talkingWith() != null) {
            return true;
        }
        // New talks start only when m_188503_(300) yields 0.
        if (person.m_217043_().m_188503_(300) != 0) {
            return false;
        }
        List<AbydonianEntity> near = person.m_9236_().m_6443_(AbydonianEntity.class,
                person.m_20191_().m_82400_(NEAR),
                other -> other != person && other.m_6084_() && !other.role().child()
                        && other.talkingWith() == null && !other.lyingDown());
        if (near.isEmpty()) {
            return false;
        }
        AbydonianEntity other = near.get(person.m_217043_().m_188503_(near.size()));
        // Both sides get the same length, 100 plus the roll; for example, a roll of 60 gives 160.
        int length = 100 + person.m_217043_().m_188503_(160);
        person.talkTo(other, length);
        other.talkTo(person, length);
        return true;
    }

    @Override
    public boolean m_8045_() {
        AbydonianEntity other = person.talkingWith();
        return other != null && other.m_6084_()
                && person.m_20270_(other) < APART
                && person.part() != AbydonianDay.Part.NIGHT;
    }

    @Override
    public void m_8056_() {
        person.m_21573_().m_26573_();
    }

    @Override
    public void m_8041_() {
        // stopTalking runs on each side as that side's own goal ends.
        person.stopTalking();
    }

    @Override
    public boolean m_183429_() {
        return true;
    }

    @Override
    public void m_8037_() {
        AbydonianEntity other = person.talkingWith();
        if (other == null) {
            return;
        }
        person.face(other);
        // nextGesture starts at 0, so the first tick rolls at once. A swing happens when
        // m_188503_(3) yields 0. The next roll then comes 30 or more ticks later; for example, a
        // roll of 20 gives 50.
        if (--nextGesture <= 0) {
            if (person.m_217043_().m_188503_(3) == 0) {
                person.m_6674_(InteractionHand.MAIN_HAND);
            }
            nextGesture = 30 + person.m_217043_().m_188503_(70);
        }
    }
}

package io.github.branelia.lantea.entity.abydonian;

import io.github.branelia.lantea.core.abydos.AbydonianDay;
import io.github.branelia.lantea.entity.AbydonianEntity;

import java.util.EnumSet;

import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.phys.Vec3;

/**
 * Lays a villager down once they stand on the spot of their night errand, and
 * stands them up again when the goal ends.
 */
public final class SleepGoal extends Goal {

    private final AbydonianEntity person;
    private AbydonianEntity.Errand bed;

    public SleepGoal(AbydonianEntity person) {
        this.person = person;
        this.m_7021_(EnumSet.of(Flag.MOVE, Flag.LOOK, Flag.JUMP));
    }

    @Override
    public boolean m_8036_() {
        AbydonianEntity.Errand errand = person.errand();
        // Starts only for a NIGHT errand, while m_20096_ is true and the villager has arrived at
        // its stand.
        if (errand == null || errand.part() != AbydonianDay.Part.NIGHT
                || !person.m_20096_() || !person.arrivedAt(errand.stand())) {
            return false;
        }
        this.bed = errand;
        return true;
    }

    @Override
    public boolean m_8045_() {
        AbydonianEntity.Errand errand = person.errand();
        // Sleep lasts while the errand is NIGHT at the same stand. A change to either one ends the
        // goal, and m_8041_ stands the villager up.
        return errand != null && errand.part() == AbydonianDay.Part.NIGHT
                && errand.stand().equals(bed.stand());
    }

    @Override
    public void m_8056_() {
        person.m_21573_().m_26573_();
        // Path and motion are cleared before centring. A stand at x 12, z -3 puts the body at
        // 12.5, -2.5, and the height is kept.
        person.m_20256_(Vec3.f_82478_);
        // Centre the body on the bed block.
        person.m_6027_(bed.stand().m_123341_() + 0.5, person.m_20186_(), bed.stand().m_123343_() + 0.5);
        person.lieDown(bed.facing());
    }

    @Override
    public void m_8041_() {
        person.standUp();
    }
}

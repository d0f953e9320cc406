/*
 * Gives child villagers short play runs during DAWN or WORK: either chasing a random other child
 * within FRIENDS, or running to a random land spot. left is counted down in m_8045_ and bounds
 * both kinds. A chase also ends if the friend fails m_6084_ or gets 20 or more blocks away.
 */
package io.github.branelia.lantea.entity.abydonian;

import io.github.branelia.lantea.core.abydos.AbydonianDay;
import io.github.branelia.lantea.entity.AbydonianEntity;

import java.util.EnumSet;
import java.util.List;

import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.util.LandRandomPos;
import net.minecraft.world.phys.Vec3;

/**
 * Children at dawn and during work now and then run about: either chasing another
 * child nearby, or sprinting to a random spot.
 */
public final class PlayGoal extends Goal {

    private static final double RUN = 0.6;
    private static final double FRIENDS = 16.0;

    private final AbydonianEntity child;
    private AbydonianEntity chasing;
    private int left;

    public PlayGoal(AbydonianEntity child) {
        this.child = child;
        this.m_7021_(EnumSet.of(Flag.MOVE));
    }

    @Override
    public boolean m_8036_() {
        AbydonianDay.Part part = child.part();
        // Adults and other parts of the day are rejected. Otherwise the goal starts only when
        // m_188503_(40) yields 0.
        if (!child.role().child() || (part != AbydonianDay.Part.WORK && part != AbydonianDay.Part.DAWN)
                || child.m_217043_().m_188503_(40) != 0) {
            return false;
        }
        chasing = null;
        // m_188499_ decides whether to try a chase. If no other standing child is found, the code
        // falls through to a plain run.
        if (child.m_217043_().m_188499_()) {
            List<AbydonianEntity> friends = child.m_9236_().m_6443_(AbydonianEntity.class,
                    child.m_20191_().m_82400_(FRIENDS),
                    other -> other != child && other.role().child() && !other.lyingDown());
            if (!friends.isEmpty()) {
                chasing = friends.get(child.m_217043_().m_188503_(friends.size()));
                // A chase lasts 60 checks plus the roll; for example, a roll of 30 gives 90.
                left = 60 + child.m_217043_().m_188503_(80);
                return true;
            }
        }
        Vec3 somewhere = LandRandomPos.m_148488_(child, 10, 4);
        if (somewhere == null) {
            return false;
        }
        // A run is capped at 200 checks even if the path has not finished.
        left = 200;
        return child.m_21573_().m_26519_(somewhere.f_82479_, somewhere.f_82480_, somewhere.f_82481_, RUN);
    }

    @Override
    public boolean m_8045_() {
        if (--left <= 0) {
            return false;
        }
        if (chasing != null) {
            return chasing.m_6084_() && child.m_20270_(chasing) < 20.0;
        }
        return !child.m_21573_().m_26571_();
    }

    @Override
    public void m_8037_() {
        // The moving friend is re-targeted only when left is a multiple of ten.
        if (chasing != null && left % 10 == 0) {
            child.m_21573_().m_5624_(chasing, RUN);
        }
    }

    @Override
    public void m_8041_() {
        chasing = null;
        // Stopping navigation here ends a run or chase that the countdown cut short.
        child.m_21573_().m_26573_();
    }
}

/*
 * Lays a townsperson down at their night stand and keeps them there. canUse needs a NIGHT errand,
 * solid footing and arrival at the stand. start stills them, centres them on the stand and lies
 * them down. The goal ends once the errand leaves night or names another stand, and stop stands
 * them up.
 */
package io.github.branelia.lantea.entity.people;

import io.github.branelia.lantea.core.people.Part;
import io.github.branelia.lantea.entity.TownsfolkEntity;

import java.util.EnumSet;

import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.phys.Vec3;

/**
 * Night task: once at the night's stand, lie down there until the
 * night errand changes.
 */
public final class SleepGoal extends Goal {

    private final TownsfolkEntity person;
    /**
     * Night errand captured by canUse; its stand is what later errands are compared against.
     */
    private TownsfolkEntity.Errand bed;

    public SleepGoal(TownsfolkEntity person) {
        this.person = person;
        setFlags(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK, Goal.Flag.JUMP));
    }

    @Override
    public boolean canUse() {
        TownsfolkEntity.Errand errand = person.errand();
        if (errand != null
                && errand.part() == Part.NIGHT
                // settle down only from solid footing
                && person.onGround()
                && person.arrivedAt(errand.stand())) {
            bed = errand;
            return true;
        }
        return false;
    }

    @Override
    public boolean canContinueToUse() {
        TownsfolkEntity.Errand errand = person.errand();
        return errand != null && errand.part() == Part.NIGHT
                && errand.stand().equals(bed.stand());
    }

    @Override
    public void start() {
        person.getNavigation().stop();
        person.setDeltaMovement(Vec3.ZERO);
        // Adding 0.5 centres them on the stand block, while keeping the current height leaves them
        // on the ground they stood on.
        person.moveTo(bed.stand().getX() + 0.5, person.getY(), bed.stand().getZ() + 0.5);
        person.lieDown(bed.facing());
    }

    @Override
    public void stop() {
        person.standUp();
    }
}

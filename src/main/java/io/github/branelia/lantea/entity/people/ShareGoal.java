package io.github.branelia.lantea.entity.people;

import io.github.branelia.lantea.entity.TownsfolkEntity;

import java.util.Comparator;
import java.util.EnumSet;
import java.util.List;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.item.ItemStack;

/**
 * People holding food to share walk it over to a kin nearby, children
 * first, and hand it over.
 */
public final class ShareGoal extends Goal {

    /**
     * This is the search range, added around their bounding box.
     */
    private static final double NEAR = 10;
    /** Close enough to lay it in the hand. */
    private static final double REACH = 2.0;
    /** Give up after this many ticks without reaching them. */
    private static final int GIVE_UP = 300;

    private final TownsfolkEntity person;
    private TownsfolkEntity to;
    private int left;

    public ShareGoal(TownsfolkEntity person) {
        this.person = person;
        setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    @Override
    public boolean canUse() {
        if (!person.sharing()) {
            return false;
        }
        List<TownsfolkEntity> near = person.level().getEntitiesOfClass(TownsfolkEntity.class,
                person.getBoundingBox().inflate(NEAR),
                o -> person.kin(o) && o.isAlive() && !o.lyingDown() && !o.holdingGift());
        if (near.isEmpty()) {
            // nobody to give it to right now — put it away
            person.putAway();
            return false;
        }
        // hand it to a child first, then whoever is nearest
        near.sort(Comparator.comparing((TownsfolkEntity o) -> !o.role().child())
                .thenComparingDouble(person::distanceToSqr));
        to = near.get(0);
        left = GIVE_UP;
        return true;
    }

    @Override
    public boolean canContinueToUse() {
        // The goal ends when the food is gone, the kin is dead or already holding a gift, or time
        // runs out.
        return to != null && person.sharing() && to.isAlive() && !to.holdingGift() && left > 0;
    }

    @Override
    public void start() {
        person.getNavigation().moveTo(to, 0.45);
    }

    @Override
    public void stop() {
        person.getNavigation().stop();
        // If they leave without handing it over, they still stop holding the food.
        if (person.sharing()) {
            person.putAway();
        }
        to = null;
    }

    @Override
    public boolean requiresUpdateEveryTick() {
        return true;
    }

    @Override
    public void tick() {
        if (to == null || !to.isAlive()) {
            to = null;
            return;
        }
        left--;
        person.face(to);
        if (person.distanceTo(to) <= REACH) {
            // The copy is taken before putAway, so the stack is captured as it was in hand.
            ItemStack food = person.getMainHandItem().copy();
            person.swing(InteractionHand.MAIN_HAND);
            person.putAway();
            if (!food.isEmpty()) {
                to.takeShare(food, person);
            }
            // A null target ends the goal through canContinueToUse.
            to = null;
        } else if (left % 10 == 0) {
            person.getNavigation().moveTo(to, 0.45);
        }
    }
}

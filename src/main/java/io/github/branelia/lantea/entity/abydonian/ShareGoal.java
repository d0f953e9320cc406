/*
 * Hands the food a sharing villager holds to another nearby villager. m_8036_ picks a target,
 * children first and then by distance, or calls putAway when nobody qualifies. m_8037_ walks over,
 * swings, calls putAway and passes a copy of the stack through takeShare. m_8041_ calls putAway
 * again if sharing() is still true.
 */
package io.github.branelia.lantea.entity.abydonian;

import io.github.branelia.lantea.entity.AbydonianEntity;

import java.util.Comparator;
import java.util.EnumSet;
import java.util.List;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.item.ItemStack;

/**
 * Carries the held food to the nearest villager, children first, and hands it
 * over.
 */
public final class ShareGoal extends Goal {

    private static final double NEAR = 10.0;
    private static final double REACH = 2.0;
    private static final int GIVE_UP = 300;

    private final AbydonianEntity person;
    private AbydonianEntity to;
    private int left;

    public ShareGoal(AbydonianEntity person) {
        this.person = person;
        this.m_7021_(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    @Override
    public boolean m_8036_() {
        if (!person.sharing()) {
            return false;
        }
        List<AbydonianEntity> near = person.m_9236_().m_6443_(AbydonianEntity.class,
                person.m_20191_().m_82400_(NEAR),
                other -> other != person && other.m_6084_() && !other.lyingDown()
                        && !other.holdingGift());
        if (near.isEmpty()) {
            person.putAway();
            return false;
        }
        // The sort key places children (0) before adults (1), then nearer villagers first by
        // squared distance.
        near.sort(Comparator.<AbydonianEntity>comparingInt(other -> other.role().child() ? 0 : 1)
                .thenComparingDouble(person::m_20280_));
        this.to = near.get(0);
        this.left = GIVE_UP;
        return true;
    }

    @Override
    public boolean m_8045_() {
        // left is decremented only in m_8037_, so GIVE_UP of 300 counts ticks rather than checks.
        return to != null && person.sharing() && to.m_6084_() && !to.holdingGift() && left > 0;
    }

    @Override
    public void m_8056_() {
        person.m_21573_().m_5624_(to, 0.45);
    }

    @Override
    public void m_8041_() {
        person.m_21573_().m_26573_();
        if (person.sharing()) {
            person.putAway();
        }
        to = null;
    }

    @Override
    public boolean m_183429_() {
        return true;
    }

    @Override
    public void m_8037_() {
        if (to == null || !to.m_6084_()) {
            to = null;
            return;
        }
        left--;
        person.face(to);
        // While out of REACH, the path is refreshed only when left is a multiple of ten; face()
        // runs on every tick regardless.
        if (person.m_20270_(to) > REACH) {
            if (left % 10 == 0) {
                person.m_21573_().m_5624_(to, 0.45);
            }
            return;
        }
        // The held stack is copied before putAway is called, so the target receives what was held.
        // An empty stack is not passed on.
        ItemStack food = person.m_21205_().m_41777_();
        person.m_6674_(InteractionHand.MAIN_HAND);
        person.putAway();
        if (!food.m_41619_()) {
            to.takeShare(food, person);
        }
        // Nulling to makes m_8045_ fail. m_8041_ then calls putAway only if sharing() still
        // reports true.
        to = null;
    }
}

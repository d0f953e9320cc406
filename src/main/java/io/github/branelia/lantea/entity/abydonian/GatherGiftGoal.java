/*
 * Lets a villager fetch a gift that a player has thrown nearby and take one item off its stack.
 * m_8036_ picks the nearest qualifying item, records a claim in the shared CLAIMED map and sets
 * the GIVE_UP countdown. m_8037_ walks to the item and picks it up, and m_8041_ drops the claim
 * and halts navigation. CLAIMED is static and synchronized, so every instance of this goal reads
 * and writes the same claims. Because the map has weak keys, claims on item entities that are no
 * longer referenced can drop out of it.
 */
package io.github.branelia.lantea.entity.abydonian;

import io.github.branelia.lantea.core.abydos.AbydonianTalk;
import io.github.branelia.lantea.entity.AbydonianEntity;

import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/**
 * Fetches a gift a player has thrown on the ground nearby and picks one of it up.
 *
 * <p>Items are entered into {@link #CLAIMED} so two villagers do not go after the
 * same one; a villager who has given lately leaves the item to someone nearby who
 * has not.</p>
 */
public final class GatherGiftGoal extends Goal {

    /**
     * This radius is used around the villager when searching for items, and around the gift when
     * looking for other villagers who could take it.
     */
    private static final double SEEN = 4.0;
    private static final double REACH = 1.6;
    /**
     * Number of continuation checks a fetch may last. m_8045_ decrements left on each call, so
     * with 200 the fetch ends at the 200th check.
     */
    private static final int GIVE_UP = 200;

    /** Which villager has been promised which item, so no two fetch the same one. */
    private static final Map<ItemEntity, AbydonianEntity> CLAIMED =
            Collections.synchronizedMap(new WeakHashMap<>());

    private final AbydonianEntity person;
    private ItemEntity thing;
    private int left;

    public GatherGiftGoal(AbydonianEntity person) {
        this.person = person;
        this.m_7021_(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    @Override
    public boolean m_8036_() {
        // Villagers lying down or already holding a gift do not look for items. The scan runs only
        // when f_19797_ is a multiple of ten.
        if (person.lyingDown() || person.holdingGift() || person.f_19797_ % 10 != 0) {
            return false;
        }
        List<ItemEntity> near = person.m_9236_().m_6443_(ItemEntity.class,
                person.m_20191_().m_82400_(SEEN), this::worthPicking);
        // A linear scan keeps the closest item by m_20280_. If the list is empty, nearest stays
        // null and the method returns false.
        ItemEntity nearest = null;
        for (ItemEntity candidate : near) {
            if (nearest == null || person.m_20280_(candidate) < person.m_20280_(nearest)) {
                nearest = candidate;
            }
        }
        if (nearest == null || !person.m_142582_(nearest)) {
            return false;
        }
        // A villager who gave lately steps back when another free villager near the gift could
        // take it instead.
        if (person.giftedLately() && someoneElseCould(nearest)) {
            return false;
        }
        // The check and the put happen under one lock, so two villagers cannot both win the same
        // item. A claim held by a different villager blocks this one only while that villager
        // passes m_6084_; otherwise the claim is taken over.
        synchronized (CLAIMED) {
            AbydonianEntity other = CLAIMED.get(nearest);
            if (other != null && other != person && other.m_6084_()) {
                return false;
            }
            CLAIMED.put(nearest, person);
        }
        this.thing = nearest;
        this.left = GIVE_UP;
        return true;
    }

    /** Another free villager who has not given lately is close to the gift. */
    private boolean someoneElseCould(ItemEntity gift) {
        return !person.m_9236_().m_6443_(AbydonianEntity.class,
                gift.m_20191_().m_82400_(SEEN),
                other -> other != person && other.m_6084_() && !other.lyingDown()
                        && !other.holdingGift() && !other.giftedLately()).isEmpty();
    }

    /**
     * An item qualifies only when it passes m_6084_, m_32063_ is false, its m_19749_ is a Player,
     * and InHand maps its stack to a gift other than SPOILED.
     */
    private boolean worthPicking(ItemEntity item) {
        AbydonianTalk.Gift gift = InHand.gift(item.m_32055_());
        return item.m_6084_() && !item.m_32063_() && item.m_19749_() instanceof net.minecraft.world.entity.player.Player
                && gift != null && gift != AbydonianTalk.Gift.SPOILED;
    }

    @Override
    public boolean m_8045_() {
        // left is decremented even on calls that return early, because the earlier conditions are
        // checked first.
        return thing != null && thing.m_6084_() && --left > 0 && !person.lyingDown();
    }

    @Override
    public void m_8056_() {
        person.m_21573_().m_5624_(thing, 0.5);
    }

    @Override
    public void m_8041_() {
        if (thing != null) {
            // The two-argument remove deletes the entry only if it still maps to this villager, so
            // a claim another villager took over is left in place.
            CLAIMED.remove(thing, person);
        }
        thing = null;
        person.m_21573_().m_26573_();
    }

    @Override
    public boolean m_183429_() {
        return true;
    }

    @Override
    public void m_8037_() {
        if (thing == null || !thing.m_6084_()) {
            thing = null;
            return;
        }
        person.m_21563_().m_148051_(thing);
        // While out of REACH, the path is recomputed only when left is a multiple of ten.
        if (person.m_20270_(thing) > REACH) {
            if (left % 10 == 0) {
                person.m_21573_().m_5624_(thing, 0.5);
            }
            return;
        }
        Player thrower = thing.m_19749_() instanceof Player player ? player : null;
        // The stack is copied, and one item is split off the copy. If the copy is then empty the
        // entity is discarded; otherwise the remainder is stored back on it. For example, from a
        // stack of 3 one item is taken and the entity keeps 2.
        ItemStack rest = thing.m_32055_().m_41777_();
        ItemStack one = rest.m_41620_(1);
        if (rest.m_41619_()) {
            thing.m_146870_();
        } else {
            thing.m_32045_(rest);
        }
        person.pickUpGift(one, InHand.gift(one), thrower, false);
        // Clearing thing makes the next m_8045_ return false, ending the goal.
        CLAIMED.remove(thing, person);
        thing = null;
    }
}

package io.github.branelia.lantea.entity.people;

import io.github.branelia.lantea.core.people.Gift;
import io.github.branelia.lantea.entity.TownsfolkEntity;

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
 * A found thing: gifts a traveller tossed into the world — the folk walks over and takes one of
 * what it would use. Spoiled and worthless things lie; the folk only reaches for what means
 * something to it.
 */
public final class GatherGiftGoal extends Goal
{
    /**
     * SEEN is the search radius, REACH the distance at which the item is taken, and GIVE_UP a
     * 200-tick (10 second) limit on the walk.
     */
    private static final double SEEN = 4.0D;
    private static final double REACH = 1.6D;
    private static final int GIVE_UP = 200;

    /** One claimant per thing: two kin converging on it is just crowding. */
    private static final Map<ItemEntity, TownsfolkEntity> CLAIMED =
        Collections.synchronizedMap(new WeakHashMap<>());

    private final TownsfolkEntity person;

    /**
     * Null whenever no item is being pursued.
     */
    private ItemEntity gift;
    private int left;

    public GatherGiftGoal(TownsfolkEntity person)
    {
        this.person = person;
        setFlags(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
    }

    @Override
    public boolean canUse()
    {
        // Polled only every tenth tick to keep the entity search cheap.
        if (
            person.lyingDown()
                || person.holdingGift()
                || (person.tickCount % 10 != 0))
        {
            return false;
        }

        List<ItemEntity> near = person.level().getEntitiesOfClass(
            ItemEntity.class,
            person.getBoundingBox().inflate(SEEN),
            this::worthPicking);

        ItemEntity nearest = null;

        // Nearest by squared distance; on a tie the earlier candidate stays.
        for (ItemEntity candidate : near)
        {
            if (
                nearest == null
                    || (person.distanceToSqr(candidate) < person.distanceToSqr(nearest)))
            {
                nearest = candidate;
            }
        }

        if (
            nearest == null
                || !person.hasLineOfSight(nearest))
        {
            return false;
        }

        // one who was just given something leaves this gift to a kinsman who could take it
        if (
            person.giftedLately()
                && someoneElseCould(nearest))
        {
            return false;
        }

        // Check and put under one lock, so two people cannot both claim the same item. A dead
        // claimant's claim is taken over, and the same person may claim again.
        synchronized (CLAIMED)
        {
            TownsfolkEntity other = CLAIMED.get(nearest);

            if (
                other != null
                    && other != person
                    && other.isAlive())
            {
                return false;
            }

            CLAIMED.put(nearest, person);
        }

        this.gift = nearest;
        this.left = GIVE_UP;

        return true;
    }

    /**
     * Is another of this person's kin near the gift, free and not given something lately?
     */
    private boolean someoneElseCould(ItemEntity gift)
    {
        return !person.level()
            .getEntitiesOfClass(
                TownsfolkEntity.class,
                gift.getBoundingBox().inflate(SEEN),
                other -> person.kin(other)
                    && other.isAlive()
                    && !other.lyingDown()
                    && !other.holdingGift()
                    && !other.giftedLately())
            .isEmpty();
    }

    /**
     * Filters inside the entity query. Items still under pickup delay, or with no player owner,
     * are ignored.
     */
    private boolean worthPicking(ItemEntity item)
    {
        Gift gift = person.folk().gift(item.getItem());

        // only things a player threw
        return item.isAlive()
            && !item.hasPickUpDelay()
            && item.getOwner() instanceof Player
            && gift != null
            && (gift != Gift.SPOILED);
    }

    @Override
    public boolean canContinueToUse()
    {
        // left is counted down here, once per check, so the walk ends after about GIVE_UP checks.
        return gift != null
            && gift.isAlive()
            && (--left > 0)
            && !person.lyingDown();
    }

    @Override
    public void start()
    {
        person.getNavigation().moveTo(gift, 0.5D);
    }

    @Override
    public void stop()
    {
        if (gift != null)
        {
            // Two-argument remove clears the claim only if this person still holds it.
            CLAIMED.remove(gift, person);
        }

        gift = null;
        person.getNavigation().stop();
    }

    @Override
    public boolean requiresUpdateEveryTick()
    {
        return true;
    }

    @Override
    public void tick()
    {
        if (
            gift == null
                || !gift.isAlive())
        {
            gift = null;
            return;
        }

        person.getLookControl().setLookAt(gift);

        // the item can move: re-path rather than waiting out the timer
        if (person.distanceTo(gift) > REACH)
        {
            // Re-paths every ten counts of left while the item may be moving.
            if (left % 10 == 0)
            {
                person.getNavigation().moveTo(gift, 0.5D);
            }

            return;
        }

        // The thrower is read before the entity can be discarded.
        Player thrower = (gift.getOwner() instanceof Player player) ? player : null;
        // Splitting a copy leaves the entity's stack untouched until setItem. For example, 5 items
        // give one = 1 and rest = 4, and 4 go back; from 1 item, rest is empty and the entity is
        // removed.
        ItemStack rest = gift.getItem().copy();
        ItemStack one = rest.split(1);

        if (rest.isEmpty())
        {
            gift.discard();
        }
        else
        {
            gift.setItem(rest);
        }

        // The gift is read again for the single item actually taken.
        person.pickUpGift(one, person.folk().gift(one), thrower, false);
        // The claim is dropped here because thing is nulled next, which makes stop() skip its own
        // removal.
        CLAIMED.remove(gift, person);
        gift = null;
    }
}

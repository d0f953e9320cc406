// Part of the stand-in for the game.
package net.minecraft.world.item.trading;

import java.util.Optional;

import net.minecraft.world.item.ItemStack;

/** One trade: up to two costs, a result, and how often it can still be used. */
public class MerchantOffer {
    private final ItemCost baseCostA;
    private final Optional<ItemCost> costB;
    private final ItemStack result;
    private int uses;
    private final int maxUses;
    private boolean rewardExp = true;
    private int specialPriceDiff;
    /**
     * Nothing in this stub changes demand, so it stays 0 and adds nothing to the price getCostA
     * works out; the game's MerchantOffer raises or lowers it through updateDemand from how much
     * the offer was used.
     */
    private int demand;
    private final float priceMultiplier;
    private final int xp;

    public MerchantOffer(ItemCost baseCostA, Optional<ItemCost> costB, ItemStack result, int uses, int maxUses, int xp, float priceMultiplier) {
        this.baseCostA = baseCostA;
        this.costB = costB;
        this.result = result;
        this.uses = uses;
        this.maxUses = maxUses;
        this.xp = xp;
        this.priceMultiplier = priceMultiplier;
    }

    public MerchantOffer(ItemCost baseCostA, ItemStack result, int maxUses, int xp, float priceMultiplier) {
        this(baseCostA, Optional.empty(), result, 0, maxUses, xp, priceMultiplier);
    }

    public MerchantOffer(ItemCost baseCostA, Optional<ItemCost> costB, ItemStack result, int maxUses, int xp, float priceMultiplier) {
        this(baseCostA, costB, result, 0, maxUses, xp, priceMultiplier);
    }

    public ItemStack getBaseCostA() { return baseCostA.itemStack(); }

    public ItemStack getCostA() {
        int count = Math.max(1, Math.min(baseCostA.count() + Math.max(0, (int) Math.floor(baseCostA.count() * demand * priceMultiplier)) + specialPriceDiff,
                baseCostA.itemStack().getMaxStackSize()));
        return baseCostA.itemStack().copyWithCount(count);
    }

    public ItemStack getCostB() { return costB.map(ItemCost::itemStack).orElse(ItemStack.EMPTY); }

    public ItemCost getItemCostA() { return baseCostA; }

    public Optional<ItemCost> getItemCostB() { return costB; }

    public ItemStack getResult() { return result; }

    public ItemStack assemble() { return result.copy(); }

    public int getUses() { return uses; }

    public void resetUses() { uses = 0; }

    public int getMaxUses() { return maxUses; }

    public void increaseUses() { uses++; }

    public boolean isOutOfStock() { return uses >= maxUses; }

    public void setToOutOfStock() { uses = maxUses; }

    public boolean needsRestock() { return uses > 0; }

    public int getDemand() { return demand; }

    public void addToSpecialPriceDiff(int diff) { specialPriceDiff += diff; }

    public void resetSpecialPriceDiff() { specialPriceDiff = 0; }

    public int getSpecialPriceDiff() { return specialPriceDiff; }

    public void setSpecialPriceDiff(int diff) { specialPriceDiff = diff; }

    public float getPriceMultiplier() { return priceMultiplier; }

    public int getXp() { return xp; }

    public boolean shouldRewardExp() { return rewardExp; }

    public void setRewardExp(boolean rewardExp) { this.rewardExp = rewardExp; }

    /** Whether the two payment stacks pay for this offer. */
    public boolean satisfiedBy(ItemStack first, ItemStack second) {
        if (!baseCostA.test(first) || first.getCount() < getCostA().getCount()) return false;
        if (costB.isEmpty()) return second.isEmpty();
        return costB.get().test(second) && second.getCount() >= costB.get().count();
    }

    /** Takes the payment from the two stacks; false when they do not pay. */
    public boolean take(ItemStack first, ItemStack second) {
        if (!satisfiedBy(first, second)) return false;
        first.shrink(getCostA().getCount());
        if (!getCostB().isEmpty()) second.shrink(getCostB().getCount());
        return true;
    }

    public MerchantOffer copy() {
        MerchantOffer copy = new MerchantOffer(baseCostA, costB, result.copy(), uses, maxUses, xp, priceMultiplier);
        copy.specialPriceDiff = specialPriceDiff;
        copy.demand = demand;
        copy.rewardExp = rewardExp;
        return copy;
    }
}

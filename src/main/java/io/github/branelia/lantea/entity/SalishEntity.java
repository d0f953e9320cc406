/*
 * Makes a townsfolk entity act as a vanilla merchant when its role is a trader. On the server, a
 * main-hand click opens the trading screen unless another player is already trading or Spirits
 * refuses the player; before opening it, the entity greets the player and records them as the
 * customer. getOffers builds offers lazily from SalishTrades for the current day, seeded by this
 * entity's UUID. notifyTrade copies every offer's use count into taken, so a rebuild later that
 * day keeps what was sold. tradeDay and taken are saved and reloaded, damage from a player is
 * reported to Spirits, and death closes the customer's screen.
 */
package io.github.branelia.lantea.entity;

import io.github.branelia.lantea.core.pxy887.SalishDay;
import io.github.branelia.lantea.core.pxy887.SalishRole;
import io.github.branelia.lantea.core.pxy887.SalishTrades;
import io.github.branelia.lantea.entity.salish.Salishes;
import io.github.branelia.lantea.server.pxy887.Spirits;

import java.util.List;
import java.util.Optional;

import javax.annotation.Nullable;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.trading.ItemCost;
import net.minecraft.world.item.trading.Merchant;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.item.trading.MerchantOffers;
import net.minecraft.world.level.Level;

public class SalishEntity extends TownsfolkEntity implements Merchant {

    /**
     * Passed to attendTo when a customer starts trading, completes a trade or changes a trade
     * slot, so attention is renewed on each action.
     */
    private static final int ATTEND = 200;

    private @Nullable Player customer;
    private @Nullable MerchantOffers offers;
    /**
     * Long.MIN_VALUE means offers were never built; while it holds, no trade data is saved.
     */
    private long tradeDay = Long.MIN_VALUE;
    /**
     * Use counts by offer index, in the order SalishTrades.today returns deals; empty means
     * nothing sold yet.
     */
    private int[] taken = new int[0];

    public SalishEntity(EntityType<? extends SalishEntity> type, Level level) {
        super(type, level);
    }

    @Override
    public Salishes folk() {
        return Salishes.FOLK;
    }

    @Override
    public SalishRole role() {
        return (SalishRole) super.role();
    }

    @Override
    protected InteractionResult mobInteract(Player player, InteractionHand hand) {
        // Non-traders, off-hand clicks (vanilla fires one per hand), absent, lying or dead
        // entities get the default interaction.
        if (!role().trader() || hand != InteractionHand.MAIN_HAND || !present() || lyingDown() || !isAlive()) {
            return super.mobInteract(player, hand);
        }
        if (!level().isClientSide) {
            // Another player holds the trade, so the click is consumed without opening a second
            // screen.
            if (customer != null && customer != player) return InteractionResult.CONSUME;
            if (Spirits.refuses(player)) {
                // The suffix is 0, 1 or 2, choosing one of three refusal lines.
                say(player, "lantea.salish.refuse." + random.nextInt(3));
                return InteractionResult.CONSUME;
            }
            greet(player);
            setTradingPlayer(player);
            openTradingScreen(player, getDisplayName(), 1);
        }
        // Returns SUCCESS on the client and CONSUME on the server.
        return InteractionResult.sidedSuccess(level().isClientSide);
    }

    @Override
    public void setTradingPlayer(@Nullable Player player) {
        this.customer = player;
        if (player != null) attendTo(player, ATTEND);
    }

    @Override
    public @Nullable Player getTradingPlayer() { return customer; }

    // offers are rebuilt each day from the role and this trader's id; uses taken carry over within the day
    @Override
    public MerchantOffers getOffers() {
        if (level().isClientSide) {
            // The client never builds offers itself; it shows what overrideOffers received, or an
            // empty list.
            return offers == null ? new MerchantOffers() : offers;
        }
        // floorDiv keeps negative day times on a lower day: with a length of 24000, time 50000
        // gives day 2 and time -1 gives day -1 rather than 0.
        long day = Math.floorDiv(level().getDayTime(), (long) SalishDay.RHYTHM.length());
        if (offers == null || day != tradeDay) {
            // Uses are cleared only on a new day; a rebuild on the same day (offers null after
            // loading) keeps them.
            if (day != tradeDay) taken = new int[0];
            tradeDay = day;
            offers = new MerchantOffers();
            List<SalishTrades.Deal> deals =
                    SalishTrades.today(role(), day, getUUID().getLeastSignificantBits());
            for (int i = 0; i < deals.size(); i++) {
                SalishTrades.Deal deal = deals.get(i);
                Item cost = item(deal.offer().cost());
                Item result = item(deal.offer().result());
                // Counts are clamped to the deal's limit, and indices past the snapshot start at
                // 0: taken [5] with 3 uses gives used 3, a sold-out offer.
                int used = i < taken.length ? Math.min(taken[i], deal.uses()) : 0;
                // No second cost item, and zero xp and price multiplier, so prices never shift
                // with demand.
                offers.add(new MerchantOffer(
                        new ItemCost(cost, deal.offer().costCount()), Optional.empty(),
                        new ItemStack(result, deal.offer().resultCount()), used, deal.uses(), 0, 0.0F));
            }
        }
        return offers;
    }

    private static Item item(String id) {
        // ResourceLocation.parse throws on a malformed id; an unknown but valid id yields the
        // registry's default item.
        return BuiltInRegistries.ITEM.get(ResourceLocation.parse(id));
    }

    @Override
    public void overrideOffers(MerchantOffers offers) { this.offers = offers; }

    @Override
    public void notifyTrade(MerchantOffer offer) {
        // The use is counted before the snapshot so taken includes this trade.
        offer.increaseUses();
        if (offers != null) {
            taken = new int[offers.size()];
            for (int i = 0; i < offers.size(); i++) taken[i] = offers.get(i).getUses();
        }
        if (customer != null) attendTo(customer, ATTEND);
    }

    @Override
    public void notifyTradeUpdated(ItemStack stack) {
        if (customer != null) attendTo(customer, ATTEND);
    }

    @Override public int getVillagerXp() { return 0; }
    @Override public void overrideXp(int xp) { }
    @Override public boolean showProgressBar() { return false; }
    @Override public SoundEvent getNotifyTradeSound() { return SoundEvents.ITEM_PICKUP; }
    @Override public boolean isClientSide() { return level().isClientSide; }

    // a player who actually hurts the trader is marked by the spirits
    @Override
    public boolean hurt(DamageSource source, float amount) {
        // Only damage actually applied counts; getEntity gives the responsible entity, so a
        // player's projectile also marks them.
        boolean hurt = super.hurt(source, amount);
        if (hurt && !level().isClientSide && source.getEntity() instanceof ServerPlayer striker) {
            Spirits.struck(striker);
        }
        return hurt;
    }

    @Override
    public void die(DamageSource cause) {
        // The customer's screen is closed and the slot cleared before death, so no trade stays
        // open against a dead merchant.
        if (customer != null) {
            customer.closeContainer();
            customer = null;
        }
        super.die(cause);
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        if (tradeDay != Long.MIN_VALUE) {
            tag.putLong("TradeDay", tradeDay);
            tag.putIntArray("TradesTaken", taken);
        }
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        if (tag.contains("TradeDay")) {
            tradeDay = tag.getLong("TradeDay");
            taken = tag.getIntArray("TradesTaken");
            // Dropping offers forces the next getOffers to rebuild; uses carry over only if the
            // loaded day is still the current one.
            offers = null;
        }
    }
}

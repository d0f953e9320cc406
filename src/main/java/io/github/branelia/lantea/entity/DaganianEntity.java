package io.github.branelia.lantea.entity;

import io.github.branelia.lantea.core.sudaria.DaganRole;
import io.github.branelia.lantea.entity.daganian.Daganians;
import io.github.branelia.lantea.server.brotherhood.PieceTrades;
import io.github.branelia.lantea.server.brotherhood.SudariaCrypt;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.trading.Merchant;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.item.trading.MerchantOffers;
import net.minecraft.world.level.Level;

/**
 * A Daganian townsfolk; the traders among them sell through the merchant screen.
 */
public class DaganianEntity extends TownsfolkEntity implements Merchant {

    /** How long a trader keeps attending to the customer after an interaction. */
    private static final int ATTEND = 200;

    /** Whoever is buying from us right now, if anyone. */
    @Nullable
    private Player customer;

    /** What we offer; rebuilt each time a trade screen is opened. */
    @Nullable
    private MerchantOffers offers;

    public DaganianEntity(EntityType<? extends DaganianEntity> type, Level level) {
        super(type, level);
    }

    @Override
    public Daganians folk() {
        return Daganians.FOLK;
    }

    @Override
    public DaganRole role() {
        return (DaganRole) super.role();
    }

    public static AttributeSupplier.Builder attributes() {
        // Follow range is raised to 128 on top of the townsfolk attributes.
        return TownsfolkEntity.attributes().add(Attributes.FOLLOW_RANGE, 128.0);
    }

    /** Only Lirra and Sanna are traders. */
    private boolean trader() {
        return this.role() == DaganRole.LIRRA || this.role() == DaganRole.SANNA;
    }

    @Override
    public boolean untakeable() {
        // Every named role is untakeable.
        return this.role().named();
    }

    /**
     * Allina only takes damage that bypasses invulnerability.
     */
    @Override
    public boolean hurt(DamageSource source, float amount) {
        if (this.role() == DaganRole.ALLINA && !source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) return false;

        return super.hurt(source, amount);
    }

    @Override
    protected InteractionResult mobInteract(Player player, InteractionHand hand) {
        // Non-traders, or a trader who is absent, lying down or dead, interact as ordinary townsfolk.
        if (!this.trader() || hand != InteractionHand.MAIN_HAND || !this.present() || this.lyingDown() || !this.isAlive())
            return super.mobInteract(player, hand);

        if (!this.level().isClientSide) {
            // While another player is trading, the click is consumed and no screen opens.
            if (this.customer != null && this.customer != player) return InteractionResult.CONSUME;

            this.greet(player);
            // Clearing offers makes getOffers rebuild them from the current piece state.
            this.offers = null;
            this.setTradingPlayer(player);
            this.openTradingScreen(player, this.getDisplayName(), 1);
        }

        // Client and server both report the interaction as handled.
        return InteractionResult.sidedSuccess(this.level().isClientSide);
    }

    @Override
    public void setTradingPlayer(@Nullable Player player) {
        this.customer = player;

        // A null player ends the customer but starts no attending.
        if (player != null) this.attendTo(player, ATTEND);
    }

    @Nullable
    @Override
    public Player getTradingPlayer() {
        return this.customer;
    }

    @Override
    public MerchantOffers getOffers() {
        // The client never builds offers itself. It shows what overrideOffers set, or an empty
        // list until then.
        if (this.level().isClientSide) return this.offers == null ? new MerchantOffers() : this.offers;

        if (this.offers == null) {
            this.offers = new MerchantOffers();

            final ServerLevel sudaria = this.sudaria();

            // At most one offer is added, and none when no server level is found.
            if (sudaria != null) PieceTrades.offer(sudaria, this.role()).ifPresent(this.offers::add);
        }

        return this.offers;
    }

    /** The Sudaria level if it exists, otherwise the level we stand in. */
    @Nullable
    private ServerLevel sudaria() {
        if (this.level().getServer() == null) return null;

        final ServerLevel sudaria = this.level().getServer().getLevel(SudariaCrypt.SUDARIA);

        // Without a Sudaria level, pieces are priced and traded on the level this entity stands
        // in.
        return sudaria != null ? sudaria : this.level() instanceof ServerLevel own ? own : null;
    }

    @Override
    public void overrideOffers(MerchantOffers offers) {
        this.offers = offers;
    }

    /** A purchase: mark the piece traded on the Sudaria it was priced from. */
    @Override
    public void notifyTrade(MerchantOffer offer) {
        offer.increaseUses();

        final ServerLevel sudaria = this.sudaria();
        // A piece of -1 means nothing to mark, so traded is called only for non-negative pieces.
        final int piece = sudaria == null ? -1 : PieceTrades.piece(sudaria, this.role());

        if (piece >= 0) PieceTrades.traded(sudaria, piece);

        // Keep attending to the customer.
        if (this.customer != null) this.attendTo(this.customer, ATTEND);
    }

    /** Any change in the trade slots keeps her attending to the customer. */
    @Override
    public void notifyTradeUpdated(ItemStack stack) {
        if (this.customer != null) this.attendTo(this.customer, ATTEND);
    }

    @Override
    public int getVillagerXp() {
        // Traders have no XP or level progress, and overrideXp ignores what it is given.
        return 0;
    }

    @Override
    public void overrideXp(int xp) {}

    @Override
    public boolean showProgressBar() {
        return false;
    }

    @Override
    public SoundEvent getNotifyTradeSound() {
        return SoundEvents.ITEM_PICKUP;
    }

    @Override
    public boolean isClientSide() {
        return this.level().isClientSide;
    }

    /** Dying closes the trade out from under the customer. */
    @Override
    public void die(DamageSource cause) {
        if (this.customer != null) {
            // The customer's screen is closed before the reference is dropped.
            this.customer.closeContainer();
            this.customer = null;
        }

        super.die(cause);
    }
}

package io.github.branelia.lantea.network.packet;

import com.mojang.logging.LogUtils;

import io.github.branelia.lantea.core.dial.DhdCrystal;
import io.github.branelia.lantea.core.dial.DhdRequestLimiter;
import io.github.branelia.lantea.core.dial.DhdSecurity;
import io.github.branelia.lantea.item.DhdCrystalItem;
import io.github.branelia.lantea.item.ItemData;

import java.util.Locale;
import java.util.Objects;
import java.util.Optional;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.slf4j.Logger;

/**
 * Adds a name to, or removes an entry from, the security list on the Security Crystal held in
 * the sender's main or off hand.
 *
 * <p>A typed name is resolved to an online player with that name if there is one; otherwise it
 * is kept as typed, with no player id.
 */
public record SecurityCrystalC2S(boolean offhand, Action action, int index, String name) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<SecurityCrystalC2S> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("lantea", "security_crystal"));

    public static final StreamCodec<FriendlyByteBuf, SecurityCrystalC2S> STREAM_CODEC =
            StreamCodec.of((buf, p) -> p.write(buf), SecurityCrystalC2S::read);

    /**
     * values() returns a new array on each call. Caching it keeps decoding from allocating.
     */
    private static final Action[] ACTIONS = Action.values();

    /**
     * Names are capped at 16 characters on both ends. Longer input fails to encode or decode.
     */
    private static final int MAX_NAME = 16;

    /** Throttles how often one player may edit a crystal. */
    private static final DhdRequestLimiter LIMITER = new DhdRequestLimiter(4);

    private static final Logger LOGGER = LogUtils.getLogger();

    public SecurityCrystalC2S {
        Objects.requireNonNull(action, "action");
        // A null name becomes empty, so write and trim never see null.
        name = name == null ? "" : name;
    }

    public static SecurityCrystalC2S add(boolean offhand, String name) {
        return new SecurityCrystalC2S(offhand, Action.ADD, 0, name);
    }

    public static SecurityCrystalC2S remove(boolean offhand, int index) {
        // The unused fields are still filled, index 0 for add and an empty name for remove,
        // because every packet writes all four.
        return new SecurityCrystalC2S(offhand, Action.REMOVE, index, "");
    }

    public void write(FriendlyByteBuf buf) {
        buf.writeBoolean(offhand);
        // The action travels as its ordinal, so reordering Action changes what old clients mean.
        buf.writeByte(action.ordinal());
        buf.writeVarInt(index);
        buf.writeUtf(name, MAX_NAME);
    }

    public static SecurityCrystalC2S read(FriendlyByteBuf buf) {
        boolean offhand = buf.readBoolean();
        int ordinal = buf.readByte();
        // readByte is signed (-128 to 127). Any value below 0 or at IGNORE's ordinal (2) or above
        // becomes IGNORE, which apply drops.
        Action action = ordinal >= 0 && ordinal < Action.IGNORE.ordinal() ? ACTIONS[ordinal] : Action.IGNORE;
        return new SecurityCrystalC2S(offhand, action, buf.readVarInt(), buf.readUtf(MAX_NAME));
    }

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public void handle(IPayloadContext ctx) {
        apply((ServerPlayer) ctx.player());
    }

    private void apply(ServerPlayer sender) {
        // IGNORE returns before the limiter, so dropped requests do not count against the sender.
        if (sender == null || action == Action.IGNORE) return;
        // The limiter is checked before the hand is inspected, so requests without a crystal still
        // use up the allowance.
        if (!LIMITER.allow(sender.getUUID(), sender.server.getTickCount())) return;
        ItemStack crystal = sender.getItemInHand(offhand ? InteractionHand.OFF_HAND : InteractionHand.MAIN_HAND);
        if (!DhdCrystalItem.is(crystal, DhdCrystal.SECURITY)) {
            LOGGER.debug("{} asked to change a Security Crystal but holds none in that hand",
                    sender.getGameProfile().getName());
            return;
        }

        DhdSecurity security = DhdCrystalItem.security(crystal);
        if (action == Action.REMOVE) {
            // The index is used as sent. Any range handling is left to without().
            DhdCrystalItem.setSecurity(crystal, security.without(index));
            LOGGER.debug("{} struck entry {} off their Security Crystal: {}",
                    sender.getGameProfile().getName(), index, ItemData.tag(crystal));
            return;
        }

        // A refused name is reported to the sender and nothing is written.
        String typed = name.trim();
        // The refusal check and the stored name both use the trimmed text.
        Optional<DhdSecurity.Refusal> refusal = security.refusalToAdd(typed);
        if (refusal.isPresent()) {
            // Locale.ROOT keeps the key independent of the server's locale. The key is the
            // refusal's constant name in lower case. The true flag shows it above the hotbar.
            sender.displayClientMessage(
                    Component.translatable("lantea.security_crystal.refused." + refusal.get().name().toLowerCase(Locale.ROOT)),
                    true);
            return;
        }

        // Bind to an online player's id and exact name if one matches, else keep the name as typed.
        DhdSecurity.Member member = Optional.ofNullable(sender.server.getPlayerList().getPlayerByName(typed))
                .map(player -> new DhdSecurity.Member(Optional.of(player.getUUID()), player.getGameProfile().getName()))
                .orElseGet(() -> new DhdSecurity.Member(Optional.empty(), typed));

        // The updated list is written back onto the stack in the hand that was checked.
        DhdCrystalItem.setSecurity(crystal, security.with(member));
        LOGGER.debug("{} wrote {} on their Security Crystal: {}",
                sender.getGameProfile().getName(), member.name(), ItemData.tag(crystal));
    }

    /** What to do to the list on the crystal. */
    public enum Action {
        /**
         * IGNORE must stay last. read maps its ordinal and anything above it to IGNORE.
         */
        ADD, REMOVE, IGNORE
    }
}

package io.github.branelia.lantea.network.packet;

import com.mojang.logging.LogUtils;

import io.github.branelia.lantea.core.dial.DhdRequestLimiter;
import io.github.branelia.lantea.core.id.AddressCodec;
import io.github.branelia.lantea.core.id.AddressNotes;
import io.github.branelia.lantea.core.id.AddressParseException;
import io.github.branelia.lantea.core.id.GateAddress;
import io.github.branelia.lantea.item.AddressCardItem;
import io.github.branelia.lantea.item.ItemData;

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
 * A player has pressed a button on the Address Card panel: {@code action} for the address
 * in row {@code index}, or—for adding—one typed into {@code text}. The server does the
 * change on the card stack the player holds and stores the new notes on it; this packet
 * carries the intent, never the result. Only accepted while an address card is held in
 * that hand. Client-to-server only.
 */
public record AddressCardC2S(boolean offhand, Action action, int index, String text)
    implements CustomPacketPayload {

    /**
     * Registered under lantea:address_card, which both sides must agree on for the packet to be
     * routed here.
     */
    public static final CustomPacketPayload.Type<AddressCardC2S> TYPE =
        new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("lantea", "address_card"));

    // Cached once: values() copies the array, and read() runs for every received packet.
    private static final Action[] ACTIONS = Action.values();

    /** The longest text the packet carries. */
    private static final int MAX_TEXT = 64;

    /** The rate the limiter grants each player for card actions. */
    private static final int MAX_PER_SECOND = 4;
    private static final DhdRequestLimiter LIMITER = new DhdRequestLimiter(MAX_PER_SECOND);

    /** Logs rejected and applied card changes. */
    private static final Logger LOGGER = LogUtils.getLogger();

    public static final StreamCodec<FriendlyByteBuf, AddressCardC2S> STREAM_CODEC =
        StreamCodec.of((buf, message) -> message.write(buf), AddressCardC2S::read);

    /** What the player asked the card to do. {@link #IGNORE} stands for anything corrupt. */
    public enum Action { ADD, REMOVE, RENAME, IGNORE }

    /**
     * The action must be present, while a null text becomes empty. That way write() always has a
     * string to send and handlers never see null.
     */
    public AddressCardC2S {
        Objects.requireNonNull(action, "action");
        text = text == null ? "" : text;
    }

    /** Save {@code address}, sent as its glyph string. */
    public static AddressCardC2S add(boolean offhand, GateAddress address) {
        return new AddressCardC2S(offhand, Action.ADD, 0, AddressCodec.format(address));
    }

    /** Forget the address in row {@code index}. */
    public static AddressCardC2S remove(boolean offhand, int index) {
        return new AddressCardC2S(offhand, Action.REMOVE, index, "");
    }

    /** Retitle the address in row {@code index}. */
    public static AddressCardC2S rename(boolean offhand, int index, String label) {
        return new AddressCardC2S(offhand, Action.RENAME, index, AddressNotes.cleanLabel(label));
    }

    public void write(FriendlyByteBuf buffer) {
        buffer.writeBoolean(offhand);
        // The action goes out as its ordinal in one byte. Reordering or inserting Action constants
        // changes what every sent byte means, and read() must map it back the same way.
        buffer.writeByte(action.ordinal());
        buffer.writeVarInt(index);
        // Text is bounded by MAX_TEXT on both write and read, so the two sides must keep the same
        // limit.
        buffer.writeUtf(text, MAX_TEXT);
    }

    public static AddressCardC2S read(FriendlyByteBuf buffer) {
        boolean offhand = buffer.readBoolean();
        // readByte is signed, so a byte above 127 arrives negative (200 reads as -56). Any value
        // outside ADD..RENAME, including IGNORE's own ordinal, becomes IGNORE.
        int ordinal = buffer.readByte();
        Action action = ordinal >= 0 && ordinal < Action.IGNORE.ordinal()
            ? ACTIONS[ordinal] : Action.IGNORE;
        // Fields are read in the order write() sends them: hand, action, index, text.
        return new AddressCardC2S(offhand, action, buffer.readVarInt(), buffer.readUtf(MAX_TEXT));
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public void handle(IPayloadContext context) {
        apply((ServerPlayer) context.player());
    }

    private void apply(ServerPlayer sender) {
        // A missing sender or IGNORE is dropped before the limiter, so it uses none of the
        // player's allowance.
        if (sender == null || action == Action.IGNORE) {
            return;
        }
        // Throttle each player's card actions.
        if (!LIMITER.allow(sender.getUUID(), sender.server.getTickCount())) {
            return;
        }
        InteractionHand hand = offhand ? InteractionHand.OFF_HAND : InteractionHand.MAIN_HAND;
        ItemStack card = sender.getItemInHand(hand);
        // The card is looked up again on the server. The packet only says which hand to use.
        if (!(card.getItem() instanceof AddressCardItem)) {
            LOGGER.debug("{} asked to change an address card but holds none in that hand",
                sender.getGameProfile().getName());
            return;
        }
        AddressNotes notes = AddressCardItem.notes(card);
        AddressNotes.Outcome outcome;
        if (action == Action.ADD) {
            Optional<GateAddress> address = parse(text);
            // Text that is not a valid address drops the request without a message.
            if (address.isEmpty()) {
                return;
            }
            outcome = notes.add(address.get());
        } else if (action == Action.REMOVE) {
            outcome = notes.remove(index);
        } else {
            outcome = notes.rename(index, text);
        }
        // Only a changed outcome is written back to the stack. Unchanged outcomes other than FULL
        // or DUPLICATE pass silently.
        if (outcome.changed()) {
            AddressCardItem.setNotes(card, outcome.notes());
            // Log what the card now holds.
            LOGGER.debug("{} changed their address card ({}): {}",
                sender.getGameProfile().getName(), outcome.change(), ItemData.tag(card));
        } else if (outcome.change() == AddressNotes.Change.FULL) {
            // The true flag shows the message on the action bar rather than in chat.
            sender.displayClientMessage(Component.translatable("lantea.address_card.full"), true);
        } else if (outcome.change() == AddressNotes.Change.DUPLICATE) {
            sender.displayClientMessage(Component.translatable("lantea.address_card.duplicate"), true);
        }
    }

    /** The address the text spells out, or nothing if it is not a valid one. */
    private static Optional<GateAddress> parse(String text) {
        try {
            // Only a parse failure becomes empty. Any other exception still propagates.
            return Optional.of(AddressCodec.parse(text));
        } catch (AddressParseException invalid) {
            return Optional.empty();
        }
    }
}

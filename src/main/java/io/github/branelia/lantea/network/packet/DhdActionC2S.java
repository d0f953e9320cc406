package io.github.branelia.lantea.network.packet;

import io.github.branelia.lantea.blockentity.DhdBlockEntity;
import io.github.branelia.lantea.server.LanteaServerServices;
import io.github.branelia.lantea.server.dial.DhdService;

import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * A player's action on a DHD, carried out on the server by the DHD service.
 */
public record DhdActionC2S(BlockPos pos, Action action, int symbol) implements CustomPacketPayload {

    public static final Type<DhdActionC2S> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("lantea", "dhd_action"));

    public static final StreamCodec<FriendlyByteBuf, DhdActionC2S> STREAM_CODEC =
            StreamCodec.of((buf, m) -> m.write(buf), DhdActionC2S::read);

    /**
     * read never passes a null action, because unknown ordinals become IGNORE.
     */
    public DhdActionC2S {
        Objects.requireNonNull(pos, "pos");
        Objects.requireNonNull(action, "action");
    }

    /** Press symbol {@code symbol}. */
    public static DhdActionC2S press(BlockPos pos, int symbol) {
        return new DhdActionC2S(pos, Action.PRESS_SYMBOL, symbol);
    }

    /** Redial entry {@code index}. */
    public static DhdActionC2S redial(BlockPos pos, int index) {
        return new DhdActionC2S(pos, Action.REDIAL, index);
    }

    /** A parameterless action ({@code ACTIVATE}, {@code CLEAR}, {@code SHIELD_*}). */
    public static DhdActionC2S of(BlockPos pos, Action action) {
        // Actions without a parameter send a symbol of 0.
        return new DhdActionC2S(pos, action, 0);
    }

    public void write(FriendlyByteBuf buf) {
        buf.writeBlockPos(pos);
        // The action travels as its ordinal in one byte, so both sides need the same constant
        // order.
        buf.writeByte(action.ordinal());
        buf.writeVarInt(symbol);
    }

    public static DhdActionC2S read(FriendlyByteBuf buf) {
        BlockPos pos = buf.readBlockPos();
        int ordinal = buf.readByte();
        // Ordinals from 0 up to IGNORE's map to their action. A negative ordinal, IGNORE's own
        // ordinal or a larger one becomes IGNORE, so 9 reads as IGNORE.
        Action action = (ordinal >= 0 && ordinal < Action.IGNORE.ordinal()) ? ACTIONS[ordinal] : Action.IGNORE;
        return new DhdActionC2S(pos, action, buf.readVarInt());
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public void handle(IPayloadContext context) {
        apply((ServerPlayer) context.player());
    }

    private void apply(ServerPlayer sender) {
        if (sender == null) return;
        ServerLevel level = sender.serverLevel();

        // Only act on a loaded DHD.
        if (!level.isLoaded(pos)) return;
        // Anything but a DHD at this position is ignored.
        if (!(level.getBlockEntity(pos) instanceof DhdBlockEntity dhd)) return;

        // If this server has no services registered, the action does nothing.
        LanteaServerServices.get(level.getServer()).ifPresent(services -> {
            DhdService dial = services.dhd();
            switch (action) {
                case PRESS_SYMBOL -> dial.press(sender, dhd, symbol);
                case ACTIVATE -> dial.activate(sender, dhd);
                case CLEAR -> dial.clear(sender, dhd);
                // For REDIAL, the symbol field carries the entry index.
                case REDIAL -> dial.redial(sender, dhd, symbol);
                case SHIELD_UP -> dial.setShield(sender, dhd, true);
                case SHIELD_DOWN -> dial.setShield(sender, dhd, false);
                default -> { } // IGNORE does nothing
            }
        });
    }

    /**
     * IGNORE must stay the last constant. read turns every ordinal at or above IGNORE's into
     * IGNORE, so any constant after it could never be received.
     */
    public enum Action {
        /** Press one symbol. */
        PRESS_SYMBOL,
        /** Activate the DHD. */
        ACTIVATE,
        /** Clear the DHD. */
        CLEAR,
        /** Redial a remembered address. */
        REDIAL,
        /** Switch the shield on for this gate. */
        SHIELD_UP,
        /** Switch the shield off for this gate. */
        SHIELD_DOWN,
        /** Stands in for unknown ordinals read from the wire. */
        IGNORE
    }

    /**
     * values() returns a new array on each call, so it is taken once here.
     */
    private static final Action[] ACTIONS = Action.values();
}

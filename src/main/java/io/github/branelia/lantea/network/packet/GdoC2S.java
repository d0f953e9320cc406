/*
 * Sends an edit for the GDO item held in the chosen hand. The edit either forgets the stored entry
 * at a given index, or normalizes and stores a new code and optionally transmits it. The server
 * ignores the packet unless the sender is a server player holding a GdoItem in that hand.
 */
package io.github.branelia.lantea.network.packet;

import io.github.branelia.lantea.core.gdo.GdoCode;
import io.github.branelia.lantea.item.GdoItem;
import io.github.branelia.lantea.server.gdo.GdoSend;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Client → server: the code for the held GDO, and whether to send it now. A non-negative
 *  `forget` forgets the entry at that index instead. */
public record GdoC2S(boolean offhand, String code, boolean send, int forget) implements CustomPacketPayload {

    public static final Type<GdoC2S> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("lantea", "gdo"));

    /**
     * Character cap on the code string, applied both when writing and when reading.
     */
    private static final int MOST = 16;

    public static final StreamCodec<FriendlyByteBuf, GdoC2S> STREAM_CODEC = StreamCodec.of(
            (buf, msg) -> {
                buf.writeBoolean(msg.offhand());
                buf.writeUtf(msg.code(), MOST);
                buf.writeBoolean(msg.send());
                buf.writeVarInt(msg.forget());
            },
            buf -> new GdoC2S(buf.readBoolean(), buf.readUtf(MOST), buf.readBoolean(), buf.readVarInt()));

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public void handle(IPayloadContext ctx) {
        if (!(ctx.player() instanceof ServerPlayer player)) return;
        var hand = offhand ? InteractionHand.OFF_HAND : InteractionHand.MAIN_HAND;
        ItemStack orb = player.getItemInHand(hand);
        if (!(orb.getItem() instanceof GdoItem)) return;

        // Any non-negative index takes this path alone, and code and send are ignored. A client
        // therefore sends a negative forget value for a normal edit.
        if (forget >= 0) {
            GdoItem.forget(orb, forget);
            return;
        }
        String typed = GdoCode.typed(code);
        // An invalid normalized code leaves the stored one unchanged but still falls through, so
        // send can fire the old code.
        if (GdoCode.valid(typed) || typed.isEmpty()) {
            GdoItem.setCode(orb, typed);
        }
        // Read before sending, so the code that went out is the one recorded.
        String going = GdoItem.code(orb);
        if (send && GdoSend.send(player, orb)) {
            // Recorded only when GdoSend.send reports success.
            GdoItem.sent(orb, going);
        }
    }
}

/*
 * A pilot's client sends this to switch the dart's vertical mode on or off. The codec carries only
 * the one boolean. On the server, handle applies it to the WraithDart the sender rides and
 * controls.
 */
package io.github.branelia.lantea.network.packet;

import io.github.branelia.lantea.dart.WraithDart;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Pilot → server: the dart's vertical mode turned on or off. */
public record DartVerticalC2S(boolean vertical) implements CustomPacketPayload {

    public static final Type<DartVerticalC2S> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("lantea", "dart_vertical"));

    /**
     * A single boolean is written, so the body is one byte.
     */
    public static final StreamCodec<FriendlyByteBuf, DartVerticalC2S> STREAM_CODEC = StreamCodec.of(
            (buf, p) -> buf.writeBoolean(p.vertical),
            buf -> new DartVerticalC2S(buf.readBoolean()));

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public void handle(IPayloadContext context) {
        // Only the dart's pilot sets its mode.
        if (context.player() instanceof ServerPlayer player && player.getVehicle() instanceof WraithDart flown
                && flown.getControllingPassenger() == player) {
            // The record names no dart, so the flag goes to whichever dart the sender rides at the
            // moment the packet is handled. Sending the same value again simply sets it again.
            flown.setVertical(vertical);
        }
    }
}

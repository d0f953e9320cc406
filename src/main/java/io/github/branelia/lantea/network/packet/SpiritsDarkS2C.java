/*
 * Tells the client to darken the screen or lighten it again over a given number of ticks. The
 * codec writes the boolean and then the tick count as a varint, and reads them in that order.
 * handle passes both to LanteaClient.spiritsDark.
 */
package io.github.branelia.lantea.network.packet;

import io.github.branelia.lantea.client.LanteaClient;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Server → client: darken ({@code dark}) or lighten the screen over {@code ticks}. */
public record SpiritsDarkS2C(boolean dark, int ticks) implements CustomPacketPayload {

    public static final Type<SpiritsDarkS2C> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("lantea", "spirits_dark"));

    /**
     * The boolean comes first and the varint second on both sides; swapping one side alone would
     * misread every packet.
     */
    public static final StreamCodec<FriendlyByteBuf, SpiritsDarkS2C> STREAM_CODEC = StreamCodec.of(
            (buf, p) -> { buf.writeBoolean(p.dark); buf.writeVarInt(p.ticks); },
            buf -> new SpiritsDarkS2C(buf.readBoolean(), buf.readVarInt()));

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    /**
     * The values are passed on as received; no check here keeps ticks positive.
     */
    public void handle(IPayloadContext context) {
        LanteaClient.spiritsDark(dark, ticks);
    }
}

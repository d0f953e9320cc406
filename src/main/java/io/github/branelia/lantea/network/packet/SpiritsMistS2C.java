/*
 * Tells the client to draw the spirits' mist for a number of ticks, with a thickness set by the
 * turn. The codec writes length and then turn as varints, and reads them back in the same order.
 * handle passes both values to LanteaClient.spiritsMist.
 */
package io.github.branelia.lantea.network.packet;

import io.github.branelia.lantea.client.LanteaClient;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Server → client: draw the spirits' mist for {@code length} ticks, as thick as the {@code turn}. */
public record SpiritsMistS2C(int length, int turn) implements CustomPacketPayload {

    public static final Type<SpiritsMistS2C> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("lantea", "spirits_mist"));

    /**
     * Both ints are varints, so small values take one byte each, while negative values take the
     * full five.
     */
    public static final StreamCodec<FriendlyByteBuf, SpiritsMistS2C> STREAM_CODEC = StreamCodec.of(
            (buf, p) -> { buf.writeVarInt(p.length); buf.writeVarInt(p.turn); },
            buf -> new SpiritsMistS2C(buf.readVarInt(), buf.readVarInt()));

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    /**
     * The values are passed on as received; this handler applies no bounds.
     */
    public void handle(IPayloadContext context) {
        LanteaClient.spiritsMist(length, turn);
    }
}

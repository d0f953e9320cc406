/*
 * A signal from the server that tells the client the Heliopolis farewell starts now. The record
 * has no fields, so its arrival is the whole message, and handle calls
 * LanteaClient.heliopolisFarewell.
 */
package io.github.branelia.lantea.network.packet;

import io.github.branelia.lantea.client.LanteaClient;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Server → client: the Heliopolis farewell begins. */
public record HeliopolisFarewellS2C() implements CustomPacketPayload {

    public static final Type<HeliopolisFarewellS2C> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("lantea", "heliopolis_farewell"));

    /**
     * The encoder writes nothing and the decoder reads nothing, so only the payload's type id
     * crosses the wire.
     */
    public static final StreamCodec<FriendlyByteBuf, HeliopolisFarewellS2C> STREAM_CODEC = StreamCodec.of(
            (buf, p) -> { },
            buf -> new HeliopolisFarewellS2C());

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    /**
     * The context is unused; every packet that arrives starts the farewell, and nothing here
     * guards against repeats.
     */
    public void handle(IPayloadContext context) {
        LanteaClient.heliopolisFarewell();
    }
}

/*
 * Carries one string from the server to the client, where handle passes it to Clipboard.put.
 * STREAM_CODEC writes it as a single UTF string and reads it back into a new record, and type()
 * returns TYPE so the network layer can match the payload to its codec.
 */
package io.github.branelia.lantea.network.packet;

import io.github.branelia.lantea.client.Clipboard;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Server → client: text for the player's clipboard, such as a gate's written address. */
public record ClipboardS2C(String text) implements CustomPacketPayload {

    public static final Type<ClipboardS2C> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("lantea", "clipboard"));

    /**
     * Plain writeUtf and readUtf use the buffer's default length cap of 32767 characters, so a
     * longer text fails to encode rather than being cut short.
     */
    public static final StreamCodec<FriendlyByteBuf, ClipboardS2C> STREAM_CODEC = StreamCodec.of(
            (buf, p) -> { buf.writeUtf(p.text); },
            buf -> new ClipboardS2C(buf.readUtf()));

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    /**
     * The context is not used; the text goes to the clipboard exactly as it was decoded.
     */
    public void handle(IPayloadContext context) {
        Clipboard.put(text);
    }
}

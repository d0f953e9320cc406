/*
 * Sent from the server to tell the client that the traveller wakes after the Nox's ritual. The
 * record carries one float, facing, which the codec writes and reads as four bytes. handle
 * forwards that float to LanteaClient.noxWaking.
 */
package io.github.branelia.lantea.network.packet;

import io.github.branelia.lantea.client.LanteaClient;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Server → client: the traveller wakes after the Nox's ritual, facing {@code facing}. */
public record NoxWakingS2C(float facing) implements CustomPacketPayload {

    public static final Type<NoxWakingS2C> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("lantea", "nox_waking"));

    public static final StreamCodec<FriendlyByteBuf, NoxWakingS2C> STREAM_CODEC = StreamCodec.of(
            (buf, p) -> { buf.writeFloat(p.facing); },
            buf -> new NoxWakingS2C(buf.readFloat()));

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    /**
     * The facing is passed on unchanged. This code defines no unit or range for it, so sender and
     * receiver have to agree on one.
     */
    public void handle(IPayloadContext context) {
        LanteaClient.noxWaking(facing);
    }
}

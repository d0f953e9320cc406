/*
 * Sends the client the game time at which Praclarush's alarm began, or the state's NEVER value
 * when the alarm is off. The codec writes and reads the long as-is, and handle forwards it to
 * LanteaClient.praclarushAlarm.
 */
package io.github.branelia.lantea.network.packet;

import io.github.branelia.lantea.client.LanteaClient;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Server → client: the game time since which Praclarush's alarm has run, or the state's NEVER when it is off. */
public record PraclarushAlarmS2C(long since) implements CustomPacketPayload {

    public static final Type<PraclarushAlarmS2C> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("lantea", "praclarush_alarm"));

    /**
     * writeLong uses a fixed eight bytes rather than a varlong, so the value arrives unchanged
     * whatever its size, including the NEVER marker.
     */
    public static final StreamCodec<FriendlyByteBuf, PraclarushAlarmS2C> STREAM_CODEC = StreamCodec.of(
            (buf, p) -> { buf.writeLong(p.since); },
            buf -> new PraclarushAlarmS2C(buf.readLong()));

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    /**
     * There is no conversion here; the client receives the same number the server sent.
     */
    public void handle(IPayloadContext context) {
        LanteaClient.praclarushAlarm(since);
    }
}

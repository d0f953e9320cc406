/*
 * A pilot's client sends this each tick to report how it flew the dart. The codec writes the
 * twelve fields in declaration order and reads them back in the same order. On the server, handle
 * passes the whole record to WraithDart.flownBy, but only after the sender is shown to be riding
 * and controlling the very dart the report names.
 */
package io.github.branelia.lantea.network.packet;

import io.github.branelia.lantea.dart.WraithDart;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Pilot → server: how the pilot's client flew the dart this tick: the dart's entity id, the
 * report's stamp, the position, yaw, bank, nose, velocity, and whether it was driven.
 */
public record DartFlownC2S(int dart, long stamp, double x, double y, double z, float yaw, float bank,
        float nose, float vx, float vy, float vz, boolean driven) implements CustomPacketPayload {

    public static final Type<DartFlownC2S> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("lantea", "dart_flown"));

    /**
     * The entity id uses a varint and the stamp a varlong, so small values take few bytes. The
     * position stays in doubles, while the angles and velocity are narrowed to floats, so they
     * lose precision in transit. Any new field has to be added at the same place in both the
     * writer and the reader.
     */
    public static final StreamCodec<FriendlyByteBuf, DartFlownC2S> STREAM_CODEC = StreamCodec.of(
            (buf, p) -> {
                buf.writeVarInt(p.dart);
                buf.writeVarLong(p.stamp);
                buf.writeDouble(p.x);
                buf.writeDouble(p.y);
                buf.writeDouble(p.z);
                buf.writeFloat(p.yaw);
                buf.writeFloat(p.bank);
                buf.writeFloat(p.nose);
                buf.writeFloat(p.vx);
                buf.writeFloat(p.vy);
                buf.writeFloat(p.vz);
                buf.writeBoolean(p.driven);
            },
            buf -> new DartFlownC2S(buf.readVarInt(), buf.readVarLong(), buf.readDouble(), buf.readDouble(),
                    buf.readDouble(), buf.readFloat(), buf.readFloat(), buf.readFloat(), buf.readFloat(),
                    buf.readFloat(), buf.readFloat(), buf.readBoolean()));

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public void handle(IPayloadContext context) {
        // Only the report of the dart the sender pilots counts.
        if (context.player() instanceof ServerPlayer player && player.getVehicle() instanceof WraithDart flown
                && flown.getId() == dart && flown.getControllingPassenger() == player) {
            // The id check drops stale reports. For example, a pilot leaves dart 12 and boards
            // dart 15; a late report still naming 12 fails the getId comparison and is ignored.
            flown.flownBy(player, this);
        }
    }
}

/*
 * The server sends this to clients that watch a dart, as one sample of its trail. The codec writes
 * the dart id, the epoch and the stamp as variable-length numbers, then the position as doubles
 * and the angles and velocity as floats, and reads them in the same order. On the client, handle
 * looks the dart up by id in the player's level and gives it the sample through told.
 */
package io.github.branelia.lantea.network.packet;

import io.github.branelia.lantea.dart.WraithDart;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Server → watchers: where a dart is, as a sample of its trail: the dart's entity id, the epoch of
 * its flier, the stamp, the position, yaw, bank and nose (NaN when none was told) and the
 * velocity.
 */
public record DartTrailS2C(int dart, int epoch, long stamp, double x, double y, double z,
        float yaw, float bank, float nose, float vx, float vy, float vz) implements CustomPacketPayload {

    public static final Type<DartTrailS2C> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("lantea", "dart_trail"));

    /**
     * The order here has to match the decoder's argument order exactly, and Java's left-to-right
     * evaluation of those arguments keeps the two in step. Because the angles may be NaN, a
     * receiver must not treat them as numbers without checking first.
     */
    public static final StreamCodec<FriendlyByteBuf, DartTrailS2C> STREAM_CODEC = StreamCodec.of(
            (buf, p) -> {
                buf.writeVarInt(p.dart);
                buf.writeVarInt(p.epoch);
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
            },
            buf -> new DartTrailS2C(buf.readVarInt(), buf.readVarInt(), buf.readVarLong(),
                    buf.readDouble(), buf.readDouble(), buf.readDouble(), buf.readFloat(), buf.readFloat(),
                    buf.readFloat(), buf.readFloat(), buf.readFloat(), buf.readFloat()));

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public void handle(IPayloadContext context) {
        Player player = context.player();
        // A sample is dropped when there is no client player yet, or when the id names no loaded
        // entity or one that is not a WraithDart. Nothing is kept for a dart that is not loaded.
        if (player != null && player.level().getEntity(dart) instanceof WraithDart flown) {
            flown.told(this);
        }
    }
}

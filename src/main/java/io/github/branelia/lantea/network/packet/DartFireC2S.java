/*
 * A pilot's client sends this to fire a dart's guns: a start point and a direction, each a Vec3.
 * The codec writes six doubles, the three of from and then the three of way, and reads them back
 * in that order. On the server, handle finds the WraithDart the sender is riding and hands it the
 * shot along with the player. The dart decides whether the shot counts.
 */
package io.github.branelia.lantea.network.packet;

import io.github.branelia.lantea.dart.WraithDart;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Pilot → server: the dart's guns fired from {@code from} along {@code way}. */
public record DartFireC2S(Vec3 from, Vec3 way) implements CustomPacketPayload {

    public static final Type<DartFireC2S> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("lantea", "dart_fire"));

    /**
     * Full doubles keep the aim exact, at 48 bytes a packet; Java evaluates constructor arguments
     * left to right, so the decoder's six readDouble calls fill from.x, from.y, from.z, then
     * way.x, way.y, way.z, matching the write order.
     */
    public static final StreamCodec<FriendlyByteBuf, DartFireC2S> STREAM_CODEC = StreamCodec.of(
            (buf, p) -> {
                buf.writeDouble(p.from.x);
                buf.writeDouble(p.from.y);
                buf.writeDouble(p.from.z);
                buf.writeDouble(p.way.x);
                buf.writeDouble(p.way.y);
                buf.writeDouble(p.way.z);
            },
            buf -> new DartFireC2S(new Vec3(buf.readDouble(), buf.readDouble(), buf.readDouble()),
                    new Vec3(buf.readDouble(), buf.readDouble(), buf.readDouble())));

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public void handle(IPayloadContext context) {
        // The dart itself checks that the shooter is its pilot and that it may fire.
        if (context.player() instanceof ServerPlayer player && player.getVehicle() instanceof WraithDart flown) {
            flown.fire(player, from, way);
        }
    }
}

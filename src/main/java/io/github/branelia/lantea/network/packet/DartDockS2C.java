/*
 * Sends a dart's docking course from server to client, where handle wraps it in a JumperDocking
 * and steers the dart onto it. This happens only when the dart id names a WraithDart in the
 * player's level that this player controls. write and read keep one field order, with turnAt
 * shifted by one and the points sent as a count followed by the raw coordinates.
 */
package io.github.branelia.lantea.network.packet;

import io.github.branelia.lantea.core.jumper.JumperDocking;
import io.github.branelia.lantea.dart.WraithDart;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * A docking course for a dart: where it ends, which way it faces there, the point at which it
 * turns, and the 1 to 32 points flown to get there.
 */
public record DartDockS2C(int dart, double x, double top, double z, float heading, int turnAt, double[] points)
        implements CustomPacketPayload {

    public static final Type<DartDockS2C> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("lantea", "dart_course"));

    public static final StreamCodec<FriendlyByteBuf, DartDockS2C> STREAM_CODEC =
            StreamCodec.of((buf, packet) -> packet.write(buf), DartDockS2C::read);

    void write(FriendlyByteBuf buf) {
        buf.writeVarInt(dart);
        buf.writeDouble(x);
        buf.writeDouble(top);
        buf.writeDouble(z);
        buf.writeFloat(heading);
        // turnAt may be -1, so it travels shifted by one.
        buf.writeVarInt(turnAt + 1);

        // At most 32 points are sent.
        int count = Math.min(32, points.length / 3);
        // points is read as x, y, z triples, and a length that is not a multiple of three loses
        // its tail. For example, 100 doubles give 33 points, which is capped to 32, so 96 doubles
        // are written.
        buf.writeVarInt(count);
        for (int i = 0; i < 3 * count; i++) buf.writeDouble(points[i]);
    }

    static DartDockS2C read(FriendlyByteBuf buf) {
        int dart = buf.readVarInt();
        double x = buf.readDouble();
        double top = buf.readDouble();
        double z = buf.readDouble();
        float heading = buf.readFloat();
        int turnAt = buf.readVarInt() - 1;
        int count = buf.readVarInt();
        // Any count outside 1 to 32 fails the decode instead of building an empty or oversized
        // course.
        if (count < 1 || count > 32) {
            throw new IllegalArgumentException(
                    "a docking course flies through 1 to 32 points, not " + count);
        }

        double[] points = new double[3 * count];
        for (int i = 0; i < points.length; i++) points[i] = buf.readDouble();
        return new DartDockS2C(dart, x, top, z, heading, turnAt, points);
    }

    public void handle(IPayloadContext context) {
        Player player = context.player();
        if (player == null
                || !(player.level().getEntity(dart) instanceof WraithDart flown)
                || flown.getControllingPassenger() != player) {
            return;
        }

        // The docking constructor takes the points before turnAt, unlike the record's own order.
        flown.steerTo(new JumperDocking(x, top, z, heading, points, turnAt));
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}

/*
 * Sends a gate approach course for a dart from server to client. write and read keep one field
 * order, course() rebuilds the client's JumperAutopilot from the fields with the gate hull shape,
 * and handle steers the dart onto it. handle ignores the packet unless the id names a WraithDart
 * in the player's level that this player controls and the normal is a unit step along x or z.
 */
package io.github.branelia.lantea.network.packet;

import io.github.branelia.lantea.core.dart.DartShape;
import io.github.branelia.lantea.core.jumper.JumperAutopilot;
import io.github.branelia.lantea.dart.WraithDart;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * A course that brings a dart through a gate: the gate's centre and facing, the ring, and a
 * lead-in of at most 32 points, flown by the client's autopilot.
 */
public record DartGateS2C(
        int dart,
        double x, double y, double z,
        int normalX, int normalZ,
        double ring,
        int settling,
        double surgeReach,
        int turnAt,
        double[] leadIn
) implements CustomPacketPayload {

    public static final Type<DartGateS2C> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("lantea", "dart_gate_course"));

    public static final StreamCodec<FriendlyByteBuf, DartGateS2C> STREAM_CODEC =
            StreamCodec.of((buf, packet) -> packet.write(buf), DartGateS2C::read);

    void write(FriendlyByteBuf buf) {
        buf.writeVarInt(dart);
        buf.writeDouble(x);
        buf.writeDouble(y);
        buf.writeDouble(z);
        // The normal goes out as single bytes, which keep only the low eight bits. The values -1,
        // 0 and 1 survive, and because readByte is signed, -1 comes back as -1.
        buf.writeByte(normalX);
        buf.writeByte(normalZ);
        buf.writeDouble(ring);
        buf.writeVarInt(settling);
        buf.writeDouble(surgeReach);
        // turnAt may be -1, so it travels shifted by one.
        buf.writeVarInt(turnAt + 1);

        // At most 32 lead-in points are sent.
        int count = Math.min(32, leadIn.length / 3);
        // Coordinates are taken in triples, so a trailing partial point is not sent; unlike the
        // docking course, zero lead-in points is allowed.
        buf.writeVarInt(count);
        for (int i = 0; i < 3 * count; i++) buf.writeDouble(leadIn[i]);
    }

    static DartGateS2C read(FriendlyByteBuf buf) {
        int dart = buf.readVarInt();
        double x = buf.readDouble();
        double y = buf.readDouble();
        double z = buf.readDouble();
        int normalX = buf.readByte();
        int normalZ = buf.readByte();
        double ring = buf.readDouble();
        int settling = buf.readVarInt();
        double surgeReach = buf.readDouble();
        int turnAt = buf.readVarInt() - 1;

        int count = buf.readVarInt();
        // A count outside 0 to 32 fails the decode, so the array below never exceeds 96 doubles.
        if (count < 0 || count > 32) {
            throw new IllegalArgumentException("a lead-in flies through at most 32 points, not " + count);
        }
        double[] leadIn = new double[3 * count];
        for (int i = 0; i < leadIn.length; i++) leadIn[i] = buf.readDouble();
        return new DartGateS2C(dart, x, y, z, normalX, normalZ, ring, settling, surgeReach, turnAt, leadIn);
    }

    /** The autopilot course these numbers describe. */
    public JumperAutopilot course() {
        // Unlike the docking course, leadIn is passed before turnAt, and the hull shape is fixed
        // to the gate hull.
        return new JumperAutopilot(x, y, z, normalX, normalZ, ring, settling, surgeReach, leadIn,
                turnAt, DartShape.GATE_HULL);
    }

    public void handle(IPayloadContext context) {
        Player player = context.player();
        if (player == null
                || !(player.level().getEntity(dart) instanceof WraithDart flown)
                || flown.getControllingPassenger() != player
                // The normal must point along exactly one horizontal axis.
                || Math.abs(normalX) + Math.abs(normalZ) != 1) {
            return;
        }

        // Only a normal such as (0, -1) gets here; (1, 1) sums to 2 and (0, 0) to 0, so both
        // return earlier.
        flown.steerTo(course());
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}

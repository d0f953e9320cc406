/*
 * Carries the control chair's gate panel from server to client. write and read lay out the same
 * fields in the same order: the scalar state first, then a count followed by that many
 * destinations. handle passes the decoded record to the client panel. Both ends clamp the
 * destination count to MOST, so neither side writes or allocates more than 64 entries.
 */
package io.github.branelia.lantea.network.packet;

import io.github.branelia.lantea.client.ChairGatePanel;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * What the chair's gate panel shows: the gate's state and whether it is open, and the gates it
 * may dial, capped at {@link #MOST}.
 */
public record ChairGateS2C(
        int found,
        boolean pegasus,
        int distance,
        String state,
        boolean open,
        List<Destination> destinations
) implements CustomPacketPayload {

    public static final Type<ChairGateS2C> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("lantea", "chair_gate"));

    public static final StreamCodec<FriendlyByteBuf, ChairGateS2C> STREAM_CODEC =
            StreamCodec.of((buf, packet) -> packet.write(buf), ChairGateS2C::read);

    /** The most destinations sent in one packet. */
    public static final int MOST = 64;

    public void write(FriendlyByteBuf buf) {
        buf.writeVarInt(found);
        buf.writeBoolean(pegasus);
        buf.writeVarInt(distance);
        buf.writeUtf(state);
        buf.writeBoolean(open);

        // The count written here and the loop bound below use the same clamp, so the reader finds
        // exactly as many entries as the count says; with 70 destinations, 64 is written and only
        // entries 0 to 63 follow.
        buf.writeVarInt(Math.min(MOST, destinations.size()));
        for (int i = 0; i < Math.min(MOST, destinations.size()); i++) {
            ChairGateS2C.Destination destination = destinations.get(i);
            buf.writeUtf(destination.address());
            buf.writeUtf(destination.dimension());
            // With the shift, -1 goes out as 0 and read subtracts one to get -1 back.
            buf.writeVarInt(destination.distance() + 1);
            buf.writeFloat(destination.lightYears());
        }
    }

    public static ChairGateS2C read(FriendlyByteBuf buf) {
        int found = buf.readVarInt();
        boolean pegasus = buf.readBoolean();
        int distance = buf.readVarInt();
        String state = buf.readUtf();
        boolean open = buf.readBoolean();

        // The count is clamped again on read, so a larger count still allocates and reads at most
        // 64 entries.
        int count = Math.min(MOST, buf.readVarInt());
        List<ChairGateS2C.Destination> destinations = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            // Java evaluates constructor arguments left to right, so the four reads take address,
            // dimension, distance and light years in the order write laid them down.
            destinations.add(new ChairGateS2C.Destination(
                    buf.readUtf(), buf.readUtf(), buf.readVarInt() - 1, buf.readFloat()));
        }

        return new ChairGateS2C(found, pegasus, distance, state, open, List.copyOf(destinations));
    }

    public void handle(IPayloadContext context) {
        ChairGatePanel.receive(this);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    /**
     * A gate the pilot may dial. {@code distance} may be -1, so it travels shifted by one.
     */
    public record Destination(String address, String dimension, int distance, float lightYears) { }
}

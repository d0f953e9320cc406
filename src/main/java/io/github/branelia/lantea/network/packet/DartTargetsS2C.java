package io.github.branelia.lantea.network.packet;

import java.util.function.Consumer;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * What a dart may fly to: for each target its kind, its distance in metres and whether the way
 * is obstructed, at most {@link #MOST} per packet.
 */
public record DartTargetsS2C(int dart, int[] kinds, int[] metres, boolean[] obstructed)
        implements CustomPacketPayload {

    /** A gate. */
    public static final int GATE = 0;

    /** A charger. */
    public static final int CHARGER = 1;

    /** The most targets sent in one packet. */
    public static final int MOST = 16;

    public static final Type<DartTargetsS2C> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("lantea", "dart_targets"));

    public static final StreamCodec<FriendlyByteBuf, DartTargetsS2C> STREAM_CODEC =
            StreamCodec.of((buf, packet) -> packet.write(buf), DartTargetsS2C::read);

    public void write(FriendlyByteBuf buf) {
        buf.writeVarInt(dart);
        // The count comes from metres and is capped at 16. kinds and obstructed are read at the
        // same indexes.
        int count = Math.min(MOST, metres.length);
        buf.writeVarInt(count);
        for (int i = 0; i < count; i++) {
            buf.writeVarInt(kinds[i]);
            buf.writeVarInt(metres[i]);
            buf.writeBoolean(obstructed[i]);
        }
    }

    public static DartTargetsS2C read(FriendlyByteBuf buf) {
        int dart = buf.readVarInt();
        // The count read is clamped to 16, so no array grows past 16 entries.
        int count = Math.min(buf.readVarInt(), MOST);
        int[] kinds = new int[count];
        int[] metres = new int[count];
        boolean[] obstructed = new boolean[count];
        for (int i = 0; i < count; i++) {
            kinds[i] = buf.readVarInt();
            metres[i] = buf.readVarInt();
            obstructed[i] = buf.readBoolean();
        }
        return new DartTargetsS2C(dart, kinds, metres, obstructed);
    }

    /** Where received targets are handed on; does nothing until replaced. */
    public static volatile Consumer<DartTargetsS2C> shown = offer -> { };

    public void handle(IPayloadContext context) {
        // Every received packet goes to whatever consumer is current.
        shown.accept(this);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}

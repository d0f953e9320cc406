package io.github.branelia.lantea.network.packet;

import io.github.branelia.lantea.client.LanteaClient;

import java.util.Objects;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Tells the client which stage of a wormhole trip it is in, passed on to the client's wormhole
 * travel effects.
 *
 * <p>The stage is a byte and the length a count of ticks; {@link Stage#IGNORE} is what an unknown
 * stage decodes to.
 */
public record WormholeTravelS2C(Stage stage, int ticks, boolean rerouted, boolean intergalactic) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<WormholeTravelS2C> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("lantea", "wormhole_travel"));

    public static final StreamCodec<FriendlyByteBuf, WormholeTravelS2C> STREAM_CODEC =
            StreamCodec.of((buf, p) -> p.write(buf), WormholeTravelS2C::read);

    /**
     * Cached so decoding does not copy values() on every packet.
     */
    private static final Stage[] STAGES = Stage.values();

    /** Where in the trip the traveller stands. */
    public enum Stage {

        /**
         * The constant order is the wire format. Adding or moving constants changes what older
         * peers decode, and IGNORE must stay last.
         */
        DEPART,

        ARRIVE,

        LOST,

        /** What an unknown stage decodes to. */
        IGNORE;
    }

    public WormholeTravelS2C {
        Objects.requireNonNull(stage, "stage");
    }

    /** {@link #depart(int, boolean, boolean)}, neither rerouted nor intergalactic. */
    public static WormholeTravelS2C depart(int dialTicks) {
        return depart(dialTicks, false, false);
    }

    /** {@link #depart(int, boolean, boolean)}, not intergalactic. */
    public static WormholeTravelS2C depart(int dialTicks, boolean rerouted) {
        return depart(dialTicks, rerouted, false);
    }

    /** A departure lasting the given number of ticks. */
    public static WormholeTravelS2C depart(int dialTicks, boolean rerouted, boolean intergalactic) {
        return new WormholeTravelS2C(Stage.DEPART, dialTicks, rerouted, intergalactic);
    }

    public static WormholeTravelS2C of(Stage stage) {
        // For stages with no length: zero ticks and both flags false.
        return new WormholeTravelS2C(stage, 0, false, false);
    }

    public void write(FriendlyByteBuf buf) {
        // The ordinal fits a byte: the four stages use 0 to 3.
        buf.writeByte(stage.ordinal());
        // VarInt length: 100 ticks takes one byte, 200 ticks takes two.
        buf.writeVarInt(ticks);
        buf.writeBoolean(rerouted);
        buf.writeBoolean(intergalactic);
    }

    public static WormholeTravelS2C read(FriendlyByteBuf buf) {
        // readByte is signed (-128 to 127). Any byte outside 0 to 2 decodes as IGNORE, including
        // IGNORE's own ordinal of 3 and -1.
        int ordinal = buf.readByte();
        Stage stage = ordinal >= 0 && ordinal < Stage.IGNORE.ordinal() ? STAGES[ordinal] : Stage.IGNORE;
        // The reads are done in the same order write used.
        int ticks = buf.readVarInt();
        boolean rerouted = buf.readBoolean();
        return new WormholeTravelS2C(stage, ticks, rerouted, buf.readBoolean());
    }

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public void handle(IPayloadContext ctx) {
        // All four values reach the client's travel effects unchanged. An IGNORE stage is passed
        // on as is.
        LanteaClient.wormholeTravel(stage, ticks, rerouted, intergalactic);
    }
}

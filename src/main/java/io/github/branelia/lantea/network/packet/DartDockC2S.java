package io.github.branelia.lantea.network.packet;

import io.github.branelia.lantea.dart.DartDocking;
import io.github.branelia.lantea.dart.WraithDart;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * The pilot of a dart asking to dock ({@link #ASK}), dropping the current course
 * ({@link #OVER}), or choosing a target by its index.
 */
public record DartDockC2S(int what) implements CustomPacketPayload {

    public static final Type<DartDockC2S> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("lantea", "dart_dock"));

    /**
     * what is shifted by two, so OVER and ASK travel as 0 and 1 and each take one byte instead of
     * five. Reading undoes the shift.
     */
    public static final StreamCodec<FriendlyByteBuf, DartDockC2S> STREAM_CODEC = StreamCodec.of(
            (buf, packet) -> buf.writeVarInt(packet.what() + 2),
            buf -> new DartDockC2S(buf.readVarInt() - 2)
    );

    /** Ask to dock. */
    public static final int ASK = -1;

    /** Drop the current course, so that the dart answers to the pilot again. */
    public static final int OVER = -2;

    public void handle(IPayloadContext context) {
        ServerPlayer player = (ServerPlayer) context.player();
        // Only the dart's controlling passenger may dock or steer it. Other riders are ignored.
        if (player == null || !(player.getVehicle() instanceof WraithDart dart)
                || dart.getControllingPassenger() != player) {
            return;
        }

        if (what == ASK) {
            DartDocking.dock(player, dart);
        } else if (what == OVER) {
            // A null course hands steering back to the pilot.
            dart.steerTo(null);
        } else if (what >= 0) {
            DartDocking.choose(player, dart, what);
        }
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}

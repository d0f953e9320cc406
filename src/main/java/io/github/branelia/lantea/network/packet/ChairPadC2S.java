package io.github.branelia.lantea.network.packet;

import io.github.branelia.lantea.blockentity.ControlChairBlockEntity;
import io.github.branelia.lantea.entity.ControlChairSeat;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * A launch pad chosen from the control chair; the seated player's chair takes it only if it
 * sees the pad.
 */
public record ChairPadC2S(BlockPos pad) implements CustomPacketPayload {

    public static final Type<ChairPadC2S> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("lantea", "chair_pad"));

    public static final StreamCodec<FriendlyByteBuf, ChairPadC2S> STREAM_CODEC = StreamCodec.of(
            (buf, packet) -> buf.writeBlockPos(packet.pad()),
            buf -> new ChairPadC2S(buf.readBlockPos())
    );

    public void handle(IPayloadContext context) {
        ServerPlayer player = (ServerPlayer) context.player();
        // Only a player seated in a control chair may choose a pad. Any other sender is ignored
        // without a reply.
        if (player == null || !(player.getVehicle() instanceof ControlChairSeat seat)) {
            return;
        }

        // A seat with no chair yields null, and then nothing is chosen.
        ControlChairBlockEntity chair = seat.chair().orElse(null);

        // The chair decides whether the pad is one it may choose.
        if (chair != null && chair.sees(pad)) {
            // The pad is chosen only after the chair reports that it sees it, so a position the
            // chair does not see changes nothing.
            chair.chooseLaunchPad(pad);
        }
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}

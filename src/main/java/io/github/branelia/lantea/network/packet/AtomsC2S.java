/*
 * Carries a seated player's atom projection choice to the server, where it goes to the control
 * chair behind the player's seat. The encoder and decoder use the same order: the open flag, then
 * level and element as VarInts.
 */
package io.github.branelia.lantea.network.packet;

import io.github.branelia.lantea.entity.ControlChairSeat;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Sent by a player seated in a control chair: whether the atom projection is
 * {@code open}, and the {@code level} and {@code element} to show. Client-to-server only.
 */
public record AtomsC2S(boolean open, int level, int element)
    implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<AtomsC2S> TYPE =
        new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("lantea", "atoms"));

    public static final StreamCodec<FriendlyByteBuf, AtomsC2S> STREAM_CODEC =
        StreamCodec.of((buf, message) -> message.write(buf), AtomsC2S::read);

    public void write(FriendlyByteBuf buffer) {
        buffer.writeBoolean(open);
        buffer.writeVarInt(level);
        buffer.writeVarInt(element);
    }

    public static AtomsC2S read(FriendlyByteBuf buffer) {
        return new AtomsC2S(buffer.readBoolean(), buffer.readVarInt(), buffer.readVarInt());
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public void handle(IPayloadContext context) {
        // A null player passes this cast and is caught by the check below. The request is dropped
        // unless the player rides a ControlChairSeat.
        ServerPlayer player = (ServerPlayer) context.player();
        if (player != null
                && player.getVehicle() instanceof ControlChairSeat seat) {
            // chair() returns an Optional, so a seat with no chair drops the request without any
            // message. Level and element are passed on exactly as received.
            seat.chair().ifPresent(chair ->
                chair.projectAtoms(player, open, level, element));
        }
    }
}

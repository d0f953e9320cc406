/*
 * Lets a player in a control chair rename a drone launch pad from the client. The codec caps the
 * name at MOST_READ characters when writing and when reading. On the server, handle makes a fixed
 * chain of checks: the sender rides a ControlChairSeat, that seat has a chair, the chair sees the
 * pad position, and a launch pad block entity stands there. If any check fails, the packet is
 * dropped without a reply.
 */
package io.github.branelia.lantea.network.packet;

import io.github.branelia.lantea.blockentity.ControlChairBlockEntity;
import io.github.branelia.lantea.blockentity.DroneLaunchPadBlockEntity;
import io.github.branelia.lantea.core.chair.LaunchPads;
import io.github.branelia.lantea.entity.ControlChairSeat;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Renames a drone launch pad that the sender's control chair can see; a blank name clears it.
 */
public record PadNameC2S(BlockPos pad, String name) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<PadNameC2S> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("lantea", "pad_name"));

    /**
     * Both writeUtf and readUtf refuse strings longer than this, so an oversized name fails to
     * encode or decode.
     */
    private static final int MOST_READ = 64;

    public static final StreamCodec<FriendlyByteBuf, PadNameC2S> STREAM_CODEC =
            StreamCodec.of((buf, p) -> {
                buf.writeBlockPos(p.pad);
                buf.writeUtf(p.name, MOST_READ);
            }, buf -> new PadNameC2S(buf.readBlockPos(), buf.readUtf(MOST_READ)));

    public void handle(IPayloadContext ctx) {
        ServerPlayer player = (ServerPlayer) ctx.player();
        if (player == null || !(player.getVehicle() instanceof ControlChairSeat seat)) return;
        // A seat with no chair yields null, which the next check treats as a rejection.
        ControlChairBlockEntity chair = seat.chair().orElse(null);
        if (chair == null || !chair.sees(pad)) return;
        // From here on, pad is the block entity pattern variable, which shadows the record's
        // BlockPos; getBlockEntity still receives the position.
        if (!(player.level().getBlockEntity(pad) instanceof DroneLaunchPadBlockEntity pad)) return;

        String clean = LaunchPads.tidyName(name);
        // If tidyName returns an empty string, null is passed, so the pad's name is cleared
        // instead of set.
        pad.name(clean.isEmpty() ? null : Component.literal(clean));
    }

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}

/*
 * Sends the client's view of a camera entity to the server: its field of view and aspect ratio.
 * The camera is named by entity id, and on arrival Sight.viewOf receives these values along with
 * the sending player.
 */
package io.github.branelia.lantea.network.packet;

import io.github.branelia.lantea.server.pxy887.Sight;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * A player's view of the {@code camera} entity: field of view and aspect ratio, handed to
 * {@link Sight} on the server.
 */
public record CameraViewC2S(int camera, float fov, float aspect) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<CameraViewC2S> TYPE =
        new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("lantea", "camera_view"));

    public static final StreamCodec<FriendlyByteBuf, CameraViewC2S> STREAM_CODEC =
        StreamCodec.of((buf, message) -> message.write(buf), CameraViewC2S::read);

    public void write(FriendlyByteBuf buffer) {
        // The id goes first as a VarInt, then fov and aspect as floats; read must take them in the
        // same order.
        buffer.writeVarInt(camera);
        buffer.writeFloat(fov);
        buffer.writeFloat(aspect);
    }

    public static CameraViewC2S read(FriendlyByteBuf buffer) {
        return new CameraViewC2S(buffer.readVarInt(), buffer.readFloat(), buffer.readFloat());
    }

    public void handle(IPayloadContext context) {
        // A null player, or one that is not a ServerPlayer, fails this pattern and the packet is
        // dropped. Otherwise fov and aspect reach Sight exactly as sent.
        if (context.player() instanceof ServerPlayer player) {
            Sight.viewOf(player, camera, fov, aspect);
        }
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}

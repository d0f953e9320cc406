package io.github.branelia.lantea.network.packet;

import io.github.branelia.lantea.core.jumper.JumperScorch;
import io.github.branelia.lantea.jumper.PuddleJumper;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Server → trackers: a bolt scorched a jumper: the jumper's entity id, where it struck and the
 * bolt's way, both in hull space, and the seed of the mark's look.
 */
public record JumperScorchS2C(int jumper, float x, float y, float z, float dirX, float dirY, float dirZ, int seed)
        implements CustomPacketPayload {

    public static final Type<JumperScorchS2C> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("lantea", "jumper_scorch"));

    public static final StreamCodec<FriendlyByteBuf, JumperScorchS2C> STREAM_CODEC = StreamCodec.of(
            (buf, p) -> {
                buf.writeVarInt(p.jumper);
                buf.writeFloat(p.x);
                buf.writeFloat(p.y);
                buf.writeFloat(p.z);
                buf.writeFloat(p.dirX);
                buf.writeFloat(p.dirY);
                buf.writeFloat(p.dirZ);
                buf.writeInt(p.seed);
            },
            buf -> new JumperScorchS2C(buf.readVarInt(), buf.readFloat(), buf.readFloat(), buf.readFloat(),
                    buf.readFloat(), buf.readFloat(), buf.readFloat(), buf.readInt()));

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public void handle(IPayloadContext context) {
        Player player = context.player();
        // The mark is dated by the client's clock, which is what it fades against.
        if (player != null && player.level().getEntity(jumper) instanceof PuddleJumper struck) {
            struck.scorched(new JumperScorch(x, y, z, dirX, dirY, dirZ, seed, player.level().getGameTime()));
        }
    }
}

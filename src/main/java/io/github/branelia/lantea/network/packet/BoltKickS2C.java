/*
 * Tells a client that a bolt struck a craft and replays the kick there. The server builds the
 * packet from a BoltKnock.Kick, narrowing its six components to floats. The client looks up the
 * craft by entity id in the player's level. If that entity is a Flown, the client rebuilds a Kick
 * and hands it to boltKicked.
 */
package io.github.branelia.lantea.network.packet;

import io.github.branelia.lantea.core.jumper.BoltKnock;
import io.github.branelia.lantea.jumper.Flown;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Tells a client that a bolt struck a craft: the craft's entity id and the kick to apply
 * to it.
 */
public record BoltKickS2C(int craft, float pushX, float pushY, float pushZ, float spin, float roll, float nose)
        implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<BoltKickS2C> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("lantea", "bolt_kick"));

    public static final StreamCodec<FriendlyByteBuf, BoltKickS2C> STREAM_CODEC = StreamCodec.of(
            (buf, p) -> {
                // Seven fields go out: the entity id as a VarInt, then six floats in the order
                // push X, Y, Z, spin, roll, nose. The decoder below reads them in the same order,
                // so the two lambdas must change together.
                buf.writeVarInt(p.craft);
                buf.writeFloat(p.pushX);
                buf.writeFloat(p.pushY);
                buf.writeFloat(p.pushZ);
                buf.writeFloat(p.spin);
                buf.writeFloat(p.roll);
                buf.writeFloat(p.nose);
            },
            buf -> new BoltKickS2C(buf.readVarInt(), buf.readFloat(), buf.readFloat(), buf.readFloat(),
                    buf.readFloat(), buf.readFloat(), buf.readFloat()));

    public BoltKickS2C(int craft, BoltKnock.Kick kick) {
        // Narrowing from double to float loses precision, so the client sees a rounded kick. A
        // component beyond float range becomes infinity.
        this(craft, (float) kick.pushX(), (float) kick.pushY(), (float) kick.pushZ(),
                (float) kick.spin(), (float) kick.roll(), (float) kick.nose());
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public void handle(IPayloadContext context) {
        Player player = context.player();
        // An id the client does not know, or an entity that is not a Flown, is ignored.
        if (player != null && player.level().getEntity(craft) instanceof Flown struck) {
            struck.boltKicked(new BoltKnock.Kick(pushX, pushY, pushZ, spin, roll, nose));
        }
    }
}

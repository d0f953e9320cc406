/*
 * Tells the client that the player tried to use something needing a gene they lack, identified by
 * one of four small int constants. The client reacts through LanteaClient.noGene. Callers use
 * tell, which skips players whose connection lacks this channel.
 */
package io.github.branelia.lantea.network.packet;

import io.github.branelia.lantea.client.LanteaClient;
import io.github.branelia.lantea.network.LanteaNetwork;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Server → client: the player reached something that needs the gene they lack. */
public record NoGeneS2C(int what) implements CustomPacketPayload {

    /** What was reached. */
    public static final int CHAIR = 0;
    public static final int JUMPER = 1;
    public static final int REMOTE = 2;
    public static final int LIGHT = 3;

    public static final Type<NoGeneS2C> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("lantea", "no_gene"));

    public static final StreamCodec<FriendlyByteBuf, NoGeneS2C> STREAM_CODEC =
            StreamCodec.of((buf, p) -> p.write(buf), NoGeneS2C::read);

    /** Sends only if the client is connected and has this channel. */
    public static void tell(ServerPlayer player, int what) {
        // The checks run in order so each dereference is guarded. No connection, no network
        // channel, or a client that never registered this payload type each mean nothing is sent.
        if (player.connection == null
                || player.connection.getConnection().channel() == null
                || !player.connection.hasChannel(TYPE)) return;
        LanteaNetwork.sendTo(player, new NoGeneS2C(what));
    }

    public void write(FriendlyByteBuf buf) {
        // Sent as a single byte, so values outside -128..127 do not round-trip; the four constants
        // fit.
        buf.writeByte(what);
    }

    public static NoGeneS2C read(FriendlyByteBuf buf) {
        return new NoGeneS2C(buf.readByte());
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public void handle(IPayloadContext ctx) {
        LanteaClient.noGene(what);
    }
}

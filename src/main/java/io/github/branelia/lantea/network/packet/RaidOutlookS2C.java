/*
 * Sends the client the raid outlook, encoded as the ordinal of a RaidOutlook constant. The codec
 * writes and reads that int as a varint, and handle maps it back with RaidOutlook.of. The result
 * goes to NecklaceTooltip.set.
 */
package io.github.branelia.lantea.network.packet;

import io.github.branelia.lantea.client.NecklaceTooltip;
import io.github.branelia.lantea.core.wraith.RaidOutlook;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Server → client: the raid outlook, as the ordinal of {@link RaidOutlook}. */
public record RaidOutlookS2C(int outlook) implements CustomPacketPayload {

    public static final Type<RaidOutlookS2C> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("lantea", "raid_outlook"));

    /**
     * A varint stores small ordinals in one byte. Ordinals follow the order in which the enum's
     * constants are declared, so the server and client need the same RaidOutlook declaration
     * order, or the tooltip shows a different outlook.
     */
    public static final StreamCodec<FriendlyByteBuf, RaidOutlookS2C> STREAM_CODEC = StreamCodec.of(
            (buf, p) -> { buf.writeVarInt(p.outlook); },
            buf -> new RaidOutlookS2C(buf.readVarInt()));

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    /**
     * The decoded number goes straight to RaidOutlook.of without a range check here.
     */
    public void handle(IPayloadContext context) {
        NecklaceTooltip.set(RaidOutlook.of(outlook));
    }
}

/*
 * Ships a list of life signs to the client, which passes it to LanteaClient.lifeSigns; the writer
 * and the reader both stop at 256 entries.
 */
package io.github.branelia.lantea.network.packet;

import io.github.branelia.lantea.client.LanteaClient;
import io.github.branelia.lantea.core.lifesigns.LifeSigns;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Server → client: the life signs to show. */
public record LifeSignsS2C(List<LifeSigns.Sign> signs) implements CustomPacketPayload {

    public static final Type<LifeSignsS2C> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("lantea", "life_signs"));

    public static final StreamCodec<FriendlyByteBuf, LifeSignsS2C> STREAM_CODEC =
            StreamCodec.of((buf, p) -> p.write(buf), LifeSignsS2C::read);

    public LifeSignsS2C {
        // Unmodifiable copy; List.copyOf also rejects null elements.
        signs = List.copyOf(signs);
    }

    public void write(FriendlyByteBuf buf) {
        // the reader stops at 256, so never send more
        int n = Math.min(signs.size(), 256);
        buf.writeVarInt(n);
        // Each sign is a varint id, one byte for the kind's ordinal, two shorts for x and z, then
        // one byte for y, and read must use the same order.
        for (var s : signs.subList(0, n)) {
            buf.writeVarInt(s.id());
            buf.writeByte(s.kind().ordinal());
            buf.writeShort(s.x());
            buf.writeShort(s.z());
            // writeByte and writeShort keep only the low 8 and 16 bits, so y reads back in
            // -128..127 and x and z in -32768..32767.
            buf.writeByte(s.y());
        }
    }

    public static LifeSignsS2C read(FriendlyByteBuf buf) {
        // A negative count gives an empty list because the loop never runs.
        int n = Math.min(buf.readVarInt(), 256);
        List<LifeSigns.Sign> signs = new ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            signs.add(new LifeSigns.Sign(
                    buf.readVarInt(),
                    LifeSigns.Kind.of(buf.readByte()),
                    buf.readShort(),
                    buf.readShort(),
                    buf.readByte()));
        }
        return new LifeSignsS2C(signs);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public void handle(IPayloadContext ctx) {
        LanteaClient.lifeSigns(signs);
    }
}

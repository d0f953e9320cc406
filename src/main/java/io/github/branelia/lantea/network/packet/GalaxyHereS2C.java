/*
 * Sends a name-to-code map of galaxies to the client, which stores it through GalaxyHere.set; at
 * most 16 entries travel each way.
 */
package io.github.branelia.lantea.network.packet;

import io.github.branelia.lantea.client.GalaxyHere;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Server → client: galaxy codes by name (cap {@link #MOST}). */
public record GalaxyHereS2C(Map<String, Integer> codes) implements CustomPacketPayload {

    public static final Type<GalaxyHereS2C> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("lantea", "galaxy_here"));

    public static final StreamCodec<FriendlyByteBuf, GalaxyHereS2C> STREAM_CODEC =
            StreamCodec.of((buf, p) -> p.write(buf), GalaxyHereS2C::read);

    /** Most galaxy codes carried at once. */
    private static final int MOST = 16;

    public GalaxyHereS2C {
        // Copied so the record holds an unmodifiable map; Map.copyOf also rejects null keys or
        // values.
        codes = Map.copyOf(codes);
    }

    public void write(FriendlyByteBuf buf) {
        int n = Math.min(MOST, codes.size());
        buf.writeVarInt(n);
        // Map.copyOf gives no fixed iteration order, so when more than 16 entries exist, which of
        // them are sent is not fixed here.
        codes.entrySet().stream().limit(n).forEach(e -> {
            buf.writeUtf(e.getKey());
            buf.writeVarInt(e.getValue());
        });
    }

    public static GalaxyHereS2C read(FriendlyByteBuf buf) {
        // The count is capped at 16 on read too. A negative count makes the loop run zero times
        // and gives an empty map, and duplicate names keep the last code read.
        int n = Math.min(MOST, buf.readVarInt());
        Map<String, Integer> codes = new HashMap<>();
        for (int i = 0; i < n; i++) codes.put(buf.readUtf(), buf.readVarInt());
        return new GalaxyHereS2C(codes);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public void handle(IPayloadContext ctx) {
        GalaxyHere.set(codes);
    }
}

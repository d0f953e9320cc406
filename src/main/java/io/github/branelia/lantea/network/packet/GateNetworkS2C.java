package io.github.branelia.lantea.network.packet;

import io.github.branelia.lantea.client.GateNetworkView;
import io.github.branelia.lantea.core.energy.FeedKind;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Server → client: a snapshot of the gate network. The gate list is capped; anything beyond it
 *  is reported as a count, not sent. Alongside the gates it carries the named worlds and their stars. */
public record GateNetworkS2C(List<Gate> gates, int more, List<World> worlds)
        implements CustomPacketPayload {

    public static final Type<GateNetworkS2C> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("lantea", "gate_network"));

    public static final StreamCodec<FriendlyByteBuf, GateNetworkS2C> STREAM_CODEC =
            StreamCodec.of((buf, p) -> p.write(buf), GateNetworkS2C::read);

    /** How many gates the packet carries; the rest arrive as a count. */
    public static final int MOST = 64;
    /** How many world identities the packet carries with it. */
    public static final int MOST_WORLDS = 32;

    public void write(FriendlyByteBuf buf) {
        int n = Math.min(MOST, gates.size());
        buf.writeVarInt(n);
        for (int i = 0; i < n; i++) {
            Gate g = gates.get(i);
            buf.writeUtf(g.address());
            buf.writeUtf(g.dimension());
            buf.writeVarInt(g.distance() + 1); // -1 sends as 0
            buf.writeUtf(g.state());
            buf.writeUtf(g.remote());
            buf.writeUtf(g.remoteDimension());
            buf.writeBoolean(g.outgoing());
            buf.writeVarInt(g.power().ordinal());
            buf.writeVarLong(g.stored());
            buf.writeVarLong(g.capacity());
        }
        buf.writeVarInt(more + Math.max(0, gates.size() - n));
        int nw = Math.min(MOST_WORLDS, worlds.size());
        buf.writeVarInt(nw);
        for (World w : worlds.subList(0, nw)) {
            buf.writeUtf(w.name());
            buf.writeUtf(w.dimension());
            buf.writeUtf(w.star());
        }
    }

    public static GateNetworkS2C read(FriendlyByteBuf buf) {
        int n = Math.min(MOST, buf.readVarInt());
        List<Gate> gates = new ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            gates.add(new Gate(
                    buf.readUtf(64),
                    buf.readUtf(),
                    buf.readVarInt() - 1,
                    buf.readUtf(64),
                    buf.readUtf(64),
                    buf.readUtf(),
                    buf.readBoolean(),
                    FeedKind.of(buf.readVarInt()),
                    buf.readVarLong(),
                    buf.readVarLong()));
        }
        int more = buf.readVarInt();
        int nw = Math.min(MOST_WORLDS, buf.readVarInt());
        List<World> worlds = new ArrayList<>(nw);
        for (int i = 0; i < nw; i++) {
            worlds.add(new World(buf.readUtf(), buf.readUtf(), buf.readUtf(64)));
        }
        return new GateNetworkS2C(List.copyOf(gates), more, List.copyOf(worlds));
    }

    public void handle(IPayloadContext ctx) {
        GateNetworkView.receive(this);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    /** One gate in the network, with its connection and power state. */
    public record Gate(
            String address,
            String dimension,
            int distance,
            String state,
            String remote,
            String remoteDimension,
            boolean outgoing,
            FeedKind power,
            long stored,
            long capacity) {}

    /** A world's name, dimension and star. */
    public record World(String name, String dimension, String star) {}
}

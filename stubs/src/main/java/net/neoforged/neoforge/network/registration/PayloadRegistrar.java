// Part of the stand-in for the NeoForge loader.
package net.neoforged.neoforge.network.registration;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

/** Registers payload types, their codecs and handlers, under one protocol version. */
public class PayloadRegistrar {
    private final String version;
    /**
     * The optional flag and the thread are copied by the builders below but never read. NeoForge
     * runs MAIN handlers on the main thread, while here a handler runs at once on the thread that
     * sent the payload.
     */
    private final boolean optional;
    private final HandlerThread thread;

    public PayloadRegistrar(String version) { this(version, false, HandlerThread.MAIN); }

    private PayloadRegistrar(String version, boolean optional, HandlerThread thread) { this.version = version; this.optional = optional; this.thread = thread; }

    public <T extends CustomPacketPayload> PayloadRegistrar playToClient(CustomPacketPayload.Type<T> type, StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        NetworkRegistry.register(PacketFlow.CLIENTBOUND, type, codec, handler, version);
        return this;
    }

    public <T extends CustomPacketPayload> PayloadRegistrar playToClient(CustomPacketPayload.Type<T> type, StreamCodec<? super RegistryFriendlyByteBuf, T> codec) {
        return playToClient(type, codec, (payload, context) -> {});
    }

    public <T extends CustomPacketPayload> PayloadRegistrar playToServer(CustomPacketPayload.Type<T> type, StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        NetworkRegistry.register(PacketFlow.SERVERBOUND, type, codec, handler, version);
        return this;
    }

    public <T extends CustomPacketPayload> PayloadRegistrar playBidirectional(CustomPacketPayload.Type<T> type, StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        playToClient(type, codec, handler);
        return playToServer(type, codec, handler);
    }

    /**
     * NeoForge registers common payloads for both the configuration and play phases. This stub has
     * no phases, so each of these only forwards to its play counterpart.
     */
    public <T extends CustomPacketPayload> PayloadRegistrar commonToClient(CustomPacketPayload.Type<T> type, StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler) { return playToClient(type, codec, handler); }
    public <T extends CustomPacketPayload> PayloadRegistrar commonToServer(CustomPacketPayload.Type<T> type, StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler) { return playToServer(type, codec, handler); }
    public <T extends CustomPacketPayload> PayloadRegistrar commonBidirectional(CustomPacketPayload.Type<T> type, StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler) { return playBidirectional(type, codec, handler); }

    public PayloadRegistrar executesOn(HandlerThread thread) { return new PayloadRegistrar(version, optional, thread); }
    public PayloadRegistrar versioned(String version) { return new PayloadRegistrar(version, optional, thread); }
    public PayloadRegistrar optional() { return new PayloadRegistrar(version, true, thread); }
}

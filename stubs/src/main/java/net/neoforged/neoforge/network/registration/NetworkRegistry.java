// Part of the stand-in for the NeoForge loader.
package net.neoforged.neoforge.network.registration;

import io.netty.buffer.Unpooled;
import net.minecraft.client.Minecraft;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.Connection;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.connection.ConnectionType;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.function.Supplier;
import javax.annotation.Nullable;

/**
 * The payloads registered for each direction. A payload sent is written with its stream codec, read back,
 * and handed to the handler registered for the receiving side, in the same process: the client side is the
 * client running here, playing as the integrated server's player of the same id.
 */
public class NetworkRegistry {
    private record Registration<T extends CustomPacketPayload>(CustomPacketPayload.Type<T> type, StreamCodec<? super RegistryFriendlyByteBuf, T> codec,
                                                               IPayloadHandler<T> handler, String version) {}

    private static final Map<ResourceLocation, Registration<?>> TO_CLIENT = new ConcurrentHashMap<>();
    private static final Map<ResourceLocation, Registration<?>> TO_SERVER = new ConcurrentHashMap<>();
    /** The local player of a client in this process, if any. */
    private static volatile Supplier<Player> clientPlayer = NetworkRegistry::localPlayer;
    /** The server player that the local client plays as, if any. */
    private static volatile Supplier<ServerPlayer> clientServerPlayer = NetworkRegistry::localServerPlayer;

    private NetworkRegistry() {}

    static <T extends CustomPacketPayload> void register(PacketFlow flow, CustomPacketPayload.Type<T> type, StreamCodec<? super RegistryFriendlyByteBuf, T> codec,
                                                         IPayloadHandler<T> handler, String version) {
        Map<ResourceLocation, Registration<?>> map = flow == PacketFlow.CLIENTBOUND ? TO_CLIENT : TO_SERVER;
        if (map.putIfAbsent(type.id(), new Registration<>(type, codec, handler, version)) != null)
            throw new IllegalStateException("Payload " + type.id() + " is already registered for " + flow);
    }

    /** The player of the client running in this process, once it has joined a level. */
    @Nullable private static Player localPlayer() {
        Minecraft minecraft = Minecraft.getInstance();
        return minecraft == null ? null : minecraft.player;
    }

    /** The player of the integrated server that has the local player's id. */
    @Nullable private static ServerPlayer localServerPlayer() {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft == null || minecraft.player == null || minecraft.getSingleplayerServer() == null) return null;
        return minecraft.getSingleplayerServer().getPlayerList().getPlayer(minecraft.player.getUUID());
    }

    /** Links the client of this process otherwise: its local player and the server player it plays as. */
    public static void setClient(Supplier<Player> localPlayer, Supplier<ServerPlayer> serverPlayer) {
        clientPlayer = localPlayer;
        clientServerPlayer = serverPlayer;
    }

    /** Links the client of this process again as it joined: its local player and the server player of the same id. */
    public static void linkLocalClient() {
        setClient(NetworkRegistry::localPlayer, NetworkRegistry::localServerPlayer);
    }

    public static boolean hasClientbound(ResourceLocation id) { return TO_CLIENT.containsKey(id); }
    public static boolean hasServerbound(ResourceLocation id) { return TO_SERVER.containsKey(id); }

    public static void clear() {
        TO_CLIENT.clear();
        TO_SERVER.clear();
    }

    /** Sends a payload to a player's client: handled there when that player is the local client's. */
    public static void sendToClient(ServerPlayer target, CustomPacketPayload payload) {
        CustomPacketPayload read = roundTrip(TO_CLIENT, payload, target.server.registryAccess());
        ServerPlayer linked = clientServerPlayer.get();
        Player local = clientPlayer.get();
        if (local != null && linked != null && linked.getUUID().equals(target.getUUID()))
            handle(TO_CLIENT, read, new Context(local, PacketFlow.CLIENTBOUND, target.connection == null ? null : target.connection.getConnection()));
    }

    /** Sends a payload from the local client to the server, handled there as from the client's player. */
    public static void sendToServer(CustomPacketPayload payload) {
        ServerPlayer sender = clientServerPlayer.get();
        CustomPacketPayload read = roundTrip(TO_SERVER, payload, sender == null ? null : sender.server.registryAccess());
        if (sender != null) handle(TO_SERVER, read, new Context(sender, PacketFlow.SERVERBOUND, sender.connection == null ? null : sender.connection.getConnection()));
    }

    @SuppressWarnings("unchecked")
    private static <T extends CustomPacketPayload> T roundTrip(Map<ResourceLocation, Registration<?>> map, T payload, @Nullable RegistryAccess registries) {
        Registration<T> registration = (Registration<T>) map.get(payload.type().id());
        if (registration == null)
            throw new UnsupportedOperationException("Payload " + payload.type().id() + " is not registered to be sent " + (map == TO_CLIENT ? "to the client" : "to the server"));
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.buffer(), registries, ConnectionType.NEOFORGE);
        try {
            registration.codec().encode(buf, payload);
            T read = registration.codec().decode(buf);
            if (buf.isReadable()) throw new IllegalStateException("Payload " + payload.type().id() + " left " + buf.readableBytes() + " bytes unread");
            return read;
        } finally {
            buf.release();
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends CustomPacketPayload> void handle(Map<ResourceLocation, Registration<?>> map, T payload, IPayloadContext context) {
        Registration<T> registration = (Registration<T>) map.get(payload.type().id());
        registration.handler().handle(payload, context);
    }

    private record Context(Player player, PacketFlow flow, @Nullable Connection connection) implements IPayloadContext {
        @Override public void reply(CustomPacketPayload payload) {
            if (flow == PacketFlow.SERVERBOUND) sendToClient((ServerPlayer) player, payload);
            else sendToServer(payload);
        }

        @Override public void disconnect(Component reason) { if (connection != null) connection.disconnect(reason); }

        @Override public CompletableFuture<Void> enqueueWork(Runnable task) {
            try {
                task.run();
                return CompletableFuture.completedFuture(null);
            } catch (RuntimeException e) {
                return CompletableFuture.failedFuture(e);
            }
        }

        @Override public <T> CompletableFuture<T> enqueueWork(Supplier<T> task) {
            try {
                return CompletableFuture.completedFuture(task.get());
            } catch (RuntimeException e) {
                return CompletableFuture.failedFuture(e);
            }
        }
    }
}

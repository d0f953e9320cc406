// Part of the stand-in for the game.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;
import net.minecraft.core.RegistryAccess;
import net.neoforged.neoforge.network.connection.ConnectionType;

import java.util.function.Function;

/** A buffer that also knows the registries of the game it travels in. */
public class RegistryFriendlyByteBuf extends FriendlyByteBuf {
    private final RegistryAccess registryAccess;
    private final ConnectionType connectionType;

    public RegistryFriendlyByteBuf(ByteBuf source, RegistryAccess registryAccess, ConnectionType connectionType) {
        super(source);
        this.registryAccess = registryAccess;
        this.connectionType = connectionType;
    }

    public RegistryFriendlyByteBuf(ByteBuf source, RegistryAccess registryAccess) { this(source, registryAccess, ConnectionType.NEOFORGE); }

    public RegistryAccess registryAccess() { return registryAccess; }
    public ConnectionType getConnectionType() { return connectionType; }

    public static Function<ByteBuf, RegistryFriendlyByteBuf> decorator(RegistryAccess registryAccess, ConnectionType connectionType) {
        return buf -> new RegistryFriendlyByteBuf(buf, registryAccess, connectionType);
    }

    public static Function<ByteBuf, RegistryFriendlyByteBuf> decorator(RegistryAccess registryAccess) { return decorator(registryAccess, ConnectionType.NEOFORGE); }
}

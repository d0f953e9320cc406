// Part of the stand-in for the game.
package net.minecraft.network.protocol.game;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.Packet;
import net.minecraft.server.level.ServerPlayer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.List;
import java.util.UUID;
import javax.annotation.Nullable;

/** Changes to the player list the clients show: the actions named, for each entry. */
public class ClientboundPlayerInfoUpdatePacket implements Packet<ClientGamePacketListener> {
    public static final StreamCodec<RegistryFriendlyByteBuf, ClientboundPlayerInfoUpdatePacket> STREAM_CODEC = StreamCodec.ofMember(ClientboundPlayerInfoUpdatePacket::write, ClientboundPlayerInfoUpdatePacket::new);

    private final EnumSet<Action> actions;
    private final List<Entry> entries;

    public ClientboundPlayerInfoUpdatePacket(EnumSet<Action> actions, Collection<ServerPlayer> players) {
        this.actions = actions;
        this.entries = players.stream().map(Entry::new).toList();
    }

    public ClientboundPlayerInfoUpdatePacket(Action action, ServerPlayer player) { this(EnumSet.of(action), List.of(player)); }

    /** The players as a client first learns of them: added, with their game mode, listed, their latency and display name. */
    public static ClientboundPlayerInfoUpdatePacket createPlayerInitializing(Collection<ServerPlayer> players) {
        return new ClientboundPlayerInfoUpdatePacket(EnumSet.of(Action.ADD_PLAYER, Action.INITIALIZE_CHAT, Action.UPDATE_GAME_MODE,
                Action.UPDATE_LISTED, Action.UPDATE_LATENCY, Action.UPDATE_DISPLAY_NAME), players);
    }

    private ClientboundPlayerInfoUpdatePacket(RegistryFriendlyByteBuf buf) {
        this.actions = buf.readEnumSet(Action.class);
        int count = buf.readVarInt();
        List<Entry> read = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            UUID id = buf.readUUID();
            String name = null;
            boolean listed = false;
            int latency = 0, gameMode = 0;
            Component displayName = null;
            for (Action action : actions) {
                switch (action) {
                    // The game reads the profile's properties after the name, but this stub reads
                    // only their count and does nothing with it.
                    case ADD_PLAYER -> { name = buf.readUtf(16); buf.readVarInt(); }
                    case INITIALIZE_CHAT -> buf.readBoolean();
                    case UPDATE_GAME_MODE -> gameMode = buf.readVarInt();
                    case UPDATE_LISTED -> listed = buf.readBoolean();
                    case UPDATE_LATENCY -> latency = buf.readVarInt();
                    case UPDATE_DISPLAY_NAME -> displayName = buf.readNullable(b -> b.readComponent());
                }
            }
            read.add(new Entry(id, name, listed, latency, gameMode, displayName));
        }
        this.entries = read;
    }

    private void write(RegistryFriendlyByteBuf buf) {
        buf.writeEnumSet(actions, Action.class);
        buf.writeVarInt(entries.size());
        for (Entry entry : entries) {
            buf.writeUUID(entry.profileId());
            for (Action action : actions) {
                switch (action) {
                    case ADD_PLAYER -> { buf.writeUtf(entry.name() == null ? "" : entry.name(), 16); buf.writeVarInt(0); }
                    // The game writes the player's chat session here when there is one, but this
                    // stub always writes false, so no session is ever sent.
                    case INITIALIZE_CHAT -> buf.writeBoolean(false);
                    case UPDATE_GAME_MODE -> buf.writeVarInt(entry.gameModeId());
                    case UPDATE_LISTED -> buf.writeBoolean(entry.listed());
                    case UPDATE_LATENCY -> buf.writeVarInt(entry.latency());
                    case UPDATE_DISPLAY_NAME -> buf.writeNullable(entry.displayName(), (b, c) -> b.writeComponent(c));
                }
            }
        }
    }

    public EnumSet<Action> actions() { return actions; }
    public List<Entry> entries() { return entries; }

    @Override public void handle(ClientGamePacketListener listener) { listener.handlePlayerInfoUpdate(this); }

    public enum Action { ADD_PLAYER, INITIALIZE_CHAT, UPDATE_GAME_MODE, UPDATE_LISTED, UPDATE_LATENCY, UPDATE_DISPLAY_NAME }

    public record Entry(UUID profileId, @Nullable String name, boolean listed, int latency, int gameModeId, @Nullable Component displayName) {
        /**
         * This stub always lists a new entry, with latency 0, game mode id 0 and no display name,
         * while the game takes these values from the player.
         */
        Entry(ServerPlayer player) { this(player.getUUID(), player.getGameProfile().getName(), true, 0, 0, null); }
    }
}

// Part of the stand-in for the game.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.lighting.LevelLightEngine;

import java.util.BitSet;

/** The light of some sections of a chunk, for the clients that see it. */
public class ClientboundLightUpdatePacket implements Packet<ClientGamePacketListener> {
    private final ChunkPos pos;
    private final BitSet skyYMask;
    private final BitSet blockYMask;

    public ClientboundLightUpdatePacket(ChunkPos pos, LevelLightEngine lightEngine, BitSet skyChanged, BitSet blockChanged) {
        this.pos = pos; this.skyYMask = (BitSet) skyChanged.clone(); this.blockYMask = (BitSet) blockChanged.clone();
    }

    public ChunkPos getPos() { return pos; }
    public BitSet getSkyYMask() { return skyYMask; }
    public BitSet getBlockYMask() { return blockYMask; }

    @Override public void handle(ClientGamePacketListener listener) { listener.handleLightUpdatePacket(this); }
}

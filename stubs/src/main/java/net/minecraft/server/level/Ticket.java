// Part of the stand-in for the game.
package net.minecraft.server.level;

import net.minecraft.world.level.ChunkPos;

/** A reason to keep the chunks within a radius of a chunk loaded, with the game time it was made. */
public record Ticket<T>(TicketType<T> type, ChunkPos chunk, int radius, T key, long createdTick) {
    public boolean timedOut(long gameTime) { return type.timeout() != 0L && gameTime - createdTick > type.timeout(); }

    public boolean covers(ChunkPos pos) { return chunk.getChessboardDistance(pos) <= radius; }

    public boolean sameAs(TicketType<?> type, ChunkPos chunk, int radius, Object key) {
        return this.type == type && this.chunk.equals(chunk) && this.radius == radius && java.util.Objects.equals(this.key, key);
    }
}

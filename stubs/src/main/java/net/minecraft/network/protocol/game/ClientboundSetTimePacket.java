// Part of the stand-in for the game.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public class ClientboundSetTimePacket implements Packet<ClientGamePacketListener> {
    private final long gameTime;
    private final long dayTime;

    /** A day time of a level that does not advance it is sent negative. */
    public ClientboundSetTimePacket(long gameTime, long dayTime, boolean tickDayTime) {
        this.gameTime = gameTime;
        this.dayTime = tickDayTime ? dayTime : (dayTime == 0 ? -1L : -dayTime);
    }

    public long getGameTime() { return gameTime; }
    public long getDayTime() { return dayTime; }

    @Override public void handle(ClientGamePacketListener listener) { listener.handleSetTime(this); }
}

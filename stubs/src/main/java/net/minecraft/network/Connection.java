// Part of the stand-in for the game.
package net.minecraft.network;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import javax.annotation.Nullable;

/**
 * One end of a connection between a client and the server in the same process. Packets sent are handed
 * to the listener of the other end when one is attached, and kept (the latest few) for whoever looks.
 */
public class Connection {
    private static final int KEPT = 256;

    private final PacketFlow receiving;
    private final Object channel = new Object();
    private final Deque<Packet<?>> sent = new ArrayDeque<>();
    @Nullable private PacketListener listener;
    @Nullable private Connection otherEnd;
    private boolean connected = true;
    @Nullable private Component disconnectReason;

    public Connection(PacketFlow receiving) { this.receiving = receiving; }

    public PacketFlow getReceiving() { return receiving; }
    public PacketFlow getSending() { return receiving.getOpposite(); }

    /** The channel of a live connection; null once it is closed. */
    @Nullable public Object channel() { return connected ? channel : null; }

    public boolean isConnected() { return connected; }

    /** Whether a listener is attached at the other end, so what is sent here is handled there. */
    public boolean isLinked() { return connected && otherEnd != null && otherEnd.listener != null; }
    public boolean isMemoryConnection() { return true; }

    public void setListener(PacketListener listener) { this.listener = listener; }
    @Nullable public PacketListener getPacketListener() { return listener; }

    /** Joins this end to the other, so what one sends the other's listener handles. */
    public void connectTo(Connection other) {
        this.otherEnd = other;
        other.otherEnd = this;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public void send(Packet<?> packet) {
        if (!connected) return;
        synchronized (sent) {
            sent.addLast(packet);
            if (sent.size() > KEPT) sent.removeFirst();
        }
        if (otherEnd != null && otherEnd.listener != null) ((Packet) packet).handle(otherEnd.listener);
    }

    /** The packets sent from this end, oldest first. */
    public List<Packet<?>> sentPackets() {
        synchronized (sent) { return new ArrayList<>(sent); }
    }

    /** Closes this end, then the other: each listener hears of it once. */
    public void disconnect(Component reason) {
        if (!connected) return;
        connected = false;
        disconnectReason = reason;
        if (listener != null) listener.onDisconnect(reason);
        if (otherEnd != null) otherEnd.disconnect(reason);
    }

    @Nullable public Component getDisconnectedReason() { return disconnectReason; }
}

package io.github.branelia.lantea.server.chunk;

import io.github.branelia.lantea.core.connection.ConnectionId;
import io.github.branelia.lantea.core.id.GateId;

/** Keeps the area around a gate loaded while a connection needs it, and lets go afterwards. */
public interface GateChunkLoader {

    /** Forces the chunks around the gate to stay loaded. */
    void hold(ConnectionId connection, GateId gateId);

    /** Like {@link #hold}, but wide enough to also cover the gate's power sources. */
    default void holdPowerSources(ConnectionId connection, GateId gateId) {
        // Falls back to the plain hold. Implementations that know a separate power radius override
        // this.
        hold(connection, gateId);
    }

    /** Releases everything this connection was holding. */
    void release(ConnectionId connection);
}

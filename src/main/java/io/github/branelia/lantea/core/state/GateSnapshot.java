package io.github.branelia.lantea.core.state;

import io.github.branelia.lantea.core.dial.DialPlan;
import io.github.branelia.lantea.core.id.GlyphSet;

import java.util.Objects;

/**
 * The read model of a gate: the state, how many chevrons are currently
 * locked, and the address length in chevrons (0 when not known).
 */
public record GateSnapshot(GateState state, int chevrons, int length) {

    /** A full Milky Way address. */
    public static final int FULL_ADDRESS = 7;

    /** The most chevrons a gate can lock. */
    public static final int MAX_CHEVRONS = 9;

    /** Idle, nothing locked. */
    public static final GateSnapshot IDLE = new GateSnapshot(GateState.IDLE, 0, 0);

    /**
     * Each count is checked alone against 0-9. chevrons is never compared with length.
     */
    public GateSnapshot {
        Objects.requireNonNull(state, "state");
        if (chevrons < 0 || chevrons > MAX_CHEVRONS) {
            throw new IllegalArgumentException("chevrons must be 0-" + MAX_CHEVRONS + ", got " + chevrons);
        }
        if (length < 0 || length > MAX_CHEVRONS) {
            throw new IllegalArgumentException("length must be 0-" + MAX_CHEVRONS + ", got " + length);
        }
    }

    /**
     * The snapshot a phase implies, with counts capped at {@link #MAX_CHEVRONS}.
     */
    public static GateSnapshot of(GatePhase phase) {
        Objects.requireNonNull(phase, "phase");
        int chevrons = 0;
        int length = 0;
        if (phase instanceof GatePhase.Encoding encoding) {
            chevrons = encoding.chevronsLocked();
            // Without a plan the length stays 0, meaning unknown.
            length = encoding.plan().map(DialPlan::chevrons).orElse(0);
        } else if (phase instanceof GatePhase.Manual manual) {
            // The length is only known once the point of origin was keyed last.
            chevrons = manual.symbols().size();
            if (chevrons > 0 && manual.symbols().get(chevrons - 1) == GlyphSet.MILKY_WAY.pointOfOrigin()) {
                length = chevrons;
            }
        } else if (phase instanceof GatePhase.Dialing dialing) {
            chevrons = dialing.chevronsLocked();
            length = dialing.plan().chevrons();
        } else if (phase instanceof GatePhase.Locking locking) {
            chevrons = locking.chevronsLocked();
            length = locking.plan().chevrons();
        } else if (phase instanceof GatePhase.Establishing establishing) {
            // Every chevron is locked, so the count and the length are the same.
            chevrons = establishing.plan().chevrons();
            length = chevrons;
        } else if (phase instanceof GatePhase.Connected connected) {
            // An open connection reports its chevron count as both the count and the length.
            chevrons = connected.chevrons();
            length = connected.chevrons();
        } else if (phase instanceof GatePhase.Closing closing) {
            chevrons = closing.chevrons();
            length = closing.chevrons();
        } else if (phase instanceof GatePhase.Incoming incoming) {
            chevrons = incoming.chevrons();
            length = incoming.length();
        }
        // The cap stops counts above 9 from failing the constructor: an Incoming with 12 chevrons
        // shows 9. Negative counts still throw.
        return new GateSnapshot(phase.kind(), Math.min(chevrons, MAX_CHEVRONS), Math.min(length, MAX_CHEVRONS));
    }

    /** True while connected. */
    public boolean horizonOpen() {
        // INCOMING is engaged but not open, so this is false there.
        return state == GateState.CONNECTED;
    }
}

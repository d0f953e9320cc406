package io.github.branelia.lantea.core.state;

/**
 * Gate stage.
 */
public enum GateState {
    IDLE,
    ENCODING,
    DIALING,
    LOCKING,
    ESTABLISHING,
    INCOMING,
    CONNECTED,
    CLOSING,
    RESETTING,
    FAULT;

    /** True for any non-{@link #IDLE} stage. */
    public boolean isBusy() {
        // RESETTING and FAULT count as busy.
        return this != IDLE;
    }

    /** True while encoding, dialing or locking. */
    public boolean isDialingOut() {
        // ESTABLISHING is excluded, though all chevrons are locked by then.
        return this == ENCODING || this == DIALING || this == LOCKING;
    }
}

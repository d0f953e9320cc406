package io.github.branelia.lantea.core.dial;

/** Who started an opening attempt. */
public enum DialInitiator {
    /** An admin command. */
    COMMAND,
    /** A DHD. */
    DHD,
    /** A gate chair. */
    CHAIR,
    /** A dialling computer. */
    COMPUTER;

    /** Whether this source encodes the address; every source but a command does. */
    public boolean encodes() {
        // Only COMMAND skips encoding and only DHD skips engaging, so CHAIR and COMPUTER do both.
        return this != COMMAND;
    }

    /** Whether this source engages the gate itself; every source but a DHD does. */
    public boolean engagesItself() {
        return this != DHD;
    }
}

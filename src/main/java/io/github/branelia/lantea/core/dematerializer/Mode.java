package io.github.branelia.lantea.core.dematerializer;

/**
 * Which way a dematerializer works. The order is saved and sent as the ordinal, so a new mode goes
 * at the end.
 */
public enum Mode {
    /** Takes things into the pattern buffer. */
    DEMATERIALIZE,
    /** Gives them back out of it. */
    REMATERIALIZE
}

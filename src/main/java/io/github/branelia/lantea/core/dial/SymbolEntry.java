package io.github.branelia.lantea.core.dial;

/** The outcome of keying one symbol at a DHD. */
public sealed interface SymbolEntry {

    /** Accepted; {@link #buffer()} is the buffer with the symbol entered. */
    record Accepted(DhdBuffer buffer) implements SymbolEntry {}

    /** Refused, with the reason. */
    record Refused(SymbolRefusal reason) implements SymbolEntry {}
}

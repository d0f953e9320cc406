// Part of the stand-in for the mod Stargate Journey.
package net.povstalec.sgjourney.common.sgjourney;

import java.util.Arrays;

/** A stargate address: its symbols in dialing order. */
public final class Address {
    private final int[] symbols;

    public Address(int... symbols) {
        this.symbols = symbols.clone();
    }

    public int[] toArray() { return symbols.clone(); }

    public int getLength() { return symbols.length; }

    @Override
    public boolean equals(Object other) { return other instanceof Address a && Arrays.equals(symbols, a.symbols); }

    @Override
    public int hashCode() { return Arrays.hashCode(symbols); }

    @Override
    public String toString() {
        StringBuilder out = new StringBuilder("-");
        for (int symbol : symbols) out.append(symbol).append('-');
        return out.toString();
    }
}

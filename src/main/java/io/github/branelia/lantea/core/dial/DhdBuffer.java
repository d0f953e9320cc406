/*
 * Immutable record of the symbols pressed on a dial device. Each press returns either a new buffer
 * or a refusal reason. Once the point of origin is accepted the buffer is complete: keys then adds
 * the origin symbol, and address becomes available.
 */
package io.github.branelia.lantea.core.dial;

import io.github.branelia.lantea.core.id.GateAddress;
import io.github.branelia.lantea.core.id.GlyphSet;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

public record DhdBuffer(GlyphSet glyphSet, List<Integer> symbols, boolean origin) {
  public DhdBuffer {
    Objects.requireNonNull(glyphSet, "glyphSet");
    symbols = List.copyOf(Objects.requireNonNull(symbols, "symbols"));
    if (symbols.size() > GateAddress.LONGEST) {
      throw new IllegalArgumentException("a buffer holds at most 8 symbols, got " + symbols.size());
    }
    // A completed buffer always has at least the in-galaxy number of symbols.
    if (origin && symbols.size() < GateAddress.IN_GALAXY) {
      throw new IllegalArgumentException("the point of origin comes after the address");
    }
  }

  public static DhdBuffer empty(GlyphSet glyphSet) {
    return new DhdBuffer(glyphSet, List.of(), false);
  }

  public DhdBuffer cleared() {
    return empty(glyphSet);
  }

  public SymbolEntry press(int symbol, int longest) {
    // The checks run in order: glyph set, completion, origin, length limit, repeats. The first one
    // that fails decides the refusal.
    if (!glyphSet.contains(symbol)) return new SymbolEntry.Refused(SymbolRefusal.NOT_IN_GLYPH_SET);
    if (origin) return new SymbolEntry.Refused(SymbolRefusal.ADDRESS_COMPLETE);
    if (glyphSet.isPointOfOrigin(symbol)) {
      return symbols.size() < GateAddress.IN_GALAXY
          ? new SymbolEntry.Refused(SymbolRefusal.ORIGIN_TOO_EARLY)
          : new SymbolEntry.Accepted(new DhdBuffer(glyphSet, symbols, true));
    }
    // longest is the caller's limit for this press. A limit equal to IN_GALAXY is reported as
    // going beyond the galaxy, any other limit as a full buffer.
    if (symbols.size() >= longest) {
      return new SymbolEntry.Refused(longest == GateAddress.IN_GALAXY ? SymbolRefusal.BEYOND_GALAXY : SymbolRefusal.BUFFER_FULL);
    }
    // Repeats are refused only among the first IN_GALAXY symbols. Symbols after that may repeat
    // earlier ones.
    if (symbols.size() < GateAddress.IN_GALAXY && symbols.contains(symbol)) {
      return new SymbolEntry.Refused(SymbolRefusal.ALREADY_ENTERED);
    }
    var next = new ArrayList<>(symbols);
    next.add(symbol);
    return new SymbolEntry.Accepted(new DhdBuffer(glyphSet, next, false));
  }

  public boolean isEmpty() {
    return symbols.isEmpty();
  }

  public int size() {
    return symbols.size();
  }

  public List<Integer> keys() {
    if (!origin) return symbols;
    var keys = new ArrayList<>(symbols);
    // The origin is stored only as a flag, so it is appended here for display.
    keys.add(glyphSet.pointOfOrigin());
    return keys;
  }

  public Optional<GateAddress> address() {
    // The address holds only the entered symbols, without the point of origin.
    return origin ? Optional.of(new GateAddress(glyphSet, symbols)) : Optional.empty();
  }
}

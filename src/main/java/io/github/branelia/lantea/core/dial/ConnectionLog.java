/*
 * Immutable history of recent gate connections, newest first, capped at eight. record moves a gate
 * to the front and drops its older entry. rememberingLongAgo adds a gate at the back only if it is
 * unknown. Gates count as the same when their addresses match, or when either address is the short
 * in-galaxy form and both share a glyph set and place.
 */
package io.github.branelia.lantea.core.dial;

import io.github.branelia.lantea.core.id.GateAddress;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public record ConnectionLog(List<ConnectionLog.Entry> entries) {
  public static final int CAPACITY = 8;

  public record Entry(GateAddress address, boolean outgoing, long gameTime) {
    public Entry {
      Objects.requireNonNull(address, "address");
    }
  }

  public ConnectionLog {
    Objects.requireNonNull(entries, "entries");
    // Truncating here is what evicts the oldest entry when record pushes a ninth.
    entries = List.copyOf(entries.subList(0, Math.min(entries.size(), CAPACITY)));
  }

  public static ConnectionLog empty() {
    return new ConnectionLog(List.of());
  }

  public ConnectionLog record(Entry entry) {
    Objects.requireNonNull(entry, "entry");
    var next = new ArrayList<Entry>(CAPACITY + 1);
    next.add(entry);
    for (var kept : entries) {
      // Removes every earlier entry for the same gate so each gate appears at most once.
      if (!sameGate(kept.address(), entry.address())) next.add(kept);
    }
    return new ConnectionLog(next);
  }

  public ConnectionLog rememberingLongAgo(Entry entry) {
    Objects.requireNonNull(entry, "entry");
    if (remembers(entry.address())) return this;
    // Keeps at most seven so that the appended entry still fits under CAPACITY.
    var next = new ArrayList<>(entries.subList(0, Math.min(entries.size(), CAPACITY - 1)));
    next.add(entry);
    return new ConnectionLog(next);
  }

  public boolean remembers(GateAddress address) {
    return entries.stream().anyMatch(kept -> sameGate(kept.address(), address));
  }

  public static boolean sameGate(GateAddress one, GateAddress other) {
    if (one.equals(other)) return true;
    // Only a bare in-galaxy address may match a longer one, and only through glyph set and place.
    boolean eitherBare = one.symbols().size() == GateAddress.IN_GALAXY || other.symbols().size() == GateAddress.IN_GALAXY;
    return eitherBare && one.glyphSet().equals(other.glyphSet()) && one.place().equals(other.place());
  }

  public boolean isEmpty() {
    return entries.isEmpty();
  }

  public int size() {
    return entries.size();
  }
}

package io.github.branelia.lantea.core.model;

import io.github.branelia.lantea.core.id.GateAddress;
import io.github.branelia.lantea.core.id.GateId;
import io.github.branelia.lantea.core.id.GlyphSet;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

/**
 * A gate known to the network: its address in each glyph set it answers to, where it stands,
 * and whether it is assembled.
 *
 * <p>A gate has <i>one</i> place {@linkplain #addresses() and several addresses}: every address
 * is six symbols, and there is at most one address per glyph set.
 */
public record GateRecord(GateId id, List<GateAddress> addresses, GateLocation location, boolean assembled) {

    /** An assembled gate that carries an address in one glyph set. */
    public GateRecord(GateId id, GateAddress address, GateLocation location) {
        this(id, address, location, true);
    }

    /** A gate that carries its address in one glyph set. */
    public GateRecord(GateId id, GateAddress address, GateLocation location, boolean assembled) {
        this(id, List.of(address), location, assembled);
    }

    public GateRecord {
        Objects.requireNonNull(id, "id");
        // A copy is kept, so later changes to the caller's list never reach this record.
        // List.copyOf also throws on a null entry.
        addresses = List.copyOf(Objects.requireNonNull(addresses, "addresses"));
        Objects.requireNonNull(location, "location");
        // An empty list is refused, which is why address() can read index 0 without checking.
        if (addresses.isEmpty()) {
            throw new IllegalArgumentException("a gate needs an address");
        }
        var sets = new HashSet<GlyphSet>();
        for (var address : addresses) {
            if (address.symbols().size() != GateAddress.IN_GALAXY) {
                throw new IllegalArgumentException(
                        "a gate's address marks its place with six symbols, got " + address);
            }
            // A second address in an equal glyph set is refused, so each glyph set has at most one
            // address here.
            if (!sets.add(address.glyphSet())) {
                throw new IllegalArgumentException("two addresses in glyph set " + address.glyphSet().id());
            }
        }
    }

    /** The gate's first address. */
    public GateAddress address() {
        return addresses.get(0);
    }

    /** This gate's address in {@code glyphSet}, if it answers to it. */
    public Optional<GateAddress> address(GlyphSet glyphSet) {
        // With at most one address per glyph set, the first match is the only one. The result is
        // empty when the gate has none there.
        return addresses.stream()
                .filter(address -> address.glyphSet().equals(glyphSet))
                .findFirst();
    }

    /**
     * Returns a new record and leaves this one as it is. It throws if the gate already has an
     * address in that glyph set.
     */
    public GateRecord with(GateAddress address) {
        var more = new ArrayList<>(addresses);
        more.add(address);
        return new GateRecord(id, more, location, assembled);
    }

    public GateRecord withAssembled(boolean now) {
        return new GateRecord(id, addresses, location, now);
    }
}

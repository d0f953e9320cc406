package io.github.branelia.lantea.core.galaxy;

import io.github.branelia.lantea.core.id.GateAddress;
import io.github.branelia.lantea.core.id.GlyphSet;
import io.github.branelia.lantea.core.model.GateRecord;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.Set;
import java.util.function.Function;

/**
 * Which galaxy holds which dimension, and which symbol each galaxy writes itself by.
 *
 * <p>Six symbols reach a gate in the dialling galaxy; a seventh must be the symbol of the gate's
 * own galaxy. Eight symbols open nothing.
 */
public final class GalaxyMap {

    /** The galaxy a dimension lies in when no galaxy lists it. */
    public static final String HOME = "lantea:milky_way";

    /** A map with no galaxies; every dimension lies in the home galaxy. */
    public static final GalaxyMap DEFAULT = new GalaxyMap(List.of());

    /**
     * The galaxy whose id is HOME, or, when none is listed, one with no dimensions and no symbols.
     * Either way galaxyOf never returns null.
     */
    private final Galaxy home;
    /**
     * Each dimension maps to exactly one galaxy; the constructor rejects a dimension listed by two
     * galaxies.
     */
    private final Map<String, Galaxy> byDimension = new HashMap<>();
    private final List<Galaxy> all;

    public GalaxyMap(List<Galaxy> galaxies) {
        Galaxy home = null;
        // Used only to reject clashes: within one glyph set, a symbol may name at most one galaxy.
        // The key joins set and symbol, so set "a" with symbol 3 becomes "a:3".
        Map<String, Galaxy> namedBy = new HashMap<>();
        for (Galaxy galaxy : galaxies) {
            // If several galaxies carry the HOME id, the last one listed wins.
            if (galaxy.id().equals(HOME)) home = galaxy;
            for (String dimension : galaxy.dimensions()) {
                Galaxy seized = byDimension.putIfAbsent(dimension, galaxy);
                if (seized != null) {
                    throw new IllegalArgumentException("dimension " + dimension + " lies in both "
                            + seized.id() + " and " + galaxy.id());
                }
            }
            for (Map.Entry<String, Integer> code : galaxy.codes().entrySet()) {
                Galaxy taken = namedBy.putIfAbsent(code.getKey() + ':' + code.getValue(), galaxy);
                if (taken != null) {
                    throw new IllegalArgumentException("symbol " + code.getValue() + " of glyph set "
                            + code.getKey() + " names both " + taken.id() + " and " + galaxy.id());
                }
            }
        }
        // The fallback home is not added to all, so namedBy never returns it.
        this.home = home != null ? home : new Galaxy(HOME, Set.of(), Map.of());
        // An immutable copy in the caller's order; a null element throws here.
        this.all = List.copyOf(galaxies);
    }

    /** The galaxy that writes itself by this symbol in the given glyph set. */
    public Optional<Galaxy> namedBy(GlyphSet glyphSet, int symbol) {
        // Returns the first match in list order. The constructor's clash check means at most one
        // galaxy matches per set and symbol.
        for (Galaxy galaxy : all) {
            OptionalInt code = galaxy.code(glyphSet);
            if (code.isPresent() && code.getAsInt() == symbol) return Optional.of(galaxy);
        }
        return Optional.empty();
    }

    /** Which galaxy a dimension lies in; a dimension nobody wrote down is home. */
    public Galaxy galaxyOf(String dimension) {
        return byDimension.getOrDefault(dimension, home);
    }

    /**
     * The gate an address opens, from this dimension.
     *
     * <p>Six symbols reach only a gate in the same galaxy; with a seventh, it must be the symbol of
     * the gate's own galaxy; eight reach nothing. {@code byPlace} finds the gate at a place.
     */
    public Optional<GateRecord> destination(String fromDimension, GateAddress address,
            Function<GateAddress, Optional<GateRecord>> byPlace) {
        List<Integer> symbols = address.symbols();
        // Rejected before byPlace is called, so an eight-symbol address never triggers a lookup.
        if (symbols.size() == GateAddress.LONGEST) return Optional.empty();

        // A place with no gate yields empty whatever the address length.
        Optional<GateRecord> gate = byPlace.apply(address.place());
        if (gate.isEmpty()) return gate;

        Galaxy from = galaxyOf(fromDimension);
        Galaxy to = galaxyOf(gate.get().location().dimension());

        // Galaxies are compared by id, so an unlisted dimension and a home galaxy listed by id
        // count as the same galaxy.
        if (symbols.size() == GateAddress.IN_GALAXY) {
            return from.id().equals(to.id()) ? gate : Optional.empty();
        }
        // Only the destination's galaxy is checked here, not the dialling one. A galaxy with no
        // symbol in this set can never be reached with seven symbols.
        OptionalInt christened = to.code(address.glyphSet());
        boolean owns = christened.isPresent() && christened.getAsInt() == symbols.get(6);
        return owns ? gate : Optional.empty();
    }

    /**
     * The address a gate is written with in this glyph set.
     *
     * <p>The gate's address in this set is used where it has one, its own address otherwise; the
     * symbol of the galaxy it lies in is added as a seventh where that galaxy has one in the set.
     */
    public GateAddress written(GateRecord gate, GlyphSet glyphSet) {
        // When the fallback is taken, the galaxy symbol is read in the fallback address's set,
        // which may differ from the requested glyphSet.
        GateAddress place = gate.address(glyphSet).orElse(gate.address());
        OptionalInt christened = galaxyOf(gate.location().dimension()).code(place.glyphSet());
        if (christened.isEmpty()) return place;
        // Copied so the place's own list is left untouched.
        List<Integer> symbols = new ArrayList<>(place.symbols());
        symbols.add(christened.getAsInt());
        return new GateAddress(place.glyphSet(), symbols);
    }

    /** The symbol a galaxy writes itself by, if it can be addressed in that set at all. */
    public OptionalInt galaxySymbol(String dimension, GlyphSet glyphSet) {
        return galaxyOf(dimension).code(glyphSet);
    }

    /**
     * The address as dialled from this dimension: placed within the dialling galaxy's own symbol
     * where that galaxy has one in the address's glyph set.
     */
    public GateAddress dialedFrom(String fromDimension, GateAddress address) {
        OptionalInt own = galaxySymbol(fromDimension, address.glyphSet());
        // A dialling galaxy without a symbol in this set returns the address unchanged.
        return own.isPresent() ? address.within(own.getAsInt()) : address;
    }
}

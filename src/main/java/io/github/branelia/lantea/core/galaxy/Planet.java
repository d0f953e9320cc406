/*
 * Holds a planet's id, its dimension and optional details such as its gate, star, origin, map-room
 * panel, carving and DHD reach. The shorter constructors fill in the omitted trailing parts as
 * empty. The `with`-style methods return changed copies, and the gate helpers derive a stable id
 * and a world location.
 */
package io.github.branelia.lantea.core.galaxy;

import io.github.branelia.lantea.core.id.GateAddress;
import io.github.branelia.lantea.core.id.GateId;
import io.github.branelia.lantea.core.model.GateLocation;

import java.nio.charset.StandardCharsets;
import java.util.Objects;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.UUID;

public record Planet(String id, String dimension, Optional<Gate> gate, Optional<String> star,
                     Optional<String> origin, OptionalInt mapRoom, Optional<String> carved,
                     OptionalInt dhdReach) {

    /**
     * Absent details must be passed as empty Optionals, never null.
     */
    public Planet {
        Objects.requireNonNull(id, "id");
        Objects.requireNonNull(dimension, "dimension");
        Objects.requireNonNull(gate, "gate");
        Objects.requireNonNull(star, "star");
        Objects.requireNonNull(origin, "origin");
        Objects.requireNonNull(mapRoom, "mapRoom");
        Objects.requireNonNull(carved, "carved");
        Objects.requireNonNull(dhdReach, "dhdReach");
    }

    public Planet(String id, String dimension, Optional<Gate> gate, Optional<String> star, Optional<String> origin,
                  OptionalInt mapRoom, Optional<String> carved) {
        this(id, dimension, gate, star, origin, mapRoom, carved, OptionalInt.empty());
    }

    public Planet(String id, String dimension, Optional<Gate> gate, Optional<String> star, Optional<String> origin,
                  OptionalInt mapRoom) {
        this(id, dimension, gate, star, origin, mapRoom, Optional.empty());
    }

    public Planet(String id, String dimension, Optional<Gate> gate, Optional<String> star, Optional<String> origin) {
        this(id, dimension, gate, star, origin, OptionalInt.empty());
    }

    public Planet(String id, String dimension, Optional<Gate> gate) {
        this(id, dimension, gate, Optional.empty(), Optional.empty());
    }

    public Planet withGate(Optional<Gate> other) {
        return new Planet(id, dimension, other, star, origin, mapRoom, carved, dhdReach);
    }

    /**
     * Returns a copy with only the map-room panel cleared, so the planet no longer matches any
     * panel lookup.
     */
    public Planet offTheWalls() {
        return new Planet(id, dimension, gate, star, origin, OptionalInt.empty(), carved, dhdReach);
    }

    public record Gate(GateAddress address, Optional<Column> column) {

        public Gate {
            Objects.requireNonNull(address, "address");
            Objects.requireNonNull(column, "column");
            // Every planet gate address must have exactly `GateAddress.IN_GALAXY` symbols, which
            // also holds after `withAddress`.
            if (address.symbols().size() != GateAddress.IN_GALAXY) {
                throw new IllegalArgumentException(
                        "a planet's gate address has six symbols, got " + address);
            }
        }

        /**
         * A gate built from coordinates always has a known column.
         */
        public Gate(GateAddress address, int x, int z) {
            this(address, Optional.of(new Column(x, z)));
        }

        public Gate withAddress(GateAddress other) {
            return new Gate(other, column);
        }
    }

    public record Column(int x, int z) {
    }

    /**
     * Uses the larger of the caller's setting and this planet's own reach, with an absent reach
     * counted as 0. For example, setting 16 with reach 32 gives 32, and setting 16 with no reach
     * gives 16.
     */
    public int dhdReach(int setting) {
        return Math.max(setting, dhdReach.orElse(0));
    }

    /**
     * Builds a name-based UUID from the planet id alone, so the same planet gets the same GateId
     * on every run whatever address its gate uses. It is empty when there is no gate.
     */
    public Optional<GateId> gateId() {
        return gate.map(ignored -> new GateId(UUID.nameUUIDFromBytes(
                ("lantea:planet_gate/" + id).getBytes(StandardCharsets.UTF_8))));
    }

    /**
     * Empty when the planet has no gate or its gate has no column. The caller supplies the height.
     */
    public Optional<GateLocation> gateLocation(int y) {
        return gate.flatMap(Gate::column)
                .map(column -> new GateLocation(dimension, column.x(), y, column.z()));
    }
}

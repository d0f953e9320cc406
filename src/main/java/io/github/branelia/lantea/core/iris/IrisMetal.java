/*
 * Names two iris metals and maps each to and from its lowercase name, with unknown names looked up
 * as empty.
 */
package io.github.branelia.lantea.core.iris;

import java.util.Locale;
import java.util.Optional;

public enum IrisMetal {
    TITANIUM,
    TRINIUM;

    public String id() {
        return name().toLowerCase(Locale.ROOT);
    }

    public static Optional<IrisMetal> byId(String id) {
        for (IrisMetal metal : values()) {
            // A null id matches no metal, since String.equals returns false for null.
            if (metal.id().equals(id)) return Optional.of(metal);
        }
        return Optional.empty();
    }
}

package io.github.branelia.lantea.core.galaxy;

import java.util.Locale;

/**
 * The points of origin, looked up by id; {@link #TAURI} where none matches.
 */
public enum PointOfOrigin {

    TAURI,
    ABYDOS,
    NOX,
    HELIOPOLIS,
    ARKHAN,
    PRACLARUSH,
    PXY887,
    ATHOS;

    public String id() {
        // The lowercased constant name, for example PXY887 gives "pxy887".
        return name().toLowerCase(Locale.ROOT);
    }

    public static PointOfOrigin byId(String id) {
        for (PointOfOrigin origin : values()) {
            if (origin.id().equals(id)) return origin;
        }
        // Unknown or null ids fall back to TAURI.
        return TAURI;
    }

    /** The point of origin of the planet in this dimension, {@link #TAURI} if it names none. */
    public static PointOfOrigin of(Planets planets, String dimension) {
        // A missing planet or a planet with no origin also gives TAURI.
        return planets.byDimension(dimension)
                .flatMap(Planet::origin)
                .map(PointOfOrigin::byId)
                .orElse(TAURI);
    }
}

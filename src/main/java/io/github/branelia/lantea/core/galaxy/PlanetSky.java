package io.github.branelia.lantea.core.galaxy;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * How a planet's sky reads: how long its day runs, its moons and sun, whether it has clouds, and
 * which galaxy shows above it.
 */
public record PlanetSky(
        String effects,
        int dayLength,
        Optional<FirstMoon> firstMoon,
        java.util.List<Moon> moons,
        Optional<Sun> sun,
        boolean clouds,
        Optional<GalaxySky> galaxy) {

    /** The main moon of a sky, drawn at this size. */
    public record FirstMoon(String texture, float size) {
        public FirstMoon {
            Objects.requireNonNull(texture, "texture");
        }
    }

    /** A sun drawn at this size. */
    public record Sun(String texture, float size) {
        public Sun {
            Objects.requireNonNull(texture, "texture");
        }
    }

    /**
     * A further moon, led by {@code lead} degrees and swinging by {@code swing} degrees over
     * {@code period} days.
     */
    public record Moon(
            String texture,
            float size,
            float lead,
            float swing,
            float period,
            float tilt) {

        public Moon {
            Objects.requireNonNull(texture, "texture");
            // period is a divisor in angle, so zero or negative periods are rejected.
            if (period <= 0) {
                throw new IllegalArgumentException("a wander takes some time, got " + period);
            }
        }

        /** Where it stands at this time of day, swinging about its own lead. */
        public float angle(float timeOfDay, double days) {
            // Example: timeOfDay 0.5, lead -28, swing 18 at a quarter period gives 180 - 28 + 18 =
            // 170 degrees.
            return (float) (timeOfDay * 360.0 + lead + swing * Math.sin(2 * Math.PI * days / period));
        }
    }

    /** A galaxy drawn in the sky, tilted by {@code tilt}. */
    public record GalaxySky(String texture, float tilt) {
        public GalaxySky {
            Objects.requireNonNull(texture, "texture");
        }
    }

    /** Abydos: a long day, Edfu and two further moons. */
    public static final PlanetSky ABYDOS = new PlanetSky("lantea:abydos", PlanetDays.ABYDOS,
            Optional.of(new FirstMoon("lantea:textures/environment/edfu.png", 12)),
            java.util.List.of(
                    new Moon("lantea:textures/environment/dja_net.png", 8, -28, 18, 5, 14),
                    new Moon("lantea:textures/environment/nuturo.png", 5, 32, 22, 3.2f, -21)));

    /** Nox keeps an Earth day. */
    public static final PlanetSky NOX = new PlanetSky("lantea:nox", PlanetDays.EARTH, java.util.List.of());

    /** Heliopolis keeps an Earth day. */
    public static final PlanetSky HELIOPOLIS =
        new PlanetSky("lantea:heliopolis", PlanetDays.EARTH, java.util.List.of());

    /**
     * An Earth day, no moons, clouds kept.
     */
    public static final PlanetSky ARKHAN = new PlanetSky("lantea:arkhan", PlanetDays.EARTH, java.util.List.of());

    /** Praclarush: a giant sun and no clouds. */
    public static final PlanetSky PRACLARUSH = new PlanetSky("lantea:praclarush", PlanetDays.EARTH,
            Optional.empty(), java.util.List.of(), Optional.of(new Sun("lantea:textures/environment/praclarush_giant.png", 72)), false);

    public static final PlanetSky PXY887 = new PlanetSky("lantea:pxy887", PlanetDays.EARTH, java.util.List.of());

    /** Athos: the Pegasus galaxy overhead and no clouds. */
    public static final PlanetSky ATHOS =
            new PlanetSky("lantea:athos", PlanetDays.EARTH, Optional.empty(), java.util.List.of(),
                    Optional.empty(), false, Optional.of(new GalaxySky("lantea:textures/environment/pegasus_sky_athos.png", 22)));

    /**
     * An Earth day with clouds kept, under the Pegasus sky.
     */
    public static final PlanetSky SUDARIA = new PlanetSky("lantea:sudaria", PlanetDays.EARTH,
            Optional.empty(), java.util.List.of(), Optional.empty(), true,
            Optional.of(new GalaxySky("lantea:textures/environment/pegasus_sky_sudaria.png", 22)));

    /**
     * Must stay below every constant it lists; placed above them, it would read nulls and List.of
     * would throw during class init. A sky left out of this list is not found by byEffects.
     */
    public static final java.util.List<PlanetSky> ALL =
            java.util.List.of(ABYDOS, NOX, HELIOPOLIS, ARKHAN, PRACLARUSH, PXY887, ATHOS, SUDARIA);

    /**
     * toUnmodifiableMap throws on duplicate keys, so every sky needs distinct effects or class
     * init fails.
     */
    private static final Map<String, PlanetSky> BY_EFFECTS =
            ALL.stream().collect(Collectors.toUnmodifiableMap(PlanetSky::effects, Function.identity()));

    /** A sky with further moons only, and clouds. */
    public PlanetSky(String effects, int dayLength, java.util.List<Moon> moons) {
        // Shorter constructors fill in no first moon, no sun, clouds and no galaxy.
        this(effects, dayLength, Optional.empty(), moons);
    }

    /** A sky with no sun of its own, and clouds. */
    public PlanetSky(String effects, int dayLength, Optional<FirstMoon> firstMoon, java.util.List<Moon> moons) {
        this(effects, dayLength, firstMoon, moons, Optional.empty(), true);
    }

    public PlanetSky(String effects, int dayLength, Optional<FirstMoon> firstMoon, java.util.List<Moon> moons,
            Optional<Sun> sun, boolean clouds) {
        this(effects, dayLength, firstMoon, moons, sun, clouds, Optional.empty());
    }

    public PlanetSky {
        Objects.requireNonNull(effects, "effects");
        Objects.requireNonNull(firstMoon, "firstMoon");
        Objects.requireNonNull(sun, "sun");
        Objects.requireNonNull(galaxy, "galaxy");
        // An immutable copy; null moons or a null moon throws.
        moons = java.util.List.copyOf(moons);
        // dayLength is a divisor in PlanetDays, so it must be positive.
        if (dayLength <= 0) {
            throw new IllegalArgumentException("a day lasts some time, got " + dayLength);
        }
    }

    /** The sky with these effects, if any. */
    public static Optional<PlanetSky> byEffects(String effects) {
        return Optional.ofNullable(BY_EFFECTS.get(effects));
    }
}

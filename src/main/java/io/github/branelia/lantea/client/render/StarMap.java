/*
 * Draws the control chair's holographic star map and tracks what the seated rider's gaze rests on.
 * The chair's controls then ask canZoomIn, divesHome, diveInto, levelAbove, crossingIn and
 * crossingOut what a press should do. Each frame enters through render, and drawMap picks the Ida,
 * Pegasus, Milky Way, flight or between-galaxies branch from the chair's galaxy, level and
 * timestamps. During a change, the outgoing level keeps fading while the incoming one zooms in.
 * The hover results live in static fields that every chair shares, so render saves and restores
 * them around any chair the viewer is not riding. Times come from the chair's nanosecond stamps
 * turned into seconds, and a zero stamp means no change is recorded.
 */
package io.github.branelia.lantea.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import io.github.branelia.lantea.blockentity.ControlChairBlockEntity;
import io.github.branelia.lantea.client.GateNetworkView;
import io.github.branelia.lantea.core.chair.NearbyStars;
import io.github.branelia.lantea.core.chair.PlanetarySystems;
import io.github.branelia.lantea.network.packet.GateNetworkS2C;

import java.util.List;
import java.util.OptionalInt;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Composes and labels the {@linkplain GalaxyHologram galaxy}, {@linkplain SystemHologram
 * system}, {@linkplain #gazedWorld(List, Vector3f, Vector3f, float) hovering}, and
 * {@linkplain GateNetworkHologram network} layers into the star map the control chair shows.
 * Galaxies are numbered 0 for the Milky Way, 1 for Pegasus, 2 for Ida and 3 for the space
 * between the galaxies.
 */
public final class StarMap {
    /**
     * Map levels from widest to deepest; levelAbove subtracts one from these, so their order
     * carries meaning.
     */
    public static final int GALAXY = 0;
    public static final int NEIGHBOURHOOD = 1;
    public static final int SYSTEM = 2;

    /**
     * Seconds a zoom between levels takes; with OTHER_VIEW_DELAY a level counts as settled after
     * 0.9 + 0.35 = 1.25 seconds.
     */
    private static final float DIVE_SECONDS = 0.9f;
    /**
     * Seconds by which the incoming level's own timeline is held back; its renderers are handed
     * levelSeconds minus this.
     */
    private static final float OTHER_VIEW_DELAY = 0.35f;
    /**
     * Extra scale at the far end of a dive, so the zoom factor runs between 1 + 30 = 31 and 1.
     */
    private static final float DIVE_ZOOM = 30f;
    /**
     * Gaze reach in degrees for neighbourhood stars and for moons; gazing allows a wider 5 degrees
     * and gazedWorld allows 4.
     */
    private static final float GAZE_DEGREES = 2.5f;
    private static final float LABEL_SCALE = 0.0045f;
    /**
     * Length in seconds of the animated crossing between galaxies.
     */
    private static final float FLIGHT_SECONDS = 2.4f;
    /**
     * Scale of both galaxies once fully pulled back to the space between them.
     */
    private static final float BETWEEN_SCALE = 0.3f;

    /** The deepest level the map of a galaxy goes down to. */
    public static int deepest(int galaxy) {
        // Ida (2) and the space between (3) have only the top level, and Pegasus (1) goes one
        // level deeper. The Milky Way, like any other number, goes down to the system level.
        if (galaxy == 2 || galaxy == 3) return GALAXY;
        return galaxy == 1 ? NEIGHBOURHOOD : SYSTEM;
    }

    /**
     * Radii used for gaze hit areas and for Pegasus's drawn size, plus the gap between the
     * galaxies' centres before scaling.
     */
    private static final float MILKY_WAY_SIZE = 1.25f, PEGASUS_SIZE = 0.38f, APART = 3.4f;
    /**
     * Seconds over which the between-galaxies names fade in after a flight ends.
     */
    private static final float NAMES_SECONDS = 0.5f;
    /**
     * How far the pair of galaxies sinks when fully pulled back; pullingBack scales this offset by
     * its progress.
     */
    private static final Vector3f BETWEEN_LOWER = new Vector3f(0f, -0.3f, 0f);
    /**
     * Dimension of the Pegasus world last looked at. It outlives the gaze, so that world's gate
     * network stays shown, and only hovering Lantea's marker clears it.
     */
    private static String picked;
    /**
     * betweenHovered is the galaxy under the gaze between the galaxies (0 Milky Way, 1 Pegasus, -1
     * none). betweenNearer is the one the gaze points closer to; crossingIn reads both.
     */
    private static int betweenHovered = -1, betweenNearer;

    /**
     * What the rider's gaze rests on: written while drawing and read by the zoom queries. The
     * fields are static, so one set serves every chair.
     */
    private static final class Hover {
        private static boolean sun, home, marker;
        private static LocalStarsHologram.Shown star;
        private static PlanetarySystems.World world;
        private static PlanetarySystems.Moon moon;

        /**
         * Clears every hover, including the between-galaxies one, for views where nothing on a
         * galaxy map can be picked.
         */
        private static void starMap() {
            sun = home = marker = false;
            star = null;
            world = null;
            moon = null;
            betweenHovered = -1;
        }
    }

    /** The level shown before the current one. */
    private static final class Transitions {
        /**
         * Both start at -1, so the first level seen has no level it came from, and no outgoing
         * view is drawn for it.
         */
        private static int cameFrom = -1, lastLevel = -1;

        /**
         * Must run once per frame with the shown level. Only a change moves lastLevel into
         * cameFrom, so cameFrom holds steady while a level stays shown.
         */
        private static void observe(int level) {
            if (level != lastLevel) {
                cameFrom = lastLevel;
                lastLevel = level;
            }
        }
    }

    private StarMap() {
    }

    /**
     * Whether the rider's gaze is on something the current view could {@linkplain #diveInto dive}
     * into (see {@link #deepest} for how deep each galaxy goes).
     */
    public static boolean canZoomIn(int galaxy, int level) {
        // Pegasus only dives from its galaxy view into Lantea, through the hovered marker.
        if (galaxy == 1) return level == GALAXY && Hover.marker;
        // Elsewhere the galaxy view dives when the sun or home star is hovered, and the
        // neighbourhood dives when the hovered star has a charted system. The Ida and between
        // branches clear these hovers each frame, so the result there is false.
        return level == GALAXY && (Hover.sun || Hover.home) || level == NEIGHBOURHOOD && chartedHovered().isPresent();
    }

    /** Whether {@link #canZoomIn} meant diving home rather than into whatever is hovered. */
    public static boolean divesHome(ControlChairBlockEntity chair, boolean needsGaze) {
        // Example: with needsGaze false, a far home and the gaze on empty space, this returns
        // true. With the gaze on the sun it returns false, because the sun's own dive wins.
        return chair.mapGalaxy() == 0 && chair.mapLevel() == GALAXY
                && PlanetarySystems.far(chair.mapHome())
                && (Hover.home || !needsGaze && !Hover.sun);
    }

    /** The level zooming out goes to; a far system goes straight back to the galaxy. */
    public static int levelAbove(ControlChairBlockEntity chair) {
        // A far system is entered straight from the galaxy, so leaving it skips the neighbourhood.
        // At the galaxy level itself the result is 0 - 1 = -1.
        boolean farSystem = chair.mapGalaxy() == 0 && chair.mapLevel() == SYSTEM
                && PlanetarySystems.far(chair.mapSystem());
        return farSystem ? GALAXY : chair.mapLevel() - 1;
    }

    /**
     * The galaxy to cross into from between the galaxies: the one held by the gaze, or, unless
     * {@code needsGaze} is set, the one nearer to it.
     *
     * @return The galaxy to cross into, or {@code -1} to cross nothing.
     */
    public static int crossingIn(ControlChairBlockEntity chair, boolean needsGaze) {
        if (!chair.networkShown() || chair.mapGalaxy() != 3) return -1;
        // A galaxy held by the gaze always wins. Without one, needsGaze yields -1
        // (betweenHovered's empty value), and otherwise betweenNearer decides; between writes it
        // every frame.
        return betweenHovered >= 0 || needsGaze ? betweenHovered : betweenNearer;
    }

    /**
     * Where zooming out from the top of the Milky Way or Pegasus map crosses to: the space between
     * the galaxies, or {@code -1} to cross nothing. The way back is {@link #crossingIn}.
     */
    public static int crossingOut(ControlChairBlockEntity chair) {
        boolean galaxy = chair.mapGalaxy() == 0 || chair.mapGalaxy() == 1;
        // Only the top level of the Milky Way or Pegasus leads out, and only while the network is
        // shown.
        return chair.networkShown() && galaxy && chair.mapLevel() == GALAXY ? 3 : -1;
    }

    /**
     * @return The charted system of the hovered star, or {@code otherwise} if none is hovered.
     */
    public static int diveInto(int otherwise) {
        // Pass the current system as otherwise, so a press with no charted star under the gaze
        // keeps the map where it is.
        return chartedHovered().orElse(otherwise);
    }

    private static OptionalInt chartedHovered() {
        // Empty when no star is hovered, or when the hovered star's name has no charted system.
        return Hover.star == null ? OptionalInt.empty() : PlanetarySystems.charted(Hover.star.name());
    }

    /**
     * Draws the map.
     *
     * @param rider Whether the one looking sits in the chair; only then does the gaze hover anything.
     */
    static void render(ControlChairBlockEntity chair, PoseStack pose, MultiBufferSource buffers,
                               long now, float clock, Vector3f left, Vector3f up, Quaternionf facing,
                               Vector3f eye, Vector3f look, boolean rider) {
        // The rider's own chair writes the hover state directly.
        if (rider) {
            drawMap(chair, pose, buffers, now, clock, left, up, facing, eye, look, true);
            return;
        }
        // Another chair's map hovers nothing, so the rider's hover is kept as it was.
        boolean sun = Hover.sun, home = Hover.home, marker = Hover.marker;
        LocalStarsHologram.Shown star = Hover.star;
        PlanetarySystems.World world = Hover.world;
        PlanetarySystems.Moon moon = Hover.moon;
        int hovered = betweenHovered, nearer = betweenNearer;
        // The finally block restores the rider's hover even if drawing this other chair throws.
        try {
            drawMap(chair, pose, buffers, now, clock, left, up, facing, eye, look, false);
        } finally {
            Hover.sun = sun;
            Hover.home = home;
            Hover.marker = marker;
            Hover.star = star;
            Hover.world = world;
            Hover.moon = moon;
            betweenHovered = hovered;
            betweenNearer = nearer;
        }
    }

    /**
     * Chooses the branch for the chair's galaxy and level, draws the outgoing view under the
     * incoming one, and records what the gaze hovers.
     */
    private static void drawMap(ControlChairBlockEntity chair, PoseStack pose, MultiBufferSource buffers,
                               long now, float clock, Vector3f left, Vector3f up, Quaternionf facing,
                               Vector3f eye, Vector3f look, boolean rider) {
        boolean open = chair.mapOpen();
        // Seconds since the map last opened or closed, converted from nanoseconds.
        float mapSeconds = (now - chair.mapChangedAt()) / 1e9f;

        int level = chair.mapLevel();
        // Runs before any branch, so cameFrom already reflects this frame's level.
        Transitions.observe(level);
        // With no level change recorded this becomes MAX_VALUE, which the branches read as long
        // settled; it also skips the dive zoom.
        float levelSeconds = chair.mapLevelChangedAt() == 0
                ? Float.MAX_VALUE
                : (now - chair.mapLevelChangedAt()) / 1e9f;
        // After 2.6 seconds open, the galaxy renderers get a fixed 10.4 instead of the still
        // rising time.
        float diveEligibleSeconds = mapSeconds >= 2.6 ? 10.4f : mapSeconds;

        // Reset every frame so an earlier frame's gaze is never reused; only between and the Milky
        // Way galaxy branch set these again.
        betweenHovered = -1;
        Hover.home = false;

        // Same zero-stamp rule as levelSeconds, applied to the last crossing between galaxies.
        float flightSeconds = chair.mapCrossedAt() == 0
                ? Float.MAX_VALUE
                : (now - chair.mapCrossedAt()) / 1e9f;
        // The flight animation plays only during the first 2.4 seconds after a crossing, and only
        // with the network shown.
        boolean flying = open && chair.networkShown() && flightSeconds < FLIGHT_SECONDS;
        // A closed map, or any galaxy but the space between, takes the galaxy branches. The
        // between view and flights are handled at the end.
        if (!flying && (!open || chair.mapGalaxy() != 3)) {
            if (open && flightSeconds < Float.MAX_VALUE) {
                // Ties the opening timeline to the flight's end. A flight 2.4 seconds old gives at
                // most 2.6, the point where labels and hovering start; one 3.0 seconds old gives
                // at most 3.2.
                mapSeconds = Math.min(mapSeconds, flightSeconds - FLIGHT_SECONDS + 2.6f);
            }
            // Ida has no levels and no hovers, so every hover is cleared and only its galaxy is
            // drawn.
            if (chair.mapGalaxy() == 2) {
                Hover.sun = Hover.marker = false;
                Hover.star = null;
                Hover.world = null;
                GalaxyHologram.render(GalaxyHologram.IDA, pose, buffers, open, mapSeconds, clock, left, up, 1f, 1f);
                return;
            }
            // The gate network layer is drawn only for the rider.
            boolean network = chair.networkShown() && rider;
            if (chair.mapGalaxy() == 1) {
                local(pose, buffers, open, level, mapSeconds, levelSeconds, diveEligibleSeconds, clock, left, up,
                        facing, eye, look, rider, network);
                return;
            }
            // The marker hover belongs to Pegasus, so the Milky Way branches never set it.
            Hover.marker = false;

            // Worlds of the chair's current system, used both by the system view and by system
            // views fading out.
            List<PlanetarySystems.World> worlds = PlanetarySystems.charted(chair.mapSystem()).worlds();
            // The home star gets its own marker only when home is a far system; otherwise the
            // marker sits on the sun.
            String home = PlanetarySystems.far(chair.mapHome()) ? PlanetarySystems.charted(chair.mapHome()).star() : null;
            Vector3f sun = GalaxyHologram.sun(clock);
            Vector3f marker = home == null ? sun : GalaxyHologram.star(home, clock);

            // Closing: the shown level plays its exit with open set to false, and nothing stays
            // hovered.
            if (!open) {
                if (level == GALAXY) {
                    GalaxyHologram.render(pose, buffers, false, mapSeconds, clock, left, up, 1f, 1f, marker, marker);
                } else if (level == NEIGHBOURHOOD) {
                    LocalStarsHologram.render(pose, buffers, false, mapSeconds, clock, left, up, null);
                } else {
                    SystemHologram.render(worlds, pose, buffers, false, mapSeconds, clock, left, up, null);
                }
                Hover.sun = false;
                Hover.star = null;
                Hover.world = null;
                Hover.moon = null;
                return;
            }

            // True once the dive and the delay are over, that is after 1.25 seconds on this level.
            boolean settled = levelSeconds > DIVE_SECONDS + OTHER_VIEW_DELAY;

            if (level == GALAXY) {
                // Zooming out of a far system lands here directly, so the galaxy zooms back out
                // from that system's star instead of the sun.
                boolean overSystem = Transitions.cameFrom == SYSTEM
                        && PlanetarySystems.far(chair.mapSystem());
                // The level left behind keeps drawing its exit for 0.9 + 0.8 = 1.7 seconds.
                if (Transitions.cameFrom == NEIGHBOURHOOD
                        && levelSeconds < DIVE_SECONDS + 0.8) {
                    LocalStarsHologram.render(pose, buffers, false, levelSeconds, clock, left, up, null);
                }
                if (overSystem && levelSeconds < DIVE_SECONDS + 0.8) {
                    SystemHologram.render(worlds, pose, buffers, false, levelSeconds, clock, left, up, null);
                }

                // settle eases (levelSeconds - 0.35) / 0.9. At settle 0 the zoom is 1 + 30 = 31
                // and the systems are faded out; at settle 1 the zoom is 1 and the systems are
                // fully shown.
                float settle = GalaxyHologram.smooth((levelSeconds - OTHER_VIEW_DELAY) / DIVE_SECONDS);
                float zoom = levelSeconds == Float.MAX_VALUE ? 1f : 1f + DIVE_ZOOM * (1f - settle) * (1f - settle);
                float systemFade = levelSeconds == Float.MAX_VALUE ? 1f : settle;
                Vector3f diveFrom = overSystem
                        ? GalaxyHologram.star(PlanetarySystems.charted(chair.mapSystem()).star(), clock)
                        : sun;
                GalaxyHologram.render(pose, buffers, true, diveEligibleSeconds, clock, left, up,
                        zoom, systemFade, diveFrom, marker);
                // Hovering waits for the opening's 2.6 seconds and for any dive to settle. Labels
                // follow the same timing but also show to viewers not riding.
                boolean canHover = rider && (settled || levelSeconds == Float.MAX_VALUE) && mapSeconds > 2.6;
                boolean labels = mapSeconds > 2.6
                        && (settled || levelSeconds == Float.MAX_VALUE);
                // Home is tested first, so when home and the sun both lie within 5 degrees, home
                // wins.
                Hover.home = home != null && canHover && gazing(eye, look, marker);
                Hover.sun = canHover && !Hover.home && gazing(eye, look, sun);
                Hover.star = null;
                Hover.world = null;
                Hover.moon = null;
                // With a home marker, the sun still gets a point of its own, because the marker no
                // longer stands on it.
                if (home != null && labels) {
                    GalaxyHologram.point(LiveBuffer.of(buffers, RenderType.eyes(GalaxyHologram.STAR)),
                            pose.last().pose(), pose.last().normal(), sun, left, up, 0.9f);
                    if (Hover.home) {
                        // Hovering shows as a ring and a larger, brighter label.
                        LocalStarsHologram.ringAround(LiveBuffer.of(buffers, RenderType.eyes(GalaxyHologram.STAR)),
                                pose.last().pose(), pose.last().normal(), marker, 0.13f, left, up, 1f);
                        label(pose, buffers, facing, marker, up, 0.16f,
                                Component.translatable("lantea.star_map.star_system", home).getString(), 0xFFFFE9B0);
                    } else {
                        label(pose, buffers, facing, marker, up, 0.13f, home, 0x99FFE9B0);
                    }
                }
                // The hovered sun is labelled as the way into the neighbourhood. When not hovered
                // it gets the dimmer system label, and only once labels are due.
                if (Hover.sun) {
                    LocalStarsHologram.ringAround(LiveBuffer.of(buffers, RenderType.eyes(GalaxyHologram.STAR)),
                            pose.last().pose(), pose.last().normal(), sun, 0.13f, left, up, 1f);
                    label(pose, buffers, facing, sun, up, 0.16f,
                            Component.translatable("lantea.star_map.sun_neighbourhood").getString(), 0xFFFFE9B0);
                } else if (labels) {
                    label(pose, buffers, facing, sun, up, 0.13f,
                            Component.translatable("lantea.star_map.sun_system").getString(), 0x99FFE9B0);
                }

                if (network) {
                    // The network fades in once the map has opened or the dive has settled.
                    float age = levelSeconds == Float.MAX_VALUE
                            ? mapSeconds - 2.6f
                            : levelSeconds - DIVE_SECONDS - OTHER_VIEW_DELAY;
                    float fade = GalaxyHologram.smooth(age / 0.6f);
                    farWorlds(pose, buffers, facing, left, up, eye, look, rider, clock, fade);
                    // Here every network world counts as far, and each is placed on the galaxy at
                    // its star's position.
                    GateNetworkHologram.worlds(pose, buffers, facing, eye, look,
                            name -> GalaxyHologram.star(name, clock), far -> true, rider, clock, fade);
                }
                return;
            }

            if (level == NEIGHBOURHOOD) {
                // In the neighbourhood only stars can be hovered; the sun, world and moon hovers
                // are cleared.
                Hover.sun = false;
                Hover.world = null;
                Hover.moon = null;
                // Coming up from a system, that system fades for 1.7 seconds. Coming down from the
                // galaxy, the galaxy is drawn while settle stays below 1, growing toward 31 times
                // and fading out around the sun.
                if (Transitions.cameFrom == SYSTEM) {
                    if (levelSeconds < DIVE_SECONDS + 0.8) {
                        SystemHologram.render(worlds, pose, buffers, false, levelSeconds, clock, left, up, null);
                    }
                } else {
                    float settle = GalaxyHologram.smooth(levelSeconds / DIVE_SECONDS);
                    if (settle < 1f) {
                        GalaxyHologram.render(pose, buffers, true, diveEligibleSeconds, clock, left, up,
                                1f + DIVE_ZOOM * settle * settle, 1f - settle, sun, marker);
                    }
                }
                // Stars are hovered only for the rider, and only once settled.
                LocalStarsHologram.Shown gazed = rider && settled ? gazed(eye, look, clock) : null;
                Hover.star = gazed;
                LocalStarsHologram.render(pose, buffers, true, levelSeconds - OTHER_VIEW_DELAY, clock, left, up, gazed);
                if (gazed != null) {
                    Vector3f at = LocalStarsHologram.position(gazed.name(), clock);
                    // The hovered sun shows its system's name; any other star shows its name and
                    // distance in light years.
                    String text = gazed == LocalStarsHologram.Sun.HOVERED
                            ? Component.translatable("lantea.star_map.sun_system").getString()
                            : gazed.name() + "  ·  " + NearbyStars.lightYearsText(gazed.lightYears()) + " ly";
                    label(pose, buffers, facing, at, up, 0.07f, text, 0xFFE6F4FF);
                }
                if (network) {
                    // Network worlds whose star is known to be far are left out here, and a world
                    // whose star isn't found is kept.
                    GateNetworkHologram.worlds(pose, buffers, facing, eye, look,
                            name -> LocalStarsHologram.position(name, clock),
                            far -> NearbyStars.find(far).map(star -> !star.far()).orElse(true),
                            rider, clock, GalaxyHologram.smooth((levelSeconds - DIVE_SECONDS - OTHER_VIEW_DELAY)
                                    / 0.6f));
                }
                return;
            }

            // From here on the view is a Milky Way system, where worlds and moons, not stars, are
            // hovered.
            Hover.sun = false;
            Hover.star = null;
            if (Transitions.cameFrom == NEIGHBOURHOOD && levelSeconds < DIVE_SECONDS + 0.8) {
                LocalStarsHologram.render(pose, buffers, false, levelSeconds, clock, left, up, null);
            }
            // A dive from the galaxy straight into a far system zooms in on that system's star, or
            // on the sun when no star position is given.
            if (Transitions.cameFrom == GALAXY && levelSeconds < Float.MAX_VALUE) {
                float settle = GalaxyHologram.smooth(levelSeconds / DIVE_SECONDS);
                if (settle < 1f) {
                    Vector3f diveFrom = GalaxyHologram.star(PlanetarySystems.charted(chair.mapSystem()).star(), clock);
                    GalaxyHologram.render(pose, buffers, true, diveEligibleSeconds, clock, left, up,
                            1f + DIVE_ZOOM * settle * settle, 1f - settle, diveFrom == null ? sun : diveFrom, marker);
                }
            }
            // Opening the map right onto a system counts from the opening, not from a long-past
            // level change. The smaller of the two times drives both the system and the network
            // fade.
            float timing = Math.min(levelSeconds, mapSeconds);
            system(worlds, pose, buffers, timing, clock, left, up, facing, eye, look, rider,
                    timing > DIVE_SECONDS + OTHER_VIEW_DELAY);
            if (network) {
                // The network follows the system's marked world, or its first world when none is
                // marked. A world the network doesn't name gets an empty dimension.
                PlanetarySystems.World marked = marked(worlds);
                String dimension = GateNetworkView.named(marked.name())
                        .map(GateNetworkS2C.World::dimension).orElse("");
                float age = timing - DIVE_SECONDS - OTHER_VIEW_DELAY;
                float fade = GalaxyHologram.smooth(age / 0.6f);
                GateNetworkHologram.render(pose, buffers, eye, look, SystemHologram.position(worlds, marked, clock),
                        dimension, Component.translatable("lantea.system." + marked.name()), clock, fade, rider);
            }
            return;
        }

        // Crossing between the galaxies: nothing on the galaxy maps can be hovered.
        Hover.starMap();
        // The gate network's own hover is cleared as well.
        GateNetworkView.hover(null);
        if (flying) {
            // The flight gets progress eased from 0 at the crossing to 1 after 2.4 seconds.
            flight(chair.mapCrossedFrom(), chair.mapGalaxy(), pose, buffers, diveEligibleSeconds, clock, left, up,
                    GalaxyHologram.smooth(flightSeconds / FLIGHT_SECONDS));
            return;
        }

        // Names fade in over 0.5 seconds after the flight; 0.25 seconds after it ends the eased
        // input is 0.5. With no crossing recorded they show at full strength.
        between(pose, buffers, diveEligibleSeconds, clock, left, up, facing, eye, look, rider,
                flightSeconds == Float.MAX_VALUE ? 1f
                        : GalaxyHologram.smooth(
                        (flightSeconds - FLIGHT_SECONDS)
                                / NAMES_SECONDS));
    }

    /**
     * Returns the first marked world, else the first world. The list must not be empty, because
     * get(0) throws on an empty list.
     */
    private static PlanetarySystems.World marked(List<PlanetarySystems.World> worlds) {
        for (PlanetarySystems.World world : worlds) {
            if (world.marked()) return world;
        }
        return worlds.get(0);
    }

    /**
     * Dotted lines from the sun to each far star with gates on the network, with the distance
     * shown when the rider looks at one.
     */
    private static void farWorlds(PoseStack pose, MultiBufferSource buffers, Quaternionf facing, Vector3f left,
                                  Vector3f up, Vector3f eye, Vector3f look, boolean rider, float clock, float fade) {
        // At this fade nothing would be visible, so nothing is drawn.
        if (fade <= 0.02f) return;
        VertexConsumer light = LiveBuffer.of(buffers, RenderType.eyes(GalaxyHologram.STAR));
        Vector3f sun = GalaxyHologram.sun(clock);
        for (GateNetworkS2C.World world : GateNetworkView.worlds()) {
            NearbyStars.Star star = NearbyStars.find(world.star()).orElse(null);
            // A line is drawn only for a known far star whose world's dimension has gates on the
            // network.
            if (star == null || !star.far() || GateNetworkView.in(world.dimension()).isEmpty()) continue;
            Vector3f at = GalaxyHologram.star(star.name(), clock);
            Vector3f span = new Vector3f(at).sub(sun);
            float length = span.length();
            // A star sitting on the sun has no direction to draw a line along.
            if (length < 0.01f) continue;
            span.normalize();
            float size = 0.005f;
            float alpha = 0.35f * fade;
            // Dots start 0.08 past the sun and stop 0.07 short of the star, 0.035 apart. A span of
            // 1.0 gets 25 dots, from 0.08 to 0.92.
            for (float d = 0.08f; d < length - 0.07f; d += 0.035f) {
                GalaxyHologram.quad(light, pose.last().pose(), pose.last().normal(),
                        new Vector3f(span).mul(d).add(sun), new Vector3f(left).mul(size),
                        new Vector3f(up).mul(size), alpha * 0.55f, alpha * 0.82f, alpha);
            }
            float dot = 0.018f;
            // A warmer, larger dot marks the star end of the line.
            GalaxyHologram.quad(light, pose.last().pose(), pose.last().normal(), at,
                    new Vector3f(left).mul(dot), new Vector3f(up).mul(dot), fade, 0.9f * fade, 0.65f * fade);
            // The distance sits halfway along the line. Its alpha is 0x80 scaled by fade and never
            // below 0x08, so fade 0.5 gives 0x40.
            if (rider && gazing(eye, look, at)) {
                label(pose, buffers, facing, new Vector3f(sun).lerp(at, 0.5f), up, 0.03f,
                        Component.translatable("lantea.chair_gate.light_years",
                                NearbyStars.lightYearsText(star.lightYears())).getString(),
                        Math.max(0x08, Math.round(0x80 * fade)) << 24 | 0x009DB8D6);
            }
        }
    }

    /** Where, how large and how faded the Milky Way and Pegasus holograms stand in the sky. */
    private record Sky(
            Vector3f milkyWay, float milkyWayScale, float milkyWayFade,
            Vector3f pegasus, float pegasusScale, float pegasusFade
    ) {
    }

    /**
     * The sky while pulling back from the Milky Way to between the galaxies; {@code along} runs
     * from 0 at home to 1 between them, where Pegasus has faded in.
     */
    private static Sky pullingBack(float along, float clock) {
        // scale is 0.3 raised to along: 1 at along 0, about 0.55 at 0.5 and 0.3 at 1. The Milky
        // Way sits on the sinking anchor, and Pegasus sits APART times this scale toward it.
        float scale = (float) Math.pow(BETWEEN_SCALE, along);
        Vector3f anchor = GalaxyHologram.centre().add(new Vector3f(BETWEEN_LOWER).mul(along));
        Vector3f pegasus = GalaxyHologram.towardsPegasus(clock)
                .mul(APART * scale).add(anchor);
        // Pegasus is drawn at 0.38 times the shared scale and fades in over the first 0.6 of the
        // pull-back.
        return new Sky(anchor, scale, 1f, pegasus, PEGASUS_SIZE * scale, GalaxyHologram.smooth(along / 0.6f));
    }

    /**
     * The sky while flying on from between the galaxies into Pegasus: Pegasus grows into the
     * centre while the Milky Way falls behind, shrinks and fades.
     */
    private static Sky flyingOn(float along, float clock) {
        // Starts from the fully pulled-back sky, so a flight on to Pegasus begins exactly where
        // the between view stands.
        Sky arrived = pullingBack(1f, clock);
        float start = arrived.pegasusScale();
        // Pegasus grows geometrically from its between size of 0.38 × 0.3 = 0.114 up to 1; at
        // along 0.5 that is about 0.338.
        float scale = start * (float) Math.pow(1f / start, along);
        // come maps that growth onto 0 to 1, about 0.25 at along 0.5. It moves Pegasus to the
        // centre and the Milky Way away.
        float come = (scale - start) / (1f - start);
        Vector3f pegasus = new Vector3f(arrived.pegasus()).lerp(GalaxyHologram.centre(), come);
        // The Milky Way is pushed further along the line from Pegasus through it, by come times
        // its offset, and shrinks to 30% of its between scale.
        Vector3f behind = new Vector3f(arrived.milkyWay()).sub(arrived.pegasus());
        Vector3f milkyWay = new Vector3f(arrived.milkyWay()).add(behind.mul(come));
        // The Milky Way starts fading at along 0.3 and fades across the remaining 0.7.
        return new Sky(milkyWay, arrived.milkyWayScale() * (1f - 0.7f * come),
                1f - GalaxyHologram.smooth((along - 0.3f) / 0.7f),
                pegasus, scale, 1f);
    }

    private static void draw(Sky sky, PoseStack pose, MultiBufferSource buffers,
                                     float mapSeconds, float clock, Vector3f left, Vector3f up) {
        // Both galaxies are drawn from one Sky, so flights and the between view share a single
        // layout.
        GalaxyHologram.moved(GalaxyHologram.MILKY_WAY, pose, buffers, mapSeconds, clock, left, up,
                sky.milkyWay(), sky.milkyWayScale(), sky.milkyWayFade());
        GalaxyHologram.moved(GalaxyHologram.PEGASUS, pose, buffers, mapSeconds, clock, left, up,
                sky.pegasus(), sky.pegasusScale(), sky.pegasusFade());
    }

    /**
     * Picks the sky for a flight's eased progress from the galaxies it leaves and enters.
     */
    private static void flight(int from, int to, PoseStack pose, MultiBufferSource buffers,
                                       float mapSeconds, float clock, Vector3f left, Vector3f up, float eased) {
        int between = 3;
        int pegasus = 1;
        Sky sky;
        // Trips between Pegasus and the space between share flyingOn, which runs backwards when
        // leaving Pegasus.
        if (from == between && to == pegasus || from == pegasus && to == between) {
            sky = flyingOn(to == pegasus ? eased : 1f - eased, clock);
        } else if (from != between && to != between) {
            // Straight from one galaxy to the other: shown as already arrived.
            sky = to == pegasus ? flyingOn(1f, clock) : pullingBack(0f, clock);
        } else {
            // The remaining cases use pullingBack, forwards toward the between view and backwards
            // away from it.
            sky = pullingBack(to == between ? eased : 1f - eased, clock);
        }
        draw(sky, pose, buffers, mapSeconds, clock, left, up);
    }

    private static void between(PoseStack pose, MultiBufferSource buffers, float mapSeconds,
                                        float clock, Vector3f left, Vector3f up, Quaternionf facing,
                                        Vector3f eye, Vector3f look, boolean rider, float fade) {
        // The between view is the fully pulled-back end of the flight.
        Sky sky = pullingBack(1f, clock);
        draw(sky, pose, buffers, mapSeconds, clock, left, up);

        // How far from each galaxy's centre the gaze still counts as on it.
        float milkyWayHit = MILKY_WAY_SIZE * sky.milkyWayScale() * 1.2f;
        // At the between scale these radii are 1.25 × 0.3 × 1.2 = 0.45 and 0.114 × 1.35 ≈ 0.154.
        float pegasusHit = sky.pegasusScale() * 1.35f;
        float milkyWayAngle = angle(eye, look, sky.milkyWay());
        float pegasusAngle = angle(eye, look, sky.pegasus());
        // This is updated every frame, even while nothing can be hovered, because crossingIn falls
        // back to it when no gaze is needed.
        betweenNearer = pegasusAngle < milkyWayAngle ? 1 : 0;
        // Hovering needs the rider and names more than half faded in.
        if (rider && fade > 0.5f) {
            // Pegasus is hovered only inside its own angular size and no farther from the gaze
            // than the Milky Way. Otherwise the Milky Way is tested.
            if (pegasusAngle < angularSize(eye, sky.pegasus(), pegasusHit) && pegasusAngle <= milkyWayAngle) {
                betweenHovered = 1;
            } else if (milkyWayAngle < angularSize(eye, sky.milkyWay(), milkyWayHit)) {
                betweenHovered = 0;
            }
        }

        VertexConsumer light = LiveBuffer.of(buffers, RenderType.eyes(GalaxyHologram.STAR));
        Vector3f from = sky.milkyWay(), to = sky.pegasus();
        Vector3f span = new Vector3f(to).sub(from);
        float length = span.length();
        span.normalize();
        float spacing = 0.05f;
        float size = 0.006f;
        float alpha = 0.35f * fade;
        // The dotted line runs from the Milky Way's hit edge to Pegasus's, with dots 0.05 apart.
        for (float d = milkyWayHit; d < length - pegasusHit; d += spacing) {
            Vector3f point = new Vector3f(span).mul(d).add(from);
            GalaxyHologram.quad(light, pose.last().pose(), pose.last().normal(), point,
                    new Vector3f(left).mul(size), new Vector3f(up).mul(size),
                    alpha * 0.55f, alpha * 0.82f, alpha);
        }

        // The dots above draw at any fade; rings and labels wait until fade passes 0.02.
        if (fade <= 0.02f) return;
        // Unhovered galaxy names take alpha 0x99 times fade, never below 0x08, over a warm colour.
        int dim = Math.max(0x08, Math.round(0x99 * fade)) << 24 | 0x00FFE9B0;
        boolean overMilkyWay = betweenHovered == 0;
        boolean overPegasus = betweenHovered == 1;
        if (overMilkyWay) {
            LocalStarsHologram.ringAround(light, pose.last().pose(), pose.last().normal(), from,
                    milkyWayHit, left, up, 1f);
        }
        if (overPegasus) {
            LocalStarsHologram.ringAround(light, pose.last().pose(), pose.last().normal(), to,
                    pegasusHit, left, up, 1f);
        }
        label(pose, buffers, facing, from, up, milkyWayHit + 0.04f,
                Component.translatable("lantea.star_map.milky_way").getString(),
                overMilkyWay ? 0xFFFFE9B0 : dim);
        label(pose, buffers, facing, to, up, pegasusHit + 0.04f,
                Component.translatable("lantea.star_map.pegasus").getString(),
                overPegasus ? 0xFFFFE9B0 : dim);
        // The between-galaxies name hangs at the midpoint of the line.
        label(pose, buffers, facing, new Vector3f(from).lerp(to, 0.5f), up, 0.04f,
                Component.translatable("lantea.star_map.between_galaxies").getString(),
                Math.max(0x08, Math.round(0x80 * fade)) << 24 | 0x009DB8D6);
    }

    /** Angular size of a hologram that actually occupies space, never less than a point's gaze reach. */
    private static float angularSize(Vector3f eye, Vector3f at, float radius) {
        // The 0.01 floor keeps the division finite. Example: radius 0.45 at distance 2 gives atan
        // 0.225, about 12.7 degrees, and small or distant targets fall back to the 5 degrees
        // gazing uses.
        float distance = Math.max(0.01f, at.distance(eye));
        return Math.max(5f, (float) Math.toDegrees(Math.atan(radius / distance)));
    }

    private static final class Pegasus {
        /**
         * List order breaks hover ties: the first world within reach wins.
         */
        private static final List<PegasusWorld> WORLDS = List.of(
                new PegasusWorld("lantea:athos", "lantea.planet.athos", GalaxyHologram.ATHOS_X, GalaxyHologram.ATHOS_Y),
                new PegasusWorld("lantea:sudaria", "lantea.planet.sudaria", GalaxyHologram.SUDARIA_X, GalaxyHologram.SUDARIA_Y));

        private Pegasus() {
        }
    }

    /**
     * dimension is the world's id, name its translation key, and x and y its place on the Pegasus
     * galaxy.
     */
    private record PegasusWorld(String dimension, String name, float x, float y) {
    }

    /**
     * Draws the Pegasus map. Its top level holds Lantea's marker and the listed worlds, and its
     * deeper level is Lantea's system.
     */
    private static void local(PoseStack pose, MultiBufferSource buffers, boolean open, int level,
                                      float mapSeconds, float levelSeconds, float diveEligibleSeconds, float clock,
                                      Vector3f left, Vector3f up, Quaternionf facing, Vector3f eye,
                                      Vector3f look, boolean rider, boolean network) {
        // Pegasus has no sun or star hovers.
        Hover.sun = false;
        Hover.star = null;
        if (!open) {
            if (level == GALAXY) {
                GalaxyHologram.render(GalaxyHologram.PEGASUS, pose, buffers, false, mapSeconds,
                        clock, left, up, 1f, 1f);
            } else {
                SystemHologram.render(PlanetarySystems.LANTEA, pose, buffers, false, mapSeconds, clock, left, up, null);
            }
            Hover.marker = false;
            Hover.world = null;
            return;
        }

        boolean settled = levelSeconds > DIVE_SECONDS + OTHER_VIEW_DELAY;

        if (level == GALAXY) {
            Hover.world = null;
            // Coming up from Lantea's system, that system keeps fading for 1.7 seconds.
            if (Transitions.cameFrom == NEIGHBOURHOOD
                    && levelSeconds < DIVE_SECONDS + 0.8) {
                SystemHologram.render(PlanetarySystems.LANTEA, pose, buffers, false, levelSeconds, clock, left, up, null);
            }
            // The dive works as in the Milky Way branch, but without a separate point to dive
            // from.
            float settle = GalaxyHologram.smooth((levelSeconds - OTHER_VIEW_DELAY) / DIVE_SECONDS);
            float zoom = levelSeconds == Float.MAX_VALUE ? 1f : 1f + DIVE_ZOOM * (1f - settle) * (1f - settle);
            float systemFade = levelSeconds == Float.MAX_VALUE ? 1f : settle;
            GalaxyHologram.render(GalaxyHologram.PEGASUS, pose, buffers, true, diveEligibleSeconds, clock, left, up,
                    zoom, systemFade);
            Vector3f marker = GalaxyHologram.marker(GalaxyHologram.PEGASUS, clock);
            boolean canHover = rider && (settled || levelSeconds == Float.MAX_VALUE) && mapSeconds > 2.6;
            // The Lantea marker is tested first, and worlds are hovered only when the marker
            // isn't.
            Hover.marker = canHover && gazing(eye, look, marker);

            Vector3f[] worlds = new Vector3f[Pegasus.WORLDS.size()];
            int hovered = -1;
            for (int i = 0; i < worlds.length; i++) {
                PegasusWorld world = Pegasus.WORLDS.get(i);
                worlds[i] = GalaxyHologram.point(world.x(), world.y(), clock);
                if (hovered < 0 && canHover && !Hover.marker && gazing(eye, look, worlds[i])) hovered = i;
            }
            // picked stays as it was when the gaze leaves every target, so the last world looked
            // at keeps its network shown.
            if (hovered >= 0) {
                picked = Pegasus.WORLDS.get(hovered).dimension();
            } else if (Hover.marker) {
                picked = null;
            }

            // Nothing is labelled during the opening, though hover and picked above are already
            // updated.
            if (mapSeconds <= 2.6) return;
            int shown = -1;
            for (int i = 0; i < worlds.length; i++) {
                PegasusWorld world = Pegasus.WORLDS.get(i);
                boolean on = i == hovered;
                // Records the picked world's index, which gets the gate network panel below.
                if (world.dimension().equals(picked)) shown = i;
                LocalStarsHologram.ringAround(LiveBuffer.of(buffers, RenderType.eyes(GalaxyHologram.STAR)),
                        pose.last().pose(), pose.last().normal(), worlds[i], on ? 0.10f : 0.05f, left, up,
                        on ? 1f : 0.45f);
                label(pose, buffers, facing, worlds[i], up, on ? 0.13f : 0.09f,
                        Component.translatable(world.name()).getString(),
                        on ? 0xFFFFE9B0 : 0x99FFE9B0);
            }
            if (Hover.marker) {
                LocalStarsHologram.ringAround(LiveBuffer.of(buffers, RenderType.eyes(GalaxyHologram.STAR)),
                        pose.last().pose(), pose.last().normal(), marker, 0.13f, left, up, 1f);
                label(pose, buffers, facing, marker, up, 0.16f,
                        Component.translatable("lantea.star_map.lantean_system").getString(), 0xFFFFE9B0);
            } else {
                label(pose, buffers, facing, marker, up, 0.13f,
                        Component.translatable("lantea.star_map.lantea").getString(), 0x99FFE9B0);
            }

            if (network) {
                float age = levelSeconds == Float.MAX_VALUE
                        ? mapSeconds - 2.6f
                        : levelSeconds - DIVE_SECONDS - OTHER_VIEW_DELAY;
                float fade = GalaxyHologram.smooth(age / 0.6f);
                // The picked world's gate network is shown, or Lantea's when no world is picked.
                if (shown >= 0) {
                    PegasusWorld world = Pegasus.WORLDS.get(shown);
                    GateNetworkHologram.render(pose, buffers, eye, look, worlds[shown],
                            world.dimension(), Component.translatable(world.name()),
                            clock, fade, rider);
                } else {
                    GateNetworkHologram.lantea(pose, buffers, eye, marker, clock, fade);
                }
            }
            return;
        }

        // Pegasus's deeper level is Lantea's system, where the marker can't be hovered.
        Hover.marker = false;
        // Coming from the galaxy, the Pegasus galaxy grows and fades out while settle stays below
        // 1.
        if (Transitions.cameFrom == GALAXY) {
            float settle = GalaxyHologram.smooth(levelSeconds / DIVE_SECONDS);
            if (settle < 1f) {
                GalaxyHologram.render(GalaxyHologram.PEGASUS, pose, buffers, true, diveEligibleSeconds,
                        clock, left, up, 1f + DIVE_ZOOM * settle * settle, 1f - settle);
            }
        }
        system(PlanetarySystems.LANTEA, pose, buffers, levelSeconds, clock, left, up, facing, eye, look, rider, settled);
        if (network) {
            // Lantea's network is anchored on its marked world, or its first world.
            PlanetarySystems.World lantea = marked(PlanetarySystems.LANTEA);
            GateNetworkHologram.lantea(pose, buffers, eye,
                    SystemHologram.position(PlanetarySystems.LANTEA, lantea, clock), clock,
                    GalaxyHologram.smooth((levelSeconds - DIVE_SECONDS - OTHER_VIEW_DELAY) / 0.6f));
        }
    }

    /**
     * Draws a system, picks the hovered world or moon and labels them once settled.
     */
    private static void system(List<PlanetarySystems.World> worlds, PoseStack pose,
                                       MultiBufferSource buffers, float levelSeconds, float clock,
                                       Vector3f left, Vector3f up, Quaternionf facing,
                                       Vector3f eye, Vector3f look, boolean rider, boolean settled) {
        // Worlds are hovered within 4 degrees, only for the rider and only once settled.
        PlanetarySystems.World hovered = rider && settled ? gazedWorld(worlds, eye, look, clock) : null;
        PlanetarySystems.World moonHost = null;
        PlanetarySystems.Moon gazedMoon = null;
        if (rider && settled) {
            // A moon must beat 2.5 degrees and, when a world is hovered, that world's angle as
            // well. A moon closer to the gaze than the world therefore takes the hover.
            float winner = hovered == null ? GAZE_DEGREES
                    : Math.min(GAZE_DEGREES, angle(eye, look,
                    SystemHologram.position(worlds, hovered, clock)));
            for (PlanetarySystems.World world : worlds) {
                for (PlanetarySystems.Moon moon : world.moons()) {
                    // Unnamed moons can't be hovered.
                    if (!moon.named()) continue;
                    float angle = angle(eye, look, SystemHologram.moonPosition(worlds, world, moon, clock, left, up));
                    if (angle < winner) {
                        winner = angle;
                        gazedMoon = moon;
                        moonHost = world;
                    }
                }
            }
        }
        // A world and a moon are never hovered together.
        if (gazedMoon != null) hovered = null;
        Hover.world = hovered;
        Hover.moon = gazedMoon;
        SystemHologram.render(worlds, pose, buffers, true, levelSeconds - OTHER_VIEW_DELAY, clock, left, up, hovered, gazedMoon);
        // Labels are drawn only once settled.
        if (!settled) return;

        for (PlanetarySystems.World world : worlds) {
            // Only named worlds that are hovered or marked get labels.
            if (!world.named() || (world != hovered && !world.marked())) continue;
            Vector3f at = SystemHologram.position(worlds, world, clock);
            String name = Component.translatable("lantea.system." + world.name()).getString();
            String catalogue = "lantea.system." + world.name() + ".catalogue";
            // A catalogue entry adds a second, lower line and lifts the name to 0.115 so the two
            // don't overlap.
            boolean two = I18n.exists(catalogue);
            label(pose, buffers, facing, at, up, two ? 0.115f : 0.07f, name,
                    world == hovered ? 0xFFE6F4FF : 0x99FFE9B0);
            if (two) {
                label(pose, buffers, facing, at, up, 0.07f, I18n.get(catalogue),
                        world == hovered ? 0x99E6F4FF : 0x66FFE9B0);
            }
        }
        if (gazedMoon != null) {
            Vector3f at = SystemHologram.moonPosition(worlds, moonHost, gazedMoon, clock, left, up);
            // Only the hovered moon gets a label, small and close above it.
            label(pose, buffers, facing, at, up, 0.04f,
                    Component.translatable("lantea.system." + gazedMoon.name()).getString(), 0xFFE6F4FF);
        }
    }

    private static PlanetarySystems.World gazedWorld(List<PlanetarySystems.World> worlds,
                                                         Vector3f eye, Vector3f look, float clock) {
        PlanetarySystems.World gazed = null;
        // Only named worlds within 4 degrees count. The closest wins, and the earlier one on a
        // tie.
        float angle = 4.0f;
        for (PlanetarySystems.World world : worlds) {
            if (!world.named()) continue;
            float candidate = angle(eye, look, SystemHologram.position(worlds, world, clock));
            if (candidate < angle) {
                gazed = world;
                angle = candidate;
            }
        }
        return gazed;
    }

    private static LocalStarsHologram.Shown gazed(Vector3f eye, Vector3f look, float clock) {
        LocalStarsHologram.Shown gazed = null;
        float angle = GAZE_DEGREES;
        // The sun at the centre is tried first, so it wins a tie with any star; stars must be
        // within 2.5 degrees.
        float sun = angle(eye, look, LocalStarsHologram.CENTRE);
        if (sun < angle) {
            gazed = LocalStarsHologram.Sun.HOVERED;
            angle = sun;
        }
        for (LocalStarsHologram.Shown star : LocalStarsHologram.SHOWN) {
            float candidate = angle(eye, look, LocalStarsHologram.position(star, clock));
            if (candidate < angle) {
                gazed = star;
                angle = candidate;
            }
        }
        return gazed;
    }

    /** Whether the gaze falls within five degrees of the target. */
    private static boolean gazing(Vector3f eye, Vector3f look, Vector3f target) {
        // The same 5-degree reach serves the home, sun, marker, Pegasus world and far-star tests.
        return angle(eye, look, target) < 5f;
    }

    private static float angle(Vector3f eye, Vector3f look, Vector3f target) {
        Vector3f towards = new Vector3f(target).sub(eye);
        // A target at the eye has no direction, and 180 degrees keeps it from ever counting as
        // gazed.
        if (towards.lengthSquared() < 1e-6f) return 180f;
        // Degrees between the look direction and the direction from the eye to the target.
        return (float) Math.toDegrees(towards.normalize().angle(look));
    }

    private static void label(PoseStack pose, MultiBufferSource buffers, Quaternionf facing,
                              Vector3f at, Vector3f up, float lift, String text, int colour) {
        // Draws one line of text centred above a point and turned by facing toward the viewer.
        Font font = Minecraft.getInstance().font;
        pose.pushPose();
        // Lifted along up by lift, so stacked labels clear their target and each other.
        pose.translate(at.x + up.x * lift, at.y + up.y * lift, at.z + up.z * lift);
        pose.mulPose(facing);
        // The negative x and y scale flips the font's axes, so the text reads upright in the
        // world.
        pose.scale(-LABEL_SCALE, -LABEL_SCALE, LABEL_SCALE);
        // Centred by half its width, drawn see-through so it shows through the hologram, at full
        // brightness 0xF000F0; colour carries its alpha in the top byte.
        font.drawInBatch(text, -font.width(text) / 2f, 0f, colour, false,
                pose.last().pose(), buffers, Font.DisplayMode.SEE_THROUGH, 0, 0xF000F0);
        pose.popPose();
    }
}

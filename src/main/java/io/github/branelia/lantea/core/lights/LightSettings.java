package io.github.branelia.lantea.core.lights;

import java.util.Collection;
import java.util.Comparator;

/**
 * A member's light settings. Brightness and reach are clamped to their bounds; {@code stamp} tells
 * which of several settings is the newest.
 */
public record LightSettings(Mode mode, boolean geneOnly, int brightness, int reach, boolean alone, long stamp) {

    public enum Mode {
        ALWAYS,
        SMART,
        OFF;

        public static Mode of(int ordinal) {
            Mode[] all = values();
            // floorMod wraps any int into range. For example, -1 gives OFF and 3 gives ALWAYS.
            return all[Math.floorMod(ordinal, all.length)];
        }
    }

    public static final int LEAST_BRIGHTNESS = 1;
    public static final int MOST_BRIGHTNESS = 15;
    public static final int LEAST_REACH = 2;
    public static final int MOST_REACH = 16;

    public static final LightSettings DEFAULT = new LightSettings(Mode.SMART, false, 15, 10, false, 0);

    public LightSettings {
        // Out-of-range values are clamped, not rejected, so every instance, DEFAULT included,
        // stays within bounds.
        brightness = Math.max(LEAST_BRIGHTNESS, Math.min(MOST_BRIGHTNESS, brightness));
        reach = Math.max(LEAST_REACH, Math.min(MOST_REACH, reach));
    }

    public LightSettings setAt(long now) {
        return new LightSettings(mode, geneOnly, brightness, reach, alone, now);
    }

    public LightSettings forMember(boolean alone) {
        return new LightSettings(mode, geneOnly, brightness, reach, alone, stamp);
    }

    /** The newest of the members' settings, or {@link #DEFAULT} if there are none. */
    public static LightSettings shared(Collection<LightSettings> members) {
        // The highest stamp wins. An empty collection gives DEFAULT.
        return members.stream().max(Comparator.comparingLong(LightSettings::stamp)).orElse(DEFAULT);
    }

    public boolean wakes(boolean inReach, boolean geneCarried) {
        // Out of reach never wakes. geneOnly additionally requires the gene to be carried.
        return inReach && (!geneOnly || geneCarried);
    }
}

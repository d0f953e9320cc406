package io.github.branelia.lantea.core.people;

/** Where the world lies within the day. */
public enum Part {
    /**
     * Rhythm.part can return WORK twice a day: once before SHADE and again in the afternoon,
     * between SHADE and DUSK.
     */
    NIGHT,
    DAWN,
    WORK,
    SHADE,
    DUSK
}

package io.github.branelia.lantea.core.people;

/** What changed hands in an encounter. */
public enum Gift {
    /**
     * Declaration order fixes ordinal() and the order values() returns, so reordering changes
     * both.
     */
    FOOD,
    FOOD_KEPT,
    WATER,
    CLOTH,
    GOLD,
    SPOILED
}

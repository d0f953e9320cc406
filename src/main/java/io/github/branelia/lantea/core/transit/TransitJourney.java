package io.github.branelia.lantea.core.transit;

/**
 * The trip from one gate to its partner.
 *
 * <p>Travel is not instantaneous. This holds the departure and arrival moments
 * and derives the <i>stage</i> from them and whether the wormhole is still
 * open. It does not move the traveller.</p>
 */
public record TransitJourney(long departedAt, long arrivesAt) {

    /** Where a traveller is between the two gates. */
    public enum Stage {
        /** Still on its way. */
        IN_TRANSIT,
        /** Reached the partner gate and can be brought through. */
        ARRIVED,
        /** The wormhole closed before the traveller reached the far side. */
        LOST,
    }

    public TransitJourney {
        // Equal ticks are rejected too, so every journey lasts at least one tick.
        if (arrivesAt <= departedAt) {
            throw new IllegalArgumentException("a journey has to take at least one tick, not "
                    + (arrivesAt - departedAt));
        }
    }

    /**
     * A journey of the given duration, starting now. A non-positive duration
     * is raised to a single tick rather than rejected.
     *
     * @param now          the departure tick
     * @param travelTicks  the travel time
     * @return the journey
     */
    public static TransitJourney departing(long now, int travelTicks) {
        // Raising the time to one tick keeps the constructor check from throwing for zero or
        // negative travel times.
        return new TransitJourney(now, now + Math.max(1, travelTicks));
    }

    /**
     * The journey's stage now.
     *
     * @param now           the current tick
     * @param wormholeOpen  whether the partner link is still usable
     * @return where the traveller is
     */
    public Stage stage(long now, boolean wormholeOpen) {
        // A closed wormhole outranks arrival: a traveller already past arrivesAt is still LOST.
        if (!wormholeOpen) {
            return Stage.LOST;
        }
        return now >= arrivesAt ? Stage.ARRIVED : Stage.IN_TRANSIT;
    }

    /** The travel time in ticks, as an int. */
    public int durationTicks() {
        // Journeys made by departing always fit in an int, because their span comes from an int.
        return (int) (arrivesAt - departedAt);
    }
}

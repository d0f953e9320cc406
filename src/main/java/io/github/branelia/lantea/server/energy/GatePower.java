package io.github.branelia.lantea.server.energy;

import io.github.branelia.lantea.core.id.GateId;

import javax.annotation.Nullable;

/**
 * Provides EU to gate draws and holds — the energy seam.
 */
public interface GatePower {

    /**
     * @param gate the gate drawing
     * @param destination where the draw goes, or null for an idle draw
     * @return EU available to this gate, or {@link Long#MAX_VALUE} for unlimited
     */
    long available(GateId gate, @Nullable GateId destination);

    /**
     * @param gate the gate asking
     * @return EU available to this gate with no destination
     */
    default long available(GateId gate) {
        // A null destination marks an idle draw.
        return available(gate, null);
    }

    /**
     * @param gate the gate opening
     * @param destination where it opens toward, or {@code null}
     * @return the EU available including modules; by default the same as {@link #available}
     */
    default long modulesAvailable(GateId gate, @Nullable GateId destination) {
        return available(gate, destination);
    }

    /**
     * @param gate the gate asking
     * @param destination where a later spend would go, or null
     * @return EU a later spend can be paid from; by default the same as {@link #available}
     */
    default long payable(GateId gate, @Nullable GateId destination) {
        return available(gate, destination);
    }

    /**
     * Debits the source or returns {@code false}.
     *
     * @param gate the gate spending
     * @param destination where the spend goes, or null for an idle spend
     * @param amount how much to spend
     * @return whether the source could pay
     */
    boolean draw(GateId gate, @Nullable GateId destination, long amount);

    /**
     * @param gateId the gate opening
     * @param destination where it opens toward, or {@code null}
     * @return the EU the opening costs
     */
    long openingCost(GateId gateId, @Nullable GateId destination);

    /**
     * @param gateId the gate being held open
     * @param destination where it stands open toward
     * @return the EU one sustain interval costs
     */
    long sustainCost(GateId gateId, GateId destination);

    /**
     * @param source the gate being held open
     * @return whether this gate is stabilised
     */
    default boolean stabilised(GateId source) {
        return false;
    }

    /**
     * @param source the gate being held open
     * @return whether this gate is held open
     */
    default boolean holdsOpen(GateId source) {
        return false;
    }

    /**
     * @param gateId the gate opening or holding
     * @param destination where it opens toward, or {@code null}
     * @return whether the destination is in another galaxy
     */
    default boolean otherGalaxy(GateId gateId, @Nullable GateId destination) {
        return false;
    }

    /**
     * Told what a gate paid; ignored by default.
     *
     * @param gateId the gate that paid
     * @param paid the EU it paid
     */
    default void received(GateId gateId, long paid) {}

    /**
     * Questions only — asking is never a metered transaction.
     *
     * @param gateId the gate that would spend
     * @param destination where the spend would go, or {@code null}
     * @param cost how much the spend would cost
     * @return whether the source could take that draw
     */
    default boolean affords(GateId gateId, @Nullable GateId destination, long cost) {
        // This is only a comparison. Nothing is debited.
        return available(gateId, destination) >= cost;
    }

    /**
     * Tells an overvoltage apart from running out of power.
     *
     * @param gateId the gate that just asked to spend
     * @return whether its source refused the spend for overvoltage
     */
    default boolean voltageRefused(GateId gateId) {
        // A false answer makes DialEnergyMeter report INSUFFICIENT_POWER rather than OVERVOLTAGE.
        return false;
    }

    /**
     * Pays for dialed chevrons; by default a draw with no destination.
     *
     * @param gateId the gate dialing
     * @param amount how much to pay
     * @return whether the source had it
     */
    default boolean payChevrons(GateId gateId, long amount) {
        // The null destination means chevrons are charged as an idle draw.
        return draw(gateId, null, amount);
    }

    /**
     * @param gate the gate opening
     * @return the EU already paid toward the opening, {@code 0} by default
     */
    default long openingPaid(GateId gate) {
        return 0L;
    }

    /**
     * Pays the opening cost, less what {@link #openingPaid} says is already paid.
     *
     * @param source the gate opening
     * @param destination where it opens toward
     * @return whether the source paid
     */
    default boolean settleOpening(GateId source, GateId destination) {
        // The max stops an overpayment from turning into a negative draw. With a cost of 500 and
        // 200 paid, 300 is drawn. With 600 paid, draw is still called with 0.
        return draw(source, destination, Math.max(0, openingCost(source, destination) - openingPaid(source)));
    }

    /**
     * Always affords everything, and every opening and sustain costs nothing.
     */
    GatePower UNLIMITED = new GatePower() {
        // UNLIMITED keeps the defaults. affords is always true because Long.MAX_VALUE covers any
        // cost, payChevrons and settleOpening pass through draw and so succeed, and voltageRefused
        // is false.
        @Override
        public long available(GateId gate, @Nullable GateId destination) {
            return Long.MAX_VALUE;
        }

        @Override
        public boolean draw(GateId gate, @Nullable GateId destination, long amount) {
            return true;
        }

        @Override
        public long openingCost(GateId source, @Nullable GateId destination) {
            return 0L;
        }

        @Override
        public long sustainCost(GateId source, GateId destination) {
            return 0L;
        }
    };
}

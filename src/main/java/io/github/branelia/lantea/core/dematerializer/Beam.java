package io.github.branelia.lantea.core.dematerializer;

/**
 * The beam's power: driven, it charges for {@link #CHARGE_TICKS} and then stays on; the tick it is
 * no longer driven it goes idle again, and the next drive charges afresh.
 */
public final class Beam {

    /** Ticks from the first driven tick until the beam is on. */
    public static final int CHARGE_TICKS = 20;

    /**
     * The beam's state. Saved and sent by ordinal and shown to computers by lowercased name, so
     * the constants keep their order and names.
     */
    public enum State {
        IDLE,
        CHARGING,
        ON
    }

    private State state = State.IDLE;
    private int charged;

    /** One tick, driven or not. */
    public void tick(boolean powered) {
        if (!powered) {
            state = State.IDLE;
            charged = 0;
            return;
        }
        if (state == State.ON) {
            return;
        }
        // The driven tick itself counts, so the beam is on at the CHARGE_TICKS-th driven tick.
        charged++;
        state = charged >= CHARGE_TICKS ? State.ON : State.CHARGING;
    }

    public State state() {
        return state;
    }

    /** Whether the beam is on, and so can give back what it holds. */
    public boolean working() {
        return state == State.ON;
    }
}

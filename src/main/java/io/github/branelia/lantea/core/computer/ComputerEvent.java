package io.github.branelia.lantea.core.computer;

import io.github.branelia.lantea.core.connection.ConnectionRole;
import io.github.branelia.lantea.core.dial.DialFailure;
import io.github.branelia.lantea.core.iris.IrisState;
import io.github.branelia.lantea.core.shield.ShieldHitSound;
import io.github.branelia.lantea.core.state.GatePhase;
import io.github.branelia.lantea.core.state.GateSnapshot;
import io.github.branelia.lantea.core.state.GateState;
import io.github.branelia.lantea.core.state.GlyphLights;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

/**
 * An event a dialing computer passes on to whatever is running on it: a name and its arguments.
 */
public record ComputerEvent(String name, List<Object> args) {

    public static final String RING_STOPPED = "stargate_ring_stopped";
    public static final String CHEVRON_LOCKED = "stargate_chevron_locked";
    public static final String INCOMING = "stargate_incoming";
    public static final String WORMHOLE_OPEN = "stargate_wormhole_open";
    public static final String WORMHOLE_CLOSED = "stargate_wormhole_closed";
    public static final String DIAL_FAILED = "stargate_dial_failed";

    /** The iris changed. */
    public static final String IRIS = "stargate_iris";

    /** Something struck the iris. */
    public static final String IRIS_STRUCK = "stargate_iris_struck";

    /** A dial code received from a peer. */
    public static final String CODE_RECEIVED = "stargate_code_received";

    /** The reason {@link #aborted()} reports. */
    public static final String ABORTED = "aborted";

    public ComputerEvent {
        Objects.requireNonNull(name, "name");
        // List.copyOf throws on a null list or any null element, so args never holds null; that is
        // why a missing chevron symbol is sent as -1. Later changes to the caller's list do not
        // reach the event.
        args = List.copyOf(args);
    }

    /**
     * The events a move from one phase to another owes a computer.
     *
     * <p>A pure function of the two phases.
     */
    public static List<ComputerEvent> between(GatePhase before, GatePhase after) {
        Objects.requireNonNull(before, "before");
        Objects.requireNonNull(after, "after");
        List<ComputerEvent> events = new ArrayList<>(2);
        // A turning manual ring has stopped once it is no longer turning, is no longer manual, or is
        // now turning towards a different symbol.
        if (before instanceof GatePhase.Manual was
                && was.turning()
                && (!(after instanceof GatePhase.Manual is) || (!is.turning() || is.top() != was.top())))
            events.add(new ComputerEvent(RING_STOPPED, List.of(was.top())));
        // Name every chevron a move passed, not just the one it finished on.
        int from = told(before);
        int to = told(after);
        // ESTABLISHING counts as dialing out, so a move that lands straight in it still names the
        // chevrons it locked.
        boolean dialingOut = after.kind().isDialingOut() || after.kind() == GateState.ESTABLISHING;
        if (dialingOut && to > from) {
            List<Integer> lit = GlyphLights.locked(after, List.of());
            // Each chevron is named from one past the old count up to the new one: told 3 then 5
            // gives chevrons 4 and 5, in that order.
            for (int chevron = from + 1; chevron <= to; chevron++) {
                // If fewer symbols are lit than chevrons counted, the chevron is sent with -1 as
                // its symbol.
                int symbol = chevron <= lit.size() ? lit.get(chevron - 1) : -1;
                events.add(new ComputerEvent(CHEVRON_LOCKED, List.of(chevron, symbol)));
            }
        }
        // This and the next two fire only when entering the state, not on a move that stays in it.
        if (after.kind() == GateState.INCOMING && before.kind() != GateState.INCOMING)
            events.add(new ComputerEvent(INCOMING, List.of()));
        if (after instanceof GatePhase.Connected connected && before.kind() != GateState.CONNECTED)
            events.add(
                    new ComputerEvent(WORMHOLE_OPEN, List.of(connected.role() == ConnectionRole.OUTGOING ? "outgoing" : "incoming")));
        if (after.kind() == GateState.CLOSING && before.kind() != GateState.CLOSING)
            events.add(new ComputerEvent(WORMHOLE_CLOSED, List.of()));
        return List.copyOf(events);
    }

    /**
     * The number of chevrons a phase has told a computer about.
     *
     * <p>A manual ring that is still settling does not count its last lit chevron yet.
     */
    private static int told(GatePhase phase) {
        int lit = GateSnapshot.of(phase).chevrons();
        // Four lit while settling counts as three, so the fourth chevron is named once settling
        // ends.
        return phase instanceof GatePhase.Manual manual && manual.settling() ? lit - 1 : lit;
    }

    /** A dial that failed, named by its reason in lower case. */
    public static ComputerEvent failed(DialFailure reason) {
        // Locale.ROOT keeps the lower-cased name the same whatever the default locale is.
        return new ComputerEvent(DIAL_FAILED, List.of(reason.name().toLowerCase(Locale.ROOT)));
    }

    /** An aborted dial, reported as a failed one. */
    public static ComputerEvent aborted() {
        // Sent under the failed-dial name, so a listener handles aborts and failures as one event.
        return new ComputerEvent(DIAL_FAILED, List.of(ABORTED));
    }

    /** The iris changed. */
    public static ComputerEvent iris(IrisState state) {
        return new ComputerEvent(IRIS, List.of(state.id()));
    }

    /** A strike on the iris, named by its {@link ShieldHitSound} in lower case. */
    public static ComputerEvent irisStruck(ShieldHitSound strength) {
        return new ComputerEvent(IRIS_STRUCK, List.of(strength.name().toLowerCase(Locale.ROOT)));
    }

    /** A peer gate's dial code, as it arrived. */
    public static ComputerEvent codeReceived(String code) {
        return new ComputerEvent(CODE_RECEIVED, List.of(code));
    }
}

package io.github.branelia.lantea.core.state;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * The moments one transition of the gate marks, such as the sounds to play.
 *
 * <p>A state lasts over many ticks; a cue belongs to the instant a transition happens.
 */
public enum GateCue {

    /** The ring starts turning. */
    RING_TURNING,
    /** A chevron locks. */
    CHEVRON_LOCKED,
    /** The last chevron of the address locks. */
    CHEVRON_LOCKED_FINAL,
    /** The wormhole opens. */
    WORMHOLE_OPENED,
    /** The wormhole starts closing. */
    WORMHOLE_CLOSING,
    /** A dial with locked chevrons failed. */
    DIAL_FAILED;

    /**
     * What cues this transition owes, in the order the gate goes through them.
     */
    public static List<GateCue> between(GateSnapshot before, GateSnapshot after) {
        Objects.requireNonNull(before, "before");
        Objects.requireNonNull(after, "after");
        // Sized for the usual case of one or two cues; the list grows if a transition owes more.
        List<GateCue> cues = new ArrayList<>(2);
        if (after.state() == GateState.DIALING && before.state() != GateState.DIALING) {
            cues.add(RING_TURNING);
        }
        // At most one chevron cue per transition, even if several chevrons locked in one step.
        // With length 7, going from 6 to 7 gives CHEVRON_LOCKED_FINAL. When length is 0 the final
        // cue never fires.
        if (after.chevrons() > before.chevrons()) {
            boolean completes = after.length() > 0
                    && after.chevrons() >= after.length()
                    && before.chevrons() < after.length();
            cues.add(completes ? CHEVRON_LOCKED_FINAL : CHEVRON_LOCKED);
        }
        if (after.state() == GateState.CONNECTED
                && before.state() != GateState.CONNECTED) {
            cues.add(WORMHOLE_OPENED);
        }
        if (after.state() == GateState.CLOSING && before.state() != GateState.CLOSING) {
            cues.add(WORMHOLE_CLOSING);
        }
        // A dial fails audibly only if chevrons were already locked: either the gate starts
        // resetting, or an incoming call interrupts an outgoing dial.
        if (after.state() == GateState.RESETTING
                && before.state() != GateState.RESETTING
                && before.chevrons() > 0) {
            cues.add(DIAL_FAILED);
        }
        if (after.state() == GateState.INCOMING
                && before.state().isDialingOut()
                && before.chevrons() > 0) {
            cues.add(DIAL_FAILED);
        }
        // Returns an unmodifiable copy. Cues are added in the order they should play.
        return List.copyOf(cues);
    }
}

package io.github.branelia.lantea.core.state;

import java.util.List;
import java.util.Objects;

/** Outcome of feeding one event to the transition table. */
public sealed interface TransitionResult {

    /** The event changes nothing and implies no effect. */
    TransitionResult UNCHANGED = new Unchanged();

    /** The event is not valid in the current phase; the core rejects it. */
    TransitionResult REJECTED = new Rejected();

    /**
     * The phase changed.
     *
     * @param next the phase the gate is in now
     * @param effects side effects to execute, in order
     */
    record Transitioned(GatePhase next, List<GateEffect> effects) implements TransitionResult {

        public Transitioned {
            Objects.requireNonNull(next, "next");
            // List.copyOf rejects null effects and is unaffected by later changes to the caller's
            // list.
            effects = List.copyOf(Objects.requireNonNull(effects, "effects"));
        }

        public Transitioned(GatePhase next) {
            // A phase change with no side effects.
            this(next, List.of());
        }
    }

    /** The event was accepted but changed nothing. */
    record Unchanged() implements TransitionResult {}

    /** The event violates the phase's rules and must be discarded. */
    record Rejected() implements TransitionResult {}
}

package io.github.branelia.lantea.core.dial;

import io.github.branelia.lantea.core.id.GateId;

/** Where an address points after failsafe rerouting. */
public sealed interface DialRoute {
    /** A destination was found, possibly through rerouting. */
    record Reached(GateId gate, boolean rerouted) implements DialRoute {}

    /** No destination could be reached. */
    record Nowhere(DialFailure failure) implements DialRoute {}
}

package io.github.branelia.lantea.core.registry;

/** What to do with a gate record when a gate is found at a location. */
public enum ReconcileAction {

    /** Nothing was known: register the gate found here as new. */
    REGISTER,

    /** The record is at this location: leave it as it is. */
    KEEP,

    /** The record is elsewhere: the identity must be replaced. */
    REPLACE_IDENTITY
}

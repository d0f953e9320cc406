package io.github.branelia.lantea.core.registry;

import io.github.branelia.lantea.core.model.GateRecord;

/** Outcome of {@link GateRegistry#register}: either the stored record or the
 *  reason it was refused. */
public sealed interface RegistrationResult
        permits RegistrationResult.Registered, RegistrationResult.Rejected {

    /**
     * Holds the record as passed to register.
     */
    record Registered(GateRecord record) implements RegistrationResult {
    }

    /**
     * On rejection the registry is left unchanged.
     */
    record Rejected(RegistrationFailure failure) implements RegistrationResult {
    }
}

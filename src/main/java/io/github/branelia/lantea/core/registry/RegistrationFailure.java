package io.github.branelia.lantea.core.registry;

/**
 * Why register refused a record. The in-memory registry checks the id before the addresses.
 */
public enum RegistrationFailure {
    /** A gate with this id is already registered. */
    DUPLICATE_ID,

    /** One of the record's addresses is already held by another gate. */
    ADDRESS_TAKEN,

    REGISTRY_READ_ONLY
}

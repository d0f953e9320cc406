package io.github.branelia.lantea.core.state;

import java.util.Locale;

/** Why a gate went into fault. */
public enum FaultReason {
    UNREGISTERED;

    /**
     * UNREGISTERED gives "lantea.gate.fault.unregistered". Locale.ROOT keeps the lowercasing the
     * same in every locale.
     */
    private final String translationKey = "lantea.gate.fault." + name().toLowerCase(Locale.ROOT);

    public String translationKey() {
        return translationKey;
    }
}

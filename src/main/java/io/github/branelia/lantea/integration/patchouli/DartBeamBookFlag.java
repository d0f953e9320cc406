package io.github.branelia.lantea.integration.patchouli;

import vazkii.patchouli.api.PatchouliAPI;

/** The dart-beam config flag in Patchouli. */
public final class DartBeamBookFlag {

    private DartBeamBookFlag() {
    }

    /** Sets the dart-beam flag to true. */
    public static void raise() {
        // This only ever sets the flag to true; nothing here clears it.
        PatchouliAPI.get().setConfigFlag("lantea:dart_beam", true);
    }
}

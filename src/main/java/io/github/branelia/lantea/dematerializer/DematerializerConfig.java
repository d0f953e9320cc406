/*
 * Builds a NeoForge config spec with a single boolean entry, playersInBeam, defaulting to true;
 * SPEC is built only after that entry is defined, so the entry belongs to it.
 */
package io.github.branelia.lantea.dematerializer;

import net.neoforged.neoforge.common.ModConfigSpec;

public final class DematerializerConfig {
    public static final ModConfigSpec SPEC;

    public static final ModConfigSpec.BooleanValue PLAYERS_IN_BEAM;

    static {
        ModConfigSpec.Builder builder = new ModConfigSpec.Builder();

        PLAYERS_IN_BEAM = builder
                .define("playersInBeam", true);

        SPEC = builder.build();
    }

    private DematerializerConfig() {
    }

    /** Before the config has loaded, answers false rather than throw. */
    public static boolean playersInBeam() {
        return SPEC.isLoaded() && PLAYERS_IN_BEAM.get();
    }
}

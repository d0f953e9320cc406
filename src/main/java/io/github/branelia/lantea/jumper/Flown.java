package io.github.branelia.lantea.jumper;

import io.github.branelia.lantea.core.jumper.BoltKnock;

/** The lean of a flying craft. */
public interface Flown {

    /** Bank at the given partial tick. */
    double bank(float partialTick);

    /** Nose angle at the given partial tick. */
    double nose(float partialTick);

    /** Handles a kick from a bolt. */
    void boltKicked(BoltKnock.Kick kick);
}

package io.github.branelia.lantea.server.transit;

import io.github.branelia.lantea.core.transit.GateFrame;
import io.github.branelia.lantea.core.transit.KawooshProfile;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerLevel;

/**
 * The server-side geometry of a gate: where its horizon sits and which kawoosh it is
 * currently streaming.
 */
public interface HorizonSite {

    /** The level the gate stands in, or null until the level is known. */
    @Nullable ServerLevel horizonLevel();

    /** The gate's local frame, used to convert between world and horizon-local points. */
    GateFrame horizonFrame();

    /** The kawoosh profile being streamed, if any. */
    @Nullable KawooshProfile kawooshProfile();

    /** The game time {@link #kawooshProfile()} started at; meaningless while it is null. */
    long kawooshStart();

    /**
     * Whether a kawoosh profile is present and still active at {@code now}.
     */
    default boolean vortexActive(long now) {
        KawooshProfile profile = kawooshProfile();
        // kawooshStart() is read only once a profile is present, since it means nothing otherwise;
        // activity is judged on elapsed ticks, so start 100 and now 140 asks about tick 40.
        return profile != null && profile.active(now - kawooshStart());
    }
}

package io.github.branelia.lantea.dematerializer;

import io.github.branelia.lantea.core.dematerializer.Beam;
import io.github.branelia.lantea.core.dematerializer.BeamCone;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * What the beam renderer reads off a beam host.
 */
public interface BeamShown {
    /** The level the beam is in. */
    Level beamLevel();

    /** The host's position. */
    BlockPos beamOrigin();

    /** The direction the beam is cast in. */
    BeamCone.Face beamFace();

    /** Where the beam is drawn from at this partial tick. */
    Vec3 beamCorner(float partialTick);

    /** How far the beam's throat is offset this frame; zero by default. */
    default double beamThroat(final float partialTick) { return 0.0; }

    /**
     * Beam state as the renderer sees it.
     */
    Beam.State shownState();

    /**
     * Reach as the renderer sees it.
     */
    BeamCone.Reach shownReach();

    /**
     * True while the beam is giving back rather than taking.
     */
    boolean shownGiving();

    /**
     * Number of held entries as shown.
     */
    int shownCount();

    /** Whether the host is gone. */
    boolean beamGone();
}

/*
 * Pairs each listed chair show with a renderer that ChairHolograms calls with a frame. Some
 * renderers take the whole frame through a method reference, while others have their arguments
 * unpacked from it by a lambda.
 */
package io.github.branelia.lantea.client.render;

import io.github.branelia.lantea.registry.LanteaChairShows;

/** Registers every chair show's renderer with {@link ChairHolograms}. */
public final class LanteaHolograms {
	private LanteaHolograms() {
	}

	/**
	 * Each call hands ChairHolograms one show and a function of the frame, so a new show needs one
	 * more line here.
	 */
	public static void register() {
		// The bridge renderer takes the frame's fields one by one rather than the frame itself.
		ChairHolograms.register(LanteaChairShows.BRIDGE, frame -> BridgeHologram.render(frame.pose(), frame.buffers(), frame.seconds(), frame.clock(), frame.left(), frame.up(), frame.facing()));
		ChairHolograms.register(LanteaChairShows.INTERGALACTIC_BRIDGE, IntergalacticBridgeHologram::render);
		// Like the bridge, but the ZPM renderer also gets the frame's module.
		ChairHolograms.register(LanteaChairShows.ZPM, frame -> ZpmHologram.render(frame.pose(), frame.buffers(), frame.seconds(), frame.clock(), frame.left(), frame.up(), frame.facing(), frame.module()));
		ChairHolograms.register(LanteaChairShows.NAQUADAH, frame -> NaquadahHologram.render(frame.pose(), frame.buffers(), frame.seconds(), frame.clock(), frame.left(), frame.up(), frame.facing()));
		ChairHolograms.register(LanteaChairShows.MELTING_POINT, MeltingPointHologram::render);
		ChairHolograms.register(LanteaChairShows.VACUUM_DECAY, VacuumDecayHologram::render);
		ChairHolograms.register(LanteaChairShows.FIRST_LIGHT, FirstLightHologram::render);
		ChairHolograms.register(LanteaChairShows.GRAVITATIONAL_WAVES, GravitationalWaveHologram::render);
		ChairHolograms.register(LanteaChairShows.HIGHER_DIMENSIONS, HigherDimensionsHologram::render);
		// Both parallel-realities shows share one renderer, and the flag selects the torn variant
		// on the next line.
		ChairHolograms.register(LanteaChairShows.PARALLEL_REALITIES, frame -> ParallelRealitiesHologram.render(frame, false));
		ChairHolograms.register(LanteaChairShows.PARALLEL_REALITIES_TORN, frame -> ParallelRealitiesHologram.render(frame, true));
		ChairHolograms.register(LanteaChairShows.ORIGIN, OriginHologram::render);
		ChairHolograms.register(LanteaChairShows.FIRST_HEAT, FirstHeatHologram::render);
		ChairHolograms.register(LanteaChairShows.ALTERANS, AlteransHologram::render);
	}
}

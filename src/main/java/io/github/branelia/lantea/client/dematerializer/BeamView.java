package io.github.branelia.lantea.client.dematerializer;

import io.github.branelia.lantea.core.dematerializer.Beam;
import io.github.branelia.lantea.core.dematerializer.BeamCone;
import io.github.branelia.lantea.core.dematerializer.BeamLight;
import io.github.branelia.lantea.dematerializer.BeamShown;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Per-beam client state: the charge light's runs along the beam, and the
 * fading flash each freshly given living entity keeps for
 * {@link #GHOST_TICKS}.
 *
 * <p>One view per block entity, created on demand and dropped with them.
 */
public final class BeamView {
	static final int GHOST_TICKS = 14;

	/**
	 * Weak keys: a view is dropped once its block entity is no longer strongly reachable. BeamView
	 * holds no reference back to the key, so the value does not keep the key alive.
	 */
	private static final Map<BeamShown, BeamView> VIEWS = new WeakHashMap<>();

	/**
	 * One run of the charge light: current head and tail in blocks past the
	 * throat, the time since the run landed, since its release landed and
	 * since it was released; the times are negative while not yet the case.
	 */
	record Flow(double head, double tail, double landed, double left, double released) {
		/**
		 * Opacity at one along-path point: easing out past the head and, once
		 * released, easing in from the tail.
		 */
		double at(double along) {
			// Zero at the head and full 1.5 blocks behind it. Once released, it is likewise zero
			// at the tail and full 1.5 blocks past it.
			return smooth((head - along) / 1.5) * (released < 0 ? 1 : smooth((along - tail) / 1.5));
		}

		/**
		 * The bright front just behind the head, fading once the run has
		 * landed. Zero past the head.
		 */
		double front(double along) {
			// This guard also keeps the landed factor below from going negative after 4 ticks.
			if (landed > 4 || along > head) return 0;
			// Full brightness at the head, about 0.37 at 0.9 blocks behind it. After landing it
			// falls linearly to zero at landed = 4.
			return Math.exp(-(head - along) / 0.9) * (landed < 0 ? 1 : 1 - landed / 4);
		}

		/** Rises after landing and falls again after the release lands. */
		double grounded() {
			return smooth(landed / 3) * (released < 0 ? 1 : 1 - smooth(left / 3));
		}

		/** Full until released, then decays. */
		double lens() {
			return released < 0 ? 1 : Math.exp(-released / 3);
		}
	}

	/** The runs of the charge light for one frame. */
	record Light(List<Flow> runs) {
		boolean any() {
			return !runs.isEmpty();
		}

		/** The strongest grounded value among the runs. */
		double grounded() {
			var most = 0.0;
			for (var run : runs) most = Math.max(most, run.grounded());
			return most;
		}

		/** The strongest lens value among the runs. */
		double lens() {
			var most = 0.0;
			for (var run : runs) most = Math.max(most, run.lens());
			return most;
		}
	}

	/**
	 * Clamped smoothstep: 0 and below give 0, 1 and above give 1, 0.5 gives 0.5 and 0.25 gives
	 * 0.15625.
	 */
	static double smooth(double k) {
		var c = Math.max(0, Math.min(1, k));
		return c * c * (3 - 2 * c);
	}

	private final BeamLight light = new BeamLight();
	private final Map<Integer, Float> ghosts = new HashMap<>();
	private final Set<Integer> given = new HashSet<>();

	private BeamView() {
	}

	/** The beam's view, created on demand. */
	static BeamView of(BeamShown be) {
		return VIEWS.computeIfAbsent(be, k -> new BeamView());
	}

	/** A snapshot of every beam that has a view. */
	static Iterable<BeamShown> all() {
		// The keys are copied so callers can iterate while views are created or weak entries drop
		// out.
		return new ArrayList<>(VIEWS.keySet());
	}

	boolean lit() {
		return light.lit();
	}

	/**
	 * This frame's light above the throat, one {@link Flow} per run; empty
	 * while the light is not lit.
	 */
	Light light(BeamShown be, double time, float partialTick) {
		if (!light.lit()) return new Light(List.of());
		var grounded = be.shownReach().grounded();
		// Subtracting land delays landed and left past lighting and letting go. Both stay -1 while
		// the reach is not grounded.
		var land = BeamLight.takes(be.shownReach().middle());
		var above = be.beamThroat(partialTick);
		var out = new ArrayList<Flow>(light.runs().size());
		for (var run : light.runs()) {
			// A negative letGo means the run is not released yet.
			var released = run.letGo() < 0 ? -1 : time - run.letGo();
			out.add(new Flow(
				run.head(time) - above, run.tail(time) - above,
				grounded ? time - run.lit() - land : -1,
				grounded && run.letGo() >= 0 ? time - run.letGo() - land : -1,
				released
			));
		}
		return new Light(out);
	}

	/** The strongest ghost on this entity across all beams. */
	static float ghostOf(int id) {
		var most = 0f;
		for (var view : VIEWS.values())
			most = Math.max(most, view.ghosts.getOrDefault(id, 0f));
		return most;
	}

	/** The face direction mapped from -1..1 into 0..1 per axis. */
	static Vec3 lens(BeamCone.Face face) {
		return new Vec3(0.5 + 0.5 * face.dx, 0.5 + 0.5 * face.dy, 0.5 + 0.5 * face.dz);
	}

	/** Advances the beam's view by one tick. */
	public static void tick(BeamShown be) {
		of(be).update(be);
	}

	private void update(BeamShown be) {
		var level = be.beamLevel();
		if (level == null) return;
		var state = be.shownState();
		var reach = be.shownReach();
		light.tick(state == Beam.State.CHARGING || state == Beam.State.ON, level.getGameTime(), reach.farthest());
		if (state != Beam.State.IDLE && be.shownGiving()) {
			// Collect freshly spawned living entities inside the cone.
			var face = be.beamFace();
			var pos = be.beamOrigin();
			var far = reach.farthest();
			// Broad phase: the origin block stretched along the face by the farthest reach, plus
			// 2.5 blocks of margin. The cone test below then narrows it down.
			var box = new AABB(pos).expandTowards(face.dx * far, face.dy * far, face.dz * far).inflate(2.5);
			for (var e : level.getEntities((Entity) null, box,
					e -> e.isAlive() && e instanceof LivingEntity && e.tickCount < GHOST_TICKS)) {
				var c = e.getBoundingBox().getCenter();
				// The cone is tested with the entity's box center, relative to the origin block's
				// corner.
				if (BeamCone.contains(face, reach, c.x - pos.getX(), c.y - pos.getY(), c.z - pos.getZ()))
					given.add(e.getId());
			}
		}
		// Ghosts are rebuilt every tick. For example, tickCount 7 gives 1 - 7/14 = 0.5. Ids are
		// dropped once the entity is gone or has aged out.
		ghosts.clear();
		for (var it = given.iterator(); it.hasNext(); ) {
			var entity = level.getEntity(it.next());
			if (entity == null || entity.tickCount >= GHOST_TICKS) it.remove();
			else ghosts.put(entity.getId(), 1f - entity.tickCount / (float) GHOST_TICKS);
		}
	}
}

package io.github.branelia.lantea.jumper;

import com.mojang.logging.LogUtils;

import io.github.branelia.lantea.core.jumper.ForeignGate;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Supplier;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Other mods' Stargates, offered to the Jumper. A mod that wants its gates
 * flown offers a {@link Source}; a source that throws is dropped and logged.
 */
public final class ForeignGates {

	/** A mod's gate-finding surface. */
	public interface Source {
		/** The mod's nearest gate within range, if any. */
		Optional<ForeignGate> nearest(ServerLevel level, Vec3 from, double range);
	}

	/** A jumper coming out of a gate, to be turned to face out once near it. */
	private record Arriving(ResourceKey<Level> level, Vec3 gate, float yaw, int until) {}

	/** Ticks an arriving jumper is waited for. */
	private static final int ARRIVING_TICKS = 40;
	/** Within this of the gate the jumper counts as arrived. */
	private static final double ARRIVED_NEAR = 16.0;

	/** A source together with the mod that offered it. */
	private record Offered(String mod, Source source) {}

	/**
	 * Copy-on-write lets nearest() drop a failing source in mid-loop; the loop keeps walking its
	 * snapshot without a concurrent-modification error.
	 */
	private static final List<Offered> OFFERED = new CopyOnWriteArrayList<>();
	private static final Map<UUID, Arriving> ARRIVING = new ConcurrentHashMap<>();

	private ForeignGates() {}

	/** A mod offers its gate-finding surface. */
	public static void offer(String mod, Supplier<Source> make) {
		try {
			// If the supplier throws, nothing is added and the mod is only logged. LinkageError
			// also covers the mod's classes failing to load.
			OFFERED.add(new Offered(mod, make.get()));
		} catch (RuntimeException | LinkageError e) {
			leaveOut(mod, e);
		}
	}

	/** The nearest gate any offering mod reports within range. */
	public static Optional<ForeignGate> nearest(ServerLevel level, Vec3 from, double range) {
		ForeignGate best = null;
		for (Offered offered : OFFERED) {
			try {
				Optional<ForeignGate> gate = offered.source().nearest(level, from, range);
				// Only a strictly closer gate replaces the best, so on a tie the earlier source
				// wins.
				if (gate.isPresent() && (best == null || gate.get().distance() < best.distance())) {
					best = gate.get();
				}
			} catch (RuntimeException | LinkageError e) {
				// A source that throws is dropped for good, and the search goes on with the rest.
				OFFERED.remove(offered);
				leaveOut(offered.mod(), e);
			}
		}
		return Optional.ofNullable(best);
	}

	/**
	 * Note a jumper coming out of a gate: once it is near the gate it is turned
	 * to face along the gate's normal, unless the wait runs out first.
	 */
	public static void arriving(MinecraftServer server, UUID jumper, ResourceKey<Level> level,
			Vec3 gate, int normalX, int normalZ) {
		// The normal is turned into a yaw. For example, normal (0, 1) gives 0 and normal (1, 0)
		// gives -90.
		float yaw = (float) Math.toDegrees(Math.atan2(-normalX, normalZ));
		// A later arrival of the same jumper replaces the earlier one and restarts the wait.
		ARRIVING.put(jumper, new Arriving(
				level, gate, yaw, server.getTickCount() + ARRIVING_TICKS));
	}

	/** A mod's gate surface failed: drop every source it offered. */
	public static void failed(String mod, Throwable e) {
		OFFERED.removeIf(offered -> offered.mod().equals(mod));
		leaveOut(mod, e);
	}

	public static void onServerTick(ServerTickEvent.Post event) {
		if (ARRIVING.isEmpty()) {
			return;
		}
		MinecraftServer server = event.getServer();
		Iterator<Map.Entry<UUID, Arriving>> it = ARRIVING.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<UUID, Arriving> entry = it.next();
			Arriving arriving = entry.getValue();
			ServerLevel level = server.getLevel(arriving.level());
			// An unloaded level or jumper is not a failure; the entry just waits until its
			// deadline.
			if (level != null && level.getEntity(entry.getKey()) instanceof PuddleJumper jumper
					&& jumper.position().distanceTo(arriving.gate()) <= ARRIVED_NEAR) {
				JumperGate.faceOut(jumper, arriving.yaw());
				it.remove();
				continue;
			}
			// Not there yet: give up only once the wait has run out.
			if (server.getTickCount() > arriving.until()) {
				it.remove();
			}
		}
	}

	private static void leaveOut(String mod, Throwable e) {
		LogUtils.getLogger().warn(
				"[lantea] {}'s gates are left out of the jumper: {}", mod, e.toString());
	}
}

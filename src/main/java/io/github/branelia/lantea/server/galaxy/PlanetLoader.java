package io.github.branelia.lantea.server.galaxy;

import com.google.gson.JsonObject;
import com.mojang.logging.LogUtils;

import io.github.branelia.lantea.config.LanteaConfig;
import io.github.branelia.lantea.core.galaxy.Planet;
import io.github.branelia.lantea.core.galaxy.Planets;
import io.github.branelia.lantea.core.id.AddressCodec;

import java.io.Reader;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalInt;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimplePreparableReloadListener;
import net.minecraft.util.GsonHelper;
import net.minecraft.util.profiling.ProfilerFiller;
import net.neoforged.neoforge.event.AddReloadListenerEvent;

import org.slf4j.Logger;

/**
 * Reads the planets from JSON under {@code lantea/planets}: each file names a
 * dimension and optionally its gate, star, origin, Map Room panel, carving and
 * DHD reach.
 */
public final class PlanetLoader extends SimplePreparableReloadListener<Planets> {
	private static final Logger LOGGER = LogUtils.getLogger();

	private static final String FOLDER = "lantea/planets";
	private static final String SUFFIX = ".json";

	/**
	 * Written by apply on each reload and read from other threads. It holds no planets until the
	 * first reload.
	 */
	private static volatile Planets current = Planets.NONE;

	/** The planets, as of the last reload, without those the config disables. */
	public static Planets current() {
		// The disabled list is applied on every call, so a config change takes effect without a
		// reload.
		return current.open(List.copyOf(LanteaConfig.disabledPlanets()));
	}

	/** Every planet of the last reload, those the config disables included. */
	public static Planets all() {
		return current;
	}

	/**
	 * Whether a dimension can be reached: true when no planet is loaded for it,
	 * or when its planet is not disabled.
	 */
	public static boolean reachable(String dimension) {
		// The first check uses the unfiltered planets and the second the filtered ones. A
		// dimension with no planet at all stays reachable, and one whose planet is disabled is
		// not.
		return current.byDimension(dimension).isEmpty() || current().byDimension(dimension).isPresent();
	}

	/** Hooks the loader into reloads. */
	public static void onAddReloadListeners(AddReloadListenerEvent event) {
		event.addListener(new PlanetLoader());
	}

	@Override
	protected Planets prepare(ResourceManager manager, ProfilerFiller profiler) {
		List<Planet> planets = new ArrayList<>();
		// Only the top pack's file counts for each id. Planets are replaced whole, not merged
		// across packs.
		Map<ResourceLocation, Resource> files =
				manager.listResources(FOLDER, found -> found.getPath().endsWith(SUFFIX));

		for (var file : files.entrySet()) {
			String path = file.getKey().getPath();
			String id = file.getKey().getNamespace() + ":"
					+ path.substring(FOLDER.length() + 1, path.length() - SUFFIX.length());
			try (Reader reader = file.getValue().openAsReader()) {
				JsonObject json = GsonHelper.parse(reader);
				Optional<Planet.Gate> gate = Optional.empty();
				if (json.has("gate")) {
					JsonObject gateJson = GsonHelper.getAsJsonObject(json, "gate");
					// The column exists only if x or z is given. Giving just one makes getAsInt
					// throw on the other, and the planet is left out.
					Optional<Planet.Column> column = !gateJson.has("x") && !gateJson.has("z")
							? Optional.empty()
							: Optional.of(new Planet.Column(GsonHelper.getAsInt(gateJson, "x"), GsonHelper.getAsInt(gateJson, "z")));
					gate = Optional.of(new Planet.Gate(
							AddressCodec.parse(GsonHelper.getAsString(gateJson, "address")),
							column));
				}

				Optional<String> star = json.has("star") ? Optional.of(GsonHelper.getAsString(json, "star")) : Optional.empty();
				Optional<String> origin = json.has("origin") ? Optional.of(GsonHelper.getAsString(json, "origin")) : Optional.empty();
				OptionalInt panel = OptionalInt.empty();
				if (json.has("map_room")) {
					int asked = GsonHelper.getAsInt(json, "map_room");
					// Panels run from 0 to 19.
					if (asked < 0 || asked >= 20) {
						throw new IllegalArgumentException("map_room " + asked
								+ " is not a panel of the Map Room (0 to 19)");
					}
					panel = OptionalInt.of(asked);
				}
				Optional<String> carved = json.has("carved")
						? Optional.of(GsonHelper.getAsString(json, "carved")) : Optional.empty();
				OptionalInt reach = json.has("dhd_reach")
						? OptionalInt.of(Math.max(1, GsonHelper.getAsInt(json, "dhd_reach"))) : OptionalInt.empty();
				// The dimension is required; without it getAsString throws and the planet is left
				// out.
				planets.add(new Planet(id, GsonHelper.getAsString(json, "dimension"), gate, star, origin, panel, carved, reach));
			} catch (Exception e) {
				// A broken file leaves out only its own planet.
				LOGGER.error("Planet {} is left out: {}", id, e.getMessage());
			}
		}

		LOGGER.info("Read {} planets", planets.size());
		// Panel conflicts can only be settled once every file is read.
		return new Planets(oneToAPanel(planets));
	}

	/**
	 * One Map Room panel holds one planet. Planets are taken in order of id; the
	 * first to ask for a panel keeps it, and every later one asking for the same
	 * panel is logged and left off the walls.
	 */
	static List<Planet> oneToAPanel(List<Planet> planets) {
		List<Planet> sorted = new ArrayList<>(planets);
		// Sorting by id makes the panel's owner independent of the resource map's iteration order.
		sorted.sort(Comparator.comparing(Planet::id));
		Map<Integer, String> taken = new HashMap<>();
		List<Planet> kept = new ArrayList<>(sorted.size());
		for (Planet planet : sorted) {
			if (planet.mapRoom().isPresent()) {
				// putIfAbsent returns the id that already holds the panel, or null if the panel
				// was free.
				String before = taken.putIfAbsent(planet.mapRoom().getAsInt(), planet.id());
				if (before != null) {
					LOGGER.error("Planet {} asks for Map Room panel {}, which {} already has; "
									+ "it is left off the walls", planet.id(), planet.mapRoom().getAsInt(), before);
					// The planet is still loaded; it only loses its panel.
					kept.add(planet.offTheWalls());
					continue;
				}
			}
			kept.add(planet);
		}
		return kept;
	}

	@Override
	protected void apply(Planets planets, ResourceManager manager, ProfilerFiller profiler) {
		current = planets;
	}
}

/*
 * Loads the galaxies on each resource reload. prepare collects every pack's copy of each JSON file
 * under the folder, merges their dimensions and codes per galaxy id, and builds one GalaxyMap,
 * which apply then publishes to the static field that current() reads.
 */
package io.github.branelia.lantea.server.galaxy;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.logging.LogUtils;

import io.github.branelia.lantea.core.galaxy.Galaxy;
import io.github.branelia.lantea.core.galaxy.GalaxyMap;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimplePreparableReloadListener;
import net.minecraft.util.GsonHelper;
import net.minecraft.util.profiling.ProfilerFiller;
import net.neoforged.neoforge.event.AddReloadListenerEvent;

import org.slf4j.Logger;

/**
 * Reads the galaxies from JSON under {@code lantea/galaxies}. Every pack's file of
 * the same id adds its dimensions and codes to that galaxy. A galaxy that cannot be
 * built is left out; when the galaxies contradict each other, the default map is
 * used instead.
 */
public final class GalaxyLoader extends SimplePreparableReloadListener<GalaxyMap> {
	private static final Logger LOGGER = LogUtils.getLogger();

	private static final String FOLDER = "lantea/galaxies";
	private static final String SUFFIX = ".json";

	/**
	 * Volatile so that the map written by apply is seen by every thread calling current(); until
	 * the first reload, readers get the default map.
	 */
	private static volatile GalaxyMap current = GalaxyMap.DEFAULT;

	/** The loaded galaxies, as of the last reload. */
	public static GalaxyMap current() {
		return current;
	}

	/** Hooks the loader into reloads. */
	public static void onAddReloadListeners(AddReloadListenerEvent event) {
		event.addListener(new GalaxyLoader());
	}

	@Override
	protected GalaxyMap prepare(ResourceManager manager, ProfilerFiller profiler) {
		List<Galaxy> galaxies = new ArrayList<>();
		Map<ResourceLocation, List<Resource>> files =
				manager.listResourceStacks(FOLDER, found -> found.getPath().endsWith(SUFFIX));

		for (var file : files.entrySet()) {
			String path = file.getKey().getPath();
			// A key of "lantea:lantea/galaxies/pegasus.json" has the folder plus slash and the
			// suffix cut off, giving the id "lantea:pegasus"; a subfolder stays part of the id.
			String id = file.getKey().getNamespace() + ":"
					+ path.substring(FOLDER.length() + 1, path.length() - SUFFIX.length());
			Set<String> dimensions = new HashSet<>();
			Map<String, Integer> codes = new HashMap<>();

			// A stack holds the same id from several packs: dimensions are unioned, and a later
			// pack's code for a glyph set overwrites an earlier one. A file that fails midway
			// keeps whatever it added before the failure.
			for (Resource resource : file.getValue()) {
				try (Reader reader = resource.openAsReader()) {
					JsonObject json = GsonHelper.parse(reader);
					for (JsonElement dimension :
							GsonHelper.getAsJsonArray(json, "dimensions", new JsonArray())) {
						dimensions.add(GsonHelper.convertToString(dimension, "dimension"));
					}
					JsonObject codesJson = GsonHelper.getAsJsonObject(json, "codes", new JsonObject());
					for (String glyphSet : codesJson.keySet()) {
						codes.put(glyphSet, GsonHelper.getAsInt(codesJson, glyphSet));
					}
				} catch (IOException | RuntimeException e) {
					LOGGER.error("Could not read galaxy {} from {}: {}", id, resource.sourcePackId(), e.getMessage());
				}
			}

			// Only this galaxy is dropped when its Galaxy cannot be built; the rest still load.
			try {
				galaxies.add(new Galaxy(id, dimensions, codes));
			} catch (IllegalArgumentException e) {
				LOGGER.error("Galaxy {} is left out: {}", id, e.getMessage());
			}
		}

		LOGGER.info("Read {} galaxies", galaxies.size());
		// A rejected map throws away every galaxy read, not just the conflicting ones.
		try {
			return new GalaxyMap(galaxies);
		} catch (IllegalArgumentException e) {
			LOGGER.error("The galaxies contradict each other, so every dimension counts as the Milky Way: {}", e.getMessage());
			return GalaxyMap.DEFAULT;
		}
	}

	@Override
	protected void apply(GalaxyMap galaxies, ResourceManager manager, ProfilerFiller profiler) {
		// Replaces the whole map at once, so readers never see a half-built set.
		current = galaxies;
	}
}

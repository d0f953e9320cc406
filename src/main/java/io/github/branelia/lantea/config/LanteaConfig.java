/*
 * Defines the mod's server settings as one NeoForge ModConfigSpec, built in the static
 * initializer, and exposes them through static getters. Many getters fall back to this class's
 * constants while SPEC.isLoaded() is false. The plain set methods change the live value through
 * setHere, which writes to the world's own serverconfig copy once giveWorldItsOwnFile has set
 * worldFile, and otherwise saves the spec. The setDefault methods write only the shared
 * config-directory file, and the default readers read it back through readDefault, or read the
 * pack's default config when that file is absent. The move methods replace values still equal to
 * old shipped defaults, once per world or once per game directory.
 */
package io.github.branelia.lantea.config;

import com.electronwill.nightconfig.core.file.CommentedFileConfig;
import com.mojang.logging.LogUtils;

import io.github.branelia.lantea.core.chair.OutpostModule;
import io.github.branelia.lantea.core.connection.ConnectionPolicy;
import io.github.branelia.lantea.core.energy.EnergyCosts;
import io.github.branelia.lantea.core.galaxy.Planets;
import io.github.branelia.lantea.core.state.GateTimings;
import io.github.branelia.lantea.core.transit.HorizonShape;
import io.github.branelia.lantea.core.transit.KawooshProfile;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.fml.config.ConfigTracker;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.loading.FMLConfig;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.common.ModConfigSpec;

import org.slf4j.Logger;

/**
 * Server config. Most accessors return built-in defaults while the spec isn't
 * loaded (e.g. in unit tests that construct models directly).
 */
public final class LanteaConfig {
    /**
     * Its isLoaded() result decides, in every getter that checks it, whether the live value or a
     * constant is returned.
     */
    public static final ModConfigSpec SPEC;

    // dialing
    private static final ModConfigSpec.IntValue SYMBOL_TICKS;
    private static final ModConfigSpec.IntValue LOCK_TICKS;
    private static final ModConfigSpec.IntValue ESTABLISH_TIMEOUT_TICKS;
    private static final ModConfigSpec.IntValue RESET_TICKS;
    private static final ModConfigSpec.IntValue DHD_LOCK_TICKS;
    private static final ModConfigSpec.IntValue DHD_IDLE_TICKS;
    private static final ModConfigSpec.BooleanValue FAILSAFE_REROUTE;
    /**
     * One constant serves as the spec default, the unloaded fallback and the fallback when the
     * shared file lacks the key, so all three stay in step.
     */
    private static final boolean DEFAULT_FAILSAFE_REROUTE = true;
    /**
     * Each path list repeats a section and key from the static block, because readDefault, write
     * and setHere address the TOML by path. Renaming a key there needs the same change here.
     */
    private static final List<String> FAILSAFE_REROUTE_PATH = List.of("dialing", "failsafeReroute");

    // connection
    private static final ModConfigSpec.IntValue ESTABLISH_TICKS;
    /**
     * Incoming timeout may go up to 24000 ticks, while the other connection timings stop at 6000.
     */
    private static final ModConfigSpec.IntValue INCOMING_TIMEOUT_TICKS;
    private static final ModConfigSpec.IntValue CLOSE_TICKS;
    private static final ModConfigSpec.IntValue MAX_DURATION_TICKS;
    /**
     * Range 1 to 256, default 8, passed as the last ConnectionPolicy argument.
     */
    private static final ModConfigSpec.IntValue MAX_CONCURRENT_CONNECTIONS;

    // chunkLoading / dhd
    private static final ModConfigSpec.IntValue CHUNK_RADIUS_BLOCKS;
    /**
     * Range 1 to 64 blocks, default 16.
     */
    private static final ModConfigSpec.IntValue DHD_LINK_RANGE;

    // transit
    private static final ModConfigSpec.IntValue TRANSIT_COOLDOWN_TICKS;
    private static final ModConfigSpec.IntValue TRANSIT_TRAVEL_TICKS;
    /** Off (the default) = the walk through the wormhole. On = instant teleport. */
    private static final ModConfigSpec.BooleanValue INSTANT_TRAVEL;
    /**
     * Returned by instantTravel() while unloaded and by defaultInstantTravel() when the key is
     * missing.
     */
    private static final boolean DEFAULT_INSTANT_TRAVEL = false;
    private static final List<String> INSTANT_TRAVEL_PATH = List.of("transit", "instantTravel");
    private static final ModConfigSpec.IntValue TRANSIT_AUTO_CLOSE_SECONDS;
    /**
     * Range 2.0 to 32.0 blocks, default 8.0.
     */
    private static final ModConfigSpec.DoubleValue TRANSIT_RADAR_RADIUS_BLOCKS;

    // kawoosh
    private static final ModConfigSpec.IntValue KAWOOSH_DURATION_TICKS;
    private static final ModConfigSpec.DoubleValue KAWOOSH_LENGTH_BLOCKS;
    private static final ModConfigSpec.BooleanValue KAWOOSH_DESTROYS_BLOCKS;
    private static final ModConfigSpec.BooleanValue KAWOOSH_KILLS_ENTITIES;

    // energy
    private static final ModConfigSpec.BooleanValue ENERGY_REQUIRED;
    private static final ModConfigSpec.LongValue ENERGY_OPENING_COST;
    /**
     * Both multipliers range from 1 to 1,000,000, so neither can zero out a cost.
     */
    private static final ModConfigSpec.IntValue ENERGY_CROSS_DIMENSION_MULTIPLIER;
    private static final ModConfigSpec.IntValue ENERGY_INTERGALACTIC_MULTIPLIER;
    private static final ModConfigSpec.IntValue ENERGY_FE_PER_EU;

    private static final ModConfigSpec.BooleanValue OUTPOST_GENERATES;
    /**
     * Holds dimension id strings, and the validator in the static block rejects any entry that is
     * blank or not a string.
     */
    private static final ModConfigSpec.ConfigValue<List<? extends String>> OUTPOST_DIMENSIONS;
    private static final ModConfigSpec.DoubleValue OUTPOST_ZPM_ENTROPY_MIN;
    private static final ModConfigSpec.DoubleValue OUTPOST_ZPM_ENTROPY_MAX;
    private static final ModConfigSpec.DoubleValue PRACLARUSH_ZPM_ENTROPY_MIN;
    private static final ModConfigSpec.DoubleValue PRACLARUSH_ZPM_ENTROPY_MAX;

    /**
     * The four entropy paths are shared by readDefault, write, setHere and moveRange.
     */
    private static final List<String> ENTROPY_MIN_PATH =
            List.of("ancient", "outpostZpmEntropyMin");
    private static final List<String> ENTROPY_MAX_PATH =
            List.of("ancient", "outpostZpmEntropyMax");
    private static final List<String> PRACLARUSH_MIN_PATH =
            List.of("ancient", "praclarushZpmEntropyMin");
    private static final List<String> PRACLARUSH_MAX_PATH =
            List.of("ancient", "praclarushZpmEntropyMax");

    /** What we used to ship, in that order: least first. */
    private static final double[] OLD_OUTPOST_ZPM_ENTROPY = {97.0, 98.5};
    /**
     * moveRange compares index 0 with the least value and index 1 with the most value, both as
     * exact doubles, so these pairs must stay least first.
     */
    private static final double[] OLD_PRACLARUSH_ZPM_ENTROPY = {98.5, 99.0};

    /**
     * Marker file in the config directory. moveOldZpmDefaults skips its work when this file
     * already has a line equal to ZPM_DEFAULTS_MOVE.
     */
    public static final String MOVES_FILE = "lantea-moves.txt";
    private static final String ZPM_DEFAULTS_MOVE = "zpmEntropy";
    private static final ModConfigSpec.BooleanValue EARTH_GATE_GENERATES;
    private static final ModConfigSpec.ConfigValue<List<? extends String>> EARTH_GATE_DIMENSIONS;
    private static final ModConfigSpec.BooleanValue PLANET_ADDRESSES_RANDOM;
    private static final ModConfigSpec.ConfigValue<List<? extends String>> PLANETS_DISABLED;
    /**
     * Path of the closed-planet list, used by setPlanetOpen, defaultDisabledPlanets and
     * setDefaultPlanetOpen.
     */
    private static final List<String> DISABLED_PATH = List.of("planets", "disabled");

    /** What Lirra and Sanna ask for: an item id or a #tag, and how many. */
    private static final ModConfigSpec.ConfigValue<String> LIRRA_PRICE;
    /**
     * Both counts range from 1 to 64.
     */
    private static final ModConfigSpec.IntValue LIRRA_COUNT;
    private static final ModConfigSpec.ConfigValue<String> SANNA_PRICE;
    private static final ModConfigSpec.IntValue SANNA_COUNT;

    /**
     * Public, and used both as the spec's defaults and as the unloaded fallbacks of the price
     * getters.
     */
    public static final String DEFAULT_LIRRA_PRICE = "#c:foods/bread";
    public static final int DEFAULT_LIRRA_COUNT = 16;
    public static final String DEFAULT_SANNA_PRICE = "minecraft:paper";
    public static final int DEFAULT_SANNA_COUNT = 24;

    private static final ModConfigSpec.BooleanValue DRONES_AUTO_TARGET;
    /**
     * Percentage from 0 to 100. setGene and setDefaultGene clamp values into this range before
     * storing them.
     */
    private static final ModConfigSpec.IntValue NATURAL_GENE_PERCENT;
    private static final ModConfigSpec.BooleanValue EVERYONE_CARRIES_GENE;
    private static final ModConfigSpec.BooleanValue LIFE_SIGNS_SEE_UNDEAD;

    private static final List<String> NATURAL_GENE_PATH =
            List.of("ancient", "naturalGenePercent");
    private static final List<String> EVERYONE_GENE_PATH =
            List.of("ancient", "everyoneCarriesGene");

    /**
     * Paths used by the jumper and wraith default readers and setters.
     */
    private static final List<String> JUMPER_BATTERY_PATH =
            List.of("jumper", "battery");
    private static final List<String> WRAITH_RAIDS_PATH =
            List.of("wraith", "raids");
    private static final List<String> WRAITH_RAIDS_TAKE_PLAYERS_PATH =
            List.of("wraith", "raidsTakePlayers");
    private static final List<String> WRAITH_RAIDS_ATHOS_PATH =
            List.of("wraith", "raidsAthos");
    private static final List<String> WRAITH_RAIDS_SUDARIA_PATH =
            List.of("wraith", "raidsSudaria");
    /**
     * Both default to true in the spec, and their getters and default readers return true when no
     * value is available.
     */
    private static final ModConfigSpec.BooleanValue WRAITH_RAIDS_ATHOS;
    private static final ModConfigSpec.BooleanValue WRAITH_RAIDS_SUDARIA;

    /**
     * Evaluates to 4. naturalGeneChance's unloaded fallback of 0.04 equals this value divided by
     * 100.
     */
    public static final int DEFAULT_NATURAL_GENE_PERCENT = (int) Math.round(4.0);
    private static final ModConfigSpec.BooleanValue CHAIR_KNOWS_ALL_GATES;
    private static final boolean DEFAULT_CHAIR_KNOWS_ALL_GATES = true;
    private static final ModConfigSpec.BooleanValue JUMPER_BATTERY;
    private static final boolean DEFAULT_JUMPER_BATTERY = true;
    private static final ModConfigSpec.BooleanValue WRAITH_RAIDS;
    private static final ModConfigSpec.BooleanValue WRAITH_RAIDS_TAKE_PLAYERS;
    private static final boolean DEFAULT_WRAITH_RAIDS = true;
    private static final boolean DEFAULT_WRAITH_RAIDS_TAKE_PLAYERS = true;
    private static final boolean DEFAULT_OUTPOST_GENERATES = true;

    /**
     * The single entry in both default dimension lists. It is also the only dimension that
     * outpostGeneratesIn and earthGateGeneratesIn accept while the spec is unloaded.
     */
    private static final String EARTH = "minecraft:overworld";
    private static final boolean DEFAULT_EARTH_GATE_GENERATES = true;

    private static final boolean DEFAULT_DRONES_ENABLED = true;

    /**
     * Energy constants used as spec defaults and by energyCosts() while unloaded.
     */
    private static final int DEFAULT_FE_PER_EU = 4;
    private static final boolean DEFAULT_ENERGY_REQUIRED = true;
    private static final long DEFAULT_OPENING_COST = 2_000_000L;
    private static final int DEFAULT_CROSS_DIMENSION_MULTIPLIER = 4;
    private static final int DEFAULT_INTERGALACTIC_MULTIPLIER = 11;
    /** What we used to ship. */
    private static final int OLD_INTERGALACTIC_MULTIPLIER = 40;
    /**
     * moveOldGalaxyCost writes the moved multiplier to this path.
     */
    private static final List<String> INTERGALACTIC_PATH =
            List.of("energy", "intergalacticMultiplier");
    /**
     * Has no config key. This fixed value goes into every EnergyCosts that energyCosts() builds,
     * and EnergyCosts.FREE is returned as is.
     */
    public static final long SUSTAIN_PER_TICK = 512L;

    /**
     * Shared by the spec default and maxDurationTicksForDisplay()'s unloaded fallback.
     */
    private static final int DEFAULT_MAX_DURATION_TICKS = 45600;

    static {
        // Each push opens a TOML section that the following define calls fill, and each pop closes
        // it. A missing pop would nest the next section's keys and break the path lists above.
        ModConfigSpec.Builder b = new ModConfigSpec.Builder();

        b.push("dialing");
        // defineInRange takes the key, default, minimum and maximum. Every dialing timing except
        // dhdIdleTicks has the range 1 to 6000.
        SYMBOL_TICKS = b.defineInRange("symbolTicks", 20, 1, 6000);
        LOCK_TICKS = b.defineInRange("lockTicks", 10, 1, 6000);
        ESTABLISH_TIMEOUT_TICKS = b.defineInRange("establishTimeoutTicks", 100, 1, 6000);
        RESET_TICKS = b.defineInRange("resetTicks", 40, 1, 6000);
        // The key is dhdChevronTicks even though the field is DHD_LOCK_TICKS. The key is what the
        // file and any path must use.
        DHD_LOCK_TICKS = b.defineInRange("dhdChevronTicks", GateTimings.DEFAULT_DHD_LOCK_TICKS, 1, 6000);
        // Idle ticks have a floor of 20 and a ceiling of 24,000. The default comes from
        // GateTimings, which moveOldGalaxyCost also compares against.
        DHD_IDLE_TICKS = b.defineInRange("dhdIdleTicks", GateTimings.DEFAULT_DHD_IDLE_TICKS, 20, 24_000);
        FAILSAFE_REROUTE = b.define("failsafeReroute", DEFAULT_FAILSAFE_REROUTE);
        b.pop();

        b.push("connection");
        ESTABLISH_TICKS = b.defineInRange("establishTicks", 20, 1, 6000);
        INCOMING_TIMEOUT_TICKS = b.defineInRange("incomingTimeoutTicks", 200, 1, 24000);
        CLOSE_TICKS = b.defineInRange("closeTicks", 40, 1, 6000);
        // Range 20 to 1,728,000 ticks, with the shared default constant.
        MAX_DURATION_TICKS = b.defineInRange("maxDurationTicks", DEFAULT_MAX_DURATION_TICKS,
                20, 1_728_000);
        MAX_CONCURRENT_CONNECTIONS = b.defineInRange("maxConcurrent", 8, 1, 256);
        b.pop();

        b.push("chunkLoading");
        // The minimum equals the default of 3, so the radius can only be raised.
        CHUNK_RADIUS_BLOCKS = b.defineInRange("radiusBlocks", 3, 3, 64);
        b.pop();

        b.push("dhd");
        DHD_LINK_RANGE = b.defineInRange("linkRange", 16, 1, 64);
        b.pop();

        b.push("transit");
        // Cooldown accepts 0, unlike travelTicks, whose floor is 1.
        TRANSIT_COOLDOWN_TICKS = b.defineInRange("cooldownTicks", 40, 0, 6000);
        TRANSIT_TRAVEL_TICKS = b.defineInRange("travelTicks", 65, 1, 1200);
        INSTANT_TRAVEL = b.define("instantTravel", DEFAULT_INSTANT_TRAVEL);
        // Accepts 0. transitAutoCloseTicks() then returns 0.
        TRANSIT_AUTO_CLOSE_SECONDS = b.defineInRange("autoCloseSeconds", 8, 0, 600);
        TRANSIT_RADAR_RADIUS_BLOCKS = b.defineInRange("radarRadiusBlocks", 8.0, 2.0, 32.0);
        b.pop();

        b.push("kawoosh");
        KAWOOSH_DURATION_TICKS = b.defineInRange("durationTicks", 40, 5, 200);
        KAWOOSH_LENGTH_BLOCKS = b.defineInRange("lengthBlocks", 7.5, 1.0, 16.0);
        KAWOOSH_DESTROYS_BLOCKS = b.define("destroysBlocks", true);
        KAWOOSH_KILLS_ENTITIES = b.define("killsEntities", true);
        b.pop();

        b.push("energy");
        ENERGY_REQUIRED = b.define("required", DEFAULT_ENERGY_REQUIRED);
        // A long range from 0 to Long.MAX_VALUE, so an opening cost of 0 is allowed.
        ENERGY_OPENING_COST = b.defineInRange("openingCost", DEFAULT_OPENING_COST, 0L, Long.MAX_VALUE);
        ENERGY_CROSS_DIMENSION_MULTIPLIER = b.defineInRange("crossDimensionMultiplier", DEFAULT_CROSS_DIMENSION_MULTIPLIER, 1, 1_000_000);
        ENERGY_INTERGALACTIC_MULTIPLIER = b.defineInRange("intergalacticMultiplier", DEFAULT_INTERGALACTIC_MULTIPLIER, 1, 1_000_000);
        ENERGY_FE_PER_EU = b.defineInRange("fePerEu", DEFAULT_FE_PER_EU, 1, 1000);
        b.pop();

        b.push("ancient");
        OUTPOST_GENERATES = b.define("outpostGenerates", DEFAULT_OUTPOST_GENERATES);
        // defineList takes the key, the default list, a supplier for new entries and a per-entry
        // validator.
        OUTPOST_DIMENSIONS = b.defineList("outpostDimensions", List.of(EARTH),
                () -> EARTH, entry -> entry instanceof String s && !s.isBlank());
        // The outpost bounds default to OutpostModule's constants and each accept 0 to 100.
        // Nothing here orders min and max, so readers pass both through OutpostModule.range.
        OUTPOST_ZPM_ENTROPY_MIN = b.defineInRange("outpostZpmEntropyMin",
                OutpostModule.LEAST_ENTROPY, 0.0, 100.0);
        OUTPOST_ZPM_ENTROPY_MAX = b.defineInRange("outpostZpmEntropyMax",
                OutpostModule.MOST_ENTROPY, 0.0, 100.0);
        // The 97.8 and 98.2 literals recur as the Praclarush fallbacks in the getters and in
        // moveOldZpmDefaults, so they must change together.
        PRACLARUSH_ZPM_ENTROPY_MIN = b.defineInRange("praclarushZpmEntropyMin",
                97.8, 0.0, 100.0);
        PRACLARUSH_ZPM_ENTROPY_MAX = b.defineInRange("praclarushZpmEntropyMax",
                98.2, 0.0, 100.0);
        // DRONES_ENABLED is assigned here although its declaration comes after this block. Java
        // allows assigning a static final by simple name before its declaration.
        DRONES_ENABLED = b.define("dronesEnabled", DEFAULT_DRONES_ENABLED);
        DRONES_AUTO_TARGET = b.define("dronesAutoTarget", false);
        NATURAL_GENE_PERCENT = b.defineInRange("naturalGenePercent", DEFAULT_NATURAL_GENE_PERCENT, 0, 100);
        EVERYONE_CARRIES_GENE = b.define("everyoneCarriesGene", false);
        CHAIR_KNOWS_ALL_GATES = b.define("chairKnowsAllGates", DEFAULT_CHAIR_KNOWS_ALL_GATES);
        LIFE_SIGNS_SEE_UNDEAD = b.define("lifeSignsSeeUndead", false);
        b.pop();

        b.push("jumper");
        JUMPER_BATTERY = b.define("battery", DEFAULT_JUMPER_BATTERY);
        b.pop();

        b.push("wraith");
        WRAITH_RAIDS = b.define("raids", DEFAULT_WRAITH_RAIDS);
        WRAITH_RAIDS_TAKE_PLAYERS = b.define("raidsTakePlayers",
                DEFAULT_WRAITH_RAIDS_TAKE_PLAYERS);
        WRAITH_RAIDS_ATHOS = b.define("raidsAthos", true);
        WRAITH_RAIDS_SUDARIA = b.define("raidsSudaria", true);
        b.pop();

        b.push("earthGate");
        EARTH_GATE_GENERATES = b.define("generates", DEFAULT_EARTH_GATE_GENERATES);
        EARTH_GATE_DIMENSIONS = b.defineList("dimensions", List.of(EARTH),
                () -> EARTH, entry -> entry instanceof String s && !s.isBlank());
        b.pop();

        b.push("planets");
        PLANET_ADDRESSES_RANDOM = b.define("randomAddresses", false);
        // The default is an empty list, and "abydos" is only the supplier for a newly added entry.
        PLANETS_DISABLED = b.defineList("disabled", List.of(), () -> "abydos",
                entry -> entry instanceof String s && !s.isBlank());
        b.pop();

        b.push("sudaria");
        LIRRA_PRICE = b.define("lirraPrice", DEFAULT_LIRRA_PRICE);
        LIRRA_COUNT = b.defineInRange("lirraCount", DEFAULT_LIRRA_COUNT, 1, 64);
        SANNA_PRICE = b.define("sannaPrice", DEFAULT_SANNA_PRICE);
        SANNA_COUNT = b.defineInRange("sannaCount", DEFAULT_SANNA_COUNT, 1, 64);
        b.pop();

        // Built last, after every value is defined, because build() fixes the set of keys the spec
        // knows.
        SPEC = b.build();
    }

    /**
     * Private constructor, because the class only has static members.
     */
    private LanteaConfig() {}

    /**
     * Builds a new GateTimings from the six live dialing values, in the constructor's argument
     * order. There is no isLoaded fallback here.
     */
    public static GateTimings timings() {
        return new GateTimings(
                SYMBOL_TICKS.get(), LOCK_TICKS.get(), ESTABLISH_TIMEOUT_TICKS.get(),
                RESET_TICKS.get(), DHD_LOCK_TICKS.get(), DHD_IDLE_TICKS.get());
    }

    public static ConnectionPolicy connectionPolicy() {
        return new ConnectionPolicy(
                ESTABLISH_TICKS.get(), INCOMING_TIMEOUT_TICKS.get(),
                CLOSE_TICKS.get(), MAX_DURATION_TICKS.get(),
                MAX_CONCURRENT_CONNECTIONS.get());
    }

    public static int dhdLinkRange() {
        return DHD_LINK_RANGE.get();
    }

    public static int chunkRadiusBlocks() {
        return CHUNK_RADIUS_BLOCKS.get();
    }

    /**
     * Duration and length come from config, but the half-width always comes from the MILKY_WAY
     * horizon shape.
     */
    public static KawooshProfile kawooshProfile() {
        return new KawooshProfile(KAWOOSH_DURATION_TICKS.get(),
                KAWOOSH_LENGTH_BLOCKS.get(), HorizonShape.MILKY_WAY.halfWidth());
    }

    public static boolean kawooshDestroysBlocks() {
        return KAWOOSH_DESTROYS_BLOCKS.get();
    }

    public static boolean kawooshKillsEntities() {
        return KAWOOSH_KILLS_ENTITIES.get();
    }

    public static int transitCooldownTicks() {
        return TRANSIT_COOLDOWN_TICKS.get();
    }

    public static int transitTravelTicks() {
        return TRANSIT_TRAVEL_TICKS.get();
    }

    public static int transitAutoCloseTicks() {
        // Converts seconds to ticks at 20 per second. The default of 8 gives 160 ticks and the
        // maximum of 600 gives 12,000.
        return TRANSIT_AUTO_CLOSE_SECONDS.get() * 20;
    }

    public static double transitRadarRadius() {
        return TRANSIT_RADAR_RADIUS_BLOCKS.get();
    }

    public static boolean energyRequired() {
        return SPEC.isLoaded() ? ENERGY_REQUIRED.get() : DEFAULT_ENERGY_REQUIRED;
    }

    public static boolean outpostGenerates() {
        return SPEC.isLoaded() ? OUTPOST_GENERATES.get() : DEFAULT_OUTPOST_GENERATES;
    }

    public static boolean outpostGeneratesIn(String dimensionId) {
        // The dimension list only matters when the master switch is on. While unloaded,
        // "minecraft:overworld" returns true and "minecraft:the_nether" returns false. contains
        // compares exact strings.
        if (!outpostGenerates()) return false;
        return SPEC.isLoaded()
                ? OUTPOST_DIMENSIONS.get().contains(dimensionId)
                : EARTH.equals(dimensionId);
    }

    public static String lirraPrice() {
        return SPEC.isLoaded() ? LIRRA_PRICE.get() : DEFAULT_LIRRA_PRICE;
    }

    public static int lirraCount() {
        return SPEC.isLoaded() ? LIRRA_COUNT.get() : DEFAULT_LIRRA_COUNT;
    }

    public static String sannaPrice() {
        return SPEC.isLoaded() ? SANNA_PRICE.get() : DEFAULT_SANNA_PRICE;
    }

    public static int sannaCount() {
        return SPEC.isLoaded() ? SANNA_COUNT.get() : DEFAULT_SANNA_COUNT;
    }

    public static boolean planetAddressesRandom() {
        // The && form returns false while unloaded, which matches the spec default of false.
        return SPEC.isLoaded() && PLANET_ADDRESSES_RANDOM.get();
    }

    public static List<? extends String> disabledPlanets() {
        // Returns an empty list while unloaded, so no planet counts as closed then.
        return SPEC.isLoaded() ? PLANETS_DISABLED.get() : List.of();
    }

    /** Opens or closes a planet for this world only. */
    public static void setPlanetOpen(String name, boolean open) {
        // Builds the new list from the live value. worldFile is copied into a local so that the
        // null check and the write see the same path even if forgetWorldFile runs meanwhile.
        List<String> closed = toggled(PLANETS_DISABLED.get(), name, open);
        PLANETS_DISABLED.set(closed);
        Path own = worldFile;
        if (own == null) {
            // With no world file known, the spec saves its own loaded file.
            PLANETS_DISABLED.save();
            return;
        }
        // Writes the whole replacement list under planets.disabled in the world's file.
        write(own, DISABLED_PATH, closed);
    }

    public static List<String> defaultDisabledPlanets() {
        // Drops entries that are not strings. A missing file, missing key or non-list value yields
        // an empty list.
        return readDefault(DISABLED_PATH) instanceof List<?> names
                ? names.stream().filter(String.class::isInstance).map(String.class::cast).toList()
                : List.of();
    }

    public static void setDefaultPlanetOpen(String name, boolean open) {
        // Starts from the shared or pack list, not from the live one, so this world's own closures
        // are not copied into the shared file.
        write(sharedFileToWrite(), DISABLED_PATH, toggled(defaultDisabledPlanets(), name, open));
    }

    public static double[] outpostZpmEntropy() {
        // While unloaded, returns OutpostModule's two constants directly, without calling range.
        return SPEC.isLoaded()
                ? OutpostModule.range(
                        OUTPOST_ZPM_ENTROPY_MIN.get(), OUTPOST_ZPM_ENTROPY_MAX.get())
                : new double[]{OutpostModule.LEAST_ENTROPY, OutpostModule.MOST_ENTROPY};
    }

    /** Least first. */
    public static double[] praclarushZpmEntropy() {
        return SPEC.isLoaded()
                ? OutpostModule.range(
                        PRACLARUSH_ZPM_ENTROPY_MIN.get(), PRACLARUSH_ZPM_ENTROPY_MAX.get())
                : new double[]{97.8, 98.2};
    }

    public static double[] defaultPraclarushZpmEntropy() {
        // The fallbacks 97.8 and 98.2 apply to each end separately, so a file holding only the min
        // key still gets 98.2 as max.
        return OutpostModule.range(
                readDefault(PRACLARUSH_MIN_PATH) instanceof Number min
                        ? min.doubleValue() : 97.8,
                readDefault(PRACLARUSH_MAX_PATH) instanceof Number max
                        ? max.doubleValue() : 98.2);
    }

    public static void setPraclarushZpmEntropy(double min, double max) {
        // Passes both ends through OutpostModule.range once, then stores them with two setHere
        // calls, each a separate file write.
        double[] range = OutpostModule.range(min, max);
        setHere(PRACLARUSH_ZPM_ENTROPY_MIN, PRACLARUSH_MIN_PATH, range[0]);
        setHere(PRACLARUSH_ZPM_ENTROPY_MAX, PRACLARUSH_MAX_PATH, range[1]);
    }

    public static void setDefaultPraclarushZpmEntropy(double min, double max) {
        double[] range = OutpostModule.range(min, max);
        // The shared file is resolved and seeded once, and both writes then target it. Each write
        // loads and saves the file again.
        var file = sharedFileToWrite();
        write(file, PRACLARUSH_MIN_PATH, range[0]);
        write(file, PRACLARUSH_MAX_PATH, range[1]);
    }

    public static double[] defaultOutpostZpmEntropy() {
        return OutpostModule.range(
                readDefault(ENTROPY_MIN_PATH) instanceof Number min ? min.doubleValue()
                        : OutpostModule.LEAST_ENTROPY,
                readDefault(ENTROPY_MAX_PATH) instanceof Number max ? max.doubleValue()
                        : OutpostModule.MOST_ENTROPY);
    }

    /** This world only. */
    public static void setOutpostZpmEntropy(double min, double max) {
        double[] range = OutpostModule.range(min, max);
        setHere(OUTPOST_ZPM_ENTROPY_MIN, ENTROPY_MIN_PATH, range[0]);
        setHere(OUTPOST_ZPM_ENTROPY_MAX, ENTROPY_MAX_PATH, range[1]);
    }

    public static boolean everyoneCarriesGene() {
        return SPEC.isLoaded() && EVERYONE_CARRIES_GENE.get();
    }

    public static boolean defaultEveryoneCarriesGene() {
        // A missing key or a non-boolean value gives false, which matches the spec default.
        return readDefault(EVERYONE_GENE_PATH) instanceof Boolean on && on;
    }

    public static int naturalGenePercent() {
        return SPEC.isLoaded() ? NATURAL_GENE_PERCENT.get() : DEFAULT_NATURAL_GENE_PERCENT;
    }

    public static int defaultNaturalGenePercent() {
        // Clamps the stored number, so 150 becomes 100 and -5 becomes 0. intValue() truncates, so
        // 4.9 becomes 4. A missing key gives the default of 4.
        return readDefault(NATURAL_GENE_PATH) instanceof Number number
                ? Math.max(0, Math.min(100, number.intValue()))
                : DEFAULT_NATURAL_GENE_PERCENT;
    }

    /** Both gene settings for this world, the percentage clamped to 0..100. */
    public static void setGene(boolean everyone, int naturalPercent) {
        setHere(EVERYONE_CARRIES_GENE, EVERYONE_GENE_PATH, everyone);
        // The percentage is clamped before set, so for example 120 is stored as 100.
        setHere(NATURAL_GENE_PERCENT, NATURAL_GENE_PATH,
                Math.max(0, Math.min(100, naturalPercent)));
    }

    public static void setDefaultGene(boolean everyone, int naturalPercent) {
        var file = sharedFileToWrite();
        write(file, EVERYONE_GENE_PATH, everyone);
        write(file, NATURAL_GENE_PATH, Math.max(0, Math.min(100, naturalPercent)));
    }

    /** Sets the live value and writes it to this world's own file, or saves the
     * spec when the world has none. */
    private static <T> void setHere(
            ModConfigSpec.ConfigValue<T> option, List<String> path, T value) {
        // The live value changes first, so getters see it whichever file then receives it.
        option.set(value);
        // Reads the volatile field once, so the null check and the write use the same path.
        var own = worldFile;
        if (own == null) {
            option.save();
        } else {
            // Writes only this key into the world's file. Other keys there keep their on-disk
            // values.
            write(own, path, value);
        }
    }

    public static void setDefaultOutpostZpmEntropy(double min, double max) {
        double[] range = OutpostModule.range(min, max);
        var file = sharedFileToWrite();
        write(file, ENTROPY_MIN_PATH, range[0]);
        write(file, ENTROPY_MAX_PATH, range[1]);
    }

    /** Reads what a new world starts with: the shared config file, else the
     * pack's default config, else nothing. */
    @Nullable
    private static Object readDefault(List<String> path) {
        // The shared file wins whenever it exists, even if it lacks the key. In that case
        // config.get returns null and the pack file is not consulted.
        var file = sharedFile();
        if (!Files.exists(file)) {
            file = packDefaults();
        }
        if (!Files.exists(file)) {
            return null;
        }
        // The config is loaded fresh on each call and closed by try-with-resources. Callers turn a
        // null or wrongly typed result into their own fallback.
        try (var config = CommentedFileConfig.builder(file).sync().build()) {
            config.load();
            return config.get(path);
        }
    }

    private static Path sharedFileToWrite() {
        var file = sharedFile();
        var pack = packDefaults();
        try {
            // Creates the config directory first, so the copy and later writes have a parent to
            // write into.
            Files.createDirectories(file.getParent());
            // Seeds from the pack file only when the shared file is missing, so an existing shared
            // file is never overwritten.
            if (!Files.exists(file) && Files.exists(pack)) {
                // Start from the pack's file, comments and all.
                Files.copy(pack, file);
            }
        } catch (IOException e) {
            // IOException is rethrown unchecked, so the setDefault methods propagate it without
            // declaring it.
            throw new UncheckedIOException(e);
        }
        return file;
    }

    private static Path packDefaults() {
        // Resolves the game directory, then FML's default-config folder, then the same FILE name
        // used by the shared and world copies.
        return FMLPaths.GAMEDIR.get()
                .resolve(FMLConfig.defaultConfigPath())
                .resolve(FILE);
    }

    /**
     * Null until giveWorldItsOwnFile runs and again after forgetWorldFile. volatile makes the
     * latest path visible to whichever thread calls a setter.
     */
    @Nullable
    private static volatile Path worldFile;

    private static final String FILE = "lantea-server.toml";
    /**
     * The world's serverconfig folder. giveWorldItsOwnFile resolves FILE inside it.
     */
    private static final LevelResource SERVER_CONFIG = new LevelResource("serverconfig");
    private static final Logger LOGGER = LogUtils.getLogger();

    /** Points this world's settings at its own serverconfig file, copying the
     * shared one there if the world has none yet. */
    public static void giveWorldItsOwnFile(MinecraftServer server) {
        // worldFile is set before any copy, so later setters target the world's path even if the
        // copy below fails.
        Path own = server.getWorldPath(SERVER_CONFIG).resolve(FILE);
        worldFile = own;
        Path shared = sharedFile();
        // Copies only when the world has no file yet and a shared one exists, so an existing world
        // file is never replaced here.
        if (!Files.exists(own) && Files.exists(shared)) {
            try {
                Files.createDirectories(own.getParent());
                Files.copy(shared, own);
            } catch (IOException e) {
                // The failure is only logged. Server start continues and worldFile stays set.
                LOGGER.warn("Could not give the world its own {}", FILE, e);
            }
        }
    }

    /** On a new world's first start, replaces the file the loader wrote there from the spec's
     * defaults with the shared one, and reads the server settings again from it. */
    public static void startNewWorldFromSharedFile(MinecraftServer server) {
        Path own = worldFile;
        Path shared = sharedFile();
        // The galaxy cost move is marked on every world's first start, so a world without the
        // mark has never started and its file is the loader's fresh one.
        if (ConfigMoves.of(server).galaxyCostMoved() || own == null || !Files.exists(shared)) {
            return;
        }
        // Unloading saves the loaded file, so the shared one is copied over it afterwards.
        ConfigTracker.INSTANCE.unloadConfigs(ModConfig.Type.SERVER);
        try {
            // REPLACE_EXISTING is needed because the loader has already written a file at this
            // path.
            Files.copy(shared, own, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            LOGGER.warn("Could not give the world its own {}", FILE, e);
        }
        // Reloads the server configs from the world's serverconfig folder, so the live values now
        // come from the copied shared file.
        ConfigTracker.INSTANCE.loadConfigs(ModConfig.Type.SERVER, own.getParent());
    }

    public static void forgetWorldFile() {
        // Afterwards, setHere and setPlanetOpen save through the spec instead of writing a world
        // file.
        worldFile = null;
    }

    /** Moves a world still on an old shipped default to the current one, once. */
    public static void moveOldGalaxyCost(MinecraftServer server) {
        ConfigMoves moves = ConfigMoves.of(server);
        // Without a loaded spec nothing can be compared, so no mark is set and the moves stay
        // pending for a later start.
        if (!SPEC.isLoaded()) {
            return;
        }
        if (!moves.galaxyCostMoved()) {
            // Compares exactly with 40. Only that value becomes 11. A value such as 20 is kept,
            // yet the mark below is still set, so this world is never checked again.
            if (ENERGY_INTERGALACTIC_MULTIPLIER.get() == OLD_INTERGALACTIC_MULTIPLIER) {
                setHere(ENERGY_INTERGALACTIC_MULTIPLIER, INTERGALACTIC_PATH, DEFAULT_INTERGALACTIC_MULTIPLIER);
                LOGGER.info("Another galaxy's opening moved from {} to {} openings",
                        OLD_INTERGALACTIC_MULTIPLIER, DEFAULT_INTERGALACTIC_MULTIPLIER);
            }
            // The mark is set whether or not a value moved, so each move runs at most once per
            // world.
            moves.galaxyCostMoved(true);
        }
        if (!moves.dhdIdleMoved()) {
            // Same pattern for the DHD idle timing: it moves only if it still equals
            // GateTimings.OLD_DHD_IDLE_TICKS.
            if (DHD_IDLE_TICKS.get() == GateTimings.OLD_DHD_IDLE_TICKS) {
                setHere(DHD_IDLE_TICKS, List.of("dialing", "dhdIdleTicks"), GateTimings.DEFAULT_DHD_IDLE_TICKS);
                LOGGER.info("A gate now waits {} ticks for a DHD's next symbol", GateTimings.DEFAULT_DHD_IDLE_TICKS);
            }
            moves.dhdIdleMoved(true);
        }
    }

    /** Once per game directory, moves the shared file's old zero point module
     * defaults to the current ones. */
    public static void moveOldZpmDefaults() {
        // The marker lives in the config directory, so this move runs once per game directory, not
        // once per world.
        Path marker = FMLPaths.CONFIGDIR.get().resolve(MOVES_FILE);
        try {
            // contains() matches whole lines, so the marker line must be exactly "zpmEntropy".
            if (Files.exists(marker) && Files.readAllLines(marker).contains(ZPM_DEFAULTS_MOVE)) {
                return;
            }
            Path shared = sharedFile();
            // With no shared file there is nothing to move, but the marker below is still written.
            if (Files.exists(shared)) {
                try (var config = CommentedFileConfig.builder(shared).sync()
                        .preserveInsertionOrder().build()) {
                    config.load();
                    // The two ranges are checked in separate statements, so the Praclarush check
                    // runs even when the outpost range has moved.
                    boolean outpost = moveRange(config, ENTROPY_MIN_PATH, ENTROPY_MAX_PATH,
                            OLD_OUTPOST_ZPM_ENTROPY, OutpostModule.LEAST_ENTROPY, OutpostModule.MOST_ENTROPY);
                    boolean praclarush = moveRange(config, PRACLARUSH_MIN_PATH, PRACLARUSH_MAX_PATH,
                            OLD_PRACLARUSH_ZPM_ENTROPY, 97.8, 98.2);
                    // Saves only when a range changed, so an untouched file is not rewritten.
                    if (outpost || praclarush) {
                        config.save();
                        LOGGER.info("Zero point modules for new worlds moved to today's defaults (outpost {}, Praclarush {})",
                                outpost, praclarush);
                    }
                }
            }
            // APPEND keeps any other move lines already in the marker file.
            Files.createDirectories(marker.getParent());
            Files.writeString(marker, ZPM_DEFAULTS_MOVE + System.lineSeparator(),
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException | RuntimeException e) {
            // Any IO or runtime failure is logged. If the failure comes before the marker is
            // written, the move is tried again on the next start.
            LOGGER.warn("Could not move the zero point modules' old defaults in {}", FILE, e);
        }
    }

    private static boolean moveRange(CommentedFileConfig config, List<String> leastPath,
            List<String> mostPath, double[] old, double least, double most) {
        // Both values must be numbers and both must equal the old pair exactly. For the outpost,
        // 97.0 and 98.5 move to the current constants, but 97.0 and 99.0 stay, because one end was
        // changed by hand.
        if (config.get(leastPath) instanceof Number leastNow
                && config.get(mostPath) instanceof Number mostNow
                && leastNow.doubleValue() == old[0] && mostNow.doubleValue() == old[1]) {
            config.set(leastPath, least);
            config.set(mostPath, most);
            return true;
        }
        return false;
    }

    private static void write(Path file, List<String> path, Object value) {
        // preserveInsertionOrder keeps the existing key order of a loaded file when it is saved.
        try (var config = CommentedFileConfig.builder(file).sync()
                .preserveInsertionOrder().build()) {
            // A missing file is not loaded, so the save starts from a config holding only this one
            // value.
            if (Files.exists(file)) {
                config.load();
            }
            config.set(path, value);
            config.save();
        }
    }

    /** The closed list without this planet, with it added back if it stays closed. */
    private static List<String> toggled(List<? extends String> closed, String name, boolean open) {
        // Entries are compared by Planets.id, not as raw strings. Every match is removed, so
        // duplicates collapse, and a closed planet is re-added once at the end under the given
        // name. For example, closed ["abydos","nox"] with name "nox" gives ["abydos"] when opening
        // and ["abydos","nox"] when closing.
        String id = Planets.id(name);
        List<String> result = new ArrayList<>();
        for (String entry : closed) {
            if (!Planets.id(entry).equals(id)) {
                result.add(entry);
            }
        }
        if (!open) {
            result.add(name);
        }
        return result;
    }

    private static Path sharedFile() {
        // The shared file is FILE directly inside FML's config directory.
        return FMLPaths.CONFIGDIR.get().resolve(FILE);
    }

    public static boolean earthGateGenerates() {
        return SPEC.isLoaded() ? EARTH_GATE_GENERATES.get() : DEFAULT_EARTH_GATE_GENERATES;
    }

    public static boolean earthGateGeneratesIn(String dimensionId) {
        // Same rules as outpostGeneratesIn: the master switch first, then the dimension list, with
        // only the overworld accepted while unloaded.
        if (!earthGateGenerates()) return false;
        return SPEC.isLoaded()
                ? EARTH_GATE_DIMENSIONS.get().contains(dimensionId)
                : EARTH.equals(dimensionId);
    }

    private static final ModConfigSpec.BooleanValue DRONES_ENABLED;
    /**
     * Fixed lists, not read from or written to the config.
     */
    public static final List<String> OWN_PLANETS =
            List.of("abydos", "nox", "heliopolis", "arkhan",
                    "pxy887", "praclarush", "athos", "sudaria");

    public static final List<String> PEGASUS_PLANETS = List.of("athos", "sudaria");

    public static boolean dronesEnabled() {
        return SPEC.isLoaded() ? DRONES_ENABLED.get() : DEFAULT_DRONES_ENABLED;
    }

    public static boolean dronesAutoTarget() {
        // Returns false while unloaded, which matches the spec default.
        return SPEC.isLoaded() && DRONES_AUTO_TARGET.get();
    }

    public static void setDronesAutoTargetForTests(boolean value) {
        // Changes the in-memory value only. Nothing is saved to any file.
        DRONES_AUTO_TARGET.set(value);
    }

    public static boolean chairKnowsAllGates() {
        return SPEC.isLoaded() ? CHAIR_KNOWS_ALL_GATES.get() : DEFAULT_CHAIR_KNOWS_ALL_GATES;
    }

    public static boolean jumperBattery() {
        return SPEC.isLoaded() ? JUMPER_BATTERY.get() : DEFAULT_JUMPER_BATTERY;
    }

    public static boolean wraithRaids() {
        return SPEC.isLoaded() ? WRAITH_RAIDS.get() : DEFAULT_WRAITH_RAIDS;
    }

    public static boolean wraithRaidsTakePlayers() {
        return SPEC.isLoaded()
                ? WRAITH_RAIDS_TAKE_PLAYERS.get()
                : DEFAULT_WRAITH_RAIDS_TAKE_PLAYERS;
    }

    /** What a new world copies down. */
    public static boolean defaultJumperBattery() {
        // A missing key or a non-boolean value gives DEFAULT_JUMPER_BATTERY, which is true.
        return readDefault(JUMPER_BATTERY_PATH) instanceof Boolean on
                ? on
                : DEFAULT_JUMPER_BATTERY;
    }

    public static boolean defaultWraithRaids() {
        return readDefault(WRAITH_RAIDS_PATH) instanceof Boolean on
                ? on
                : DEFAULT_WRAITH_RAIDS;
    }

    public static boolean defaultWraithRaidsTakePlayers() {
        return readDefault(WRAITH_RAIDS_TAKE_PLAYERS_PATH) instanceof Boolean on
                ? on
                : DEFAULT_WRAITH_RAIDS_TAKE_PLAYERS;
    }

    public static boolean wraithRaidsAthos() {
        // The negated check returns true while unloaded, which matches the spec default of true.
        return !SPEC.isLoaded() || WRAITH_RAIDS_ATHOS.get();
    }

    public static boolean wraithRaidsSudaria() {
        return !SPEC.isLoaded() || WRAITH_RAIDS_SUDARIA.get();
    }

    public static boolean defaultWraithRaidsAthos() {
        // True unless the file holds a Boolean false. The pattern variable stays in scope on the
        // right of || because it only runs when the instanceof test matched.
        return !(readDefault(WRAITH_RAIDS_ATHOS_PATH) instanceof Boolean on) || on;
    }

    public static boolean defaultWraithRaidsSudaria() {
        return !(readDefault(WRAITH_RAIDS_SUDARIA_PATH) instanceof Boolean on) || on;
    }

    /** This world only. */
    public static void setWraith(
            boolean raids, boolean takePlayers, boolean athos, boolean sudaria) {
        // Four separate setHere calls, each setting one live value and writing its own key.
        setHere(WRAITH_RAIDS, WRAITH_RAIDS_PATH, raids);
        setHere(WRAITH_RAIDS_TAKE_PLAYERS, WRAITH_RAIDS_TAKE_PLAYERS_PATH, takePlayers);
        setHere(WRAITH_RAIDS_ATHOS, WRAITH_RAIDS_ATHOS_PATH, athos);
        setHere(WRAITH_RAIDS_SUDARIA, WRAITH_RAIDS_SUDARIA_PATH, sudaria);
    }

    public static void setDefaultWraith(
            boolean raids, boolean takePlayers, boolean athos, boolean sudaria) {
        // All four writes go to the same shared file, each loading and saving it again.
        var file = sharedFileToWrite();
        write(file, WRAITH_RAIDS_PATH, raids);
        write(file, WRAITH_RAIDS_TAKE_PLAYERS_PATH, takePlayers);
        write(file, WRAITH_RAIDS_ATHOS_PATH, athos);
        write(file, WRAITH_RAIDS_SUDARIA_PATH, sudaria);
    }

    public static void setJumperBatteryForTests(boolean enabled) {
        JUMPER_BATTERY.set(enabled);
    }

    public static void setJumperBattery(boolean on) {
        setHere(JUMPER_BATTERY, JUMPER_BATTERY_PATH, on);
    }

    public static void setDefaultJumperBattery(boolean on) {
        write(sharedFileToWrite(), JUMPER_BATTERY_PATH, on);
    }

    public static boolean failsafeReroute() {
        return SPEC.isLoaded() ? FAILSAFE_REROUTE.get() : DEFAULT_FAILSAFE_REROUTE;
    }

    public static void setFailsafeRerouteForTests(boolean enabled) {
        FAILSAFE_REROUTE.set(enabled);
    }

    public static boolean defaultFailsafeReroute() {
        return readDefault(FAILSAFE_REROUTE_PATH) instanceof Boolean on
                ? on
                : DEFAULT_FAILSAFE_REROUTE;
    }

    public static void setFailsafeReroute(boolean on) {
        setHere(FAILSAFE_REROUTE, FAILSAFE_REROUTE_PATH, on);
    }

    public static void setDefaultFailsafeReroute(boolean on) {
        write(sharedFileToWrite(), FAILSAFE_REROUTE_PATH, on);
    }

    public static boolean instantTravel() {
        return SPEC.isLoaded() ? INSTANT_TRAVEL.get() : DEFAULT_INSTANT_TRAVEL;
    }

    public static void setInstantTravelForTests(boolean enabled) {
        INSTANT_TRAVEL.set(enabled);
    }

    public static boolean defaultInstantTravel() {
        return readDefault(INSTANT_TRAVEL_PATH) instanceof Boolean on
                ? on
                : DEFAULT_INSTANT_TRAVEL;
    }

    public static void setInstantTravel(boolean on) {
        setHere(INSTANT_TRAVEL, INSTANT_TRAVEL_PATH, on);
    }

    public static void setDefaultInstantTravel(boolean on) {
        write(sharedFileToWrite(), INSTANT_TRAVEL_PATH, on);
    }

    public static boolean lifeSignsSeeUndead() {
        return SPEC.isLoaded() && LIFE_SIGNS_SEE_UNDEAD.get();
    }

    public static double naturalGeneChance() {
        // Converts the percentage to a fraction: 4 gives 0.04 and 0 gives 0.0. While unloaded it
        // returns 0.04, the default percentage divided by 100.
        return SPEC.isLoaded() ? NATURAL_GENE_PERCENT.get() / 100.0 : 0.04;
    }

    public static EnergyCosts energyCosts() {
        if (!SPEC.isLoaded()) {
            // While unloaded, energy is charged at the default costs, since
            // DEFAULT_ENERGY_REQUIRED is true.
            return new EnergyCosts(DEFAULT_OPENING_COST, DEFAULT_CROSS_DIMENSION_MULTIPLIER,
                    DEFAULT_INTERGALACTIC_MULTIPLIER, SUSTAIN_PER_TICK);
        }
        // When energy is not required, returns EnergyCosts.FREE. Otherwise returns the three
        // configured values plus the fixed sustain.
        return ENERGY_REQUIRED.get()
                ? new EnergyCosts(ENERGY_OPENING_COST.get(),
                        ENERGY_CROSS_DIMENSION_MULTIPLIER.get(),
                        ENERGY_INTERGALACTIC_MULTIPLIER.get(),
                        SUSTAIN_PER_TICK)
                : EnergyCosts.FREE;
    }

    public static int fePerEu() {
        return SPEC.isLoaded() ? ENERGY_FE_PER_EU.get() : DEFAULT_FE_PER_EU;
    }

    public static int maxDurationTicksForDisplay() {
        // Falls back to the shared default constant while unloaded, so the display still has a
        // value.
        return SPEC.isLoaded() ? MAX_DURATION_TICKS.get() : DEFAULT_MAX_DURATION_TICKS;
    }
}

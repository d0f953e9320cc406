/*
 * Builds one client ModConfigSpec in the static block with three sections: sound (two switches
 * plus one 0–100 volume per SoundGroup), display and controls. Each getter returns the stored
 * value once SPEC is loaded and a fixed default before that. Each setter stores the value and most
 * save the file at once, except setVolume, which relies on a later saveVolumes call. The
 * control-chair volume and the ancient chair sound switch are kept in step by volume and
 * setVolume. addressNumbersForComputers enables address numbers once per install, guarded by a
 * marker file.
 */
package io.github.branelia.lantea.config;

import com.mojang.logging.LogUtils;

import io.github.branelia.lantea.core.energy.EnergyUnit;
import io.github.branelia.lantea.core.sound.SoundGroup;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.EnumMap;
import java.util.Map;

import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.common.ModConfigSpec;

import org.slf4j.Logger;

/** Player preferences; saved to the config folder. */
public final class LanteaClientConfig {
    public static final ModConfigSpec SPEC;
    private static final ModConfigSpec.BooleanValue ANCIENT_CHAIR_SOUND;
    private static final boolean DEFAULT_ANCIENT_CHAIR_SOUND = true;

    private static final ModConfigSpec.BooleanValue PAD_CHARGING_SOUND;
    private static final boolean DEFAULT_PAD_CHARGING_SOUND = true;

    private static final ModConfigSpec.EnumValue<EnergyUnit> ENERGY_UNIT;
    private static final EnergyUnit DEFAULT_ENERGY_UNIT = EnergyUnit.EU;

    private static final ModConfigSpec.BooleanValue JUMPER_PANE_CRYSTALS;
    private static final boolean DEFAULT_JUMPER_PANE_CRYSTALS = true;

    private static final ModConfigSpec.BooleanValue CHAIR_ENERGY_PERCENT;
    private static final boolean DEFAULT_CHAIR_ENERGY_PERCENT = false;

    private static final ModConfigSpec.BooleanValue ADDRESS_NUMBERS;
    private static final boolean DEFAULT_ADDRESS_NUMBERS = false;

    private static final ModConfigSpec.BooleanValue IMMERSIVE_DHD;
    private static final boolean DEFAULT_IMMERSIVE_DHD = false;

    private static final ModConfigSpec.BooleanValue CRAFT_THIRD_PERSON;

    private static final ModConfigSpec.BooleanValue JUMPER_REALISTIC_FLIGHT;
    private static final ModConfigSpec.BooleanValue DART_REALISTIC_FLIGHT;
    private static final boolean DEFAULT_JUMPER_REALISTIC_FLIGHT = true;

    private static final String NUMBERS_FOR_COMPUTERS = "addressNumbersCc";
    /**
     * Filled in the static block with one entry for every SoundGroup constant, so get never misses
     * for a valid group.
     */
    private static final Map<SoundGroup, ModConfigSpec.IntValue> VOLUMES = new EnumMap<>(SoundGroup.class);

    private static final int DEFAULT_VOLUME = 100;

    private static final Logger LOGGER = LogUtils.getLogger();

    static {
        ModConfigSpec.Builder builder = new ModConfigSpec.Builder();
        builder.push("sound");
        ANCIENT_CHAIR_SOUND = builder.define("ancientChairSound", DEFAULT_ANCIENT_CHAIR_SOUND);
        PAD_CHARGING_SOUND = builder.define("padChargingSound", DEFAULT_PAD_CHARGING_SOUND);
        for (SoundGroup group : SoundGroup.values()) {
            VOLUMES.put(group, builder.defineInRange(volumeKey(group), DEFAULT_VOLUME, 0, 100));
        }
        builder.pop();
        builder.push("display");
        ENERGY_UNIT = builder.defineEnum("energyUnit", DEFAULT_ENERGY_UNIT);
        JUMPER_PANE_CRYSTALS = builder.define("jumperPaneCrystals", DEFAULT_JUMPER_PANE_CRYSTALS);
        CHAIR_ENERGY_PERCENT = builder.define("chairEnergyPercent", DEFAULT_CHAIR_ENERGY_PERCENT);
        ADDRESS_NUMBERS = builder.define("addressNumbers", DEFAULT_ADDRESS_NUMBERS);
        IMMERSIVE_DHD = builder.define("immersiveDhd", DEFAULT_IMMERSIVE_DHD);
        CRAFT_THIRD_PERSON = builder.define("craftThirdPerson", false);
        builder.pop();
        builder.push("controls");
        JUMPER_REALISTIC_FLIGHT = builder.define("jumperRealisticFlight", DEFAULT_JUMPER_REALISTIC_FLIGHT);
        // Darts reuse the jumper default, so both flight switches start as true.
        DART_REALISTIC_FLIGHT = builder.define("dartRealisticFlight", DEFAULT_JUMPER_REALISTIC_FLIGHT);
        builder.pop();
        SPEC = builder.build();
    }

    private LanteaClientConfig() {
    }

    /**
     * Turns a snake_case group key into a camelCase config name: a key such as control_chair gives
     * "control" and then "Chair", ending as controlChairVolume. The first word is appended
     * unchanged.
     */
    private static String volumeKey(SoundGroup group) {
        StringBuilder key = new StringBuilder();
        for (String word : group.key().split("_")) {
            key.append(key.isEmpty()
                    ? word
                    : Character.toUpperCase(word.charAt(0)) + word.substring(1));
        }
        return key.append("Volume").toString();
    }

    /** The control chair stays silent while the ancient chair sound is off. */
    public static int volume(SoundGroup group) {
        if (group == SoundGroup.CONTROL_CHAIR && !ancientChairSound()) {
            return 0;
        }
        // Before the config loads, every group plays at the full default of 100.
        return SPEC.isLoaded() ? VOLUMES.get(group).get() : DEFAULT_VOLUME;
    }

    public static void setVolume(SoundGroup group, int percent) {
        // Nothing is written to disk here; callers must follow with saveVolumes to keep the
        // change.
        VOLUMES.get(group).set(percent);
        if (group == SoundGroup.CONTROL_CHAIR) {
            // Dragging the control-chair volume to 0 turns the chair sound off, and any positive
            // value turns it back on, so volume() and the switch never disagree.
            ANCIENT_CHAIR_SOUND.set(percent > 0);
        }
    }

    /** Saving one value writes the whole config file, all volumes included. */
    public static void saveVolumes() {
        // The STARGATE entry is only a handle for the save. The chair switch changed by setVolume
        // is written by the same call.
        VOLUMES.get(SoundGroup.STARGATE).save();
    }

    public static boolean craftThirdPerson() {
        // Returns false, the defined default, until the config is loaded.
        return SPEC.isLoaded() && CRAFT_THIRD_PERSON.get();
    }

    public static void setCraftThirdPerson(boolean behind) {
        // Skips the file write when the value is unchanged or the spec is not loaded yet.
        if (SPEC.isLoaded() && CRAFT_THIRD_PERSON.get() != behind) {
            CRAFT_THIRD_PERSON.set(behind);
            CRAFT_THIRD_PERSON.save();
        }
    }

    public static boolean jumperRealisticFlight() {
        // The fallback true equals DEFAULT_JUMPER_REALISTIC_FLIGHT.
        return SPEC.isLoaded() ? JUMPER_REALISTIC_FLIGHT.get() : true;
    }

    public static void setJumperRealisticFlight(boolean on) {
        // Each set is followed directly by save, so the preference reaches the file immediately
        // instead of waiting for a batch save.
        JUMPER_REALISTIC_FLIGHT.set(on);
        JUMPER_REALISTIC_FLIGHT.save();
    }

    public static boolean dartRealisticFlight() {
        return SPEC.isLoaded() ? DART_REALISTIC_FLIGHT.get() : true;
    }

    public static void setDartRealisticFlight(boolean on) {
        DART_REALISTIC_FLIGHT.set(on);
        DART_REALISTIC_FLIGHT.save();
    }

    public static boolean ancientChairSound() {
        return SPEC.isLoaded() ? ANCIENT_CHAIR_SOUND.get() : DEFAULT_ANCIENT_CHAIR_SOUND;
    }

    public static boolean padChargingSound() {
        return SPEC.isLoaded() ? PAD_CHARGING_SOUND.get() : DEFAULT_PAD_CHARGING_SOUND;
    }

    public static void setPadChargingSound(boolean heard) {
        PAD_CHARGING_SOUND.set(heard);
        PAD_CHARGING_SOUND.save();
    }

    public static void setAncientChairSound(boolean heard) {
        ANCIENT_CHAIR_SOUND.set(heard);
        ANCIENT_CHAIR_SOUND.save();
    }

    public static EnergyUnit energyUnit() {
        return SPEC.isLoaded() ? ENERGY_UNIT.get() : DEFAULT_ENERGY_UNIT;
    }

    public static void setEnergyUnit(EnergyUnit unit) {
        ENERGY_UNIT.set(unit);
        ENERGY_UNIT.save();
    }

    public static boolean jumperPaneCrystals() {
        return SPEC.isLoaded() ? JUMPER_PANE_CRYSTALS.get() : DEFAULT_JUMPER_PANE_CRYSTALS;
    }

    public static boolean chairEnergyPercent() {
        return SPEC.isLoaded() ? CHAIR_ENERGY_PERCENT.get() : DEFAULT_CHAIR_ENERGY_PERCENT;
    }

    public static void setChairEnergyPercent(boolean percent) {
        CHAIR_ENERGY_PERCENT.set(percent);
        CHAIR_ENERGY_PERCENT.save();
    }

    public static void setJumperPaneCrystals(boolean shown) {
        JUMPER_PANE_CRYSTALS.set(shown);
        JUMPER_PANE_CRYSTALS.save();
    }

    public static boolean immersiveDhd() {
        return SPEC.isLoaded() ? IMMERSIVE_DHD.get() : DEFAULT_IMMERSIVE_DHD;
    }

    public static void setImmersiveDhd(boolean on) {
        IMMERSIVE_DHD.set(on);
        IMMERSIVE_DHD.save();
    }

    public static boolean addressNumbers() {
        return SPEC.isLoaded() ? ADDRESS_NUMBERS.get() : DEFAULT_ADDRESS_NUMBERS;
    }

    public static void setAddressNumbers(boolean shown) {
        ADDRESS_NUMBERS.set(shown);
        ADDRESS_NUMBERS.save();
    }

    /**
     * Turns the address numbers on the first time a computer mod is present; a marker file in the
     * config folder keeps this from happening again.
     */
    public static void addressNumbersForComputers(boolean computers) {
        // Returns early without a computer mod, and before the spec loads, because
        // setAddressNumbers needs the loaded value.
        if (!computers || !SPEC.isLoaded()) {
            return;
        }
        // The marker file lists one completed move per line, with NUMBERS_FOR_COMPUTERS as the
        // line for this one.
        Path marker = FMLPaths.CONFIGDIR.get().resolve("lantea-moves.txt");
        try {
            // Only an exact matching line counts as done. Any other lines in the file are ignored
            // here and kept by the append below.
            if (Files.exists(marker) && Files.readAllLines(marker).contains(NUMBERS_FOR_COMPUTERS)) {
                return;
            }
            // The setting is changed before the marker is written. If writing the marker fails,
            // the numbers are turned on again on the next call.
            setAddressNumbers(true);
            Files.createDirectories(marker.getParent());
            // CREATE with APPEND creates the file when it is absent and otherwise adds the line
            // after the existing ones.
            Files.writeString(marker, NUMBERS_FOR_COMPUTERS + System.lineSeparator(),
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException | RuntimeException e) {
            // Runtime failures are caught along with I/O errors. A failure is only logged and
            // never reaches the caller.
            LOGGER.warn("Could not turn on the address numbers for a computer mod", e);
        }
    }

}

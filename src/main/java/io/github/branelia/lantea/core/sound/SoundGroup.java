/*
 * Sorts sound names into the groups a player can turn down or off. A fixed table maps each known
 * sound name to exactly one group, of() looks a name up in it, key() gives a group's lower-case
 * key, and factor() turns a slider percentage into a volume multiplier. Names in LEFT_OUT appear
 * nowhere in the table, so they never land in a group. The table and the set are built once, when
 * the enum loads, and cannot be changed afterwards.
 */
package io.github.branelia.lantea.core.sound;

import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

/**
 * What a sound is for when a player asks to turn it down or off.
 */
public enum SoundGroup {
    /** The gate itself: ring, chevrons, shield and iris. */
    STARGATE,
    /** The DHD. */
    DHD,
    /**
     * Covers the wormhole opening, looping and closing, and passing through the horizon, going by
     * the sounds the table below assigns to it.
     */
    WORMHOLE,
    /** The puddle jumper and its pad. */
    PUDDLE_JUMPER,
    /** The drone pads' iris. */
    DRONE_PADS,
    /**
     * Only the chair_sit sound maps here.
     */
    CONTROL_CHAIR,
    /** The quake. */
    PRACLARUSH,
    /** The darts, the dematerializer and the necklace. */
    WRAITH;

    /** Sounds that belong to no group. */
    public static final Set<String> LEFT_OUT =
            Set.of("heliopolis_book", "heliopolis_touch", "pxy887_whispers", "raven_call");

    /**
     * Map.ofEntries refuses duplicate keys, so listing a sound name twice makes the enum fail to
     * load rather than letting one entry silently win.
     */
    private static final Map<String, SoundGroup> BY_SOUND = Map.ofEntries(
            Map.entry("ring_roll", STARGATE),
            Map.entry("ring_roll_loop", STARGATE),
            Map.entry("pegasus_ring_roll", STARGATE),
            Map.entry("chevron_lock", STARGATE),
            Map.entry("chevron_lock_final", STARGATE),
            Map.entry("pegasus_chevron_lock", STARGATE),
            Map.entry("chevron_slip", STARGATE),
            Map.entry("lock_fail", STARGATE),
            Map.entry("dial_fail", STARGATE),
            Map.entry("pegasus_dial_fail", STARGATE),
            Map.entry("gate_shield_up", STARGATE),
            Map.entry("gate_shield_down", STARGATE),
            Map.entry("gate_shield_hit_huge", STARGATE),
            Map.entry("gate_shield_hit_strong", STARGATE),
            Map.entry("gate_shield_hit_medium", STARGATE),
            Map.entry("gate_shield_hit_weak", STARGATE),
            Map.entry("gate_iris_close", STARGATE),
            Map.entry("gate_iris_open", STARGATE),
            Map.entry("gate_iris_hit_huge", STARGATE),
            Map.entry("gate_iris_hit_strong", STARGATE),
            Map.entry("gate_iris_hit_medium", STARGATE),
            Map.entry("gate_iris_hit_weak", STARGATE),
            Map.entry("dhd_press", DHD),
            Map.entry("pegasus_dhd_press", DHD),
            Map.entry("dhd_activate", DHD),
            Map.entry("wormhole_open", WORMHOLE),
            Map.entry("pegasus_wormhole_open", WORMHOLE),
            Map.entry("wormhole_loop", WORMHOLE),
            Map.entry("wormhole_close", WORMHOLE),
            Map.entry("horizon_pass", WORMHOLE),
            Map.entry("gate_travel", WORMHOLE),
            Map.entry("jumper_accelerate", PUDDLE_JUMPER),
            Map.entry("jumper_cloak", PUDDLE_JUMPER),
            Map.entry("jumper_engine_loop", PUDDLE_JUMPER),
            Map.entry("jumper_engine_start", PUDDLE_JUMPER),
            Map.entry("jumper_power_down", PUDDLE_JUMPER),
            Map.entry("jumper_pad_charge_loop", PUDDLE_JUMPER),
            Map.entry("jumper_pad_charge_start", PUDDLE_JUMPER),
            Map.entry("jumper_pad_charge_stop", PUDDLE_JUMPER),
            Map.entry("drone_pad_iris_open", DRONE_PADS),
            Map.entry("drone_pad_iris_close", DRONE_PADS),
            Map.entry("chair_sit", CONTROL_CHAIR),
            Map.entry("praclarush_quake_roll", PRACLARUSH),
            Map.entry("praclarush_quake_thump", PRACLARUSH),
            Map.entry("praclarush_quake_roar", PRACLARUSH),
            Map.entry("dart_engine_start", WRAITH),
            Map.entry("dart_engine_loop", WRAITH),
            Map.entry("dart_scream", WRAITH),
            Map.entry("dart_power_down", WRAITH),
            Map.entry("dart_shoot", WRAITH),
            Map.entry("dart_bolt_hit", WRAITH),
            Map.entry("dart_downed", WRAITH),
            Map.entry("dematerializer_beam_start", WRAITH),
            Map.entry("dematerializer_beam_loop", WRAITH),
            Map.entry("dematerializer_beam_stop", WRAITH),
            Map.entry("dematerializer_beam_pattern", WRAITH),
            Map.entry("wraith_necklace_taken", WRAITH)
    );

    /**
     * Matches the name exactly as written, case included; a name missing from the table, such as
     * any in LEFT_OUT, gives an empty result rather than a default group.
     */
    public static Optional<SoundGroup> of(String sound) {
        return Optional.ofNullable(BY_SOUND.get(sound));
    }

    /** The group's key, in lower case. */
    public String key() {
        // Locale.ROOT keeps the result the same whatever the default locale, so PUDDLE_JUMPER
        // always becomes puddle_jumper.
        return name().toLowerCase(Locale.ROOT);
    }

    /** The slider's value as a volume factor. */
    public static float factor(int percent) {
        // Clamps before dividing, so a slider outside 0 to 100 still gives a factor from 0 to 1:
        // 150 gives 1.0, -5 gives 0.0, 37 gives 0.37.
        return Math.max(0, Math.min(100, percent)) / 100.0F;
    }
}

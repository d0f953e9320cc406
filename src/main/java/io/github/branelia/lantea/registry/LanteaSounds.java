/*
 * Declares the mod's sound events, covering dialing, wormhole, shield, iris and ambient effects,
 * in one deferred register under the lantea namespace. Each field goes through the private
 * register helper, which gives the sound the same id as its registry entry. gateShieldHit and
 * gateIrisHit map a hit strength to one of four matching holders, so callers pick a sound by
 * strength rather than by field. The holders yield values only after SOUNDS has been registered on
 * the mod event bus and the registry event has run.
 */
package io.github.branelia.lantea.registry;

import io.github.branelia.lantea.core.shield.ShieldHitSound;

import java.util.Objects;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class LanteaSounds {

    /**
     * This must stay declared above every sound field. Static initializers run in source order and
     * register reads SOUNDS, so a field placed earlier would see null and fail class
     * initialization.
     */
    public static final DeferredRegister<SoundEvent> SOUNDS =
            DeferredRegister.create(Registries.SOUND_EVENT, "lantea");

    public static final DeferredHolder<SoundEvent, SoundEvent> DHD_PRESS = register("dhd_press");

    public static final DeferredHolder<SoundEvent, SoundEvent> DHD_ACTIVATE = register("dhd_activate");

    public static final DeferredHolder<SoundEvent, SoundEvent> CHEVRON_LOCK = register("chevron_lock");

    public static final DeferredHolder<SoundEvent, SoundEvent> CHEVRON_LOCK_FINAL = register("chevron_lock_final");

    public static final DeferredHolder<SoundEvent, SoundEvent> RING_ROLL = register("ring_roll");

    public static final DeferredHolder<SoundEvent, SoundEvent> RING_ROLL_LOOP = register("ring_roll_loop");

    public static final DeferredHolder<SoundEvent, SoundEvent> DIAL_FAIL = register("dial_fail");

    public static final DeferredHolder<SoundEvent, SoundEvent> CHEVRON_SLIP = register("chevron_slip");

    public static final DeferredHolder<SoundEvent, SoundEvent> LOCK_FAIL = register("lock_fail");

    public static final DeferredHolder<SoundEvent, SoundEvent> WORMHOLE_OPEN = register("wormhole_open");

    public static final DeferredHolder<SoundEvent, SoundEvent> WORMHOLE_LOOP = register("wormhole_loop");

    public static final DeferredHolder<SoundEvent, SoundEvent> WORMHOLE_CLOSE = register("wormhole_close");

    public static final DeferredHolder<SoundEvent, SoundEvent> HORIZON_PASS = register("horizon_pass");

    public static final DeferredHolder<SoundEvent, SoundEvent> GATE_TRAVEL = register("gate_travel");

    public static final DeferredHolder<SoundEvent, SoundEvent> PRACLARUSH_QUAKE_ROLL = register("praclarush_quake_roll");

    public static final DeferredHolder<SoundEvent, SoundEvent> PRACLARUSH_QUAKE_THUMP = register("praclarush_quake_thump");

    public static final DeferredHolder<SoundEvent, SoundEvent> PRACLARUSH_QUAKE_ROAR = register("praclarush_quake_roar");

    public static final DeferredHolder<SoundEvent, SoundEvent> WRAITH_NECKLACE_TAKEN = register("wraith_necklace_taken");

    public static final DeferredHolder<SoundEvent, SoundEvent> CHAIR_SIT = register("chair_sit");

    public static final DeferredHolder<SoundEvent, SoundEvent> DRONE_PAD_IRIS_OPEN = register("drone_pad_iris_open");
    public static final DeferredHolder<SoundEvent, SoundEvent> DRONE_PAD_IRIS_CLOSE = register("drone_pad_iris_close");

    public static final DeferredHolder<SoundEvent, SoundEvent> HELIOPOLIS_BOOK = register("heliopolis_book");
    public static final DeferredHolder<SoundEvent, SoundEvent> HELIOPOLIS_TOUCH = register("heliopolis_touch");

    public static final DeferredHolder<SoundEvent, SoundEvent> PEGASUS_DHD_PRESS = register("pegasus_dhd_press");
    public static final DeferredHolder<SoundEvent, SoundEvent> PEGASUS_CHEVRON_LOCK = register("pegasus_chevron_lock");
    public static final DeferredHolder<SoundEvent, SoundEvent> PEGASUS_RING_ROLL = register("pegasus_ring_roll");
    public static final DeferredHolder<SoundEvent, SoundEvent> PEGASUS_DIAL_FAIL = register("pegasus_dial_fail");
    public static final DeferredHolder<SoundEvent, SoundEvent> PEGASUS_WORMHOLE_OPEN = register("pegasus_wormhole_open");

    public static final DeferredHolder<SoundEvent, SoundEvent> GATE_SHIELD_UP   = register("gate_shield_up");
    public static final DeferredHolder<SoundEvent, SoundEvent> GATE_SHIELD_DOWN = register("gate_shield_down");

    /**
     * There are four hit strengths, one for each ShieldHitSound constant, and they are chosen
     * through gateShieldHit rather than read directly.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> GATE_SHIELD_HIT_HUGE   = register("gate_shield_hit_huge");
    public static final DeferredHolder<SoundEvent, SoundEvent> GATE_SHIELD_HIT_STRONG = register("gate_shield_hit_strong");
    public static final DeferredHolder<SoundEvent, SoundEvent> GATE_SHIELD_HIT_MEDIUM = register("gate_shield_hit_medium");
    public static final DeferredHolder<SoundEvent, SoundEvent> GATE_SHIELD_HIT_WEAK   = register("gate_shield_hit_weak");

    public static final DeferredHolder<SoundEvent, SoundEvent> GATE_IRIS_CLOSE = register("gate_iris_close");
    public static final DeferredHolder<SoundEvent, SoundEvent> GATE_IRIS_OPEN  = register("gate_iris_open");

    public static final DeferredHolder<SoundEvent, SoundEvent> GATE_IRIS_HIT_HUGE   = register("gate_iris_hit_huge");
    public static final DeferredHolder<SoundEvent, SoundEvent> GATE_IRIS_HIT_STRONG = register("gate_iris_hit_strong");
    public static final DeferredHolder<SoundEvent, SoundEvent> GATE_IRIS_HIT_MEDIUM = register("gate_iris_hit_medium");
    public static final DeferredHolder<SoundEvent, SoundEvent> GATE_IRIS_HIT_WEAK   = register("gate_iris_hit_weak");

    public static final DeferredHolder<SoundEvent, SoundEvent> PXY887_WHISPERS = register("pxy887_whispers");
    public static final DeferredHolder<SoundEvent, SoundEvent> RAVEN_CALL      = register("raven_call");

    private LanteaSounds() {}

    /**
     * Picks the shield hit sound for a strength; for example, STRONG returns the
     * gate_shield_hit_strong event. The switch has no default, so it must cover every
     * ShieldHitSound constant, and adding a constant breaks compilation until a case is added here
     * and in gateIrisHit. A null strength throws. Calling get() before the sound registry event
     * has run fails.
     */
    public static SoundEvent gateShieldHit(ShieldHitSound strength) {
        return switch (strength) {
            case WEAK   -> GATE_SHIELD_HIT_WEAK.get();
            case MEDIUM -> GATE_SHIELD_HIT_MEDIUM.get();
            case STRONG -> GATE_SHIELD_HIT_STRONG.get();
            case HUGE   -> GATE_SHIELD_HIT_HUGE.get();
        };
    }

    /**
     * Uses the same mapping as gateShieldHit but for the iris sounds, so a MEDIUM hit returns
     * gate_iris_hit_medium.
     */
    public static SoundEvent gateIrisHit(ShieldHitSound strength) {
        return switch (strength) {
            case WEAK   -> GATE_IRIS_HIT_WEAK.get();
            case MEDIUM -> GATE_IRIS_HIT_MEDIUM.get();
            case STRONG -> GATE_IRIS_HIT_STRONG.get();
            case HUGE   -> GATE_IRIS_HIT_HUGE.get();
        };
    }

    /**
     * Builds the id lantea:<name> and registers the sound under the same path, so the registry key
     * and the sound event id always agree. The sounds.json entry of that name is looked up by this
     * id.
     */
    private static DeferredHolder<SoundEvent, SoundEvent> register(String name) {
        // tryBuild returns null for a name containing characters a resource path forbids.
        // requireNonNull turns that into an exception when the class loads, rather than leaving a
        // null id to fail later.
        ResourceLocation id = Objects.requireNonNull(
                ResourceLocation.tryBuild("lantea", name));
        // With a variable range, how far away the sound can be heard scales with the volume it is
        // played at instead of being fixed.
        return SOUNDS.register(name, () -> SoundEvent.createVariableRangeEvent(id));
    }
}

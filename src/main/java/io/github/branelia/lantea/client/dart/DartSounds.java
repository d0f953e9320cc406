package io.github.branelia.lantea.client.dart;

import com.google.common.collect.MapMaker;

import io.github.branelia.lantea.core.dart.DartPush;
import io.github.branelia.lantea.dart.WraithDart;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.Objects;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/**
 * Client-side engine sounds of a dart: a looping hum and a looping scream
 * while it runs, and one-shot sounds when it starts and powers down. Riders
 * hear the voices unattenuated; everyone else hears them at the dart, with a
 * Doppler shift.
 */
public final class DartSounds {

    static final SoundEvent ENGINE_START = event("engine_start");
    static final SoundEvent ENGINE_LOOP = event("engine_loop");
    static final SoundEvent SCREAM = event("scream");
    static final SoundEvent POWER_DOWN = event("power_down");

    /** Ticks after the ignition sound before the looping voices start. */
    private static final int HUM_AFTER = 24;
    /* Volume and pitch gains of the two voices, by speed and by push. */
    private static final double HUM_LOUD = 0.6;
    private static final double HUM_LOUDER = 0.3;
    private static final double HUM_UP = 0.15;
    private static final double PUSH_LOUDER = 0.6;
    private static final double PUSH_UP = 0.12;
    private static final double PUSH_CRY = 0.5;
    private static final double CRY_LOUD = 0.55;
    private static final double CRY_OUT = 1.0;
    /** Fade step per tick when a voice opens or closes. */
    private static final float FADE = 0.2F;

    private static final double SOUND = 343.0;   /* m/s */
    private static final double TICKS = 20.0;
    private static final double DOPPLER_MAX = 0.4; /* ±40% */

    /** Per-tick easing of the velocity the sounds listen to. */
    private static final double SMOOTH = 0.3;
    /** A move this long in one tick is a jump, not speed, and is left out of the easing. */
    private static final double JUMPED = 7.0;

    /** Ticks between checks that our looping voices are still alive. */
    private static final int CHECK_EVERY = 20;

    private static final class State {
        boolean running;
        double vx, vy, vz;
        final DartPush push = new DartPush();
        /** Current push level from {@link #push}. */
        double pull;
        Engine hum;
        Engine cry;
        /** Ticks until the voices are asked whether they survived. */
        int checkIn;
    }

    /**
     * Weak keys let a dart that is no longer referenced drop out of the map without explicit
     * cleanup. Guava's weak keys also compare by identity, not equals().
     */
    private static final Map<WraithDart, State> SEEN = new MapMaker().weakKeys().makeMap();

    private DartSounds() {
    }

    private static SoundEvent event(String name) {
        return SoundEvent.createVariableRangeEvent(Objects.requireNonNull(ResourceLocation.tryBuild("lantea", "dart_" + name)));
    }

    static void tick(WraithDart dart) {
        /* A dart in a wormhole is forgotten unless we ride it. */
        if (dart.inWormhole() && !aboard(dart)) {
            // Dropping the state makes any voices still playing fail their keep check, so they
            // fade out.
            SEEN.remove(dart);
            return;
        }
        State state = SEEN.get(dart);
        boolean fresh = state == null;
        if (fresh) {
            state = new State();
            SEEN.put(dart, state);
        }
        /* Ease toward the seen motion, skipping jumps — see SMOOTH and JUMPED. */
        Vec3 seen = dart.motionSeen();
        // A skipped tick leaves the eased velocity unchanged. From rest, a steady 1.0 blocks per
        // tick eases to 0.3, 0.51, 0.657 and so on.
        if (seen.length() < JUMPED) {
            state.vx += (seen.x - state.vx) * SMOOTH;
            state.vy += (seen.y - state.vy) * SMOOTH;
            state.vz += (seen.z - state.vz) * SMOOTH;
        }
        double speed = Math.sqrt(state.vx * state.vx + state.vy * state.vy + state.vz * state.vz);
        state.pull = state.push.next(speed, dart.isControlledByLocalInstance());

        // Running needs a pilot or a raid, power on, and, when flat, being on course.
        boolean running = (dart.getControllingPassenger() != null || dart.raiding())
                && !dart.poweredOff()
                && (!dart.flat() || dart.onCourseSeen());
        if (running && !state.running) {
            if (fresh) {
                /* Already running when first seen: start the voices without the ignition sound. */
                start(dart, state, 0);
            } else {
                once(dart, ENGINE_START);
                start(dart, state, HUM_AFTER);
            }
        } else if (!running && state.running) {
            // Plays only on the running-to-stopped edge, never every tick while stopped.
            once(dart, POWER_DOWN);
        } else if (running && state.hum != null && state.hum.viewed != aboard(dart)) {
            /* Got on or off: restart the voices with the matching attenuation. */
            start(dart, state, 0);
        }
        // Stored last so the edge checks above compare against the previous tick.
        state.running = running;

        /* Now and then, restart the voices if the hum is no longer playing. */
        if (running && --state.checkIn <= 0) {
            state.checkIn = CHECK_EVERY;
            // Only the hum is checked. Restarting replaces both voices, and the old ones fade out
            // because they are no longer state.hum or state.cry.
            if (state.hum != null && !Minecraft.getInstance().getSoundManager().isActive(state.hum)) {
                start(dart, state, 0);
            }
        }
    }

    private static boolean aboard(WraithDart dart) {
        Entity view = Minecraft.getInstance().getCameraEntity();
        return view != null && view.getVehicle() == dart;
    }

    /** Eased speed as a fraction of 3.5 blocks per tick, capped at 1. */
    private static double fast(State state) {
        // For example, 1.75 blocks per tick gives 0.5, and anything at 3.5 or above gives 1.
        return Math.min(1.0,
                Math.sqrt(state.vx * state.vx + state.vy * state.vy + state.vz * state.vz) / 3.5);
    }

    private static void start(WraithDart dart, State state, int delay) {
        boolean inside = aboard(dart);
        // Replacing both fields retires the previous voices. They fade out while the new ones fade
        // in from level 0, over about five ticks each.
        state.hum = new Engine(ENGINE_LOOP, dart, state, inside, false);
        state.cry = new Engine(SCREAM, dart, state, inside, true);
        play(state.hum, delay);
        play(state.cry, delay);
        // Schedules the next alive-check CHECK_EVERY ticks after the voices actually begin.
        state.checkIn = delay + CHECK_EVERY;
    }

    /** Plays a one-shot sound: unattenuated for riders, at the dart for everyone else. */
    private static void once(WraithDart dart, SoundEvent event) {
        if (aboard(dart)) {
            // Relative at 0,0,0 with no attenuation plays at the listener.
            play(new SimpleSoundInstance(event.getLocation(), SoundSource.NEUTRAL, 0.9F, 1.0F,
                    RandomSource.create(), false, 0, SoundInstance.Attenuation.NONE, 0, 0, 0, true), 0);
        } else {
            play(new SimpleSoundInstance(event, SoundSource.NEUTRAL, 0.9F, 1.0F, RandomSource.create(),
                    dart.getX(), dart.getY() + 1, dart.getZ()), 0);
        }
    }

    private static void play(SoundInstance sound, int delay) {
        if (delay > 0) {
            Minecraft.getInstance().getSoundManager().playDelayed(sound, delay);
        } else {
            Minecraft.getInstance().getSoundManager().play(sound);
        }
    }

    /* One looping voice; {@code level} is its fade, stepped by FADE per tick. */

    private static final class Engine extends AbstractTickableSoundInstance {

        private final WeakReference<WraithDart> dart;
        private final State state;
        final boolean viewed;
        private final boolean cry;
        private float level;

        Engine(SoundEvent event, WraithDart dart, State state, boolean viewed, boolean cry) {
            super(event, SoundSource.NEUTRAL, RandomSource.create());
            this.dart = new WeakReference<>(dart);
            this.state = state;
            this.viewed = viewed;
            this.cry = cry;
            // Volume starts at 0 and follow() multiplies by level 0, so the voice begins silent
            // and fades in.
            this.looping = true;
            this.delay = 0;
            this.volume = 0;
            if (viewed) {
                this.relative = true;
                this.attenuation = SoundInstance.Attenuation.NONE;
            }
            follow();
        }

        /**
         * Without this the sound manager would skip a voice whose starting volume is 0.
         */
        @Override
        public boolean canStartSilent() {
            return true;
        }

        @Override
        public void tick() {
            // Keeps playing only while this dart's state is current, still running, and still
            // holds this exact instance in its slot.
            WraithDart dart = this.dart.get();
            boolean keep = dart != null && !dart.isRemoved()
                    && SEEN.get(dart) == state && state.running
                    && (cry ? state.cry : state.hum) == this;
            // Fades up to a cap of 1, or down until at or below 0, where the voice stops.
            level = keep ? Math.min(1, level + FADE) : level - FADE;
            if (level <= 0) {
                volume = 0;
                stop();
                return;
            }
            follow();
        }

        private void follow() {
            double fast = fast(state);
            double push = state.pull;
            double loud, up;
            if (cry) {
                // Outside at full speed with no push this gives 1.0, aboard 0.55. Full push adds
                // 0.5 to either.
                loud = (viewed ? CRY_LOUD : CRY_OUT) * fast * fast + PUSH_CRY * push;
                up = 1 + 0.15 * fast + PUSH_UP * push;
            } else {
                // At full speed with no push this gives 0.6 × 1.3 = 0.78. Full push raises it to
                // 0.78 × 1.6 = 1.248.
                loud = HUM_LOUD * (1 + HUM_LOUDER * fast) * (1 + PUSH_LOUDER * push);
                up = 1 + HUM_UP * fast + PUSH_UP * push;
            }

            // Voices heard aboard stay relative to the listener, so they take no position and no
            // Doppler shift.
            if (!viewed) {
                WraithDart dart = this.dart.get();
                if (dart != null) {
                    x = dart.getX();
                    y = dart.getY() + 1;
                    z = dart.getZ();
                }
                up *= doppler();
            }
            volume = (float) (level * loud);
            pitch = (float) up;
        }

        /** The frequency the ear receives, relative to the one emitted. */
        private double doppler() {
            Entity view = Minecraft.getInstance().getCameraEntity();
            if (view == null) {
                return 1;
            }
            Vec3 ear = view.getEyePosition();
            double rx = ear.x - x, ry = ear.y - y, rz = ear.z - z;
            double dist = Math.sqrt(rx * rx + ry * ry + rz * rz);
            // Within one block there is no shift, which also avoids dividing by a near-zero
            // distance.
            if (dist < 1) {
                return 1;
            }
            /* The listener's own motion over the last tick, taken from its vehicle if it rides one. */
            Vec3 mine;
            if (view.getVehicle() != null) {
                mine = view.getVehicle().position().subtract(view.getVehicle().xo,
                        view.getVehicle().yo, view.getVehicle().zo);
            } else {
                mine = view.position().subtract(view.xo, view.yo, view.zo);
            }
            // Relative velocity along the line toward the ear, converted from blocks per tick to
            // blocks per second, which are taken as metres per second. Positive means closing. For
            // example, closing at 1 block per tick gives 20, and 343 / 323 ≈ 1.062.
            double radial = ((state.vx - mine.x) * rx + (state.vy - mine.y) * ry
                    + (state.vz - mine.z) * rz) / dist * TICKS;
            // Clamping to ±171.5 keeps the denominator at 171.5 or more.
            radial = Math.max(-SOUND / 2, Math.min(SOUND / 2, radial));
            // The result is limited to 0.6–1.4.
            return Math.max(1 - DOPPLER_MAX, Math.min(1 + DOPPLER_MAX, SOUND / (SOUND - radial)));
        }
    }
}

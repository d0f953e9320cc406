/*
 * Gives every puddle jumper its client-side sounds: a looping engine hum, a one-off whine when it
 * gains speed, start, power-down and cloak cues, and the charging pad's start, loop and stop. Each
 * jumper's flags and counters live in a State kept in SEEN, and tick(jumper) reads the jumper and
 * plays one-off sounds through once() or at(). tick() also starts the looping Hum, Whine and
 * PadHum instances through play(). Each looping instance holds that State and fades itself out
 * once it is no longer the state's live sound or the state has left SEEN.
 */
package io.github.branelia.lantea.client.jumper;

import com.google.common.collect.MapMaker;

import io.github.branelia.lantea.config.LanteaClientConfig;
import io.github.branelia.lantea.jumper.PuddleJumper;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.Objects;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;

/**
 * The jumper is heard: an engine hum, a whine that rises with the speed gained, the cloak and the
 * charging pad.
 */
public final class JumperSounds {

    static final SoundEvent ENGINE_START = event("engine_start");
    static final SoundEvent ENGINE_LOOP = event("engine_loop");
    static final SoundEvent ACCELERATE = event("accelerate");
    static final SoundEvent POWER_DOWN = event("power_down");
    static final SoundEvent CLOAK = event("cloak");
    /**
     * The pad sounds use a fixed hearing range of PAD_HEARD, where the engine sounds use a range
     * that varies with volume.
     */
    static final SoundEvent PAD_START = padEvent("pad_charge_start");
    static final SoundEvent PAD_LOOP = padEvent("pad_charge_loop");
    static final SoundEvent PAD_STOP = padEvent("pad_charge_stop");

    private static final float PAD_HEARD = 32F;

    /**
     * Ticks the pad loop waits after the pad start sound, so the start sound is heard first.
     */
    private static final int PAD_HUM_AFTER = 14;

    /**
     * Ticks the engine hum waits after the start sound; the ground check runs once every
     * GROUND_EVERY ticks.
     */
    private static final int HUM_AFTER = 12;
    private static final int GROUND_EVERY = 5;
    private static final double FORTY = 2D;
    /**
     * Upper bound of the throttle term in pitch(), reached at a speed of 0.75 + 1.4 × 1.25 = 2.5.
     */
    private static final double PAST_FORTY = 1.4D;

    // gain/tick needed to fire the whine, to rearm it, and for it to reach full
    private static final double PULLS = 0.024D;
    private static final double HOLDS = 0.01D;
    private static final double PULL_FULL = 0.05D;
    /**
     * Each tick the smoothed gain moves 30% of the way toward the raw gain.
     */
    private static final double GAIN_SMOOTH = 0.3D;

    // speed jumps larger than this are ignored, so they cannot fire the whine
    private static final double JUMPED = 0.25D;
    /**
     * Ticks after a whine before another may fire; CHECK_EVERY is the number of ticks between
     * checks that the loops still play.
     */
    private static final int WHINE_PAUSE = 40;
    private static final int CHECK_EVERY = 20;
    /**
     * Keys are weak, so a jumper that is garbage-collected drops its State without an explicit
     * remove; Guava compares weak keys by identity.
     */
    private static final Map<PuddleJumper, State> SEEN = new MapMaker().weakKeys().makeMap();

    private JumperSounds() {
    }

    // pad sounds have a fixed range: heard around the pad alone
    private static SoundEvent padEvent(String path) {
        return SoundEvent.createFixedRangeEvent(
                Objects.requireNonNull(ResourceLocation.tryBuild("lantea", "jumper_" + path)), PAD_HEARD);
    }

    private static SoundEvent event(String path) {
        // variable range
        return SoundEvent.createVariableRangeEvent(
                Objects.requireNonNull(ResourceLocation.tryBuild("lantea", "jumper_" + path)));
    }

    /**
     * All the per-jumper memory between ticks; the sound instances hold it as well and compare it
     * with SEEN's entry to tell whether they are still live.
     */
    private static final class State {
        boolean running;
        boolean off;
        boolean cloaked;
        /**
         * groundIn starts at 0, so the first tick refreshes resting at once and this default is
         * never used.
         */
        boolean resting = true;
        int groundIn;
        // the whine cycle's state: rearmed once the gain drops, paused after each whine
        boolean ready;
        int pause;
        double lastSpeed;
        double gain;
        Hum hum;
        Whine whine;
        // the pad charging the jumper and its looping hum
        boolean charging;
        BlockPos pad;
        PadHum padHum;
        int checkIn;
    }

    /**
     * Order matters: the cloak, ground and power state are settled first, then the engine
     * transition, pad sound and loop check, and last the speed gain that may fire a whine.
     */
    static void tick(PuddleJumper jumper) {
        // a jumper in a wormhole is forgotten unless watched from aboard
        if (jumper.inWormhole() && !JumperCloak.watchedFromAboard(jumper)) {
            // Removing the state makes each of its sound instances fail the SEEN check and fade
            // out, and the next tick treats the jumper as a newcomer.
            SEEN.remove(jumper);
            return;
        }
        boolean piloted = jumper.getControllingPassenger() != null;
        State state = SEEN.get(jumper);
        boolean newcomer = state == null;
        if (newcomer) {
            state = new State();
            // a jumper first seen already cloaked plays no cloak sound
            state.cloaked = jumper.cloaked();
            SEEN.put(jumper, state);
        }

        // the cloak sound plays whichever way the cloak flips
        if (jumper.cloaked() != state.cloaked) {
            state.cloaked = jumper.cloaked();
            once(jumper, CLOAK, 1F);
        }

        // Pre-decrement: ground is refreshed on ticks 1, 6, 11 and so on.
        if (--state.groundIn <= 0) {
            state.resting = jumper.resting();
            state.groundIn = GROUND_EVERY;
        }

        boolean off = jumper.poweredOff();
        // a flat jumper runs only while seen on course
        boolean running = !off && (piloted || !state.resting) && (!jumper.flat() || jumper.onCourseSeen());
        // True only on the tick the jumper goes from powered off to on, and never for a newcomer,
        // whose stored off starts false.
        boolean powered = state.off && !off;
        state.off = off;

        // the start sound plays for a piloted take-off from rest or a power-up of a jumper
        // already seen; a hum heard from the wrong side of the shell is rebuilt
        if (running && !state.running) {
            // Reads as (piloted && resting) || powered; a newcomer always gets the hum at once
            // with no start sound.
            if ((piloted && state.resting || powered) && !newcomer) {
                once(jumper, ENGINE_START, 0.9F);
                hum(jumper, state, HUM_AFTER);
            } else {
                hum(jumper, state, 0);
            }
        } else if (!running && state.running) {
            once(jumper, POWER_DOWN, 0.9F);
        } else if (running && state.hum != null && state.hum.inside != JumperCloak.watchedFromAboard(jumper)) {
            hum(jumper, state, 0);
        }
        state.running = running;

        padSound(jumper, state, newcomer);
        keepPlaying(jumper, state, running);

        double speed = jumper.speedSeen();
        if (newcomer) {
            // Gives a newcomer a first gain of 0 rather than its whole current speed.
            state.lastSpeed = speed;
        }
        // impulses are instant changes in speed, far above any honest gain
        double gained = speed - state.lastSpeed;
        if (Math.abs(gained) > JUMPED) {
            gained = 0D;
        }
        // smooth the gain
        state.gain += (gained - state.gain) * GAIN_SMOOTH;
        state.lastSpeed = speed;
        if (state.pause > 0) {
            state.pause--;
        }

        // The whine rearms only after the gain drops below HOLDS, so one long dash fires a single
        // whine; it also waits for the 40-tick pause and needs the engine running.
        if (state.gain < HOLDS) {
            state.ready = true;
        } else if (running && state.ready && state.gain > PULLS && state.pause == 0) {
            state.whine = new Whine(jumper, state, JumperCloak.watchedFromAboard(jumper));
            play(state.whine, 0);
            state.ready = false;
            state.pause = WHINE_PAUSE;
        }
    }

    /**
     * Scales gain to 0..1 over PULL_FULL; a gain of 0.0255 gives 0.51.
     */
    private static float pull(State state) {
        return (float) Math.max(0D, Math.min(1D, state.gain / PULL_FULL));
    }

    // faster, throttled and climbing reads higher
    private static float pitch(PuddleJumper jumper) {
        double speed = Math.abs(jumper.speedSeen());
        double fast = Math.min(1D, speed / 0.75D);
        double throttle = Math.max(0D, Math.min(PAST_FORTY, (speed - 0.75D) / 1.25D));
        double climb = Math.min(1D, Math.abs(jumper.climbSeen()) / 0.25D);
        // At speed 0.75 the pitch is 1.3; at speed 2 it is 1.3 + 0.15 = 1.45; the top is 1 + 0.3 +
        // 0.21 + 0.08 = 1.59 at speed 2.5 or more while climbing at 0.25 or more.
        return (float) (1D + 0.3D * fast + 0.15D * throttle + 0.08D * climb);
    }

    /**
     * Plays sounds only when charging turns on or off; the loop itself is started here and kept
     * alive by keepPlaying.
     */
    private static void padSound(PuddleJumper jumper, State state, boolean newcomer) {
        BlockPos source = jumper.dock().orElse(null);
        boolean charging = source != null && jumper.padGives() > 0 && LanteaClientConfig.padChargingSound();
        if (charging && !state.charging) {
            state.pad = source;
            // a jumper first seen already charging skips the start sound
            if (!newcomer) {
                at(source, PAD_START, 1F);
            }
            padHum(jumper, state, newcomer ? 0 : PAD_HUM_AFTER);
        } else if (!charging && state.charging && state.pad != null && LanteaClientConfig.padChargingSound()) {
            at(state.pad, PAD_STOP, 1F);
        }
        state.charging = charging;
    }

    private static void at(BlockPos pos, SoundEvent sound, float volume) {
        play(new SimpleSoundInstance(sound, SoundSource.BLOCKS, volume, 1F,
                RandomSource.create(), pos.getX() + 0.5D, pos.getY() + 0.5D, pos.getZ() + 0.5D), 0);
    }

    private static void hum(PuddleJumper jumper, State state, int after) {
        state.hum = new Hum(jumper, state, JumperCloak.watchedFromAboard(jumper));
        play(state.hum, after);
        // Holds off the next liveness check until the delayed start has had its chance; a 12-tick
        // delay pushes checkIn to at least 32.
        state.checkIn = Math.max(state.checkIn, after + CHECK_EVERY);
    }

    private static void padHum(PuddleJumper jumper, State state, int after) {
        state.padHum = new PadHum(jumper, state.pad, state);
        play(state.padHum, after);
        state.checkIn = Math.max(state.checkIn, after + CHECK_EVERY);
    }

    // restarts the loops the sound manager no longer plays
    private static void keepPlaying(PuddleJumper jumper, State state, boolean running) {
        // Checks only every CHECK_EVERY ticks; a hum is restarted only while running and only if
        // one was started before.
        if (--state.checkIn > 0) {
            return;
        }
        state.checkIn = CHECK_EVERY;
        SoundManager sounds = Minecraft.getInstance().getSoundManager();
        if (running && state.hum != null && !sounds.isActive(state.hum)) {
            hum(jumper, state, 0);
        }
        if (state.charging && state.pad != null && state.padHum != null && !sounds.isActive(state.padHum)) {
            padHum(jumper, state, 0);
        }
    }

    private static void once(PuddleJumper jumper, SoundEvent event, float volume) {
        if (JumperCloak.watchedFromAboard(jumper)) {
            // Aboard, the sound is relative at offset zero with no attenuation, so it plays at the
            // listener; otherwise it is placed at the jumper, 1.7 blocks up.
            play(new SimpleSoundInstance(event.getLocation(), SoundSource.NEUTRAL, volume, 1F,
                    RandomSource.create(), false, 0, SoundInstance.Attenuation.NONE, 0D, 0D, 0D, true), 0);
        } else {
            play(new SimpleSoundInstance(event, SoundSource.NEUTRAL, volume, 1F, RandomSource.create(),
                    jumper.getX(), jumper.getY() + 1.7D, jumper.getZ()), 0);
        }
    }

    // a positive delay schedules the start, zero plays it at once
    private static void play(SoundInstance instance, int delay) {
        if (delay > 0) {
            Minecraft.getInstance().getSoundManager().playDelayed(instance, delay);
        } else {
            Minecraft.getInstance().getSoundManager().play(instance);
        }
    }

    /**
     * The pad's looping hum, placed at the pad block's centre; its jumper is held weakly so the
     * sound does not keep the jumper reachable.
     */
    private static final class PadHum extends AbstractTickableSoundInstance {
        private static final float LOUD = 1F;
        private static final float FADE = 0.2F;
        private final WeakReference<PuddleJumper> jumper;
        private final State state;

        PadHum(PuddleJumper jumper, BlockPos pos, State state) {
            super(PAD_LOOP, SoundSource.BLOCKS, RandomSource.create());
            this.jumper = new WeakReference<>(jumper);
            this.state = state;
            looping = true;
            delay = 0;
            volume = LOUD;
            x = pos.getX() + 0.5D;
            y = pos.getY() + 0.5D;
            z = pos.getZ() + 0.5D;
        }

        @Override
        public boolean canStartSilent() {
            return true;
        }

        @Override
        public void tick() {
            PuddleJumper jumper = this.jumper.get();
            // Stays loud only while this is still the live pad hum of the state in SEEN, charging
            // continues and the setting is on.
            boolean on = jumper != null && !jumper.isRemoved() && SEEN.get(jumper) == state && state.charging && state.padHum == this
                    && LanteaClientConfig.padChargingSound();
            // Out of that condition it drops 0.2 a tick, so it goes silent within about five ticks
            // and then stops.
            volume = on ? LOUD : volume - FADE;
            if (volume <= 0F) {
                volume = 0F;
                stop();
            }
        }
    }

    /**
     * Shared base of the hum and the whine: a weakly held jumper, the shared State and an inside
     * flag fixed at construction, which decides whether the sound follows the jumper or sits on
     * the listener.
     */
    private abstract static class EngineSound extends AbstractTickableSoundInstance {
        final WeakReference<PuddleJumper> jumper;
        final State state;
        final boolean inside;

        EngineSound(SoundEvent sound, PuddleJumper jumper, State state,
                    boolean inside) {
            super(sound, SoundSource.NEUTRAL, RandomSource.create());
            this.jumper = new WeakReference<>(jumper);
            this.state = state;
            this.inside = inside;
            this.delay = 0;
            this.volume = 0F;
            this.pitch = pitch(jumper);
            if (inside) {
                // aboard: played on the listener, without attenuation
                this.relative = true;
                this.attenuation = SoundInstance.Attenuation.NONE;
            }
            // Sets the pitch and, outside the jumper, the position before the first tick, so the
            // sound starts in the right place.
            follow();
        }

        @Override
        public boolean canStartSilent() {
            return true;
        }

        /**
         * False once the jumper is gone or removed, the engine stops, or the jumper was forgotten
         * and given a new State.
         */
        boolean seen() {
            PuddleJumper jumper = this.jumper.get();
            return jumper != null && !jumper.isRemoved() && state.running && SEEN.get(jumper) == state;
        }

        void follow() {
            PuddleJumper jumper = this.jumper.get();
            if (jumper == null) {
                return;
            }
            this.pitch = JumperSounds.pitch(jumper);
            if (inside) {
                return;
            }
            this.x = jumper.getX();
            this.y = jumper.getY() + 1.7D;
            this.z = jumper.getZ();
        }
    }

    private static final class Hum extends EngineSound {
        private static final float LOUD = 0.55F;
        private static final float LOUDER = 0.25F;
        private static final float FADE = 0.12F;
        private float level;

        Hum(PuddleJumper jumper, State state, boolean inside) {
            super(ENGINE_LOOP, jumper, state, inside);
            this.looping = true;
        }

        @Override
        public void tick() {
            // fades in while it is the live hum, out otherwise
            boolean on = seen() && state.hum == this;
            // Fades in by 0.12 a tick up to 0.55, so about five ticks, and fades out by the same
            // step.
            level = on ? Math.min(LOUD, level + FADE) : level - FADE;
            if (level <= 0F) {
                this.volume = 0F;
                this.stop();
                return;
            }
            // a little louder with speed
            PuddleJumper jumper = this.jumper.get();
            double speed = jumper == null ? 0D : Math.min(1.25D, Math.abs(jumper.speedSeen()) / 2D);
            // At speed 2 the factor is 1, so full level gives 0.55 × 1.25 = 0.6875; speeds of 2.5
            // or more cap it at 0.55 × 1.3125.
            this.volume = (float) (level * (1D + LOUDER * speed));
            follow();
        }
    }

    /** A whine per dash; only the latest ticks — a new one fades this one out. */
    private static final class Whine extends EngineSound {
        /**
         * LOUD scales pull(); it rises 25% of the gap toward its target and falls 6%, and a
         * replaced whine loses 0.06 a tick.
         */
        private static final float LOUD = 0.3F;
        private static final float RISE = 0.25F;
        private static final float FALL = 0.06F;
        private static final float GIVE_WAY = 0.06F;

        Whine(PuddleJumper jumper, State state, boolean inside) {
            super(ACCELERATE, jumper, state, inside);
        }

        @Override
        public void tick() {
            if (seen() && state.whine == this) {
                float want = LOUD * pull(state);
                // Starting from 0 with a target of 0.3 × 0.51 = 0.153, the first tick gives about
                // 0.038; a whine that is not live on its first tick stops at once.
                volume += (want - volume) * (want > volume ? RISE : FALL);
            } else {
                // no longer the live whine: fades out and stops
                volume -= GIVE_WAY;
            }
            if (volume <= 0F) {
                this.volume = 0F;
                this.stop();
                return;
            }
            follow();
        }
    }
}

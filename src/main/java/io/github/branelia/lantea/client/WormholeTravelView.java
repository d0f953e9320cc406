/*
 * Shows the wormhole travel overlay and plays its sound on the client, driven by stage messages
 * from the server. DEPART records the start time and the duration (hold ticks at 50 ms each) and
 * starts the sound. ARRIVE and LOST switch to a fading end mode and record when the journey ended.
 * Each render frame works out progress, flash and opacity from wall-clock milliseconds and draws
 * through TunnelShader when it is ready, or a plain fill otherwise. Rendering hides the view when
 * a fade finishes, when the player is gone, or when a journey runs past its grace period. It also
 * starts the second sound window of an intergalactic journey once that window's boundary passes.
 */
package io.github.branelia.lantea.client;

import io.github.branelia.lantea.client.render.TunnelFlipbook;
import io.github.branelia.lantea.client.render.TunnelShader;
import io.github.branelia.lantea.client.sound.TravelSound;
import io.github.branelia.lantea.core.transit.IntergalacticTunnel;
import io.github.branelia.lantea.network.packet.WormholeTravelS2C;

import net.minecraft.Util;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.util.Mth;

public final class WormholeTravelView {

    /**
     * The overlay reaches full opacity 120 ms after departure.
     */
    private static final long FADE_IN_MILLIS = 120L;
    private static final long ENTRY_FLASH_MILLIS = 350L;
    private static final long EXIT_FLASH_MILLIS = 300L;
    private static final long FADE_OUT_MILLIS = 450L;
    /**
     * Fade length for a lost journey; an arrival fades over FADE_OUT_MILLIS instead.
     */
    private static final long LOST_FADE_MILLIS = 350L;
    /** How long past the journey's end the view waits before hiding itself. */
    private static final long GRACE_MILLIS = 5_000L;
    /**
     * A second sound window always crossfades over at least this many milliseconds.
     */
    private static final long SHORTEST_CROSSFADE_MILLIS = 500L;
    /**
     * RGB used when the shader is not ready; the alpha is ORed into the top byte at draw time.
     */
    private static final int FALLBACK_COLOUR = 0x3A4568;
    private static final int FALLBACK_FAILSAFE_COLOUR = 0x26292E;

    private enum Mode { HIDDEN, TRAVELLING, ARRIVING, LOST }

    /**
     * Static and shared by the stage handler and the render path; only DEPART leaves HIDDEN.
     */
    private static Mode mode = Mode.HIDDEN;
    private static long departedMillis;
    /**
     * Starts at 1 so progress() never divides by zero before the first DEPART.
     */
    private static long durationMillis = 1L;
    private static long endedMillis;
    /**
     * Snapshot taken by end() so a lost journey keeps the tunnel frame it stopped on.
     */
    private static float progressAtEnd;
    /**
     * Snapshot taken by end() so an arrival's flash never drops below the flash it had when the
     * journey ended.
     */
    private static float flashAtEnd;
    private static boolean rerouted;
    private static boolean intergalactic;
    /** The journey's sound. */
    private static SoundInstance travelSound;
    /** The second window set over the journey's tail. */
    private static SoundInstance secondSound;
    /** Boundary millis at which the second window begins; 0 when the journey has none. */
    private static long secondAt;

    private WormholeTravelView() {
    }

    public static void onServerStage(WormholeTravelS2C.Stage stage, int holdTicks,
                                     boolean viaFailsafe) {
        onServerStage(stage, holdTicks, viaFailsafe, false);
    }

    public static void onServerStage(WormholeTravelS2C.Stage stage, int holdTicks,
                                     boolean viaFailsafe, boolean intergalactic) {
        long now = Util.getMillis();
        switch (stage) {
            case DEPART -> {
                mode = Mode.TRAVELLING;
                departedMillis = now;
                // For example, 100 hold ticks give 5,000 ms; zero or negative hold ticks clamp to
                // 50 ms.
                durationMillis = Math.max(50L, holdTicks * 50L);
                rerouted = viaFailsafe;
                WormholeTravelView.intergalactic = intergalactic;
                playTravelSound(now);
            }
            // An arrival leaves the sound playing, while LOST stops it first.
            case ARRIVE -> end(Mode.ARRIVING, now);
            case LOST -> {
                stopTravelSound();
                end(Mode.LOST, now);
            }
            // Any other stage is ignored.
            default -> {
            }
        }
    }

    /**
     * Opens the journey with its first window; a journey that is not intergalactic, or too short
     * for a second window, gets the plain sound. The second window starts once its boundary
     * passes — see {@link #startSecondSound}.
     */
    private static void playTravelSound(long now) {
        // Stopping first keeps a repeated DEPART from stacking sounds.
        stopTravelSound();
        // Time until the first window runs out. With a 12,000 ms journey and a LENGTH_MILLIS of
        // 8,000, secondIn is 4,000.
        long secondIn = durationMillis - TravelSound.LENGTH_MILLIS;
        if (!intergalactic || secondIn <= 0L) {
            travelSound = TravelSound.plain();
            secondAt = 0L;
        } else {
            long fadeFrom = now + secondIn;
            // With those numbers, fadeFrom is now+4,000 and fadeTo is max(now+8,000, now+4,500) =
            // now+8,000.
            long fadeTo = Math.max(now + TravelSound.LENGTH_MILLIS, fadeFrom + SHORTEST_CROSSFADE_MILLIS);
            travelSound = new TravelSound(fadeFrom, fadeTo, false);
            secondAt = fadeFrom;
        }
        Minecraft.getInstance().getSoundManager().play(travelSound);
    }

    /**
     * Starts the journey's second sound window once its boundary passes.
     */
    private static void startSecondSound(long now) {
        // 0 means no second window is pending; otherwise nothing happens until the boundary
        // passes.
        if (secondAt == 0L || now < secondAt) {
            return;
        }
        // Uses the same formula as playTravelSound, with departedMillis in place of the
        // departure's now, so both windows share one crossfade span.
        long fadeTo = Math.max(departedMillis + TravelSound.LENGTH_MILLIS, secondAt + SHORTEST_CROSSFADE_MILLIS);
        secondSound = new TravelSound(secondAt, fadeTo, true);
        // Clearing the boundary makes sure the second sound starts only once.
        secondAt = 0L;
        Minecraft.getInstance().getSoundManager().play(secondSound);
    }

    private static void stopTravelSound() {
        secondAt = 0L;
        if (travelSound != null) {
            Minecraft.getInstance().getSoundManager().stop(travelSound);
            travelSound = null;
        }
        if (secondSound != null) {
            Minecraft.getInstance().getSoundManager().stop(secondSound);
            secondSound = null;
        }
    }

    private static void end(Mode ending, long now) {
        // Only a journey in progress can end; a repeated ARRIVE or LOST, or one with no DEPART
        // before it, changes nothing.
        if (mode != Mode.TRAVELLING) {
            return;
        }
        progressAtEnd = progress(now);
        flashAtEnd = travellingFlash(now);
        mode = ending;
        endedMillis = now;
        /* No second sound window once the journey has ended. */
        secondAt = 0L;
    }

    private static float progress(long now) {
        // Elapsed time as a 0–1 share of the duration; it is clamped, so it holds at 1 after the
        // expected end.
        return Mth.clamp((float) (now - departedMillis) / (float) durationMillis, 0f, 1f);
    }

    /** Whether the travel view is on screen. */
    public static boolean showing() {
        return mode != Mode.HIDDEN;
    }

    /**
     * Peak white on the wormhole tunnel: broad at the start, thinner at the finish, and
     * effectively invisible across the middle of the journey.
     */
    private static float travellingFlash(long now) {
        long elapsed = now - departedMillis;
        // Entry flash falls from 1 at departure to 0 at 350 ms; squaring it makes it fall faster,
        // so at 175 ms it is 0.5² = 0.25.
        float entry = 1f - Mth.clamp(elapsed / (float) ENTRY_FLASH_MILLIS, 0f, 1f);
        // Exit flash rises from 0 to 1 over the last 300 ms of the duration, so in between both
        // terms are 0 and there is no flash.
        float exit = Mth.clamp((elapsed - (durationMillis - EXIT_FLASH_MILLIS)) / (float) EXIT_FLASH_MILLIS, 0f, 1f);
        return Math.max(entry * entry, exit * exit);
    }

    public static void render(GuiGraphics graphics, DeltaTracker deltaTracker) {
        render(graphics, deltaTracker.getGameTimeDeltaPartialTick(false), graphics.guiWidth(), graphics.guiHeight());
    }

    private static void render(GuiGraphics graphics, float partialTick, int screenWidth, int screenHeight) {
        if (mode == Mode.HIDDEN) {
            return;
        }

        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.player == null) {
            mode = Mode.HIDDEN;
            return;
        }

        long now = Util.getMillis();
        float progress;
        float flash;
        float alpha;
        if (mode == Mode.TRAVELLING) {
            /*
             * A journey the server never ends still hides once the grace period has passed.
             */
            if (now - departedMillis > durationMillis + GRACE_MILLIS) {
                // Hides the view without stopping the sound; only LOST and a new DEPART stop it.
                mode = Mode.HIDDEN;
                return;
            }
            // The second window is started from rendering, so it waits for the first frame after
            // its boundary.
            startSecondSound(now);
            progress = progress(now);
            flash = travellingFlash(now);
            alpha = Mth.clamp((now - departedMillis) / (float) FADE_IN_MILLIS, 0f, 1f);
        } else {
            long fadeMillis = mode == Mode.ARRIVING ? FADE_OUT_MILLIS : LOST_FADE_MILLIS;
            // Fraction of the end fade that has elapsed; at 1 or more the view hides itself.
            float fade = (float) (now - endedMillis) / (float) fadeMillis;
            if (fade >= 1f) {
                mode = Mode.HIDDEN;
                return;
            }
            // Smoothstep: a fade of 0.5 gives eased 0.5, and the fade runs slowly at both ends.
            float eased = fade * fade * (3f - 2f * fade);
            if (mode == Mode.ARRIVING) {
                progress = 1f;
                // An arrival starts fully white and fades that white out, never dropping below the
                // flash it had when it ended.
                flash = Math.max(flashAtEnd, 1f - fade);
            } else {
                progress = progressAtEnd;
                flash = 0f;
            }
            alpha = 1f - eased;
        }

        // Pending GUI draws are flushed so they sit under the shader's direct draw rather than
        // being drawn over it.
        graphics.flush();

        if (TunnelShader.ready()) {
            double durationSeconds = durationMillis / 1000.0;
            IntergalacticTunnel.Look look =
                    intergalactic ? IntergalacticTunnel.at(progress * durationSeconds, durationSeconds) : null;
            TunnelShader.draw(
                    TunnelFlipbook.frame(progress),
                    flash,
                    alpha,
                    (now - departedMillis) / 1000f,
                    rerouted ? 1f : 0f,
                    look,
                    minecraft.getWindow().getWidth(),
                    minecraft.getWindow().getHeight()
            );
        } else {
            // The fallback packs opacity into the top byte; at alpha 0.5, the value 128 << 24 is
            // ORed with the colour.
            graphics.fill(0, 0, screenWidth, screenHeight, Math.round(alpha * 255f) << 24
                    | (rerouted ? FALLBACK_FAILSAFE_COLOUR : FALLBACK_COLOUR));
        }
    }
}

package io.github.branelia.lantea.client.sound;

import io.github.branelia.lantea.registry.LanteaSounds;

import net.minecraft.Util;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;

/**
 * The gate travel sound, played at the listener with no attenuation. Its volume
 * fades linearly in or out between two {@link Util#getMillis()} times; without a
 * fade window it plays at full volume.
 */
public final class TravelSound extends AbstractTickableSoundInstance {

    /** Length of the travel sound in milliseconds. */
    public static final long LENGTH_MILLIS = 3250L;

    /** Start of the fade, in {@link Util#getMillis()} time. */
    private final long fadeFrom;

    /** End of the fade; no later than {@link #fadeFrom} means no fade. */
    private final long fadeTo;

    /** {@code true} if the volume rises over the fade, {@code false} if it falls. */
    private final boolean fadingIn;

    public TravelSound(long fadeFrom, long fadeTo, boolean fadingIn) {
        // Fade times are Util.getMillis() milliseconds, not game ticks.
        super(LanteaSounds.GATE_TRAVEL.get(), SoundSource.PLAYERS, RandomSource.create());
        this.fadeFrom = fadeFrom;
        this.fadeTo = fadeTo;
        this.fadingIn = fadingIn;
        // Played at the listener, at the same volume wherever they stand.
        this.relative = true;
        this.attenuation = SoundInstance.Attenuation.NONE;
        this.looping = false;
        this.delay = 0;
        // With relative set, a position of zero is the listener's own position.
        this.x = 0.0;
        this.y = 0.0;
        this.z = 0.0;
        // The volume is set here so the sound starts at its faded level rather than at full volume
        // for a tick.
        this.volume = level(Util.getMillis());
    }

    /** A copy with no fade, at full volume. */
    public static TravelSound plain() {
        // Equal fade times mean no fade window, so level() always returns 1.
        return new TravelSound(0L, 0L, false);
    }

    /** The fade may hold the sound silent when it starts. */
    @Override
    public boolean canStartSilent() {
        return true;
    }

    @Override
    public void tick() {
        volume = level(Util.getMillis());
    }

    /** The volume at {@code now}: the share of the fade passed, rising or falling; full without a fade window. */
    private float level(long now) {
        // This also covers a window whose end comes before its start.
        if (fadeTo <= fadeFrom) {
            return 1.0F;
        }
        // For a window from 1000 to 2000 and now = 1250, the progress is 0.25. That is volume 0.25
        // fading in or 0.75 fading out. Before fadeFrom a fade-in is silent.
        float progress = Math.max(0.0F, Math.min(1.0F, (float) (now - fadeFrom) / (fadeTo - fadeFrom)));
        return fadingIn ? progress : 1.0F - progress;
    }
}

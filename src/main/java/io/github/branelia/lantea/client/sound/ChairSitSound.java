package io.github.branelia.lantea.client.sound;

import io.github.branelia.lantea.config.LanteaClientConfig;
import io.github.branelia.lantea.entity.ControlChairSeat;
import io.github.branelia.lantea.registry.LanteaSounds;

import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;

/**
 * The seat's looping hum, playing while the chair is occupied and awake, and
 * fading out over {@link #FADE} ticks once it isn't.
 */
public final class ChairSitSound extends AbstractTickableSoundInstance {

    /** Full volume of the hum. */
    private static final float LEVEL = 0.85F;

    /** Ticks the hum takes to fade out once the seat is empty, gone or asleep. */
    private static final int FADE = 12;

    private final ControlChairSeat seat;
    /**
     * Ticks into the fade-out. At 0 the hum plays at full volume, and at FADE it stops.
     */
    private int fading;

    public ChairSitSound(ControlChairSeat seat) {
        super(LanteaSounds.CHAIR_SIT.get(), SoundSource.BLOCKS, RandomSource.create());
        this.seat = seat;
        this.x = seat.getX();
        // Played a block above the seat.
        this.y = seat.getY() + 1.0;
        this.z = seat.getZ();
        this.looping = true;
        this.delay = 0;
        this.volume = LEVEL;
    }

    @Override
    public void tick() {
        // Turned off in the client config: stop at once.
        if (!LanteaClientConfig.ancientChairSound()) {
            stop();
            // Both stop paths report the stop to the seat.
            seat.soundStopped();
            return;
        }
        // Fade out while the seat is gone, empty or asleep; fade back in otherwise.
        if (seat.isRemoved() || seat.getFirstPassenger() == null || !seat.chairAwake()) {
            // The pre-increment stops the hum on the FADE-th tick in a row, so the volume is never
            // set to zero first.
            if (++fading >= FADE) {
                stop();
                seat.soundStopped();
                return;
            }
        } else {
            // If the seat is occupied and awake again, the hum climbs back one step per tick, at
            // the same rate it fell.
            fading = Math.max(0, fading - 1);
        }
        // For example, fading = 6 gives 0.85 × (1 − 6/12) = 0.425.
        volume = LEVEL * (1.0F - (float) fading / FADE);
    }
}

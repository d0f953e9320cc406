package io.github.branelia.lantea.client.sound;

import io.github.branelia.lantea.blockentity.StargateControllerBlockEntity;
import io.github.branelia.lantea.core.state.GateMotion;
import io.github.branelia.lantea.registry.LanteaSounds;

import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;

/**
 * The looping ring-roll cue for one gate turn: silent for the first {@link #FROM}
 * ticks of the turn, then fading in over {@link #FADE_IN} ticks, and fading out over
 * {@link #FADE_OUT} ticks once the turn ends, the gate is removed or it starts
 * another turn.
 */
public final class RingRollLoop extends AbstractTickableSoundInstance {

    /** Ticks into the turn before the cue starts to sound. */
    static final int FROM = 64;

    /** How many ticks the cue takes to fade up from nothing once it sounds. */
    private static final int FADE_IN = 6;

    /** How many ticks the cue takes to fall silent once its turn is over. */
    private static final int FADE_OUT = 2;

    /** Full volume of the cue. */
    private static final float LEVEL = 1.5F;

    private final StargateControllerBlockEntity gate;
    /**
     * This is the turn as it was when the cue was made. It is compared with gate.motion() on every
     * tick.
     */
    private final GateMotion turn;

    private RingRollLoop(StargateControllerBlockEntity gate, GateMotion turn) {
        super(LanteaSounds.RING_ROLL_LOOP.get(), SoundSource.BLOCKS, RandomSource.create());
        this.gate = gate;
        this.turn = turn;
        this.looping = true;
        this.delay = 0;
        this.volume = 0.0F;
        this.x = gate.getBlockPos().getX() + 0.5;
        this.y = gate.getBlockPos().getY() + 3.5;
        this.z = gate.getBlockPos().getZ() + 0.5;
    }

    /** Whether {@code turn} is a real turn (non-negative index) lasting more than 70 ticks. */
    public static boolean outlastsTheRoll(GateMotion turn) {
        // 70 = FROM + FADE_IN, so only turns that outlast the fade-in are counted. A turn of
        // exactly 70 ticks is not.
        return turn.index() >= 0 && turn.stop() - turn.start() > 70L;
    }

    public static RingRollLoop of(StargateControllerBlockEntity gate, GateMotion turn) {
        return new RingRollLoop(gate, turn);
    }

    /** The cue starts at zero volume, so it must be allowed to start silent. */
    @Override
    public boolean canStartSilent() {
        return true;
    }

    @Override
    public void tick() {
        double now = gate.motionTime(0.0F);
        var seen = gate.motion();
        // A change in start, stop or index means the gate has begun a different turn, and this cue
        // must end.
        boolean same =
                seen.start() == turn.start() && seen.stop() == turn.stop() && seen.index() == turn.index();
        boolean turning = !gate.isRemoved() && same && now < turn.stop();
        if (!turning) {
            // The turn ended, the gate is gone or it moved on to another turn: fade out.
            volume -= LEVEL / FADE_OUT;
            if (volume <= 0.0F) {
                volume = 0.0F;
                stop();
            }
            return;
        }
        // Silent for the first FROM ticks of the turn, then fade in.
        double into = now - turn.start();
        // For example, into = 67 gives 1.5 × min(1, 3/6) = 0.75, and from into = 70 on the cue
        // plays at the full 1.5.
        volume = into < FROM ? 0.0F : LEVEL * (float) Math.min(1.0, (into - FROM) / FADE_IN);
    }
}

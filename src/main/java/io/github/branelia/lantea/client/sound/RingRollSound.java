package io.github.branelia.lantea.client.sound;

import io.github.branelia.lantea.blockentity.StargateControllerBlockEntity;
import io.github.branelia.lantea.core.state.GateMotion;
import io.github.branelia.lantea.registry.LanteaSounds;

import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;

/**
 * The ring-roll sound for one gate turn, played at full volume and fading out over
 * {@link #FADE_OUT} ticks once the turn ends, the gate is removed or it starts
 * another turn.
 */
public final class RingRollSound extends AbstractTickableSoundInstance {

    /** How many ticks the sound takes to fall silent once its turn is over. */
    private static final int FADE_OUT = 2;

    /** Volume of the roll. */
    private static final float LEVEL = 1.5F;

    private final StargateControllerBlockEntity gate;
    /**
     * This is the turn the sound belongs to, checked against gate.motion() on every tick, as
     * RingRollLoop does.
     */
    private final GateMotion turn;

    private RingRollSound(StargateControllerBlockEntity gate, GateMotion turn) {
        super(LanteaSounds.RING_ROLL.get(), SoundSource.BLOCKS, RandomSource.create());
        this.gate = gate;
        this.turn = turn;
        // The sound plays through once. The tick only cuts it short when its turn stops early.
        this.looping = false;
        this.delay = 0;
        this.volume = LEVEL;
        this.x = gate.getBlockPos().getX() + 0.5;
        this.y = gate.getBlockPos().getY() + 3.5;
        this.z = gate.getBlockPos().getZ() + 0.5;
    }

    public static RingRollSound of(StargateControllerBlockEntity gate, GateMotion turn) {
        return new RingRollSound(gate, turn);
    }

    @Override
    public void tick() {
        double now = gate.motionTime(0.0F);
        var seen = gate.motion();
        boolean same =
                seen.start() == turn.start() && seen.stop() == turn.stop() && seen.index() == turn.index();
        // The sound keeps its full volume until one of these holds, and then it only falls.
        if (gate.isRemoved() || !same || now >= turn.stop()) {
            // The turn ended, the gate is gone or it moved on to another turn: fade out.
            volume -= LEVEL / FADE_OUT;
            if (volume <= 0.0F) {
                volume = 0.0F;
                stop();
            }
        }
    }
}

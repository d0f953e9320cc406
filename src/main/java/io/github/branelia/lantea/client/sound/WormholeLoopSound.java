/*
 * Plays a looping hum centred above a Stargate controller, with the sound's own tick polling the
 * gate. It stops itself on the first tick the controller is removed or its horizon is no longer
 * open.
 */
package io.github.branelia.lantea.client.sound;

import io.github.branelia.lantea.blockentity.StargateControllerBlockEntity;
import io.github.branelia.lantea.registry.LanteaSounds;

import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;

/**
 * The looping wormhole hum at an open gate's horizon. Stops the tick the
 * horizon closes or the controller is removed.
 */
public final class WormholeLoopSound extends AbstractTickableSoundInstance {

    private final StargateControllerBlockEntity gate;

    public WormholeLoopSound(StargateControllerBlockEntity gate) {
        super(LanteaSounds.WORMHOLE_LOOP.get(), SoundSource.BLOCKS, RandomSource.create());
        this.gate = gate;
        BlockPos pos = gate.getBlockPos();
        x = pos.getX() + 0.5;
        // The hum sits at the block's horizontal centre, 3.5 blocks above the controller.
        y = pos.getY() + 3.5;
        z = pos.getZ() + 0.5;
        looping = true;
        delay = 0;
        volume = 1.2F;
    }

    @Override
    public void tick() {
        // Checked every tick, so the loop ends on the same tick the horizon closes.
        if (gate.isRemoved() || !gate.horizonOpen()) {
            stop();
        }
    }
}

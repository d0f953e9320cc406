/*
 * Plays a one-shot touch sound on the client when the chamber device's book changedAt stamp takes
 * a new value that is at most 20 ticks old. heardChange remembers the last stamp seen, so each
 * change is considered once. When a new cue starts, the previous instance is marked givingWay and
 * fades out over six ticks instead of being cut off.
 */
package io.github.branelia.lantea.client.sound;

import io.github.branelia.lantea.blockentity.HeliopolisDeviceBlockEntity;
import io.github.branelia.lantea.registry.LanteaSounds;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.sounds.SoundSource;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;

/**
 * The short handling sound for the moment the Heliopolis book changes state,
 * played when the change is fresh. A new cue simply takes over the last one,
 * eased out rather than cut.
 */
@EventBusSubscriber(modid = "lantea", value = Dist.CLIENT)
public final class HeliopolisTouchSound extends AbstractTickableSoundInstance {

    /**
     * Maximum age in ticks for a change to still play the cue.
     */
    private static final int FRESH = 20;
    /**
     * Volume drop per tick while giving way; from full volume the sound is silent and stopped
     * after six ticks.
     */
    private static final float GIVE_WAY = 1.0F / 6.0F;

    private static HeliopolisTouchSound playing;
    /**
     * Starts at Long.MIN_VALUE, so the first stamp seen on a client counts as a new change.
     */
    private static long heardChange = Long.MIN_VALUE;

    private boolean givingWay;

    private HeliopolisTouchSound() {
        super(LanteaSounds.HELIOPOLIS_TOUCH.get(), SoundSource.BLOCKS, SoundInstance.createUnseededRandom());
        looping = false;
        delay = 0;
        volume = 1.0F;
        relative = true;
        attenuation = Attenuation.NONE;
    }

    @Override
    public void tick() {
        if (givingWay) {
            volume = Math.max(0.0F, volume - GIVE_WAY);
            if (volume <= 0.0F) {
                stop();
            }
        }
    }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft minecraft = Minecraft.getInstance();
        HeliopolisDeviceBlockEntity device = HeliopolisBookSound.inChamber(minecraft);
        if (device == null || minecraft.level == null) {
            return;
        }

        long changed = device.book().changedAt();
        if (changed == heardChange) {
            return;
        }
        // Recorded before the freshness check, so a stale or negative stamp is consumed once and
        // not rechecked every tick.
        heardChange = changed;

        long age = minecraft.level.getGameTime() - changed;
        // With changed 500, game time 515 gives age 15 and plays; game time 530 gives age 30 and
        // is skipped.
        if (changed < 0 || age < 0 || age > FRESH) {
            return;
        }

        if (playing != null) {
            // The old instance keeps playing until its own tick fades it to zero.
            playing.givingWay = true;
        }
        playing = new HeliopolisTouchSound();
        minecraft.getSoundManager().play(playing);
    }
}

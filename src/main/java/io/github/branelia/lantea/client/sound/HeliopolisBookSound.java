/*
 * Plays a looping hum on the client while the player stands inside the device's room in the
 * Heliopolis dimension and the device's book has been open for at least 20 game ticks without
 * closing. A client tick handler decides each tick whether the hum should be heard and sets the
 * wanted flag on the single shared instance. The instance's own tick then moves its volume toward
 * full or toward silence, and it stops itself once faded out. The static playing field is cleared
 * when the sound manager reports that instance stopped or inactive, so the next heard tick creates
 * and plays a fresh one.
 */
package io.github.branelia.lantea.client.sound;

import io.github.branelia.lantea.blockentity.HeliopolisDeviceBlockEntity;
import io.github.branelia.lantea.core.heliopolis.Book;
import io.github.branelia.lantea.network.packet.BookC2S;
import io.github.branelia.lantea.registry.LanteaSounds;
import io.github.branelia.lantea.server.heliopolis.HeliopolisStorm;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.sounds.SoundSource;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;

/**
 * The continuous hum while the Heliopolis book is open — a single looping
 * instance created lazily on the first open tick, faded up and down rather than
 * started and stopped on the state change. Audible while the book is open in the
 * chamber; once it is no longer heard the hum fades out and stops.
 */
@EventBusSubscriber(modid = "lantea", value = Dist.CLIENT)
public final class HeliopolisBookSound extends AbstractTickableSoundInstance {

    /**
     * Ticks the book must have been open before the hum is heard; with openedAt at 100 the hum is
     * first wanted at game time 120.
     */
    private static final int COMES_IN = 20;
    /**
     * Per-tick volume steps: fading in from 0 to 1 takes 20 ticks, and fading out with FALL takes
     * 50 ticks.
     */
    private static final float RISE = 0.05F;
    private static final float FALL = 0.02F;

    private static HeliopolisBookSound playing;

    private boolean wanted = true;

    private HeliopolisBookSound() {
        super(LanteaSounds.HELIOPOLIS_BOOK.get(), SoundSource.BLOCKS, SoundInstance.createUnseededRandom());
        looping = true;
        delay = 0;
        volume = 0.0F;
        // Relative with no attenuation, so the hum plays at the listener at the same loudness
        // wherever the player stands in the room.
        relative = true;
        attenuation = Attenuation.NONE;
    }

    @Override
    public boolean canStartSilent() {
        return true;
    }

    @Override
    public void tick() {
        // Moves the volume one step toward 1 or 0 and clamps it, so repeated ticks settle at the
        // bound rather than overshooting.
        volume = wanted ? Math.min(1.0F, volume + RISE) : Math.max(0.0F, volume - FALL);
        if (!wanted && volume <= 0.0F) {
            stop();
        }
    }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft minecraft = Minecraft.getInstance();
        // Drops the reference once the instance has stopped itself after fading out, or the
        // manager no longer plays it.
        if (playing != null && (playing.isStopped() || !minecraft.getSoundManager().isActive(playing))) {
            playing = null;
        }

        boolean heard = heard(minecraft);
        if (heard) {
            if (playing == null) {
                playing = new HeliopolisBookSound();
                minecraft.getSoundManager().play(playing);
            }
            // Also revives an instance that is fading out, so the hum ramps back up from its
            // current volume instead of restarting.
            playing.wanted = true;
        } else if (playing != null) {
            playing.wanted = false;
        }
    }

    private static boolean heard(Minecraft minecraft) {
        HeliopolisDeviceBlockEntity device = inChamber(minecraft);
        if (device == null || minecraft.level == null) {
            return false;
        }
        Book.State book = device.book();
        long now = minecraft.level.getGameTime();
        // Heard only when the book is open, not closed as of now, and at least COMES_IN ticks have
        // passed since it opened.
        return book.open() && !book.closed(now) && now - book.openedAt() >= COMES_IN;
    }

    /**
     * Shared with HeliopolisTouchSound; returns the device only when the level and player exist,
     * the level is Heliopolis, and the device position is loaded and holds the device. The player
     * must also be inside its room.
     */
    static HeliopolisDeviceBlockEntity inChamber(Minecraft minecraft) {
        if (minecraft.level == null || minecraft.player == null
                || !minecraft.level.dimension().equals(HeliopolisStorm.HELIOPOLIS)
                || !minecraft.level.isLoaded(BookC2S.DEVICE)
                || !(minecraft.level.getBlockEntity(BookC2S.DEVICE) instanceof HeliopolisDeviceBlockEntity device)
                || !device.room().contains(minecraft.player.position())) {
            return null;
        }
        return device;
    }
}

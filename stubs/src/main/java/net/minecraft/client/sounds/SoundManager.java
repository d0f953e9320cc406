// Part of the stand-in for the game.
package net.minecraft.client.sounds;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SoundInstance;

public class SoundManager {
    private final SoundEngine soundEngine;

    public SoundManager(Minecraft minecraft) {
        this.soundEngine = new SoundEngine(minecraft.options);
    }

    public void play(SoundInstance sound) {
        soundEngine.play(sound);
    }

    public void playDelayed(SoundInstance sound, int delay) {
        soundEngine.playDelayed(sound, delay);
    }

    public boolean isActive(SoundInstance sound) {
        return soundEngine.isActive(sound);
    }

    public void stop(SoundInstance sound) {
        soundEngine.stop(sound);
    }

    public void stop() {
        soundEngine.stopAll();
    }

    public void addListener(SoundEventListener listener) {
        soundEngine.addEventListener(listener);
    }

    public void removeListener(SoundEventListener listener) {
        soundEngine.removeEventListener(listener);
    }

    public void tick(boolean paused) {
        soundEngine.tick(paused);
    }
}

// Part of the stand-in for the game.
package net.minecraft.client.sounds;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.client.Options;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.resources.sounds.TickableSoundInstance;
import net.minecraft.sounds.SoundSource;

public class SoundEngine {
    private final Options options;
    private final List<SoundInstance> playing = new ArrayList<>();
    private final Map<SoundInstance, Integer> queued = new HashMap<>();
    private final Map<SoundSource, Float> categoryVolumes = new EnumMap<>(SoundSource.class);
    private final List<SoundEventListener> listeners = new ArrayList<>();
    private int tickCount;

    public SoundEngine(Options options) {
        this.options = options;
    }

    public void updateCategoryVolume(SoundSource source, float volume) {
        categoryVolumes.put(source, volume);
    }

    public float categoryVolume(SoundSource source) {
        return categoryVolumes.getOrDefault(source, options == null ? 1.0F : options.getSoundSourceVolume(source));
    }

    public void play(SoundInstance sound) {
        if (!sound.canPlaySound()) return;
        if (sound.getDelay() > 0) {
            queued.put(sound, tickCount + sound.getDelay());
            return;
        }
        if (sound instanceof TickableSoundInstance tickable && tickable.isStopped()) return;
        start(sound);
    }

    /** The sound plays from now on, and the listeners hear of it. */
    private void start(SoundInstance sound) {
        // No audio is played here: the sound is only recorded as playing. The game hands it to an
        // audio channel.
        playing.add(sound);
        WeighedSoundEvents accessor = new WeighedSoundEvents(sound.getLocation(), null);
        for (SoundEventListener listener : List.copyOf(listeners)) listener.onPlaySound(sound, accessor, Math.max(sound.getVolume(), 1.0F) * 16.0F);
    }

    public void playDelayed(SoundInstance sound, int delay) {
        queued.put(sound, tickCount + delay);
    }

    public boolean isActive(SoundInstance sound) {
        return playing.contains(sound) || queued.containsKey(sound);
    }

    public void stop(SoundInstance sound) {
        playing.remove(sound);
        queued.remove(sound);
    }

    public void stopAll() {
        playing.clear();
        queued.clear();
    }

    public void tick(boolean paused) {
        if (paused) return;
        tickCount++;
        for (SoundInstance sound : List.copyOf(playing)) {
            if (sound instanceof TickableSoundInstance tickable) {
                tickable.tick();
                if (tickable.isStopped()) playing.remove(sound);
            } else if (!sound.isLooping()) {
                playing.remove(sound);
            }
        }
        queued.entrySet().removeIf(entry -> {
            if (entry.getValue() > tickCount) return false;
            if (!(entry.getKey() instanceof TickableSoundInstance tickable) || !tickable.isStopped()) start(entry.getKey());
            return true;
        });
    }

    public void addEventListener(SoundEventListener listener) {
        listeners.add(listener);
    }

    public void removeEventListener(SoundEventListener listener) {
        listeners.remove(listener);
    }

    public List<SoundInstance> playing() {
        return List.copyOf(playing);
    }
}

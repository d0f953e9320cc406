package io.github.branelia.lantea.client.sound;

import io.github.branelia.lantea.client.dematerializer.BufferView;
import io.github.branelia.lantea.config.LanteaClientConfig;
import io.github.branelia.lantea.core.sound.SoundGroup;

import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.resources.ResourceLocation;

/** Scales the mod's sounds by the player's volume sliders. */
public final class LanteaVolumes {

    private LanteaVolumes() {}

    /** How far the player's own sliders scale their own sound. */
    public static float factor(SoundInstance sound) {
        // Sounds BufferView silences play at nothing.
        if (BufferView.silenced(sound)) {
            // This check comes before the namespace check, so BufferView can silence sounds from
            // any namespace.
            return 0.0F;
        }
        ResourceLocation id = sound.getLocation();
        // A sound with no location is treated like a foreign sound and keeps factor 1.
        if (id == null || !"lantea".equals(id.getNamespace())) {
            // Sounds outside the mod's namespace stay untouched.
            return 1.0F;
        }
        // The sound's group picks the slider; ungrouped sounds play at full volume.
        return SoundGroup.of(id.getPath())
                .map(group -> SoundGroup.factor(LanteaClientConfig.volume(group)))
                .orElse(1.0F);
    }
}

// Part of the stand-in for the game.
package net.minecraft.client.sounds;

import javax.annotation.Nullable;
import net.minecraft.resources.ResourceLocation;

/** The sounds a sound event's location names, with its subtitle; the stand-in loads no sound files to weigh. */
public class WeighedSoundEvents {
    private final ResourceLocation location;
    @Nullable private final String subtitle;

    public WeighedSoundEvents(ResourceLocation location, @Nullable String subtitle) {
        this.location = location;
        this.subtitle = subtitle;
    }

    @Override
    public String toString() {
        return "WeighedSoundEvents[" + location + (subtitle == null ? "" : ", " + subtitle) + "]";
    }
}

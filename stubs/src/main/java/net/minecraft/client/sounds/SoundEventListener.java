// Part of the stand-in for the game.
package net.minecraft.client.sounds;

import net.minecraft.client.resources.sounds.SoundInstance;

/** Hears each sound the client's sound engine starts to play, with the sounds it names and how far it carries. */
public interface SoundEventListener {
    void onPlaySound(SoundInstance sound, WeighedSoundEvents accessor, float range);
}

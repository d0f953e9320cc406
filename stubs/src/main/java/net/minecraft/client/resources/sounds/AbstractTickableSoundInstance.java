// Part of the stand-in for the game.
package net.minecraft.client.resources.sounds;

public class AbstractTickableSoundInstance {
}

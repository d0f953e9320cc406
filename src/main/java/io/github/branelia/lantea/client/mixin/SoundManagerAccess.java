/*
 * Gives access to the sound manager's sound engine, a field it keeps private, through a generated
 * getter.
 */
package io.github.branelia.lantea.client.mixin;

import net.minecraft.client.sounds.SoundEngine;
import net.minecraft.client.sounds.SoundManager;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Accessor for the sound manager's sound engine.
 */
@Mixin(SoundManager.class)
public interface SoundManagerAccess {

    @Accessor("soundEngine")
    SoundEngine lantea$soundEngine();
}

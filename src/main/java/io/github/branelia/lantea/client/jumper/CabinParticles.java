/*
 * Decides whether a particle should be suppressed: only particle types in a fixed water set, and
 * only at positions that JumperShelter.dryAt reports as dry in the given level.
 */
package io.github.branelia.lantea.client.jumper;

import io.github.branelia.lantea.jumper.JumperShelter;

import java.util.Set;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.world.level.Level;

/**
 * Keeps water particles out of the places a jumper keeps dry.
 */
public final class CabinParticles {
    //Particle types treated as water.
    private static final Set<ParticleType<?>> WATERS = Set.of(
        ParticleTypes.UNDERWATER, ParticleTypes.BUBBLE, ParticleTypes.BUBBLE_POP,
        ParticleTypes.BUBBLE_COLUMN_UP, ParticleTypes.CURRENT_DOWN,
        ParticleTypes.SPLASH, ParticleTypes.DRIPPING_WATER, ParticleTypes.FALLING_WATER,
        ParticleTypes.FISHING);

    private CabinParticles() {}

    public static boolean keptOut(Level level, ParticleOptions particle, double x, double y, double z) {
        // The set check runs first, so the dryness lookup is skipped for any non-water particle;
        // the coordinates reach dryAt unchanged.
        return WATERS.contains(particle.getType()) && JumperShelter.dryAt(level, x, y, z);
    }
}

/*
 * Registers the single mote particle type under the id lantea:mote.
 */
package io.github.branelia.lantea.registry;

import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.core.registries.Registries;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class LanteaParticles {

    public static final DeferredRegister<ParticleType<?>> PARTICLES =
            DeferredRegister.create(Registries.PARTICLE_TYPE, "lantea");

    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> MOTE =
            PARTICLES.register("mote", () -> new SimpleParticleType(false));

    private LanteaParticles() {}
}

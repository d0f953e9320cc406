/*
 * Alters the client level in two ways. It gives the praclarush dimension its own time of day, and
 * it drops particles that CabinParticles keeps out of a dry jumper cabin. Both particle overloads
 * are hooked, so particles that force rendering are filtered as well.
 */
package io.github.branelia.lantea.client.mixin;

import io.github.branelia.lantea.client.jumper.CabinParticles;
import io.github.branelia.lantea.core.praclarush.PraclarushSun;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.particles.ParticleOptions;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ClientLevel.class)
public abstract class ClientLevelMixin {

    public float getTimeOfDay(float partial) {
        ClientLevel self = (ClientLevel) (Object) this;
        // Praclarush time comes from game time plus the partial tick, so it moves smoothly and
        // ignores day time; every other dimension uses its type's value for the day time.
        if ("lantea:praclarush".equals(self.dimension().location().toString())) {
            return PraclarushSun.timeOfDay((double) self.getGameTime() + partial);
        }
        return self.dimensionType().timeOfDay(self.getDayTime());
    }

    @Inject(
            method = "addParticle(Lnet/minecraft/core/particles/ParticleOptions;DDDDDD)V",
            at = @At("HEAD"),
            cancellable = true)
    private void lantea$dryCabin(
            ParticleOptions options,
            double x,
            double y,
            double z,
            double xSpeed,
            double ySpeed,
            double zSpeed,
            CallbackInfo callback) {
        // Cancelling at HEAD means the particle is never created.
        if (CabinParticles.keptOut((ClientLevel) (Object) this, options, x, y, z)) {
            callback.cancel();
        }
    }

    @Inject(
            method =
                    "addParticle(Lnet/minecraft/core/particles/ParticleOptions;ZDDDDDD)V",
            at = @At("HEAD"),
            cancellable = true)
    private void lantea$dryCabinAlways(
            ParticleOptions options,
            boolean forceAlwaysRender,
            double x,
            double y,
            double z,
            double xSpeed,
            double ySpeed,
            double zSpeed,
            CallbackInfo callback) {
        if (CabinParticles.keptOut((ClientLevel) (Object) this, options, x, y, z)) {
            callback.cancel();
        }
    }
}

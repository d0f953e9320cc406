/*
 * Two head hooks on ServerLevel. getSeed returns PraclarushWorld.SEED for the dimension whose id
 * is lantea:praclarush. advanceWeatherCycle is cancelled and replaced by HeliopolisStorm.advance
 * or Pxy887Showers.advance for levels their rules accept. All other levels run vanilla code.
 */
package io.github.branelia.lantea.mixin;

import io.github.branelia.lantea.core.praclarush.PraclarushWorld;
import io.github.branelia.lantea.server.heliopolis.HeliopolisStorm;
import io.github.branelia.lantea.server.pxy887.Pxy887Showers;

import net.minecraft.server.level.ServerLevel;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Gives Praclarush a fixed seed, and hands the weather cycle of their levels to the Heliopolis
 * storm and the PXY-887 showers.
 */
@Mixin(ServerLevel.class)
public abstract class ServerLevelMixin {

    @Inject(method = "getSeed", at = @At("HEAD"), cancellable = true)
    private void lantea$getSeed(CallbackInfoReturnable<Long> cir) {
        ServerLevel self = (ServerLevel) (Object) this;
        // The null check guards the dimension lookup, and the string comparison of the full id
        // matches only that one namespace and path.
        if (self.dimension() != null && "lantea:praclarush".equals(self.dimension().location().toString())) {
            cir.setReturnValue(PraclarushWorld.SEED);
        }
    }

    @Inject(method = "advanceWeatherCycle", at = @At("HEAD"), cancellable = true)
    private void lantea$advanceWeatherCycle(CallbackInfo callback) {
        ServerLevel self = (ServerLevel) (Object) this;
        // Heliopolis is checked first, so a level both rules accept gets only the storm.
        // Cancelling stops vanilla weather from advancing as well.
        if (HeliopolisStorm.rules(self)) {
            HeliopolisStorm.advance(self);
            callback.cancel();
        } else if (Pxy887Showers.rules(self)) {
            Pxy887Showers.advance(self);
            callback.cancel();
        }
    }
}

package io.github.branelia.lantea.mixin;

import io.github.branelia.lantea.core.galaxy.PlanetDays;

import java.util.OptionalInt;

import net.minecraft.world.level.dimension.DimensionType;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Gives dimensions whose effects {@link PlanetDays} knows their planet's own day: the time of
 * day and the phase of the moon follow that day's length. Unknown effects, and dimensions with
 * a fixed time, keep vanilla behaviour.
 */
@Mixin(DimensionType.class)
public abstract class DimensionTypeMixin {

    /**
     * Runs at HEAD and replaces the result, so for known effects the vanilla sun curve never runs.
     */
    @Inject(method = "timeOfDay", at = @At("HEAD"), cancellable = true)
    private void lantea$timeOfDay(long dayTime, CallbackInfoReturnable<Float> cir) {
        DimensionType self = (DimensionType) (Object) this;
        if (self.hasFixedTime()) return; // its sky never turns
        // The lookup key is the effects id written as "namespace:path".
        OptionalInt length = PlanetDays.length(self.effectsLocation().toString());
        if (length.isPresent()) {
            cir.setReturnValue(PlanetDays.timeOfDay(
                    dayTime, length.getAsInt(), PlanetDays.daylight(self.effectsLocation().toString())));
        }
    }

    /**
     * Unlike timeOfDay this hook does not skip fixed-time dimensions, so their moon phase still
     * follows the planet's day when PlanetDays knows the effects.
     */
    @Inject(method = "moonPhase", at = @At("HEAD"), cancellable = true)
    private void lantea$moonPhase(long dayTime, CallbackInfoReturnable<Integer> cir) {
        OptionalInt length = PlanetDays.length(((DimensionType) (Object) this).effectsLocation().toString());
        if (length.isPresent()) {
            cir.setReturnValue(PlanetDays.moonPhase(dayTime, length.getAsInt()));
        }
    }
}

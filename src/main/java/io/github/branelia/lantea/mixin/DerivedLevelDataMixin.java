/*
 * Mixed into DerivedLevelData, the ShiftedClock methods keep a per-instance day shift that other
 * code sets, and the getDayTime hook adds that shift to whatever the original method returned. The
 * field starts at zero, so an instance nobody shifts reports vanilla daytime.
 */
package io.github.branelia.lantea.mixin;

import io.github.branelia.lantea.core.galaxy.ShiftedClock;

import net.minecraft.world.level.storage.DerivedLevelData;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Carries a day shift in wrapped level data and adds it to the returned daytime. */
@Mixin(DerivedLevelData.class)
public abstract class DerivedLevelDataMixin implements ShiftedClock {

    @Unique
    private long lantea$dayShift;

    @Override
    public long lantea$dayShift() {
        return this.lantea$dayShift;
    }

    @Override
    public void lantea$setDayShift(long shift) {
        this.lantea$dayShift = shift;
    }

    @Inject(method = "getDayTime", at = @At("RETURN"), cancellable = true)
    private void lantea$shiftDayTime(CallbackInfoReturnable<Long> cir) {
        // A zero shift skips setReturnValue and the original result passes through untouched; with
        // daytime 6000 and shift 1000 the caller sees 7000.
        if (this.lantea$dayShift != 0) {
            cir.setReturnValue(cir.getReturnValue() + this.lantea$dayShift);
        }
    }
}

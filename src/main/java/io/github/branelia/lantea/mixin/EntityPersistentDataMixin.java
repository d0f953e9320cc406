package io.github.branelia.lantea.mixin;

import io.github.branelia.lantea.entity.OldPersistentData;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Carries old persistent data in a saved entity tag over before the entity loads it. */
@Mixin(Entity.class)
public abstract class EntityPersistentDataMixin {

    /**
     * Runs at HEAD, so any change carryOver makes to the tag is seen by the rest of load.
     */
    @Inject(method = "load", at = @At("HEAD"))
    private void lantea$carryOverForgeData(CompoundTag tag, CallbackInfo ci) {
        OldPersistentData.carryOver(tag);
    }
}

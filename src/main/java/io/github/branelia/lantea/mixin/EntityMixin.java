/*
 * Three hooks on Entity.collide share per-entity state and must run in order. The head hook saves
 * the requested movement. The STORE hook hands that movement and the first VoxelShape list local
 * to JumperCollision.with. Only when that list was replaced does the return hook let
 * JumperCollision.stepped recompute the result. Other hooks cancel fluid pushing and report no eye
 * fluid for entities JumperShelter.dry accepts, and make broadcastToPlayer answer false for
 * entities UnseenTravellers hides.
 */
package io.github.branelia.lantea.mixin;

import io.github.branelia.lantea.jumper.JumperCollision;
import io.github.branelia.lantea.jumper.JumperShelter;
import io.github.branelia.lantea.server.transit.UnseenTravellers;

import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.neoforge.common.NeoForgeMod;
import net.neoforged.neoforge.fluids.FluidType;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Folds jumper hulls into entity collision and stepping, keeps entities sheltered in a jumper
 * out of fluid pushing, and hides travellers in a wormhole from viewers.
 */
@Mixin(Entity.class)
public abstract class EntityMixin {

    /**
     * Starts as zero movement and is overwritten at the head of every collide call, before the
     * STORE hook reads it.
     */
    @Unique
    private Vec3 lantea$jumperMovement = Vec3.ZERO;

    /**
     * Non-null only between the STORE and RETURN hooks of one collide call, and only when jumper
     * shapes were added.
     */
    @Unique
    private List<VoxelShape> lantea$jumperShapes;

    @Inject(method = "collide", at = @At("HEAD"))
    private void lantea$rememberMovement(Vec3 movement, CallbackInfoReturnable<Vec3> cir) {
        this.lantea$jumperMovement = movement;
    }

    @ModifyVariable(method = "collide", at = @At("STORE"), ordinal = 0)
    private List<VoxelShape> lantea$withJumpers(List<VoxelShape> shapes) {
        List<VoxelShape> all = JumperCollision.with((Entity) (Object) this, this.lantea$jumperMovement, shapes);
        // Compared by identity: if with hands back the very same list, no jumper shapes were
        // added, and null tells the return hook to keep vanilla's result.
        this.lantea$jumperShapes = all == shapes ? null : all;
        return all;
    }

    @Inject(method = "collide", at = @At("RETURN"), cancellable = true)
    private void lantea$stepAsOnJumpers(Vec3 movement, CallbackInfoReturnable<Vec3> cir) {
        List<VoxelShape> shapes = this.lantea$jumperShapes;
        // Cleared before use so the shapes from one call never carry into the next.
        this.lantea$jumperShapes = null;
        if (shapes != null) cir.setReturnValue(JumperCollision.stepped((Entity) (Object) this, movement, cir.getReturnValue(), shapes));
    }

    /**
     * Cancelling at the head skips vanilla's fluid height update and fluid pushing entirely while
     * the entity is dry.
     */
    @Inject(method = "updateFluidHeightAndDoFluidPushing()V", at = @At("HEAD"), cancellable = true)
    private void lantea$dryInJumper(CallbackInfo ci) {
        if (JumperShelter.dry((Entity) (Object) this)) ci.cancel();
    }

    /**
     * Answering false keeps this entity from being sent to the viewer; which player is viewing is
     * not consulted.
     */
    @Inject(method = "broadcastToPlayer", at = @At("HEAD"), cancellable = true)
    private void lantea$unseenInWormhole(ServerPlayer viewer, CallbackInfoReturnable<Boolean> cir) {
        if (UnseenTravellers.hides((Entity) (Object) this)) cir.setReturnValue(false);
    }

    // A sheltered entity's eyes count as in no fluid.
    @Inject(method = "getEyeInFluidType", at = @At("HEAD"), cancellable = true)
    private void lantea$dryEyesInJumper(CallbackInfoReturnable<FluidType> cir) {
        if (JumperShelter.dry((Entity) (Object) this)) cir.setReturnValue(NeoForgeMod.EMPTY_TYPE.value());
    }
}

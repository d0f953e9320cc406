/*
 * The constructor hook stores the mob's level, because the context is otherwise built around a
 * CollisionGetter region. getPathTypeFromState then asks JumperCollision.blocksPath about the same
 * coordinates and turns the vanilla result into BLOCKED when a jumper is there. A null level
 * leaves every vanilla result unchanged.
 */
package io.github.branelia.lantea.mixin;

import io.github.branelia.lantea.jumper.JumperCollision;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.CollisionGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.pathfinder.PathType;
import net.minecraft.world.level.pathfinder.PathfindingContext;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Marks positions that jumpers block as blocked for pathfinding. The level is read from the
 * mob when the context is built.
 */
@Mixin(PathfindingContext.class)
public abstract class PathfindingContextMixin {

    @Unique
    private Level lantea$level;

    @Inject(method = "<init>", at = @At("RETURN"))
    private void lantea$keepLevel(CollisionGetter region, Mob mob, CallbackInfo ci) {
        this.lantea$level = mob.level();
    }

    @Inject(method = "getPathTypeFromState", at = @At("RETURN"), cancellable = true)
    private void lantea$crafts(int x, int y, int z, CallbackInfoReturnable<PathType> cir) {
        // Results that are already BLOCKED skip the jumper lookup, since nothing could change. Any
        // other type, such as OPEN, becomes BLOCKED once blocksPath returns true.
        if (this.lantea$level != null && cir.getReturnValue() != PathType.BLOCKED
                && JumperCollision.blocksPath(this.lantea$level, x, y, z)) {
            cir.setReturnValue(PathType.BLOCKED);
        }
    }
}

/*
 * Makes walking path evaluation treat positions that CraftPaths reports shut as BLOCKED, on top of
 * the type vanilla computed.
 */
package io.github.branelia.lantea.mixin;

import io.github.branelia.lantea.jumper.CraftPaths;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.pathfinder.BlockPathTypes;
import net.minecraft.world.level.pathfinder.WalkNodeEvaluator;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(WalkNodeEvaluator.class)
public abstract class WalkNodeEvaluatorMixin {

    /**
     * Hooked at RETURN so the vanilla classification runs first and only its answer is overridden.
     * The lookup is static, so the level comes from CraftPaths' per-thread value rather than from
     * the BlockGetter.
     */
    @Inject(method = {"getBlockPathTypeStatic", "m_77604_"}, at = @At("RETURN"), cancellable = true, remap = false)
    private static void lantea$crafts(final BlockGetter level, final BlockPos.MutableBlockPos pos, final CallbackInfoReturnable<BlockPathTypes> result) {
        if (result.getReturnValue() != BlockPathTypes.BLOCKED
                && CraftPaths.shut(pos.m_123341_(), pos.m_123342_(), pos.m_123343_())) {
            // When no level is set on this thread, shut returns false and the vanilla type stands.
            result.setReturnValue(BlockPathTypes.BLOCKED);
        }
    }
}

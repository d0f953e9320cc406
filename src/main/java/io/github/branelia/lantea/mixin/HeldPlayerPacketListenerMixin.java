package io.github.branelia.lantea.mixin;

import io.github.branelia.lantea.dematerializer.HeldPlayers;

import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * A player held by a dematerializer never counts as having no blocks around, so the server
 * does not treat him as flying.
 */
@Mixin(ServerGamePacketListenerImpl.class)
public abstract class HeldPlayerPacketListenerMixin {

    /**
     * Answering false at HEAD skips vanilla's block scan for held players. Every other player
     * falls through to the normal check.
     */
    @Inject(method = "noBlocksAround", at = @At("HEAD"), cancellable = true)
    private void lantea$heldIsNotFlying(Entity player, CallbackInfoReturnable<Boolean> cir) {
        if (HeldPlayers.hidden(player)) cir.setReturnValue(false);
    }
}

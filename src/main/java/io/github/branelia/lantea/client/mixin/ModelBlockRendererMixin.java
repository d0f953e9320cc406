package io.github.branelia.lantea.client.mixin;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import io.github.branelia.lantea.client.render.GateLight;

import net.minecraft.client.renderer.block.ModelBlockRenderer;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Gate light on baked quads. Every quad passing through {@code putQuadData} is offered to {@link GateLight}; when it
 * draws the quad itself, the vanilla output is cancelled.
 */
@Mixin(ModelBlockRenderer.class)
public abstract class ModelBlockRendererMixin {

    /**
     * Injected at HEAD so that cancelling drops the whole quad before any vanilla vertex is
     * written. The shade and per-corner light values are taken only to match the target signature;
     * only outlineColor is passed on.
     */
    @Inject(method = "putQuadData", at = @At("HEAD"), cancellable = true)
    private void lantea$gateLight(BlockAndTintGetter level, BlockState state, BlockPos pos, VertexConsumer consumer,
            PoseStack.Pose pose, BakedQuad quad, float shade0, float shade1, float shade2, float shade3, int light0,
            int light1, int light2, int light3, int outlineColor, CallbackInfo ci) {
        // True means GateLight already wrote this quad to the consumer, so letting vanilla
        // continue would draw it twice.
        if (GateLight.draw(level, pos, consumer, pose, quad, outlineColor)) {
            ci.cancel();
        }
    }
}

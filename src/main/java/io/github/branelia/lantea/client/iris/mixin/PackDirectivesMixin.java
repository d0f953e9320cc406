package io.github.branelia.lantea.client.iris.mixin;

import io.github.branelia.lantea.client.Pxy887HazeView;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Overrides the shader pack's sun path rotation while pxy(887) is being rendered.
 *
 * <p>Iris's {@code PackDirectives} only exists when Iris is installed, so this mixin is
 * {@code @Pseudo} and {@code require = 0}: it applies when the class is present and does nothing
 * otherwise.
 */
@Pseudo
@Mixin(targets = "net.irisshaders.iris.shaderpack.properties.PackDirectives", remap = false)
public abstract class PackDirectivesMixin {

    // Fires only while pxy(887) renders.
    @Inject(method = "getSunPathRotation()F", at = @At("RETURN"), cancellable = true, require = 0, remap = false)
    private void lantea$lowSunOverPxy887(CallbackInfoReturnable<Float> cir) {
        // Injected at RETURN, so the pack's own value is always computed first. It is replaced
        // only while pxy(887) renders; otherwise the pack's rotation stands.
        if (Pxy887HazeView.onPxyNow()) {
            cir.setReturnValue(-65f);
        }
    }
}

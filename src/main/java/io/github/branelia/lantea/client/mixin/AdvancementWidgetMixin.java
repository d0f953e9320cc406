/*
 * Passes each advancement widget to AdvancementCopy just before that widget draws its hover
 * tooltip, so the client code knows which advancement the pointer is on.
 */
package io.github.branelia.lantea.client.mixin;

import io.github.branelia.lantea.client.AdvancementCopy;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.advancements.AdvancementWidget;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Reports the advancement widget whose hover tooltip is being drawn.
 */
@Mixin(AdvancementWidget.class)
public abstract class AdvancementWidgetMixin {

    /**
     * HEAD injection, so the widget is reported before any of its tooltip is drawn.
     */
    @Inject(method = "drawHover", at = @At("HEAD"))
    private void lantea$hovered(GuiGraphics graphics, int originX, int originY, float alpha,
                                int x, int y, CallbackInfo callback) {
        AdvancementCopy.hovered((AdvancementWidget) (Object) this);
    }
}

/*
 * Shows a small glass label near the bottom of the screen naming the door-panel switch under the
 * crosshair and whether it is on. Rendering stops early when the GUI is hidden, there is no level,
 * a screen is open, the crosshair is not on an AtlantisDoorPanelBlock, or the hit height matches
 * no switch.
 */
package io.github.branelia.lantea.client;

import com.mojang.blaze3d.systems.RenderSystem;

import io.github.branelia.lantea.block.AtlantisDoorPanelBlock;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;

public final class DoorPanelBar {
    private DoorPanelBar() {}

    /**
     * Indexed directly by the non-negative value lightAt returns, so the order here must follow
     * the panel's switch numbering and stay as long as the highest index it can return.
     */
    private static final String[] LABELS = {
        "lantea.door_panel.hud.auto",
        "lantea.door_panel.hud.gene",
        "lantea.door_panel.hud.locked"
    };

    private static final int ABOVE_BOTTOM = 72;

    public static void render(GuiGraphics graphics, DeltaTracker deltaTracker) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.options.hideGui || mc.level == null || mc.screen != null)
            return;

        if (!(mc.hitResult instanceof BlockHitResult hit) || hit.getType() != HitResult.Type.BLOCK)
            return;

        BlockState state = mc.level.getBlockState(hit.getBlockPos());
        if (!(state.getBlock() instanceof AtlantisDoorPanelBlock))
            return;

        // Passes the hit height relative to the block's base: a hit at y 64.7 on a block whose
        // base is at 64 passes 0.7; a negative result means that height has no switch.
        int light = AtlantisDoorPanelBlock.lightAt(hit.getLocation().y - hit.getBlockPos().getY());
        if (light < 0)
            return;

        boolean on = state.getValue(AtlantisDoorPanelBlock.switchOf(light));
        Component text = Component.translatable(LABELS[light]).append(": ")
                .append(Component.translatable(on ? "lantea.door_panel.hud.on" : "lantea.door_panel.hud.off"));
        Font font = mc.font;

        graphics.drawManaged(() -> {
            // The extra 24 pixels give 12 pixels of padding each side, matching the text offset of
            // x + 12.
            int width = font.width(text) + 24;
            int x = (graphics.guiWidth() - width) / 2;
            int y = graphics.guiHeight() - ABOVE_BOTTOM;

            RenderSystem.enableBlend();
            RenderSystem.defaultBlendFunc();
            ChairHud.glass(graphics, x, y, width, 16);
            graphics.drawString(font, text, x + 12, y + 4, on ? ChairHud.VALUE : ChairHud.LABEL, false);
            RenderSystem.disableBlend();
        });
    }
}

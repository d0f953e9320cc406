package io.github.branelia.lantea.client;

import io.github.branelia.lantea.blockentity.ControlChairBlockEntity;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;

/**
 * Darkens the screen slightly while a chair projects, fading in and out at
 * the same pace, and draws nothing while the GUI is hidden.
 */
public final class ChairDimming {
    /** Peak shade, as overlay alpha — enough to leave the room lit for working. */
    private static final float DEPTH = 0.12f;
    /** Seconds to fade fully in or out. */
    private static final float FADE_SECONDS = 1.0f;

    private static float amount;
    private static long lastFrame;

    private ChairDimming() {}

    public static void render(GuiGraphics graphics, DeltaTracker delta) {
        render(graphics, delta.getGameTimeDeltaPartialTick(false), graphics.guiWidth(), graphics.guiHeight());
    }

    private static void render(GuiGraphics graphics, float partialTick, int screenWidth, int screenHeight) {
        long now = System.nanoTime();
        // The first frame advances nothing. A longer gap, like a pause or a stall, counts as at
        // most 0.25 s, so the fade moves at most a quarter of the way at once.
        float seconds = lastFrame == 0L ? 0f : Math.min((now - lastFrame) / 1_000_000_000f, 0.25f);
        lastFrame = now;

        Minecraft minecraft = Minecraft.getInstance();
        boolean projecting = ChairDroneControls.awakeChair(minecraft.player)
                .filter(ChairDimming::projecting).isPresent();
        float step = seconds / FADE_SECONDS;
        // The amount is clamped to 0..1. At 60 frames a second with a one-second fade, it moves
        // about 0.017 a frame.
        amount = projecting ? Math.min(1f, amount + step) : Math.max(0f, amount - step);

        // The fade keeps advancing while the GUI is hidden, so unhiding shows it wherever it has
        // got to.
        if (amount <= 0f || minecraft.options.hideGui) return;
        // Ease in and out of the endpoints so the curtain settles, not thuds.
        float eased = amount * amount * (3f - 2f * amount);
        // Full depth gives round(0.12 × 255) = 31. That alpha goes in the top byte over black.
        int alpha = Math.round(eased * DEPTH * 255f);
        graphics.fill(0, 0, screenWidth, screenHeight, alpha << 24);
    }

    private static boolean projecting(ControlChairBlockEntity chair) {
        return chair.mapOpen() || chair.atomsOpen() || chair.showPlaying();
    }
}

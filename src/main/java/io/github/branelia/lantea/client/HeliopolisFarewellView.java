package io.github.branelia.lantea.client;

import net.minecraft.Util;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

/** The farewell lines of Heliopolis. Each line fades in, holds, fades out, and the
    next follows. */
public final class HeliopolisFarewellView {
    private HeliopolisFarewellView() {
    }

    private static final String[] LINES = {"lantea.heliopolis.farewell.1",
            "lantea.heliopolis.farewell.2"};
    /**
     * One line lasts 5000 ms: 1000 ms fading in, 2500 ms holding, 1500 ms fading out.
     */
    private static final long COMING = 1_000L, STAYING = 2_500L, GOING = 1_500L;
    private static final long LINE = COMING + STAYING + GOING;
    /** Text colour, without alpha. */
    private static final int GOLD = 0xFFAA00;
    /** Distance of the line above the screen's bottom edge. */
    private static final int OVER_BOTTOM = 72;

    /**
     * A negative value means no farewell is running.
     */
    private static long started = -1L;

    public static void start() {
        started = Util.getMillis();
    }

    public static void render(GuiGraphics graphics, DeltaTracker delta) {
        if (started < 0L) {
            return;
        }
        long age = Util.getMillis() - started;
        // For example, age 6200 ms gives line 1 with t = 1200, so the second line is 200 ms into
        // its hold.
        int line = (int) (age / LINE);
        if (line >= LINES.length) {
            started = -1L;
            return;
        }
        // Hidden while the HUD is hidden (F1).
        if (Minecraft.getInstance().options.hideGui) {
            return;
        }
        long t = age - line * LINE;
        float alpha = t < COMING ? t / (float) COMING
                : t < COMING + STAYING ? 1f
                : 1f - (t - COMING - STAYING) / (float) GOING;
        // smoothstep: a fade that starts and stops gently
        alpha = alpha * alpha * (3f - 2f * alpha);
        int a = Math.round(alpha * 255f);
        // The font draws a colour with an all-zero top alpha as opaque, so the faintest frames are
        // skipped rather than flashed.
        if (a <= 8) {
            return;
        }
        Font font = Minecraft.getInstance().font;
        Component text = Component.translatable(LINES[line]);
        // Alpha goes into the top byte of the colour; the line is centred across the GUI width.
        graphics.drawString(font, text, (graphics.guiWidth() - font.width(text)) / 2,
                graphics.guiHeight() - OVER_BOTTOM, GOLD | a << 24);
    }
}

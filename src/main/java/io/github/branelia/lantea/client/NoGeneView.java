package io.github.branelia.lantea.client;

import net.minecraft.Util;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

/**
 * Shows, in a pulsing orange line above the hot bar, what refused the player for lacking the
 * gene, followed by the explaining lines, each fading in, staying and fading out in turn.
 */
public final class NoGeneView {
    private static final String[] REFUSALS = {
            "lantea.control_chair.no_response",
            "lantea.jumper.no_gene",
            "lantea.jumper.remote.no_gene",
            "lantea.ancient_light.no_gene",
    };
    private static final String[] AFTER = {"lantea.no_gene.missing", "lantea.no_gene.therapy"};

    private static final long COMING = 400;
    private static final long STAYING = 2800;
    private static final long GOING = 800;
    /**
     * Each line lasts 4000 ms: 400 in, 2800 held, 800 out.
     */
    private static final long LINE = COMING + STAYING + GOING;
    private static final long PULSE = 1400;
    private static final float DIMMEST = 0.70F;
    private static final int ORANGE = 0xFF8A1E;
    private static final int OVER_BOTTOM = 72;

    private static long started = -1;
    private static int refused;

    private NoGeneView() {}

    public static void start(int what) {
        // An index with no refusal text is ignored.
        if (what < 0 || what >= REFUSALS.length) return;
        if (started >= 0 && refused == what) return; // the key held spells it once
        refused = what;
        // Starting anew restarts the whole sequence from the refusal line.
        started = Util.getMillis();
        // Clear the action bar message so it does not cover this one.
        Minecraft.getInstance().gui.setOverlayMessage(Component.empty(), false);
    }

    public static void render(GuiGraphics graphics, DeltaTracker delta) {
        if (started < 0) return;
        long time = Util.getMillis() - started;
        // Line 0 is the refusal and lines 1 and 2 come from AFTER; past them, at 12000 ms, the
        // view ends.
        int line = (int) (time / LINE);
        if (line > AFTER.length) {
            started = -1;
            return;
        }
        // Time keeps running while the GUI is hidden, so hiding it does not pause the sequence.
        if (Minecraft.getInstance().options.hideGui) return;

        long into = time - line * LINE;
        float shown = into < COMING ? into / (float) COMING
                : into < COMING + STAYING ? 1
                : 1 - (into - COMING - STAYING) / (float) GOING;
        shown = shown * shown * (3 - 2 * shown); // smoothstep
        int alpha = Math.round(shown * 255);
        // Near-transparent frames are skipped, since the font draws a colour whose alpha is almost
        // zero as opaque.
        if (alpha <= 8) return;

        // The pulse only ever brightens: the line must never fall below readable.
        float glow = 0.7F + 0.15F * (1 + (float) Math.cos(6.283185307179586 * time / PULSE));
        int colour = (Math.round(255 * glow) << 16) | (Math.round(0x8A * glow) << 8) | Math.round(0x1E * glow);

        Minecraft minecraft = Minecraft.getInstance();
        Font font = minecraft.font;
        Component text = Component.translatable(line == 0 ? REFUSALS[refused] : AFTER[line - 1]);
        // Centred horizontally, 72 pixels above the bottom of the screen.
        graphics.drawString(font, text, (graphics.guiWidth() - font.width(text)) / 2,
                graphics.guiHeight() - OVER_BOTTOM, colour | (alpha << 24));
    }
}

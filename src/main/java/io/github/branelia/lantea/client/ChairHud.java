/*
 * Draws a heads-up pane on the left of the screen while the local player sits in an awake control
 * chair, unless the GUI is hidden. The public render entry finds the chair, and pane then draws a
 * translucent glass panel, a faint blue arc and two energy levels. Below them it draws one of
 * three bodies: the gate list when the gate panel is open, otherwise the archive list when the
 * archive navigator is open, otherwise status rows and key hints. Every line is placed at a
 * vertical offset from the screen centre and shifted sideways by edge(offset), so the rows follow
 * a circular arc. Text and fractional fills go through pose push, translate, scale and pop
 * helpers, and blending is switched on at the start of pane and off at its end.
 */
package io.github.branelia.lantea.client;

import com.mojang.blaze3d.systems.RenderSystem;

import io.github.branelia.lantea.blockentity.ControlChairBlockEntity;
import io.github.branelia.lantea.client.archive.ArchiveNavigator;
import io.github.branelia.lantea.client.archive.ArchiveTree;
import io.github.branelia.lantea.config.LanteaClientConfig;
import io.github.branelia.lantea.core.chair.ChairCapacitor;
import io.github.branelia.lantea.energy.EnergyCell;
import io.github.branelia.lantea.energy.PowerTooltip;

import java.util.List;
import java.util.Locale;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

public final class ChairHud {
    /**
     * Captions are drawn at half size; values use VALUE_SCALE, which other classes in the package
     * can read.
     */
    private static final float LABEL_SCALE = 0.5F;
    static final float VALUE_SCALE = 0.75F;
    /**
     * Dark blue at low alpha; glass rebuilds its fade colours from the same RGB with smaller
     * alphas.
     */
    private static final int GLASS = 0x2A0A1826;
    private static final int GLASS_EDGE = 0x22FFFFFF;
    private static final int CURVE = 0x66A8DCFF;
    private static final int RING_TRACK = 0x33FFFFFF;
    static final int RING = 0xFFFFC266;
    static final int RING_LOW = 0xFFFF6A5A;
    static final int LABEL = 0x99D6EEFF;
    static final int VALUE = 0xEEFFFFFF;
    private static final int UNRECORDED = 0x55D6EEFF;
    private static final int SEALED = 0xAAFF6A5A;
    private static final int SEALED_CHOSEN = 0xFFFF8E7A;
    private static final float ITEM_SCALE = 0.6F;
    private static final float ITEM_STEP = 9.0F;
    /**
     * Radius of the circle that edge() follows; HALF_HEIGHT makes the pane reach 90 pixels above
     * and below the screen centre.
     */
    private static final float CURVE_RADIUS = 150.0F;
    private static final float HALF_HEIGHT = 90.0F;
    /**
     * Pad names longer than this are cut to 14 characters plus an ellipsis, so at most 15
     * characters are shown.
     */
    private static final int PAD_NAME = 15;
    /**
     * Full width in pixels of a level's bar when the store is full.
     */
    private static final float LINE = 52.0F;
    private static final int LINE_LIT = 0xFF7FE6E0;
    private static final int LINE_TRACK = 0x22FFFFFF;
    /**
     * Vertical offsets from the centre for a list's heading, its title and its first item.
     */
    private static final float LIST_HEADING = -18.0F;
    private static final float LIST_TITLE = -9.0F;
    private static final float LIST_FIRST = 6.0F;

    private ChairHud() {}

    public static void render(GuiGraphics graphics, DeltaTracker delta) {
        // Passes on the GUI-scaled screen size so the pane can centre itself vertically.
        render(graphics, delta.getGameTimeDeltaPartialTick(false),
            graphics.guiWidth(), graphics.guiHeight());
    }

    private static void render(GuiGraphics graphics, float partialTick, int screenWidth, int screenHeight) {
        Minecraft minecraft = Minecraft.getInstance();
        // Nothing is drawn when the GUI is hidden or the player is not in an awake chair.
        if (minecraft.options.hideGui) {
            return;
        }
        ControlChairBlockEntity chair = ChairDroneControls.awakeChair(minecraft.player).orElse(null);
        if (chair == null) {
            return;
        }
        // Drawing runs inside drawManaged, so the many small fills below are flushed together
        // after pane finishes.
        graphics.drawManaged(() -> pane(graphics, minecraft.font, chair, screenHeight));
    }

    private static void pane(GuiGraphics graphics, Font font, ControlChairBlockEntity chair, int screenHeight) {
        float centreY = screenHeight / 2.0F;
        float left = 14.0F;

        // Blending must be on before the translucent glass, arc and text are drawn.
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        LeftPane.take();

        // Left edge is 8 and the height is 180 pixels starting 90 above the centre, matching the
        // ±HALF_HEIGHT span of the arc and the rows.
        glass(graphics, (int) left - 6, (int) (centreY - HALF_HEIGHT), 98, 180);
        curve(graphics, left - 2.0F, centreY);

        level(graphics, font, left, centreY, -53.0F, "lantea.chair_hud.capacitor",
            chair.capacitorStored(), ChairCapacitor.CAPACITY);

        // Capacity stays 0 when there is no module or no cell, which makes level print the "none"
        // text instead of dividing.
        long zpmCapacity = 0;
        if (chair.hasModule()) {
            zpmCapacity = chair.moduleCell().map(EnergyCell::capacity).orElse(0L);
        }
        level(graphics, font, left, centreY, -34.0F, "lantea.chair_hud.zpm",
            chair.moduleStored(), zpmCapacity);

        // The gate panel wins over the archive; both replace the status rows but leave the two
        // energy levels in place.
        if (ChairGatePanel.open()) {
            gates(graphics, font, left, centreY);
        } else if (ArchiveNavigator.open()) {
            archive(graphics, font, left, centreY);
        } else {
            row(graphics, font, left, centreY, -15.0F, "lantea.chair_hud.drones",
                Integer.toString(ChairDroneControls.dronesInReach()));
            row(graphics, font, left, centreY, 2.0F, "lantea.chair_hud.draw",
                PowerTooltip.rate(chair.averageDraw()));
            row(graphics, font, left, centreY, 19.0F, "lantea.chair_hud.targets",
                ChairDroneControls.lockedCount() + " / 8");

            // A negative pad index means there is no pad. The count is one-based, so index 2 of 5
            // pads reads "3 / 5", and with 4 drones the text becomes "3 / 5  (4)". The obstruction
            // check only runs when a pad exists, and an obstructed pad is shown in the low-charge
            // colour.
            int index = ChairDroneControls.padIndex();
            String given = ChairDroneControls.padName();
            String count = (index + 1) + " / " + ChairDroneControls.padCount();
            boolean blocked = index >= 0 && ChairDroneControls.padObstructed();
            String rest = index < 0 ? "-"
                : blocked
                    ? count + "  " + Component.translatable("lantea.chair_hud.obstructed").getString()
                    : count + "  (" + ChairDroneControls.padDrones() + ")";
            int colour = blocked ? RING_LOW : VALUE;
            // A pad name is used only alongside a valid index; a 20-character name shows its first
            // 14 characters and "…".
            if (given != null && index >= 0) {
                named(graphics, font, left, centreY, 36.0F,
                    given.length() > PAD_NAME ? given.substring(0, PAD_NAME - 1) + "\u2026" : given,
                    rest, colour);
            } else {
                row(graphics, font, left, centreY, 36.0F, "lantea.chair_hud.pad", rest, colour);
            }

            // Each hint pairs a key binding with an action. The action switches to its "back to"
            // wording when the archive is already playing for this chair or the gate network is
            // already shown.
            hint(graphics, font, left, centreY, 53.0F,
                ChairDroneControls.ARCHIVE.getTranslatedKeyMessage().getString(),
                ArchiveNavigator.playing(chair) ? "lantea.chair_hud.back_to_archive" : "lantea.chair_hud.archive");
            hint(graphics, font, left, centreY, 61.0F,
                ChairDroneControls.GATES.getTranslatedKeyMessage().getString(),
                chair.networkShown() ? "lantea.chair_hud.back_to_gates" : "lantea.chair_hud.gates");
        }
        // Blending is switched off again once the translucent drawing is done.
        RenderSystem.disableBlend();
    }

    private static void archive(GuiGraphics graphics, Font font, float left, float centreY) {
        // The trail holds translation keys. The heading is the parent level: the second-last key
        // at depth two or more, the archive root at depth one, and nothing at the root. The title
        // is the last key, or the root when the trail is empty.
        java.util.List<String> trail = ArchiveNavigator.trail();
        java.util.List<ArchiveTree.Node> items = ArchiveNavigator.items();
        int selected = ArchiveNavigator.selected();
        String above = trail.size() >= 2 ? trail.get(trail.size() - 2)
            : trail.isEmpty() ? null : "lantea.archive";
        String here = trail.isEmpty() ? "lantea.archive" : trail.get(trail.size() - 1);

        if (above != null) {
            caps(graphics, font, above, left + edge(LIST_HEADING) + 4.0F,
                centreY + LIST_HEADING);
        }
        text(graphics, font, Component.translatable(here).getString().toUpperCase(java.util.Locale.ROOT),
            left + edge(LIST_TITLE) + 4.0F, centreY + LIST_TITLE, VALUE_SCALE, VALUE);

        // An eight-row window keeps the selection about four rows from the top. With 20 items,
        // selecting 10 shows items 6 to 13, selecting 18 shows 12 to 19, and selecting 2 shows 0
        // to 7. With fewer than 8 items the window starts at 0.
        int first = Math.max(0, Math.min(selected - 4, items.size() - 8));
        int last = Math.min(items.size(), first + 8);
        for (int i = first; i < last; i++) {
            ArchiveTree.Node node = items.get(i);
            float offset = LIST_FIRST + (i - first) * ITEM_STEP;
            float x = left + edge(offset) + 4.0F;
            boolean chosen = i == selected;
            // Closed nodes are dim even when chosen. Sealed nodes are red, brighter when chosen.
            // Other nodes are bright when chosen, caption-coloured when recorded and dim
            // otherwise.
            int colour = node.closed() ? UNRECORDED
                : node.sealed() ? (chosen ? SEALED_CHOSEN : SEALED)
                : chosen ? VALUE : node.recorded() ? LABEL : UNRECORDED;
            String title = Component.translatable(node.titleKey()).getString();
            // The two-space prefix on unchosen rows lines their titles up with the chosen row's
            // marker.
            text(graphics, font, (chosen ? "› " : "  ") + title, x, centreY + offset,
                ITEM_SCALE, colour);
        }
        if (items.isEmpty()) {
            caps(graphics, font, "lantea.chair_hud.archive_empty", left + edge(LIST_FIRST) + 4.0F,
                centreY + LIST_FIRST);
        }

        // The footer sits 82 pixels below the centre, just inside the bottom of the glass.
        float bottom = HALF_HEIGHT - 8.0F;
        // This relies on the selection being a valid index whenever the list is non-empty.
        ArchiveTree.Node cursor = items.isEmpty() ? null : items.get(selected);
        // A closed node shows the closed notice and a sealed node with no children shows the
        // sealed notice; any other node, or an empty list, shows the steering hint.
        String footer = cursor == null ? "lantea.chair_hud.archive_steer"
            : cursor.closed() ? "lantea.chair_hud.closed"
            : (cursor.sealed() && cursor.children().isEmpty()) ? "lantea.chair_hud.sealed"
            : "lantea.chair_hud.archive_steer";
        caps(graphics, font, footer, left + edge(bottom) + 4.0F, centreY + bottom);
    }

    private static void gates(GuiGraphics graphics, Font font, float left, float centreY) {
        caps(graphics, font, "lantea.chair_hud.gates", left + edge(LIST_HEADING) + 4.0F,
            centreY + LIST_HEADING);
        String status = ChairGatePanel.status();
        // An ellipsis stands in while the panel has no status text.
        text(graphics, font, status.isEmpty() ? "…" : status, left + edge(LIST_TITLE) + 4.0F,
            centreY + LIST_TITLE, ITEM_SCALE, VALUE);

        java.util.List<ChairGatePanel.Row> rows = ChairGatePanel.rows();
        int selected = ChairGatePanel.selected();
        // Uses the same eight-row window as the archive list.
        int first = Math.max(0, Math.min(selected - 4, rows.size() - 8));
        int last = Math.min(rows.size(), first + 8);
        for (int i = first; i < last; i++) {
            ChairGatePanel.Row row = rows.get(i);
            float offset = LIST_FIRST + (i - first) * ITEM_STEP;
            boolean chosen = i == selected;
            // A row that is not live stays dim even when chosen, so only the marker shows the
            // selection there.
            int colour = chosen && row.live() ? VALUE : row.live() ? LABEL : UNRECORDED;
            // The row label is appended as a Component rather than flattened to a string, and
            // component() draws it.
            net.minecraft.network.chat.Component line = net.minecraft.network.chat.Component
                .literal(chosen ? "› " : "  ").append(row.label());
            component(graphics, font, line, left + edge(offset) + 4.0F, centreY + offset,
                ITEM_SCALE, colour);
        }
        float bottom = HALF_HEIGHT - 8.0F;
        caps(graphics, font, "lantea.chair_hud.archive_steer", left + edge(bottom) + 4.0F,
            centreY + bottom);
    }

    /**
     * Works like text() but draws a Component.
     */
    private static void component(GuiGraphics graphics, Font font, net.minecraft.network.chat.Component text,
                                  float x, float y, float scale, int colour) {
        graphics.pose().pushPose();
        graphics.pose().translate(x, y, 0.0F);
        graphics.pose().scale(scale, scale, 1.0F);
        graphics.drawString(font, text, 0, 0, colour, false);
        graphics.pose().popPose();
    }

    private static void hint(GuiGraphics graphics, Font font, float left, float centreY, float offset,
                             String key, String action) {
        // The key name is drawn uppercase at caption scale. The action caption starts after the
        // key's scaled width plus a 6-pixel gap.
        String shown = key.toUpperCase(java.util.Locale.ROOT);
        float x = left + edge(offset) + 4.0F;
        text(graphics, font, shown, x, centreY + offset, LABEL_SCALE, VALUE);
        caps(graphics, font, action, x + font.width(shown) * LABEL_SCALE + 6.0F, centreY + offset);
    }

    /**
     * Gives the sideways shift of the arc at a vertical offset, R·sqrt(1 − (o/R)²) − R + 8. At
     * offset 0 it gives 8, at 53 about −1.7, and at ±90 it gives 120 − 150 + 8 = −22, so rows far
     * from the centre move left. The clamp keeps the square root's argument non-negative beyond
     * ±150.
     */
    private static float edge(float offset) {
        float t = Mth.clamp(offset / CURVE_RADIUS, -1.0F, 1.0F);
        return CURVE_RADIUS * (float) Math.sqrt(1.0F - t * t) - CURVE_RADIUS + 8.0F;
    }

    private static void level(GuiGraphics graphics, Font font, float left, float centreY, float offset,
                              String label, long stored, long capacity) {
        // The caption sits 6 pixels above the offset, the figure 4.5 pixels below the caption, and
        // the bar 12 pixels below the caption.
        float x = left + edge(offset) + 4.0F;
        float y = centreY + offset - 6.0F;

        caps(graphics, font, label, x, y);
        // A capacity of zero or less shows the "none" text and returns before any division.
        if (capacity <= 0) {
            text(graphics, font, Component.translatable("lantea.chair_hud.none").getString(),
                x, y + 4.5F, VALUE_SCALE, VALUE);
            return;
        }
        // The fraction is clamped to 0..1. In percent mode, 250 of 1000 reads "25.000%" and draws
        // a bar 13 pixels wide. Below 10% the bar turns to the low-charge colour.
        double shown = Mth.clamp((double) stored / capacity, 0.0, 1.0);
        String amount = LanteaClientConfig.chairEnergyPercent()
            ? String.format(java.util.Locale.ROOT, "%.3f%%", shown * 100.0)
            : PowerTooltip.compactFigure(stored) + " / " + PowerTooltip.compactFigure(capacity)
            + " " + PowerTooltip.unit();
        text(graphics, font, amount, x, y + 4.5F, VALUE_SCALE, VALUE);

        fillF(graphics, x, y + 12.0F, LINE, 1.0F, LINE_TRACK);
        fillF(graphics, x, y + 12.0F, (float) (LINE * shown), 1.0F,
            shown < 0.1 ? RING_LOW : LINE_LIT);
    }

    /**
     * Same as the coloured row, with the value in the default value colour.
     */
    private static void row(GuiGraphics graphics, Font font, float left, float centreY, float offset,
                            String label, String value) {
        row(graphics, font, left, centreY, offset, label, value, VALUE);
    }

    private static void row(GuiGraphics graphics, Font font, float left, float centreY, float offset,
                            String label, String value, int colour) {
        float x = left + edge(offset) + 4.0F;
        float y = centreY + offset - 6.0F;
        caps(graphics, font, label, x, y);
        text(graphics, font, value, x, y + 4.5F, VALUE_SCALE, colour);
    }

    /** A row led by a proper name: name above, value under. */
    private static void named(GuiGraphics graphics, Font font, float left, float centreY,
                              float offset, String name, String rest, int colour) {
        float x = left + edge(offset) + 4.0F;
        float y = centreY + offset - 6.0F;
        // The name itself takes the caption's place, spaced and uppercased in the caption colour.
        text(graphics, font, spaced(name.toUpperCase(java.util.Locale.ROOT)), x, y, LABEL_SCALE, LABEL);
        text(graphics, font, rest, x, y + 4.5F, VALUE_SCALE, colour);
    }

    static void caps(GuiGraphics graphics, Font font, String key, float x, float y) {
        caps(graphics, font, key, x, y, LABEL);
    }

    /**
     * Translates the key, uppercases it with the root locale, spreads the letters apart and draws
     * the result at half scale.
     */
    static void caps(GuiGraphics graphics, Font font, String key, float x, float y, int colour) {
        // Caps spaced out.
        String label = spaced(Component.translatable(key).getString().toUpperCase(java.util.Locale.ROOT));
        text(graphics, font, label, x, y, LABEL_SCALE, colour);
    }

    /**
     * Puts one space between letters and replaces each source space with a wider gap. For example,
     * "AB C" becomes "A B   C": the space adds two spaces, and the next letter adds its usual one.
     * An empty string stays empty.
     */
    private static String spaced(String text) {
        StringBuilder spaced = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            if (i > 0) {
                spaced.append(text.charAt(i) == ' ' ? "  " : " ");
            }
            if (text.charAt(i) != ' ') {
                spaced.append(text.charAt(i));
            }
        }
        return spaced.toString();
    }

    /**
     * Scales the pose instead of the font so text can sit at fractional positions and sizes; the
     * pop restores the caller's pose. No shadow is drawn.
     */
    static void text(GuiGraphics graphics, Font font, String text, float x, float y, float scale, int colour) {
        graphics.pose().pushPose();
        graphics.pose().translate(x, y, 0.0F);
        graphics.pose().scale(scale, scale, 1.0F);
        graphics.drawString(font, text, 0, 0, colour, false);
        graphics.pose().popPose();
    }

    /**
     * A glass pane with rounded corners: each row near the top and bottom is inset by the
     * circle's equation, and the last third of every row fades out.
     */
    static void glass(GuiGraphics graphics, int x, int y, int width, int height) {
        glass(graphics, x, y, width, height, false);
    }

    /** @param mirrored fade toward the left edge instead of the right. */
    static void glass(GuiGraphics graphics, int x, int y, int width, int height, boolean mirrored) {
        // The top and bottom six rows are inset along a circle of radius 6. Row 0 is inset 6, row
        // 1 is inset 6 − floor(sqrt(11)) = 3, and rows 3 to 5 are inset 1. In each row the first
        // two thirds of the remaining width use the full glass colour. The last third is drawn in
        // six bands whose alpha falls from 0x2A·6/7 to 0x2A·1/7, each band fadeWidth/6 pixels
        // wide, at least 1.
        int radius = 6;
        int steps = 6;
        for (int row = 0; row < height; row++) {
            int fromTop = Math.min(row, height - 1 - row);
            int inset = fromTop >= radius ? 0
                : radius - (int) Math.sqrt(radius * radius - (radius - fromTop) * (radius - fromTop));
            int solid = width - inset * 2;
            int fadeWidth = solid - solid * 2 / 3;
            int step = Math.max(1, fadeWidth / steps);
            if (!mirrored) {
                int fadeStart = x + inset + solid * 2 / 3;
                graphics.fill(x + inset, y + row, fadeStart, y + row + 1, GLASS);
                for (int i = 0; i < steps; i++) {
                    int alpha = 0x2A * (steps - i) / (steps + 1);
                    graphics.fill(fadeStart + i * step, y + row, fadeStart + (i + 1) * step, y + row + 1,
                        (alpha << 24) | 0x0A1826);
                }
            } else {
                int fadeEnd = x + width - inset - solid * 2 / 3;
                graphics.fill(fadeEnd, y + row, x + width - inset, y + row + 1, GLASS);
                for (int i = 0; i < steps; i++) {
                    int alpha = 0x2A * (steps - i) / (steps + 1);
                    graphics.fill(fadeEnd - (i + 1) * step, y + row, fadeEnd - i * step, y + row + 1,
                        (alpha << 24) | 0x0A1826);
                }
            }
        }
        // A one-pixel highlight runs along the top edge over the part of the pane that is not
        // faded.
        if (mirrored) {
            graphics.fill(x + width / 3, y, x + width - radius, y + 1, GLASS_EDGE);
        } else {
            graphics.fill(x + radius, y, x + width * 2 / 3, y + 1, GLASS_EDGE);
        }
    }

    /** The blue arc, fading toward both ends. */
    private static void curve(GuiGraphics graphics, float left, float centreY) {
        // Dots every half pixel from −86 to 86 along the arc, with alpha 0x66·fade². At offset 45,
        // fade is 0.5 and alpha is 25.
        for (float offset = -HALF_HEIGHT + 4.0F; offset <= HALF_HEIGHT - 4.0F; offset += 0.5F) {
            float fade = 1.0F - Math.abs(offset) / HALF_HEIGHT;
            int alpha = (int) (0x66 * fade * fade);
            int colour = (alpha << 24) | 0xA8DCFF;
            float x = left + edge(offset);
            fillF(graphics, x, centreY + offset, 0.5F, 0.5F, colour);
        }
    }

    /** A ring gauge: the track always, the charge as a filling arc from twelve o'clock. */
    static void ring(GuiGraphics graphics, float cx, float cy, float radius, double fraction, int colour) {
        // 120 dots start at the top because of the −π/2 offset. Since screen y grows downward,
        // they advance clockwise. round(fraction·120) dots are lit, so 0.25 lights 30; a fraction
        // above 1 lights all of them and one below 0 lights none.
        int segments = 120;
        for (int i = 0; i < segments; i++) {
            double angle = (double) i / segments * Math.PI * 2.0 - Math.PI / 2.0;
            float x = cx + (float) Math.cos(angle) * radius;
            float y = cy + (float) Math.sin(angle) * radius;
            boolean lit = i < Math.round(fraction * segments);
            fillF(graphics, x - 0.5F, y - 0.5F, 1.0F, 1.0F, lit ? colour : RING_TRACK);
        }
    }

    /**
     * fill only takes integer coordinates, so a unit square is scaled to allow fractional
     * positions and sizes such as 0.5.
     */
    private static void fillF(GuiGraphics graphics, float x, float y, float width, float height, int colour) {
        graphics.pose().pushPose();
        graphics.pose().translate(x, y, 0.0F);
        graphics.pose().scale(width, height, 1.0F);
        graphics.fill(0, 0, 1, 1, colour);
        graphics.pose().popPose();
    }
}

/*
 * Draws the naquadah generator window from the numbers its menu exposes: tank fill, charge rate,
 * buffer energy and connector outputs. renderBg paints the panel, slot frames, tank, charge arrow
 * and buffer bar in screen space offset by leftPos and topPos, while renderLabels writes the
 * title, readings and the four summary rows relative to the panel. render then adds a custom
 * tooltip when the mouse is over the bar or tank and otherwise the usual slot tooltip. Every fuel
 * figure is shown by dividing a menu amount by 8192000.
 */
package io.github.branelia.lantea.client.screen;

import io.github.branelia.lantea.core.energy.GeneratorMark;
import io.github.branelia.lantea.energy.PowerTooltip;
import io.github.branelia.lantea.menu.NaquadahGeneratorMenu;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;

/** Screen of the naquadah generator: fuel tank, charge arrow, buffer bar and readings. */
public class NaquadahGeneratorScreen extends AbstractContainerScreen<NaquadahGeneratorMenu> {

    /**
     * Sprite drawn over the unlit furnace arrow, cropped from the left to show how fast the buffer
     * is charging.
     */
    private static final ResourceLocation LIT_ARROW =
        ResourceLocation.withDefaultNamespace("container/furnace/burn_progress");
    private static final ResourceLocation FURNACE =
        ResourceLocation.withDefaultNamespace("textures/gui/container/furnace.png");
    private static final ResourceLocation LIQUID =
        ResourceLocation.fromNamespaceAndPath("lantea", "textures/gui/liquid_naquadah.png");

    /* the flat palette */
    private static final int TEXT        = 0xFF404040;
    private static final int PANEL       = 0xFFC6C6C6;
    private static final int SHADE       = 0xFF373737;
    private static final int LIGHT       = 0xFFFFFFFF;
    private static final int SLOT        = 0xFF8B8B8B;
    private static final int MARK        = 0xFF7A7A7A;
    private static final int GREY_TEXT   = 0xFF707070;
    private static final int BATTERY_BOTTOM = 0x00C4651C;
    private static final int BATTERY_TOP    = 0x00F3D26A;
    private static final int BOLT        = 0xFF3A3A3A;

    /**
     * Each '#' becomes one BOLT pixel; drawBar centres the bolt using the first row's length, so
     * every row must keep that length.
     */
    private static final String[] BOLT_ROWS = {
        "....##.", "...##..", "..##...", ".##....", "######.",
        "..####.", "...##..", "..##...", ".##....", "##.....", "#......"
    };

    private static final int TANK_EMPTY  = 0xFF2A2A2A;
    private static final int SURFACE     = 0xFF2E7A45;
    private static final int MARK_UNDER  = 0xFF0B2614;

    /**
     * Positions and sizes are relative to the panel's top-left corner; over() and the draw methods
     * add leftPos and topPos.
     */
    private static final int TANK_X      = 33;
    private static final int TANK_Y      = 19;
    private static final int TANK_WIDTH  = 20;
    private static final int TANK_HEIGHT = 52;
    /** Length of the vial marks at each side of the tank. */
    private static final int TANK_MARK   = 4;
    private static final int ARROW_X     = 58;
    private static final int ARROW_Y     = 36;
    private static final int ARROW_WIDTH = 24;
    private static final int BAR_X       = 87;
    private static final int BAR_Y       = 19;
    private static final int BAR_WIDTH   = 20;
    private static final int BAR_HEIGHT  = 52;
    private static final int READING_X   = 114;
    private static final int READING_Y   = 26;
    private static final int ROWS_X      = 8;
    private static final int ROWS_RIGHT  = 168;
    private static final int ROWS_Y      = 78;
    /**
     * Vertical spacing between the summary rows drawn from ROWS_Y downward.
     */
    private static final int ROW         = 12;

    public NaquadahGeneratorScreen(NaquadahGeneratorMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        imageWidth = NaquadahGeneratorMenu.WIDTH;
        imageHeight = NaquadahGeneratorMenu.HEIGHT;
        titleLabelX = 8;
        titleLabelY = 6;
        inventoryLabelX = 8;
        // Puts the inventory label 93 pixels above the panel bottom.
        inventoryLabelY = imageHeight - 93;
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);
        // The bar is checked before the tank, and only when neither is hovered do slot tooltips
        // appear.
        if (over(mouseX, mouseY, BAR_X, BAR_Y, BAR_WIDTH, BAR_HEIGHT)) {
            graphics.renderComponentTooltip(font, barTooltip(), mouseX, mouseY);
        } else if (over(mouseX, mouseY, TANK_X, TANK_Y, TANK_WIDTH, TANK_HEIGHT)) {
            graphics.renderComponentTooltip(font, tankTooltip(), mouseX, mouseY);
        } else {
            renderTooltip(graphics, mouseX, mouseY);
        }
    }

    private boolean over(int mouseX, int mouseY, int x, int y, int w, int h) {
        // The range reaches one pixel past each side so the sunken frame counts too; with BAR_X 87
        // and width 20, x from leftPos+86 through leftPos+107 is inside.
        return mouseX >= leftPos + x - 1 && mouseX < leftPos + x + w + 1
                && mouseY >= topPos + y - 1 && mouseY < topPos + y + h + 1;
    }

    /** A Mark I shows a reading for each of its two connectors. */
    private boolean twoConnectors() {
        return menu.maxOutput() == GeneratorMark.MARK_I.maxOutput();
    }

    @Override
    protected void renderBg(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        int x = leftPos;
        int y = topPos;

        // Black border, grey panel, then a light top-left bevel and a dark bottom-right bevel;
        // later fills paint over earlier ones, so this order shapes the edges.
        graphics.fill(x, y, x + imageWidth, y + imageHeight, 0xFF000000);
        graphics.fill(x + 1, y + 1, x + imageWidth - 1, y + imageHeight - 1, PANEL);
        graphics.fill(x + 1, y + 1, x + imageWidth - 2, y + 3, LIGHT);
        graphics.fill(x + 1, y + 1, x + 3, y + imageHeight - 2, LIGHT);
        graphics.fill(x + 3, y + imageHeight - 3, x + imageWidth - 1, y + imageHeight - 1, 0xFF555555);
        graphics.fill(x + imageWidth - 3, y + 3, x + imageWidth - 1, y + imageHeight - 1, 0xFF555555);

        /* a sunken frame behind each menu slot */
        for (Slot slot : menu.slots) {
            // Slot positions mark the 16-pixel item area, so the 18-pixel frame starts one pixel
            // up and left.
            sunk(graphics, x + slot.x - 1, y + slot.y - 1, 18, 18);
        }

        drawTank(graphics, x, y);
        // The unlit arrow is copied from the furnace texture region at 79,34.
        graphics.blit(FURNACE, x + ARROW_X, y + ARROW_Y, 79, 34, ARROW_WIDTH, 17);
        int burned = arrowLength();
        if (burned > 0) {
            // Only the left `burned` pixels of the 24 by 16 sprite are drawn.
            graphics.blitSprite(LIT_ARROW, 24, 16, 0, 0, x + ARROW_X, y + ARROW_Y, burned, 16);
        }
        drawBar(graphics, x, y);
    }

    /** The fuel tank, filled with tiled liquid and marked at every vial. */
    private void drawTank(GuiGraphics graphics, int x, int y) {
        int left = x + TANK_X;
        int top = y + TANK_Y;
        sunk(graphics, left - 1, top - 1, TANK_WIDTH + 2, TANK_HEIGHT + 2);
        graphics.fill(left, top, left + TANK_WIDTH, top + TANK_HEIGHT, TANK_EMPTY);

        long size = menu.tankSize();
        // The share is clamped to 0..1, and a zero tank size gives an empty tank rather than a
        // division by zero.
        double share = size > 0 ? Math.max(0, Math.min(1, (double) menu.tank() / size)) : 0;
        // Rounded up so any fuel shows at least one pixel: a share of 0.01 gives 0.52, drawn as 1.
        int filled = (int) Math.ceil(TANK_HEIGHT * share);
        int surface = top + TANK_HEIGHT - filled;

        if (filled > 0) {
            /* tiles are aligned to the tank top, so the pattern stays put as the level changes */
            for (int tileY = surface; tileY < top + TANK_HEIGHT; ) {
                // Texture row taken from the distance to the tank top; at tileY = top+20, v is 4
                // and h at most 12, so the next tile starts at top+32 on a tile boundary.
                int v = (tileY - top) % 16;
                int h = Math.min(16 - v, top + TANK_HEIGHT - tileY);
                // A 20-pixel width takes one full 16-pixel column and a 4-pixel strip.
                for (int tileX = left; tileX < left + TANK_WIDTH; tileX += 16) {
                    int w = Math.min(16, left + TANK_WIDTH - tileX);
                    graphics.blit(LIQUID, tileX, tileY, 0, v, w, h, 16, 16);
                }
                tileY += h;
            }
            // One-pixel line marking the liquid surface.
            graphics.fill(left, surface, left + TANK_WIDTH, surface + 1, SURFACE);
        }

        /* a mark at each vial's worth of fuel, darker where it is under the liquid */
        int vials = (int) (size / 8192000L);
        for (int i = 1; i < vials; i++) {
            // With 4 vials, i = 1 sits round(52/4) = 13 pixels above the tank bottom.
            int line = top + TANK_HEIGHT - (int) Math.round((double) (TANK_HEIGHT * i) / vials);
            // Rows at or below the surface lie inside the liquid.
            int colour = line >= surface ? MARK_UNDER : MARK;
            graphics.fill(left, line, left + TANK_MARK, line + 1, colour);
            graphics.fill(left + TANK_WIDTH - TANK_MARK, line, left + TANK_WIDTH, line + 1, colour);
        }
    }

    /**
     * Arrow length is the charging rate's share of the maximum output, rounded up and clamped to
     * 1..24; charging at a tenth of the maximum gives 2.4, drawn as 3, and zero charging or a
     * non-positive maximum gives no arrow.
     */
    private int arrowLength() {
        long most = menu.maxOutput();
        if (most <= 0 || menu.charging() <= 0) {
            return 0;
        }
        return (int) Math.max(1, Math.min(ARROW_WIDTH,
            Math.ceil((double) (ARROW_WIDTH * menu.charging()) / most)));
    }

    /** The buffer bar, drawn with fills: a gradient over a bolt. */
    private void drawBar(GuiGraphics graphics, int x, int y) {
        int left = x + BAR_X;
        int top = y + BAR_Y;
        int bottom = top + BAR_HEIGHT;
        sunk(graphics, left - 1, top - 1, BAR_WIDTH + 2, BAR_HEIGHT + 2);
        graphics.fill(left, top, left + BAR_WIDTH, bottom, TANK_EMPTY);

        // The 7 by 11 bolt sits 6 pixels in from the left and 20 down from the top.
        int boltX = left + (BAR_WIDTH - BOLT_ROWS[0].length()) / 2;
        int boltY = top + (BAR_HEIGHT - BOLT_ROWS.length) / 2;
        for (int row = 0; row < BOLT_ROWS.length; row++) {
            for (int col = 0; col < BOLT_ROWS[row].length(); col++) {
                if (BOLT_ROWS[row].charAt(col) == '#') {
                    graphics.fill(boltX + col, boltY + row, boltX + col + 1, boltY + row + 1, BOLT);
                }
            }
        }

        // Unlike the tank, the fill is rounded to nearest, so a buffer under 1/104 of its size
        // shows no bar.
        double share = menu.bufferSize() > 0 ? (double) menu.buffer() / menu.bufferSize() : 0;
        int filled = (int) Math.round(BAR_HEIGHT * Math.max(0, Math.min(1, share)));
        for (int row = bottom - filled; row < bottom; row++) {
            // Colour depends on the row's height in the bar, not on the fill level, so the bottom
            // stays dark orange and only a full bar reaches the pale top colour.
            int colour = shade((bottom - row) / (double) BAR_HEIGHT);
            graphics.fill(left, row, left + BAR_WIDTH, row + 1, colour);
            // A lighter left column gives the fill an edge highlight.
            graphics.fill(left, row, left + 1, row + 1, lighter(colour));
        }
    }

    /**
     * Blends each channel from 0xC4651C at t = 0 to 0xF3D26A at t = 1; at t = 0.5 red is round(196
     * + 47 × 0.5) = 220.
     */
    private static int shade(double t) {
        int red = mix(0xC4, 0xF3, t);
        int green = mix(0x65, 0xD2, t);
        int blue = mix(0x1C, 0x6A, t);
        return 0xFF000000 | (red << 16) | (green << 8) | blue;
    }

    private static int mix(int from, int to, double t) {
        return (int) Math.round(from + (to - from) * Math.max(0, Math.min(1, t)));
    }

    /**
     * Raises each channel by 30, capped at 255, and forces full opacity.
     */
    private static int lighter(int colour) {
        int red = Math.min(255, ((colour >> 16) & 0xFF) + 30);
        int green = Math.min(255, ((colour >> 8) & 0xFF) + 30);
        int blue = Math.min(255, (colour & 0xFF) + 30);
        return 0xFF000000 | (red << 16) | (green << 8) | blue;
    }

    /**
     * Grey fill with dark top and left edges and light bottom and right edges, so the area looks
     * pressed in.
     */
    private static void sunk(GuiGraphics graphics, int x, int y, int w, int h) {
        graphics.fill(x, y, x + w, y + h, SLOT);
        graphics.fill(x, y, x + w - 1, y + 1, SHADE);
        graphics.fill(x, y, x + 1, y + h - 1, SHADE);
        graphics.fill(x + 1, y + h - 1, x + w, y + h, LIGHT);
        graphics.fill(x + w - 1, y + 1, x + w, y + h, LIGHT);
    }

    @Override
    protected void renderLabels(GuiGraphics graphics, int mouseX, int mouseY) {
        // Text here uses panel-relative coordinates and no drop shadow.
        graphics.drawString(font, title, titleLabelX, titleLabelY, TEXT, false);
        graphics.drawString(font, playerInventoryTitle, inventoryLabelX, inventoryLabelY, TEXT, false);

        graphics.drawString(font, key("buffer"), READING_X, READING_Y, TEXT, false);
        graphics.drawString(font, PowerTooltip.compactEnergy(menu.buffer()),
            READING_X, READING_Y + 12, TEXT, false);
        graphics.drawString(font,
            Component.translatable("lantea.generator.of",
                PowerTooltip.compactEnergy(menu.bufferSize())).getString(),
            READING_X, READING_Y + 24, GREY_TEXT, false);

        long draw = menu.draw();
        // Total energy on hand: buffer, tank, fuel being poured, and each full vial counted as
        // 8192000.
        long energy = menu.buffer() + menu.tank() + menu.pouring()
            + menu.fullVials() * 8192000L;
        List<String[]> rows = new ArrayList<>();
        String charging;
        // A full buffer shows "full" even while charging; otherwise a positive rate shows with a
        // plus sign, else "no fuel".
        if (menu.buffer() >= menu.bufferSize()) {
            charging = key("full");
        } else if (menu.charging() > 0) {
            charging = "+" + PowerTooltip.rate(menu.charging());
        } else {
            charging = key("no_fuel");
        }
        rows.add(row("charging", charging));
        rows.add(row("output", PowerTooltip.rate(draw)));
        rows.add(row("fuel", millibuckets()));
        String lasts;
        // A dash when nothing is stored, "idle" when nothing is drawn, otherwise the stored energy
        // divided by the draw, giving ticks left.
        if (energy <= 0) {
            lasts = "-";
        } else if (draw <= 0) {
            lasts = key("idle");
        } else {
            lasts = time((double) energy / draw);
        }
        rows.add(row("lasts", lasts));
        for (int i = 0; i < rows.size(); i++) {
            int y = ROWS_Y + i * ROW;
            graphics.drawString(font, rows.get(i)[0], ROWS_X, y, TEXT, false);
            String value = rows.get(i)[1];
            // Values are right-aligned to ROWS_RIGHT by subtracting their rendered width.
            graphics.drawString(font, value, ROWS_RIGHT - font.width(value), y, TEXT, false);
        }
    }

    private String millibuckets() {
        // Held amount rounds up (1 gives 1, 8192001 gives 2), while capacity is floored.
        long held = (menu.tank() + 8192000L - 1L) / 8192000L;
        long most = menu.tankSize() / 8192000L;
        return Component.translatable("lantea.generator.millibuckets",
            PowerTooltip.eu(held), PowerTooltip.eu(most)).getString();
    }

    private List<Component> tankTooltip() {
        List<Component> lines = new ArrayList<>();
        lines.add(Component.translatable("lantea.generator.tank"));
        lines.add(Component.literal(millibuckets()).withStyle(ChatFormatting.GRAY));
        /* floored to a tenth */
        double vials = menu.tank() / 8.192E06;
        String count = vials == Math.floor(vials)
            ? String.format(Locale.ROOT, "%d", (long) vials)
            : String.format(Locale.ROOT, "%.1f", Math.floor(vials * 10) / 10);
        lines.add(Component.translatable("lantea.generator.vials", count)
            .withStyle(ChatFormatting.GRAY));
        waiting(lines);
        return lines;
    }

    /** Adds a line for fuel that is still being poured into the tank. */
    private void waiting(List<Component> lines) {
        if (menu.pouring() > 0) {
            // Rounded up in the same way as the tank reading, so any poured amount shows at least
            // 1.
            long mb = (menu.pouring() + 8192000L - 1L) / 8192000L;
            lines.add(Component.translatable("lantea.generator.waiting", PowerTooltip.eu(mb))
                .withStyle(ChatFormatting.GRAY));
        }
    }

    private List<Component> barTooltip() {
        List<Component> lines = new ArrayList<>();
        lines.add(Component.translatable("lantea.generator.buffer"));
        lines.add(Component.literal(PowerTooltip.energy(menu.buffer()) + " / "
            + PowerTooltip.energy(menu.bufferSize())).withStyle(ChatFormatting.GRAY));
        if (twoConnectors()) {
            lines.add(Component.translatable("lantea.generator.right_connector",
                PowerTooltip.rate(menu.rightOutput())).withStyle(ChatFormatting.GRAY));
            lines.add(Component.translatable("lantea.generator.left_connector",
                PowerTooltip.rate(menu.leftOutput())).withStyle(ChatFormatting.GRAY));
        } else {
            lines.add(Component.translatable("lantea.generator.connector",
                PowerTooltip.rate(menu.rightOutput())).withStyle(ChatFormatting.GRAY));
        }
        return lines;
    }

    private static String[] row(String name, String value) {
        return new String[] {key(name), value};
    }

    /**
     * Ticks become minutes at 20 ticks a second; under 1 minute gives the short text, under 120
     * minutes shows whole minutes rounded up, and anything longer shows hours rounded up, so 150
     * minutes reads as 3 hours.
     */
    private static String time(double ticks) {
        double minutes = ticks / 20 / 60;
        if (minutes < 1) {
            return Component.translatable("lantea.jumper_pad.under_minute").getString();
        }
        if (minutes < 120) {
            return Component.translatable("lantea.jumper_pad.minutes", (int) Math.ceil(minutes)).getString();
        }
        return Component.translatable("lantea.jumper_pad.hours", (int) Math.ceil(minutes / 60)).getString();
    }

    /**
     * Returns the resolved text for a key under the "lantea.generator." prefix.
     */
    private static String key(String name) {
        return Component.translatable("lantea.generator." + name).getString();
    }
}

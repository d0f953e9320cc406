package io.github.branelia.lantea.client.screen;

import io.github.branelia.lantea.core.energy.NaquadahReactor;
import io.github.branelia.lantea.energy.PowerTooltip;
import io.github.branelia.lantea.menu.NaquadahReactorMenu;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;

/**
 * The reactor's page: the naquadah tank and fuel slot on the left, heat and buffer gauges on the
 * right, start and stop with the state and output between them, readout rows below, and an on/off
 * switch in a tab above the panel.
 */
public class NaquadahReactorScreen extends AbstractContainerScreen<NaquadahReactorMenu> {

    /** Texture tiled in the naquadah tank. */
    private static final ResourceLocation LIQUID = ResourceLocation.fromNamespaceAndPath(
            "lantea", "textures/gui/liquid_naquadah.png");

    private static final int TEXT = 0xFF404040;
    private static final int GREY_TEXT = 0xFF707070;
    private static final int PANEL = 0xFFC6C6C6;
    private static final int SHADE = 0xFF373737;
    private static final int LIGHT = 0xFFFFFFFF;
    private static final int SLOT = 0xFF8B8B8B;
    private static final int EMPTY = 0xFF2A2A2A;
    private static final int SURFACE = 0xFF2E7A45;
    /** Fills of the on and off halves while in force. */
    private static final int ON_FILL = 0xFF3C8E4A;
    private static final int OFF_FILL = 0xFFA0392C;

    private static final int WIDTH = NaquadahReactorMenu.WIDTH;
    /** Top of the tank and the gauge columns. */
    private static final int TOP = 18;
    private static final int TALL = 52;

    private static final int TANK_X = 8;
    private static final int SLOT_X = 34;
    private static final int HEAT_X = 170;
    private static final int HEAT_WIDTH = 8;
    private static final int BUFFER_X = 188;

    private static final int MID_LEFT = 56;
    private static final int MID_RIGHT = 160;
    private static final int ROWS_Y = 77;

    /** The restart threshold's line. */
    private static final int RESTART_Y = 112;
    private static final int STEP_SIZE = 12;
    private static final int VALUE_WIDTH = 30;
    /**
     * 216 - 8 - 12 = 196, so raise ends 8 pixels from the right edge. Lower then sits at 196 - 30
     * - 12 = 154, leaving 30 pixels for the value between them.
     */
    private static final int RAISE_X = WIDTH - 8 - STEP_SIZE;
    private static final int LOWER_X = RAISE_X - VALUE_WIDTH - STEP_SIZE;

    private static final int TAB = 21;
    private static final int TAB_WIDTH = 56;
    /**
     * The tab starts at 152, the on half at 156 and the off half at 181. The halves run from y -17
     * to -4, inside a tab drawn from -21.
     */
    private static final int TAB_X = WIDTH - TAB_WIDTH - 8;
    private static final int HALF_WIDTH = 23;
    private static final int HALF_HEIGHT = TAB - 8;
    private static final int ON_X = TAB_X + 4;
    private static final int OFF_X = ON_X + HALF_WIDTH + 2;
    private static final int HALF_Y = -TAB + 4;

    private Button start;
    private Button stop;
    private Button lower;
    private Button raise;

    public NaquadahReactorScreen(NaquadahReactorMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        this.imageWidth = WIDTH;
        this.imageHeight = NaquadahReactorMenu.HEIGHT;
        this.titleLabelX = 8;
        this.titleLabelY = 6;
        this.inventoryLabelX = 28;
        this.inventoryLabelY = imageHeight - 92;
    }

    @Override
    protected void init() {
        // super.init() centres topPos, so the shift below must come after it and before any widget
        // is placed from topPos. Otherwise the buttons would sit 10 pixels off the drawn panel.
        super.init();
        // Leave room for the tab hanging above the panel.
        this.topPos += 10;

        // (160 - 56 - 4) / 2 = 50, so start spans 56 to 106 and stop spans 110 to 160, with a
        // 4-pixel gap between them.
        int half = (MID_RIGHT - MID_LEFT - 4) / 2;

        start = addRenderableWidget(Button.builder(Component.translatable("lantea.reactor.start"),
                        b -> press(0)).bounds(leftPos + MID_LEFT, topPos + 18, half, 16)
                .build());
        stop = addRenderableWidget(Button.builder(Component.translatable("lantea.reactor.stop"),
                        b -> press(1)).bounds(leftPos + MID_RIGHT - half, topPos + 18, half, 16)
                .build());

        // The 12-pixel step buttons start 2 pixels above RESTART_Y, so they frame the threshold's
        // text line rather than hang below it.
        final int stepShort = 2;
        lower = addRenderableWidget(Button.builder(Component.literal("-"),
                        b -> press(2)).bounds(leftPos + LOWER_X, topPos + RESTART_Y - stepShort, STEP_SIZE, STEP_SIZE)
                .build());
        raise = addRenderableWidget(Button.builder(Component.literal("+"),
                        b -> press(3)).bounds(leftPos + RAISE_X, topPos + RESTART_Y - stepShort, STEP_SIZE, STEP_SIZE)
                .build());
    }

    /**
     * The on/off halves sit in the tab above the panel rather than being widgets, so their clicks
     * are answered here.
     */
    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        double x = mouseX - leftPos;
        double y = mouseY - topPos;
        // Only the half not in force answers a click.
        int half = menu.on() ? OFF_X : ON_X;
        // Left button only, with half-open bounds, so the pixel just past a half's edge misses it.
        if (button == 0 && x >= half && x < half + HALF_WIDTH && y >= HALF_Y && y < HALF_Y + HALF_HEIGHT) {
            if (minecraft != null) {
                minecraft.getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, 1.0F));
            }
            press(4);
            return true;
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    /**
     * The id travels with the container id and the server side decides what it means. Ids 0 to 4
     * here must stay in step with the menu.
     */
    private void press(int button) {
        if (minecraft != null && minecraft.gameMode != null) {
            minecraft.gameMode.handleInventoryButtonClick(menu.containerId, button);
        }
    }

    @Override
    protected void containerTick() {
        super.containerTick();
        // Start and stop only act on a built reactor that is switched on.
        boolean built = menu.formed();
        // These only grey the buttons out on this side. The state they read comes from the menu's
        // synced values.
        start.active = built && menu.on() && !menu.started();
        stop.active = built && menu.on() && menu.started();
        // Keep the threshold between 50% and 100%.
        lower.active = menu.restartBelow() > NaquadahReactor.RESTART_MIN;
        raise.active = menu.restartBelow() < NaquadahReactor.RESTART_MAX;
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);
        // The hover box is one pixel wider than the gauge on every side so it covers the sunk
        // frame. The width of 20 must match the tank and buffer column widths.
        if (over(mouseX, mouseY, TANK_X, 20)) {
            graphics.renderComponentTooltip(font,
                    List.of(Component.translatable("lantea.generator.tank"),
                            Component.translatable("lantea.generator.millibuckets",
                                    PowerTooltip.eu(menu.vials()), PowerTooltip.eu(NaquadahReactor.TANK_VIALS))
                                    .withStyle(ChatFormatting.GRAY)),
                    mouseX, mouseY);
        } else if (over(mouseX, mouseY, BUFFER_X, 20)) {
            graphics.renderComponentTooltip(font,
                    List.of(Component.translatable("lantea.reactor.buffer"),
                            Component.literal(PowerTooltip.energy(menu.buffer()) + " / "
                                    + PowerTooltip.energy(NaquadahReactor.BUFFER)).withStyle(ChatFormatting.GRAY)),
                    mouseX, mouseY);
        } else {
            // The slot tooltip is drawn only when no gauge tooltip is, so the two never stack.
            renderTooltip(graphics, mouseX, mouseY);
        }
    }

    private boolean over(int mouseX, int mouseY, int left, int width) {
        int x = mouseX - leftPos;
        int y = mouseY - topPos;
        return x >= left - 1 && x < left + width + 1 && y >= TOP - 1 && y < TOP + TALL + 1;
    }

    @Override
    protected void renderBg(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        int x = leftPos;
        int y = topPos;

        // The tab above the panel holds the on/off halves.
        panel(graphics, x + TAB_X, y - TAB, TAB_WIDTH, TAB + 4);
        // The inventory panel below starts at y + 135 and is 8 + 54 + 4 + 18 + 14 = 98 tall,
        // ending at 233, the image height.
        panel(graphics, x, y, WIDTH, NaquadahReactorMenu.TOP_HEIGHT);
        // The edge meets the panel at the tab's foot, so the seam is a crease rather than a groove.
        graphics.fill(x + TAB_X + 1, y, x + TAB_X + TAB_WIDTH - 1, y + 3, PANEL);
        graphics.fill(x + TAB_X + 1, y, x + TAB_X + 3, y + 3, LIGHT);
        graphics.fill(x + TAB_X + TAB_WIDTH - 3, y, x + TAB_X + TAB_WIDTH - 1, y + 1, 0xFF555555);
        // The half in force is drawn pressed in its colour, the other raised and grey.
        half(graphics, x + ON_X, y + HALF_Y, menu.on(), ON_FILL);
        half(graphics, x + OFF_X, y + HALF_Y, !menu.on(), OFF_FILL);

        // The player's inventory on a panel of its own.
        panel(graphics, x + NaquadahReactorMenu.INVENTORY_LEFT, y + NaquadahReactorMenu.INVENTORY_TOP, NaquadahReactorMenu.INVENTORY_WIDTH, NaquadahReactorMenu.INVENTORY_HEIGHT);
        for (Slot slot : menu.slots) {
            sunk(graphics, x + slot.x - 1, y + slot.y - 1, 18, 18);
        }

        drawTank(graphics, x + TANK_X, y + TOP);
        // A small downward arrow with a 2-pixel stem and a narrowing head. SLOT_X + 8 is the
        // middle of a 16-pixel slot.
        int cx = x + SLOT_X + 8;
        int cy = y + TOP + 22;
        graphics.fill(cx - 1, cy, cx + 1, cy + 6, SLOT);
        graphics.fill(cx - 3, cy + 6, cx + 3, cy + 7, SLOT);
        graphics.fill(cx - 2, cy + 7, cx + 2, cy + 8, SLOT);
        graphics.fill(cx - 1, cy + 8, cx + 1, cy + 9, SLOT);

        // Heat is a percentage, so 100 fills the column.
        column(graphics, x + HEAT_X, y + TOP, HEAT_WIDTH, menu.heat() / 100.0, 0x7A1C10, 0xFFB040);
        double charge = menu.buffer() / (double) NaquadahReactor.BUFFER;
        column(graphics, x + BUFFER_X, y + TOP, 20, charge, 0xC4651C, 0xF3D26A);
    }

    /** A raised panel: black outline, light top-left bevel, dark bottom-right bevel. */
    private static void panel(GuiGraphics graphics, int x, int y, int w, int h) {
        graphics.fill(x, y, x + w, y + h, 0xFF000000);
        graphics.fill(x + 1, y + 1, x + w - 1, y + h - 1, PANEL);
        graphics.fill(x + 1, y + 1, x + w - 2, y + 3, LIGHT);
        graphics.fill(x + 1, y + 1, x + 3, y + h - 2, LIGHT);
        graphics.fill(x + 3, y + h - 3, x + w - 1, y + h - 1, 0xFF555555);
        graphics.fill(x + w - 3, y + 3, x + w - 1, y + h - 1, 0xFF555555);
    }

    /** One half of the on/off switch: pressed and coloured while in force, raised and grey otherwise. */
    private static void half(GuiGraphics graphics, int x, int y, boolean inForce, int fill) {
        graphics.fill(x, y, x + HALF_WIDTH, y + HALF_HEIGHT, 0xFF000000);
        if (inForce) {
            graphics.fill(x + 1, y + 1, x + HALF_WIDTH - 1, y + HALF_HEIGHT - 1, fill);
            graphics.fill(x + 1, y + 1, x + HALF_WIDTH - 1, y + 2, mix(fill, 0x000000, 0.35));
            graphics.fill(x + 1, y + 1, x + 2, y + HALF_HEIGHT - 1, mix(fill, 0x000000, 0.35));
        } else {
            graphics.fill(x + 1, y + 1, x + HALF_WIDTH - 1, y + HALF_HEIGHT - 1, 0xFFA0A0A0);
            graphics.fill(x + 1, y + 1, x + HALF_WIDTH - 1, y + 2, 0xFFDBDBDB);
            graphics.fill(x + 1, y + 1, x + 2, y + HALF_HEIGHT - 1, 0xFFDBDBDB);
            graphics.fill(x + 1, y + HALF_HEIGHT - 2, x + HALF_WIDTH - 1, y + HALF_HEIGHT - 1, 0xFF555555);
            graphics.fill(x + HALF_WIDTH - 2, y + 1, x + HALF_WIDTH - 1, y + HALF_HEIGHT - 1, 0xFF555555);
        }
    }

    /** A slot sunk into the panel one pixel, its shadow up-left, its light down-right. */
    private static void sunk(GuiGraphics graphics, int x, int y, int w, int h) {
        graphics.fill(x, y, x + w, y + h, SLOT);
        graphics.fill(x, y, x + w - 1, y + 1, SHADE);
        graphics.fill(x, y, x + 1, y + h - 1, SHADE);
        graphics.fill(x + 1, y + h - 1, x + w, y + h, LIGHT);
        graphics.fill(x + w - 1, y + 1, x + w, y + h, LIGHT);
    }

    /** The naquadah tank, tiled from the liquid texture up to the fill level. */
    private void drawTank(GuiGraphics graphics, int left, int top) {
        sunk(graphics, left - 1, top - 1, 20 + 2, TALL + 2);
        graphics.fill(left, top, left + 20, top + TALL, EMPTY);

        // Clamped so an overfull tank draws no higher than the tank. Ceil means any fuel at all
        // shows: 1 mB of 2000 gives ceil(0.026) = 1 pixel.
        double share = Math.max(0.0, Math.min(1.0, menu.vials() / (double) NaquadahReactor.TANK_VIALS));
        int filled = (int) Math.ceil(TALL * share);
        if (filled <= 0) {
            return;
        }
        int surface = top + TALL - filled;
        // Tiles are aligned to the tank's top, so the first row may start part way into a tile.
        for (int y = surface; y < top + TALL; y += 16 - (y - top) % 16) {
            int vOffset = (y - top) % 16;
            int h = Math.min(16 - vOffset, top + TALL - y);
            // The tank is 20 wide, so each row is one 16-pixel tile and one 4-pixel tile.
            for (int x = left; x < left + 20; x += 16) {
                int w = Math.min(16, left + 20 - x);
                graphics.blit(LIQUID, x, y, 0, vOffset, w, h, 16, 16);
            }
        }
        // A one-pixel line marks the surface.
        graphics.fill(left, surface, left + 20, surface + 1, SURFACE);
    }

    /** A vertical gauge filled from the bottom, shading from one colour to another with height. */
    private static void column(GuiGraphics graphics, int left, int top, int width, double share, int from, int to) {
        sunk(graphics, left - 1, top - 1, width + 2, TALL + 2);
        graphics.fill(left, top, left + width, top + TALL, EMPTY);

        // Rounding, unlike the tank's ceil, means a share below 1/104 draws nothing.
        int filled = (int) Math.round(TALL * Math.max(0.0, Math.min(1.0, share)));
        int bottom = top + TALL;
        for (int y = bottom - filled; y < bottom; y++) {
            // Depth is measured from the bottom, not from the fill line, so a given height keeps
            // its colour however full the gauge is. The top row of a full gauge gets exactly `to`.
            double depth = (bottom - y) / (double) TALL;
            graphics.fill(left, y, left + width, y + 1, mix(from, to, depth));
        }
    }

    /** Blends two colours channel by channel; t of 0 gives from, 1 gives to. The result is opaque. */
    private static int mix(int from, int to, double t) {
        // The alpha of the inputs is ignored, so colours can be passed without it. t must stay
        // within 0 to 1 or a channel can spill into its neighbour.
        int r = (int) Math.round(((from >> 16) & 0xFF) + (((to >> 16) & 0xFF) - ((from >> 16) & 0xFF)) * t);
        int g = (int) Math.round(((from >> 8) & 0xFF) + (((to >> 8) & 0xFF) - ((from >> 8) & 0xFF)) * t);
        int b = (int) Math.round((from & 0xFF) + ((to & 0xFF) - (from & 0xFF)) * t);
        return 0xFF000000 | (r << 16) | (g << 8) | b;
    }

    @Override
    protected void renderLabels(GuiGraphics graphics, int mouseX, int mouseY) {
        graphics.drawString(font, title, titleLabelX, titleLabelY, TEXT, false);
        graphics.drawString(font, playerInventoryTitle, inventoryLabelX, inventoryLabelY, TEXT, false);

        // The label of the half in force is lit.
        final int stateY = -14;
        // Labels are drawn relative to the panel, so y -14 falls inside the halves, which span -17
        // to -4.
        centred(graphics, Component.translatable("lantea.reactor.on").getString(), ON_X + HALF_WIDTH / 2, stateY,
                menu.on() ? LIGHT : TEXT);
        centred(graphics, Component.translatable("lantea.reactor.off").getString(), OFF_X + HALF_WIDTH / 2, stateY,
                menu.on() ? TEXT : LIGHT);

        // Centred between the start and stop buttons.
        final int mid = (MID_LEFT + MID_RIGHT) / 2;
        centred(graphics, stateLine(), mid, 42, TEXT);
        centred(graphics, Component.translatable("lantea.reactor.generating").getString(), mid,
                54, GREY_TEXT);
        centred(graphics, PowerTooltip.rate(menu.making()), mid, 64, TEXT);

        int y = ROWS_Y;
        y = row(graphics, "lantea.reactor.fuel",
                Component.translatable("lantea.generator.millibuckets",
                        PowerTooltip.eu(menu.vials()), PowerTooltip.eu(NaquadahReactor.TANK_VIALS)).getString(), y);
        // Compact figures keep the row within the panel; the full figure is in the tooltip.
        y = row(graphics, "lantea.reactor.buffer",
                PowerTooltip.compactFigure(menu.buffer()) + " / "
                        + PowerTooltip.compactEnergy(NaquadahReactor.BUFFER), y);
        row(graphics, "lantea.reactor.giving_out", PowerTooltip.rate(menu.giving()), y);

        // The threshold sits on a line of its own, its value between the buttons that move it.
        graphics.drawString(font, Component.translatable("lantea.reactor.restart_below"), 8, RESTART_Y, TEXT, false);
        // (154 + 12 + 196) / 2 = 181 is midway between lower's right edge and raise's left edge.
        centred(graphics, menu.restartBelow() + "%", (LOWER_X + STEP_SIZE + RAISE_X) / 2, RESTART_Y, TEXT);
    }

    private String stateLine() {
        if (!menu.formed()) {
            return Component.translatable("lantea.reactor.state.not_built").getString();
        }
        // With no default, this switch must name every state, so a new state needs a case here.
        return switch (menu.state()) {
            case STOPPED -> Component.translatable("lantea.reactor.state.stopped").getString();
            case WARMING -> Component.translatable("lantea.reactor.state.warming", menu.heat() + "%").getString();
            case RUNNING -> Component.translatable("lantea.reactor.state.running").getString();
            case COOLING -> Component.translatable("lantea.reactor.state.cooling").getString();
            case WAITING -> Component.translatable("lantea.reactor.state.waiting").getString();
            // The OFF state reuses the switch's own "off" label.
            case OFF -> Component.translatable("lantea.reactor.off").getString();
            case NO_FUEL -> Component.translatable("lantea.reactor.state.no_fuel").getString();
        };
    }

    /** A label on the left with its value right-aligned; returns the next row's y. */
    private int row(GuiGraphics graphics, String key, String value, int y) {
        graphics.drawString(font, Component.translatable(key), 8, y, TEXT, false);
        // Right-aligned, so every value ends at the one margin whatever the width.
        graphics.drawString(font, value, imageWidth - 8 - font.width(value), y, TEXT, false);
        // Rows start at 77, 88 and 99, clearing the restart line at 112.
        return y + 11;
    }

    /** Draws a line centred on the given x. */
    private void centred(GuiGraphics graphics, String line, int centre, int y, int colour) {
        graphics.drawString(font, line, centre - font.width(line) / 2, y, colour, false);
    }

}

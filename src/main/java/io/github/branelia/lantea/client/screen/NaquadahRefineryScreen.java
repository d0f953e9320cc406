/*
 * Draws the refinery's container screen from values the menu supplies each frame. renderBg paints
 * a bevelled panel, frames every slot, fills the water tank with water's tinted still sprite
 * clipped by a scissor, adds a drawn inlet and pipe, then scales the furnace flame and arrow from
 * menu.flame() and menu.progress(). render shows the tank's own tooltip when the cursor is over it
 * and otherwise falls back to the item tooltip. renderLabels adds only the title and the inventory
 * label.
 */
package io.github.branelia.lantea.client.screen;

import io.github.branelia.lantea.blockentity.NaquadahRefineryBlockEntity;
import io.github.branelia.lantea.core.energy.NaquadahRefining;
import io.github.branelia.lantea.energy.PowerTooltip;
import io.github.branelia.lantea.menu.NaquadahRefineryMenu;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.level.material.Fluids;
import net.neoforged.neoforge.client.extensions.common.IClientFluidTypeExtensions;

/**
 * The refinery's page: a water tank with its inlet, a flame, and the arrow between the input and
 * the output slot.
 */
public class NaquadahRefineryScreen extends AbstractContainerScreen<NaquadahRefineryMenu> {

    /** The vanilla furnace's flame and progress arrow. */
    private static final ResourceLocation LIT_FLAME = ResourceLocation.withDefaultNamespace("container/furnace/lit_progress");
    /**
     * These lit sprites are drawn over the matching empty regions of FURNACE, which renderBg blits
     * first, so only the lit part changes with progress.
     */
    private static final ResourceLocation LIT_ARROW = ResourceLocation.withDefaultNamespace("container/furnace/burn_progress");
    private static final ResourceLocation FURNACE = ResourceLocation.withDefaultNamespace("textures/gui/container/furnace.png");

    private static final int TEXT = 0xFF404040;
    private static final int PANEL = 0xFFC6C6C6;
    private static final int SHADE = 0xFF373737;
    private static final int LIGHT = 0xFFFFFFFF;
    private static final int SLOT = 0xFF8B8B8B;
    /** Colour of the tank's scale ticks. */
    private static final int TICK = 0xFF383838;

    private static final int TANK_X = 8;
    private static final int TANK_Y = 18;
    private static final int TANK_WIDTH = 16;
    private static final int TANK_HEIGHT = 52;

    private static final int FLAME_X = 76;
    private static final int FLAME_Y = 37;
    private static final int ARROW_X = 106;
    private static final int ARROW_Y = 34;
    private static final int ARROW_WIDTH = 24;

    public NaquadahRefineryScreen(NaquadahRefineryMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        // The panel's size comes from the menu, so slot positions there and this drawing stay in
        // step.
        this.imageWidth = NaquadahRefineryMenu.WIDTH;
        this.imageHeight = NaquadahRefineryMenu.HEIGHT;
        this.titleLabelX = 8;
        this.titleLabelY = 6;
        this.inventoryLabelX = 8;
        this.inventoryLabelY = 73;
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);

        // The tank's tooltip shows the water held against its 4000 mB capacity.
        if (mouseX >= leftPos + TANK_X - 1 && mouseX < leftPos + TANK_X + TANK_WIDTH + 1
                && mouseY >= topPos + TANK_Y - 1 && mouseY < topPos + TANK_Y + TANK_HEIGHT + 1) {
            graphics.renderComponentTooltip(font,
                    List.of(Component.translatable("lantea.refinery.water"),
                            Component.translatable("lantea.generator.millibuckets",
                                    PowerTooltip.eu(menu.water()), PowerTooltip.eu(NaquadahRefining.WATER_CAPACITY))
                                    .withStyle(ChatFormatting.GRAY)),
                    mouseX, mouseY);
        } else {
            renderTooltip(graphics, mouseX, mouseY);
        }
    }

    @Override
    protected void renderBg(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        int x = leftPos;
        int y = topPos;
        // Black outline, grey fill, two-pixel white bevel on the top and left, and a dark bevel on
        // the bottom and right, drawn in that order so each fill overwrites the last.
        graphics.fill(x, y, x + imageWidth, y + imageHeight, 0xFF000000);
        graphics.fill(x + 1, y + 1, x + imageWidth - 1, y + imageHeight - 1, PANEL);
        graphics.fill(x + 1, y + 1, x + imageWidth - 2, y + 3, LIGHT);
        graphics.fill(x + 1, y + 1, x + 3, y + imageHeight - 2, LIGHT);
        graphics.fill(x + 3, y + imageHeight - 3, x + imageWidth - 1, y + imageHeight - 1, 0xFF555555);
        graphics.fill(x + imageWidth - 3, y + 3, x + imageWidth - 1, y + imageHeight - 1, 0xFF555555);

        // The output slot gets a larger frame than the others.
        for (Slot slot : menu.slots) {
            // The output slot is recognised only by its coordinates matching FULL_SLOT_X and
            // FULL_SLOT_Y. Its 26-pixel frame starts 5 pixels up and left, so it reaches 4 pixels
            // further on every side than the usual 18-pixel frame at offset 1.
            if (slot.x == NaquadahRefineryMenu.FULL_SLOT_X && slot.y == NaquadahRefineryMenu.FULL_SLOT_Y) {
                sunk(graphics, x + slot.x - 5, y + slot.y - 5, 26, 26);
            } else {
                sunk(graphics, x + slot.x - 1, y + slot.y - 1, 18, 18);
            }
        }

        drawTank(graphics, x, y);
        drawValveAndPipe(graphics, x, y);

        // Furnace-style flame and progress arrow.
        graphics.blit(FURNACE, x + FLAME_X, y + FLAME_Y, 56, 36, 14, 14);
        int flame = menu.flame();
        if (flame > 0) {
            // The flame is 14 pixels tall and shrinks toward its bottom: for example flame equal
            // to FLAME_WHOLE gives ceil(13) + 1 = 14, the full sprite, while any small positive
            // flame gives at least 2. Both the sprite's v offset and the screen y move down by 14
            // - lit.
            int lit = (int) Math.ceil(flame * 13.0 / NaquadahRefineryBlockEntity.FLAME_WHOLE) + 1;
            graphics.blitSprite(LIT_FLAME, 14, 14, 0, 14 - lit, x + FLAME_X, y + FLAME_Y + 14 - lit, 14, lit);
        }
        graphics.blit(FURNACE, x + ARROW_X, y + ARROW_Y, 79, 34, ARROW_WIDTH, 17);
        // For example progress at half of WHOLE gives ceil(24 * 0.5) = 12 pixels of arrow;
        // Math.min below keeps the drawn width at most 24.
        int arrow = (int) Math.ceil(ARROW_WIDTH * menu.progress() / (double) NaquadahRefining.WHOLE);
        if (arrow > 0) {
            graphics.blitSprite(LIT_ARROW, ARROW_WIDTH, 16, 0, 0, x + ARROW_X, y + ARROW_Y, Math.min(ARROW_WIDTH, arrow), 16);
        }
    }

    /**
     * Water, drawn with water's still texture and tint, tiled up from the tank's bottom and
     * clipped to the fill level, with scale ticks over it.
     */
    private void drawTank(GuiGraphics graphics, int x, int y) {
        int left = x + TANK_X;
        int top = y + TANK_Y;
        sunk(graphics, left - 1, top - 1, TANK_WIDTH + 2, TANK_HEIGHT + 2);

        // The height rounds up, so any water above zero shows at least one pixel; half the
        // capacity gives ceil(26) = 26 of the 52 pixels.
        int filled = (int) Math.ceil(TANK_HEIGHT * menu.water() / (double) NaquadahRefining.WATER_CAPACITY);
        if (filled > 0) {
            IClientFluidTypeExtensions water = IClientFluidTypeExtensions.of(Fluids.WATER);
            TextureAtlasSprite sprite = Minecraft.getInstance()
                    .getTextureAtlas(InventoryMenu.BLOCK_ATLAS)
                    .apply(water.getStillTexture());
            int tint = water.getTintColor();
            // The tint's channels become 0 to 1 floats for the blit; its alpha byte is dropped and
            // 1F is passed instead.
            float r = ((tint >> 16) & 0xFF) / 255F;
            float g = ((tint >> 8) & 0xFF) / 255F;
            float b = (tint & 0xFF) / 255F;
            // Tiles stack up from the bottom; the scissor clips the top one to the fill line.
            int bottom = top + TANK_HEIGHT;
            graphics.enableScissor(left, bottom - filled, left + TANK_WIDTH, bottom);
            // Tiles are 16 pixels tall, the tank's width. With filled 26, tiles start at bottom -
            // 16 and bottom - 32, the loop stopping before bottom - 48 since it must stay above
            // bottom - 42; the scissor then trims the upper tile at bottom - 26.
            for (int tileY = bottom - TANK_WIDTH; tileY > bottom - filled - TANK_WIDTH; tileY -= TANK_WIDTH) {
                graphics.blit(left, tileY, 0, TANK_WIDTH, TANK_HEIGHT >= TANK_WIDTH ? TANK_WIDTH : TANK_HEIGHT, sprite, r, g, b, 1F);
            }
            graphics.disableScissor();
        }

        // Scale ticks at every eighth of the tank, longer at the quarters.
        int eighths = 8;
        for (int i = 1; i < eighths; i++) {
            // Integer division sets each line: i = 1 gives 52 * 1 / 8 = 6, so a line at top + 46,
            // and i = 4 gives top + 26. Even i marks a quarter and gets a 5-pixel tick, odd i a
            // 3-pixel one.
            int line = top + TANK_HEIGHT - TANK_HEIGHT * i / eighths;
            graphics.fill(left, line, left + (i % 2 == 0 ? 5 : 3), line + 1, TICK);
        }
    }

    /**
     * The inlet beside the tank: a funnel narrowing away from it, a short valve stub, and a
     * vertical pipe further right.
     */
    private static void drawValveAndPipe(GuiGraphics graphics, int x, int y) {
        // The funnel, one column narrower on each side per pixel.
        int mx = x + 27;
        int ay = y + 22;
        int side = 10;

        // Column i runs from ay + i to ay + 10 - i, so the funnel is 10 pixels tall at its left
        // and 2 at its fifth column, with a shade pixel above each column and a light one below.
        for (int i = 0; i < 5; i++) {
            graphics.fill(mx + i, ay + i, mx + i + 1, ay + side - i, SLOT);
            graphics.fill(mx + i, ay + i - 1, mx + i + 1, ay + i, SHADE);
            graphics.fill(mx + i, ay + side - i, mx + i + 1, ay + side - i + 1, LIGHT);
        }
        // A one-pixel shade edge on the funnel's wide side, one pixel taller than the funnel at
        // both ends.
        graphics.fill(mx - 1, ay - 1, mx, ay + side + 1, SHADE);

        // The valve stub at the funnel's tip.
        int vx = mx + 5;
        // The stub sits at the funnel's mid-height, five pixels below ay, where its narrow end is.
        int vy = ay + side / 2;
        graphics.fill(vx, vy - 1, vx + 2, vy + 1, SLOT);
        graphics.fill(vx, vy - 2, vx + 2, vy - 1, SHADE);
        graphics.fill(vx, vy + 1, vx + 2, vy + 2, LIGHT);

        // The vertical pipe.
        int sx = vx + 9;
        // The pipe spans y + 35 to y + 53 of the panel, shaded on its left and lit on its right
        // like a raised bar, with its grey core one pixel longer at each end.
        int sTop = y + 35;
        int sBottom = y + 53;
        graphics.fill(sx - 1, sTop, sx, sBottom, SHADE);
        graphics.fill(sx, sTop - 1, sx + 2, sBottom + 1, SLOT);
        graphics.fill(sx + 2, sTop, sx + 3, sBottom, LIGHT);
    }

    /**
     * A frame sunk one pixel: shade on the top and left edges, light on the bottom and right, over
     * a grey fill; w and h include the border.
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
        // Labels are drawn in panel coordinates with no shadow; the tank tooltip is left to
        // render, which runs after these.
        graphics.drawString(font, title, titleLabelX, titleLabelY, TEXT, false);
        graphics.drawString(font, playerInventoryTitle, inventoryLabelX, inventoryLabelY, TEXT, false);
    }
}

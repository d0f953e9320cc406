package io.github.branelia.lantea.client.screen;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.Objects;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;

/**
 * The console panels' shared art, sizes and colours, and the helpers that draw that art scaled,
 * tinted, turned or nine-sliced.
 */
public final class ConsoleLook {

    public static final ResourceLocation HEXAGON = texture("console/hexagon");
    public static final ResourceLocation SOCKET = texture("console/socket");
    public static final ResourceLocation KEY_UP = texture("console/key_up");
    public static final ResourceLocation KEY_DOWN = texture("console/key_down");
    public static final ResourceLocation BUTTON = texture("console/button");
    public static final ResourceLocation BUTTON_HOVER = texture("console/button_hover");

    public static final int HEXAGON_TEXTURE_WIDTH = 1024;
    public static final int HEXAGON_TEXTURE_HEIGHT = 899;
    public static final int KEY_TEXTURE_WIDTH = 256;
    public static final int KEY_TEXTURE_HEIGHT = 222;
    public static final int SOCKET_TEXTURE = 256;

    /** One glyph's cell on the glyph atlas: a square on a grid {@link #GLYPH_COLUMNS} wide. */
    public static final int GLYPH_CELL = 128;
    public static final int GLYPH_COLUMNS = 8;
    /**
     * The atlas is 1024×640: 8 columns by 5 rows of cells.
     */
    public static final int GLYPH_ATLAS_WIDTH = GLYPH_CELL * GLYPH_COLUMNS;
    public static final int GLYPH_ATLAS_HEIGHT = GLYPH_CELL * 5;
    /** The part of a glyph cell the glyph itself fills. */
    public static final float GLYPH_BOX = 96F;

    private static final int PLATE_WIDTH = 256;
    private static final int PLATE_HEIGHT = 80;
    private static final int PLATE_CORNER = 16;
    private static final int PLATE_EDGE = 4;

    /**
     * Colour triples are red, green and blue multipliers in 0–1, applied through tint().
     */
    public static final float[] TYPED = {0.620F, 0.820F, 0.950F};
    public static final float[] GUIDE_KEY = {0.360F, 0.520F, 0.820F};
    public static final float[] GUIDE_GLYPH = {0.450F, 0.640F, 0.980F};
    public static final float[] ORIGIN = {0.652F, 0.576F, 0.537F};
    public static final float[] RESTING = {0.680F, 0.605F, 0.568F};

    public static final int TEXT = 0xFFCFBFB7;
    public static final int TEXT_HOVER = 0xFFEFE2DC;
    public static final int CAPTION = 0xC8B7AF;
    public static final int QUIET = 0x968278;
    public static final int WARNING = 0xD9A27E;
    public static final int NO_GATE = 0xD48A78;
    public static final int FOLLOW = 0x98AECB;
    public static final int READY = 0xB4C6DE;
    /** A dial button already carrying a glyph: its frame. */
    public static final int CHOSEN_BORDER = 0xFF6F86A8;
    public static final int CHOSEN_TEXT = 0xFFB9CBE2;

    private ConsoleLook() {}

    public static ResourceLocation texture(String name) {
        // tryBuild returns null for an invalid path, so a bad name fails while this class's
        // constants are built rather than at first draw.
        return Objects.requireNonNull(ResourceLocation.tryBuild("lantea", "textures/gui/" + name + ".png"));
    }

    /**
     * Draws a whole texture at a width and height of its own.
     *
     * @param width  drawn width, in pixels
     * @param height drawn height, in pixels
     */
    public static void drawTexture(GuiGraphics graphics, ResourceLocation texture,
                                   int textureWidth, int textureHeight, float x, float y,
                                   float width, float height, float[] colour, float alpha, boolean additive) {
        PoseStack pose = graphics.pose();
        pose.pushPose();
        pose.translate(x, y, 0);
        // The texture is blitted at its source size, so this scale sets the drawn size; a
        // 1024-wide hexagon drawn 256 wide scales by 0.25.
        pose.scale(width / textureWidth, height / textureHeight, 1F);
        tint(graphics, colour, alpha, additive);
        graphics.blit(texture, 0, 0, textureWidth, textureHeight,
                0, 0, textureWidth, textureHeight, textureWidth, textureHeight);
        // Resets the colour to white and the blend to the default, not to whatever was set before
        // the call, so later draws are neither tinted nor additive.
        untint(graphics);
        pose.popPose();
    }

    /**
     * Draws one glyph cell of an atlas, centred on a point.
     *
     * @param u         the cell's left edge on the atlas, in pixels
     * @param v         the cell's top edge on the atlas, in pixels
     * @param size      the drawn size of the glyph's {@link #GLYPH_BOX box}; the whole cell, its
     *                  margin included, is drawn larger in proportion
     * @param centreX   the point the cell is centred on
     * @param centreY   the point the cell is centred on
     */
    public static void drawGlyph(GuiGraphics graphics, ResourceLocation texture, int u, int v,
                                 int textureWidth, int textureHeight,
                                 float centreX, float centreY, float size,
                                 float[] colour, float alpha, boolean additive) {
        PoseStack pose = graphics.pose();
        pose.pushPose();
        pose.translate(centreX, centreY, 0);
        // The box is 96 of the cell's 128 px, so a glyph drawn at size 24 takes a 32 px cell, its
        // margin included.
        float cell = size * GLYPH_CELL / GLYPH_BOX;
        pose.scale(cell / GLYPH_CELL, cell / GLYPH_CELL, 1F);
        tint(graphics, colour, alpha, additive);
        // Drawing from minus half a cell on each side puts the cell's centre on the translated
        // point.
        graphics.blit(texture, -GLYPH_CELL / 2, -GLYPH_CELL / 2, GLYPH_CELL, GLYPH_CELL,
                u, v, GLYPH_CELL, GLYPH_CELL, textureWidth, textureHeight);
        untint(graphics);
        pose.popPose();
    }

    /**
     * Draws one cell of an atlas turned about its centre.
     *
     * @param sourceU     the cell's left edge on the atlas it is cropped from
     * @param sourceV     the cell's top edge on that atlas
     * @param cellWidth   the cell's width on the atlas
     * @param cellHeight  the cell's height on the atlas
     * @param atlasWidth  the atlas's full width
     * @param atlasHeight the atlas's full height
     * @param centreX     the point the cell is centred on
     * @param centreY     the point the cell is centred on
     * @param width       the drawn width
     * @param height      the drawn height
     * @param radians     the turn about the screen's Z axis
     */
    public static void drawTurned(GuiGraphics graphics, ResourceLocation texture,
                                  int sourceU, int sourceV, int cellWidth, int cellHeight,
                                  int atlasWidth, int atlasHeight,
                                  float centreX, float centreY, float width, float height, float radians,
                                  float[] colour, float alpha, boolean additive) {
        PoseStack pose = graphics.pose();
        pose.pushPose();
        pose.translate(centreX, centreY, 0);
        // Rotation is applied before the scale, so width and height run along the cell's own axes
        // and the turn is about its centre.
        pose.mulPose(Axis.ZP.rotation(radians));
        pose.scale(width / cellWidth, height / cellHeight, 1F);
        tint(graphics, colour, alpha, additive);
        // Integer halving puts an odd-sized cell half a pixel off centre.
        graphics.blit(texture, -(cellWidth / 2), -(cellHeight / 2), cellWidth, cellHeight,
                sourceU, sourceV, cellWidth, cellHeight, atlasWidth, atlasHeight);
        untint(graphics);
        pose.popPose();
    }

    /** Frames a region as {@code button} or, where it is hovered, {@code button_hover}. */
    public static void drawPlate(GuiGraphics graphics, boolean hovered, int x, int y, int width, int height) {
        drawPlate(graphics, hovered ? BUTTON_HOVER : BUTTON, x, y, width, height);
    }

    /** Frames a region with {@code plate}, nine-sliced. */
    public static void drawPlate(GuiGraphics graphics, ResourceLocation plate, int x, int y, int width, int height) {
        // The edge is clamped to half the smaller side so opposite corners never overlap; a 6 px
        // tall region gets 3 px edges. The 16 px source corners are drawn into at most 4 px, and
        // the middle slices stretch to fill.
        int edge = Math.min(PLATE_EDGE, Math.min(width, height) / 2);
        int[] xs = {x, x + edge, x + width - edge, x + width};
        int[] ys = {y, y + edge, y + height - edge, y + height};
        int[] us = {0, PLATE_CORNER, PLATE_WIDTH - PLATE_CORNER, PLATE_WIDTH};
        int[] vs = {0, PLATE_CORNER, PLATE_HEIGHT - PLATE_CORNER, PLATE_HEIGHT};
        RenderSystem.enableBlend();
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 3; j++) {
                graphics.blit(plate, xs[i], ys[j], xs[i + 1] - xs[i], ys[j + 1] - ys[j],
                        us[i], vs[j], us[i + 1] - us[i], vs[j + 1] - vs[j], PLATE_WIDTH, PLATE_HEIGHT);
            }
        }
    }

    private static void tint(GuiGraphics graphics, float[] colour, float alpha, boolean additive) {
        RenderSystem.enableBlend();
        if (additive) {
            // Additive: the stroke's light is added onto what lies beneath it.
            RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE);
        } else {
            RenderSystem.defaultBlendFunc();
        }
        graphics.setColor(colour[0], colour[1], colour[2], alpha);
    }

    private static void untint(GuiGraphics graphics) {
        graphics.setColor(1F, 1F, 1F, 1F);
        RenderSystem.defaultBlendFunc();
    }
}

// Part of the stand-in for the game.
package net.minecraft.client.gui;

import com.mojang.blaze3d.vertex.PoseStack;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;
import java.util.Optional;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.inventory.tooltip.TooltipComponent;
import net.minecraft.world.item.ItemStack;

public class GuiGraphics {
    private final Minecraft minecraft;
    private final PoseStack pose = new PoseStack();
    private final MultiBufferSource.BufferSource bufferSource;
    private final Deque<int[]> scissors = new ArrayDeque<>();
    private final float[] color = {1.0F, 1.0F, 1.0F, 1.0F};
    private boolean managed;

    public GuiGraphics(Minecraft minecraft, MultiBufferSource.BufferSource bufferSource) {
        this.minecraft = minecraft;
        this.bufferSource = bufferSource;
    }

    public int guiWidth() {
        return minecraft.getWindow().getGuiScaledWidth();
    }

    public int guiHeight() {
        return minecraft.getWindow().getGuiScaledHeight();
    }

    public PoseStack pose() {
        return pose;
    }

    public MultiBufferSource.BufferSource bufferSource() {
        return bufferSource;
    }

    public void flush() {
        bufferSource.endBatch();
    }

    public void drawManaged(Runnable drawing) {
        boolean was = managed;
        managed = true;
        try {
            drawing.run();
        } finally {
            managed = was;
        }
        if (!was) flush();
    }

    /**
     * Only stores the colour for color(); the game flushes and sets the shader colour.
     */
    public void setColor(float red, float green, float blue, float alpha) {
        color[0] = red;
        color[1] = green;
        color[2] = blue;
        color[3] = alpha;
    }

    public float[] color() {
        return color.clone();
    }

    /**
     * Only records the clipped area for containsPointInScissor; the game also applies the scissor
     * to rendering.
     */
    public void enableScissor(int minX, int minY, int maxX, int maxY) {
        int[] area = {minX, minY, maxX, maxY};
        int[] outer = scissors.peekLast();
        if (outer != null) {
            area = new int[] {Math.max(minX, outer[0]), Math.max(minY, outer[1]), Math.min(maxX, outer[2]), Math.min(maxY, outer[3])};
        }
        scissors.addLast(area);
    }

    public void disableScissor() {
        if (scissors.isEmpty()) throw new IllegalStateException("Scissor stack underflow");
        scissors.removeLast();
    }

    public boolean containsPointInScissor(int x, int y) {
        int[] area = scissors.peekLast();
        return area == null || x >= area[0] && x < area[2] && y >= area[1] && y < area[3];
    }

    /**
     * The fill, line, blit and sprite methods here draw nothing, unlike the game's, which emit
     * quads to the buffers.
     */
    public void fill(int minX, int minY, int maxX, int maxY, int color) {
    }

    public void fill(int minX, int minY, int maxX, int maxY, int z, int color) {
    }

    public void fill(RenderType type, int minX, int minY, int maxX, int maxY, int color) {
    }

    public void fillGradient(int minX, int minY, int maxX, int maxY, int colorFrom, int colorTo) {
    }

    public void hLine(int minX, int maxX, int y, int color) {
    }

    public void vLine(int x, int minY, int maxY, int color) {
    }

    public void renderOutline(int x, int y, int width, int height, int color) {
        fill(x, y, x + width, y + 1, color);
        fill(x, y + height - 1, x + width, y + height, color);
        fill(x, y + 1, x + 1, y + height - 1, color);
        fill(x + width - 1, y + 1, x + width, y + height - 1, color);
    }

    public int drawString(Font font, String text, int x, int y, int color) {
        return drawString(font, text, x, y, color, true);
    }

    /**
     * Draws nothing and only returns the end x the game would return, measured with this stub's
     * Font widths.
     */
    public int drawString(Font font, String text, int x, int y, int color, boolean dropShadow) {
        return text == null ? 0 : x + font.width(text) + (dropShadow ? 1 : 0);
    }

    public int drawString(Font font, String text, float x, float y, int color, boolean dropShadow) {
        return text == null ? 0 : (int) x + font.width(text) + (dropShadow ? 1 : 0);
    }

    public int drawString(Font font, Component text, int x, int y, int color) {
        return drawString(font, text, x, y, color, true);
    }

    public int drawString(Font font, Component text, int x, int y, int color, boolean dropShadow) {
        return x + font.width(text) + (dropShadow ? 1 : 0);
    }

    public int drawString(Font font, FormattedCharSequence text, int x, int y, int color) {
        return drawString(font, text, x, y, color, true);
    }

    public int drawString(Font font, FormattedCharSequence text, int x, int y, int color, boolean dropShadow) {
        return x + font.width(text) + (dropShadow ? 1 : 0);
    }

    public int drawString(Font font, FormattedCharSequence text, float x, float y, int color, boolean dropShadow) {
        return (int) x + font.width(text) + (dropShadow ? 1 : 0);
    }

    public void drawCenteredString(Font font, String text, int x, int y, int color) {
        drawString(font, text, x - font.width(text) / 2, y, color);
    }

    public void drawCenteredString(Font font, Component text, int x, int y, int color) {
        drawString(font, text, x - font.width(text) / 2, y, color);
    }

    public void drawCenteredString(Font font, FormattedCharSequence text, int x, int y, int color) {
        drawString(font, text, x - font.width(text) / 2, y, color);
    }

    public void drawWordWrap(Font font, Component text, int x, int y, int lineWidth, int color) {
        for (FormattedCharSequence line : font.split(text, lineWidth)) {
            drawString(font, line, x, y, color, false);
            y += font.lineHeight;
        }
    }

    public void blit(ResourceLocation texture, int x, int y, int uOffset, int vOffset, int width, int height) {
    }

    public void blit(ResourceLocation texture, int x, int y, float uOffset, float vOffset, int width, int height,
            int textureWidth, int textureHeight) {
    }

    public void blit(ResourceLocation texture, int x, int y, int blitOffset, float uOffset, float vOffset, int width,
            int height, int textureWidth, int textureHeight) {
    }

    public void blit(ResourceLocation texture, int x, int y, int width, int height, float uOffset, float vOffset,
            int uWidth, int vHeight, int textureWidth, int textureHeight) {
    }

    public void blit(int x, int y, int blitOffset, int width, int height, TextureAtlasSprite sprite) {
    }

    public void blit(int x, int y, int blitOffset, int width, int height, TextureAtlasSprite sprite, float red,
            float green, float blue, float alpha) {
    }

    public void blitSprite(ResourceLocation sprite, int x, int y, int width, int height) {
    }

    public void blitSprite(ResourceLocation sprite, int x, int y, int blitOffset, int width, int height) {
    }

    public void blitSprite(ResourceLocation sprite, int textureWidth, int textureHeight, int uPosition, int vPosition,
            int x, int y, int uWidth, int vHeight) {
    }

    /**
     * The item and tooltip methods from here on draw nothing.
     */
    public void renderItem(ItemStack stack, int x, int y) {
    }

    public void renderItem(ItemStack stack, int x, int y, int seed) {
    }

    public void renderFakeItem(ItemStack stack, int x, int y) {
    }

    public void renderItemDecorations(Font font, ItemStack stack, int x, int y) {
    }

    public void renderTooltip(Font font, ItemStack stack, int mouseX, int mouseY) {
    }

    public void renderTooltip(Font font, Component text, int mouseX, int mouseY) {
    }

    public void renderTooltip(Font font, List<Component> lines, Optional<TooltipComponent> image, int mouseX, int mouseY) {
    }

    public void renderTooltip(Font font, List<? extends FormattedCharSequence> lines, int mouseX, int mouseY) {
    }

    public void renderComponentTooltip(Font font, List<Component> lines, int mouseX, int mouseY) {
    }
}

package io.github.branelia.lantea.client;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.blaze3d.vertex.VertexSorting;

import net.minecraft.client.renderer.GameRenderer;

import org.joml.Matrix4f;

/**
 * Colour-grades the whole frame: everything already drawn is multiplied by one colour, channel by
 * channel, so white becomes the colour and black stays black.
 */
public final class ScreenTint {
    private ScreenTint() {}

    /**
     * Multiplies the frame by {@code (red, green, blue)}. The quad is drawn straight in screen
     * space, whatever matrices the caller has set; they are put back afterwards.
     */
    public static void multiply(float red, float green, float blue) {
        RenderSystem.backupProjectionMatrix();
        RenderSystem.setProjectionMatrix(new Matrix4f(), VertexSorting.ORTHOGRAPHIC_Z);
        RenderSystem.getModelViewStack().pushMatrix();
        RenderSystem.getModelViewStack().identity();
        RenderSystem.applyModelViewMatrix();
        RenderSystem.disableDepthTest();
        RenderSystem.depthMask(false);
        RenderSystem.enableBlend();
        // The source is multiplied by what is on screen, and what was there is dropped.
        RenderSystem.blendFunc(GlStateManager.SourceFactor.DST_COLOR, GlStateManager.DestFactor.ZERO);
        RenderSystem.setShader(GameRenderer::getPositionColorShader);

        BufferBuilder buffer = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_COLOR);
        buffer.addVertex(-1.0F, -1.0F, 0.0F).setColor(red, green, blue, 1.0F);
        buffer.addVertex(1.0F, -1.0F, 0.0F).setColor(red, green, blue, 1.0F);
        buffer.addVertex(1.0F, 1.0F, 0.0F).setColor(red, green, blue, 1.0F);
        buffer.addVertex(-1.0F, 1.0F, 0.0F).setColor(red, green, blue, 1.0F);
        BufferUploader.drawWithShader(buffer.buildOrThrow());

        RenderSystem.defaultBlendFunc();
        RenderSystem.disableBlend();
        RenderSystem.depthMask(true);
        RenderSystem.enableDepthTest();
        RenderSystem.getModelViewStack().popMatrix();
        RenderSystem.applyModelViewMatrix();
        RenderSystem.restoreProjectionMatrix();
    }
}

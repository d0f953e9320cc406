// Part of the stand-in for the game.
package com.mojang.blaze3d.pipeline;

public abstract class RenderTarget {
    private static int nextId = 1;
    public int width;
    public int height;
    public int viewWidth;
    public int viewHeight;
    public final boolean useDepth;
    public int frameBufferId;
    protected int colorTextureId;
    protected int depthBufferId;
    private boolean stencilEnabled;

    protected RenderTarget(boolean useDepth) {
        this.useDepth = useDepth;
    }

    public void resize(int width, int height, boolean clearError) {
        createBuffers(width, height, clearError);
    }

    public void createBuffers(int width, int height, boolean clearError) {
        this.width = this.viewWidth = width;
        this.height = this.viewHeight = height;
        // Ids come from a shared counter, not from OpenGL, and a target that already has a
        // framebuffer keeps its ids on resize, where the game destroys and recreates its buffers.
        if (frameBufferId == 0) {
            frameBufferId = nextId++;
            colorTextureId = nextId++;
            depthBufferId = useDepth ? nextId++ : 0;
        }
    }

    public void destroyBuffers() {
        frameBufferId = colorTextureId = depthBufferId = 0;
    }

    public void copyDepthFrom(RenderTarget other) {
    }

    public void enableStencil() {
        stencilEnabled = true;
    }

    public boolean isStencilEnabled() {
        return stencilEnabled;
    }

    /**
     * Binding, clearing and blitting do nothing here, while the game issues OpenGL calls for them.
     */
    public void bindWrite(boolean setViewport) {
    }

    public void bindRead() {
    }

    public void unbindWrite() {
    }

    public void unbindRead() {
    }

    public void clear(boolean clearError) {
    }

    public void setClearColor(float red, float green, float blue, float alpha) {
    }

    public void blitToScreen(int width, int height) {
    }

    public int getColorTextureId() {
        return colorTextureId;
    }

    public int getDepthTextureId() {
        return depthBufferId;
    }
}

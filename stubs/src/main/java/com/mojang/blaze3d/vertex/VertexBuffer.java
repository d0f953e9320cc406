// Part of the stand-in for the game.
package com.mojang.blaze3d.vertex;

import net.minecraft.client.renderer.ShaderInstance;
import org.joml.Matrix4f;

public class VertexBuffer implements AutoCloseable {
    private final Usage usage;
    private VertexFormat format;
    private VertexFormat.Mode mode;
    private int vertexCount;
    private boolean closed;

    public VertexBuffer(Usage usage) {
        this.usage = usage;
    }

    public void upload(MeshData mesh) {
        if (closed) throw new IllegalStateException("VertexBuffer is closed");
        format = mesh.format();
        mode = mesh.mode();
        vertexCount = mesh.vertexCount();
        mesh.close();
    }

    /**
     * Bind, unbind and both draw methods do nothing here, unlike the game, which issues OpenGL
     * calls; upload only records format, mode and count.
     */
    public void bind() {
    }

    public static void unbind() {
    }

    public void draw() {
    }

    public void drawWithShader(Matrix4f modelView, Matrix4f projection, ShaderInstance shader) {
    }

    public VertexFormat getFormat() {
        return format;
    }

    public boolean isInvalid() {
        return closed;
    }

    public int vertexCount() {
        return vertexCount;
    }

    @Override
    public void close() {
        closed = true;
    }

    public enum Usage {
        STATIC, DYNAMIC
    }
}

// Part of the stand-in for the game.
package net.minecraft.client.renderer.texture;

public abstract class AbstractTexture implements AutoCloseable {
    private static int nextId = 1;
    protected int id = -1;
    protected boolean blur;
    protected boolean mipmap;

    public int getId() {
        // Ids count up from 1 here and do not come from OpenGL.
        if (id == -1) id = nextId++;
        return id;
    }

    public void setFilter(boolean blur, boolean mipmap) {
        this.blur = blur;
        this.mipmap = mipmap;
    }

    public void bind() {
    }

    public void releaseId() {
        id = -1;
    }

    @Override
    public void close() {
    }
}

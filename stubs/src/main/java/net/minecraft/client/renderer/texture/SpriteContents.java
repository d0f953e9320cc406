// Part of the stand-in for the game.
package net.minecraft.client.renderer.texture;

import net.minecraft.resources.ResourceLocation;

public class SpriteContents implements AutoCloseable {
    private final ResourceLocation name;
    private final int width;
    private final int height;

    public SpriteContents(ResourceLocation name, int width, int height) {
        this.name = name;
        this.width = width;
        this.height = height;
    }

    public ResourceLocation name() {
        return name;
    }

    public int width() {
        return width;
    }

    public int height() {
        return height;
    }

    /**
     * Empty here; the game's SpriteContents closes its image data.
     */
    @Override
    public void close() {
    }
}

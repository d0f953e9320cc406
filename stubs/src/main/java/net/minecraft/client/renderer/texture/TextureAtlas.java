// Part of the stand-in for the game.
package net.minecraft.client.renderer.texture;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.resources.ResourceLocation;

public class TextureAtlas extends AbstractTexture {
    public static final ResourceLocation LOCATION_BLOCKS = ResourceLocation.withDefaultNamespace("textures/atlas/blocks.png");
    public static final ResourceLocation LOCATION_PARTICLES = ResourceLocation.withDefaultNamespace("textures/atlas/particles.png");
    private final ResourceLocation location;
    private final Map<ResourceLocation, TextureAtlasSprite> sprites = new ConcurrentHashMap<>();

    public TextureAtlas(ResourceLocation location) {
        this.location = location;
    }

    public ResourceLocation location() {
        return location;
    }

    public TextureAtlasSprite getSprite(ResourceLocation name) {
        // A name that was never stitched into the atlas gets a new 16 by 16 sprite spanning the
        // whole atlas here; the game instead returns the atlas's shared missing sprite.
        return sprites.computeIfAbsent(name, key -> new TextureAtlasSprite(location, new SpriteContents(key, 16, 16), 16, 16, 0, 0));
    }
}

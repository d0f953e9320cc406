/*
 * A resource reload listener that, after each reload, asks the client's texture manager for every
 * texture the water material lists and then for the tunnel atlas, so that each of them is loaded
 * and registered again.
 */
package io.github.branelia.lantea.client.render;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;

public final class WaterTextures implements ResourceManagerReloadListener {
    @Override
    public void onResourceManagerReload(final ResourceManager resources) {
        // Loads the water's textures again after every resource reload.
        final TextureManager textures = Minecraft.getInstance().getTextureManager();

        for (final ResourceLocation texture : WaterMaterial.textures()) {
            // The texture manager loads and registers a location it does not yet hold, so the
            // returned texture is dropped and the call is kept only for that loading.
            textures.getTexture(texture);
        }

        // The tunnel's atlas is loaded alongside them.
        textures.getTexture(TunnelShader.atlas());
    }
}

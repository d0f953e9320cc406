// Part of the stand-in for the game.
package net.minecraft.client.renderer;

import net.minecraft.client.renderer.texture.TextureAtlas;

/**
 * Builds entity render types on the block atlas on each call.
 */
public class Sheets {
    public static RenderType solidBlockSheet() {
        return RenderType.entitySolid(TextureAtlas.LOCATION_BLOCKS);
    }

    public static RenderType cutoutBlockSheet() {
        return RenderType.entityCutout(TextureAtlas.LOCATION_BLOCKS);
    }

    public static RenderType translucentCullBlockSheet() {
        return RenderType.entityTranslucentCull(TextureAtlas.LOCATION_BLOCKS);
    }
}

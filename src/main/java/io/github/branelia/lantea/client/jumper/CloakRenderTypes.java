/*
 * Defines five render types that share the entity translucent shader, the block atlas without blur
 * or mipmaps, the lightmap and the overlay, and differ only in blending, culling and which buffers
 * they write. SHELL alone blends nothing and writes depth without colour, so it stays invisible
 * yet hides whatever is drawn after it and lies behind it. BODY blends and writes colour and
 * depth, while BODY_FAINT, GLASS and FRINGE blend colour without writing depth, so they hide
 * nothing drawn later. GLASS alone turns off back-face culling. All draw quads in the new-entity
 * vertex format with a 256 buffer size; the four blended types set the crumbling and
 * sort-on-upload flags, so their quads are sorted before blending, and SHELL leaves both off.
 */
package io.github.branelia.lantea.client.jumper;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.world.inventory.InventoryMenu;

/** Render types for the cloaked Jumper's shell, body, glass and fringe. */
final class CloakRenderTypes extends RenderType {

    /** The shell: no blending, writes depth only. */
    static final RenderType SHELL = create(
            "lantea_jumper_cloak_shell",
            DefaultVertexFormat.NEW_ENTITY, VertexFormat.Mode.QUADS, 256, false, false,
            RenderType.CompositeState.builder()
                    .setShaderState(RENDERTYPE_ENTITY_TRANSLUCENT_SHADER)
                    .setTextureState(new RenderStateShard.TextureStateShard(InventoryMenu.BLOCK_ATLAS, false, false))
                    .setTransparencyState(NO_TRANSPARENCY)
                    .setCullState(CULL)
                    .setLightmapState(LIGHTMAP)
                    .setOverlayState(OVERLAY)
                    .setWriteMaskState(DEPTH_WRITE)
                    .createCompositeState(true));

    /** The body: translucent, writes colour and depth. */
    static final RenderType BODY = create(
            "lantea_jumper_cloak_body",
            DefaultVertexFormat.NEW_ENTITY, VertexFormat.Mode.QUADS, 256, true, true,
            RenderType.CompositeState.builder()
                    .setShaderState(RENDERTYPE_ENTITY_TRANSLUCENT_SHADER)
                    .setTextureState(new RenderStateShard.TextureStateShard(InventoryMenu.BLOCK_ATLAS, false, false))
                    .setTransparencyState(TRANSLUCENT_TRANSPARENCY)
                    .setCullState(CULL)
                    .setLightmapState(LIGHTMAP)
                    .setOverlayState(OVERLAY)
                    .setWriteMaskState(COLOR_DEPTH_WRITE)
                    .createCompositeState(true));

    /** The body when faint: translucent, writes colour but no depth. */
    static final RenderType BODY_FAINT = create(
            "lantea_jumper_cloak_body_faint",
            DefaultVertexFormat.NEW_ENTITY, VertexFormat.Mode.QUADS, 256, true, true,
            RenderType.CompositeState.builder()
                    .setShaderState(RENDERTYPE_ENTITY_TRANSLUCENT_SHADER)
                    .setTextureState(new RenderStateShard.TextureStateShard(InventoryMenu.BLOCK_ATLAS, false, false))
                    .setTransparencyState(TRANSLUCENT_TRANSPARENCY)
                    .setCullState(CULL)
                    .setLightmapState(LIGHTMAP)
                    .setOverlayState(OVERLAY)
                    .setWriteMaskState(COLOR_WRITE)
                    .createCompositeState(true));

    // Glass: translucent, both sides drawn, colour only.
    static final RenderType GLASS = create(
            "lantea_jumper_glass",
            DefaultVertexFormat.NEW_ENTITY, VertexFormat.Mode.QUADS, 256, true, true,
            RenderType.CompositeState.builder()
                    .setShaderState(RENDERTYPE_ENTITY_TRANSLUCENT_SHADER)
                    .setTextureState(new RenderStateShard.TextureStateShard(InventoryMenu.BLOCK_ATLAS, false, false))
                    .setTransparencyState(TRANSLUCENT_TRANSPARENCY)
                    .setCullState(NO_CULL)
                    .setLightmapState(LIGHTMAP)
                    .setOverlayState(OVERLAY)
                    .setWriteMaskState(COLOR_WRITE)
                    .createCompositeState(true));

    /** The shell's outer fringe: translucent, writes colour but no depth. */
    static final RenderType FRINGE = create(
            "lantea_jumper_cloak_fringe",
            DefaultVertexFormat.NEW_ENTITY, VertexFormat.Mode.QUADS, 256, true, true,
            RenderType.CompositeState.builder()
                    .setShaderState(RENDERTYPE_ENTITY_TRANSLUCENT_SHADER)
                    .setTextureState(new RenderStateShard.TextureStateShard(InventoryMenu.BLOCK_ATLAS, false, false))
                    .setTransparencyState(TRANSLUCENT_TRANSPARENCY)
                    .setCullState(CULL)
                    .setLightmapState(LIGHTMAP)
                    .setOverlayState(OVERLAY)
                    .setWriteMaskState(COLOR_WRITE)
                    .createCompositeState(true));

    /**
     * Extending RenderType gives the static fields access to its protected create method and state
     * shards; Java still requires a constructor that calls the superclass one, and nothing here
     * calls it.
     */
    private CloakRenderTypes(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize,
                             boolean affectsCrumbling, boolean sortOnUpload, Runnable setup, Runnable clear) {
        // Passes every argument through unchanged; setup and clear are the callbacks that apply
        // and undo the render state around drawing.
        super(name, format, mode, bufferSize, affectsCrumbling, sortOnUpload, setup, clear);
    }
}

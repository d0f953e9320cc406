/*
 * Builds the beams' render types as two factories memoized per texture, so each texture gets one
 * RenderType instance that is reused every frame. LIGHT adds the texture additively, while SHINE
 * multiplies it by the colour already in the target and adds the result. Both use the eyes shader,
 * draw without culling and write colour only, so neither writes depth. Extending RenderType is
 * what gives access to its protected state shards and create factory.
 */
package io.github.branelia.lantea.client.dematerializer;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.function.Function;

import net.minecraft.Util;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;

/**
 * The beams' own render types: emissive, unculled and writing colour only, so
 * they do not write depth.
 */
final class BeamRenderTypes extends RenderType {

    /** Emissive geometry with additive transparency. */
    static final Function<ResourceLocation, RenderType> LIGHT = Util.memoize(texture -> create(
        "lantea_dematerializer_light",
        DefaultVertexFormat.NEW_ENTITY,
        VertexFormat.Mode.QUADS, 1536, false, false,
        CompositeState.builder()
            .setShaderState(RENDERTYPE_EYES_SHADER)
            .setTextureState(new TextureStateShard(texture, false, false))
            .setTransparencyState(ADDITIVE_TRANSPARENCY)
            .setCullState(NO_CULL)
            .setWriteMaskState(COLOR_WRITE)
            .createCompositeState(false)
    ));

    /**
     * A lighten: the source is scaled by the colour already there and added to
     * it, so the shine brightens what it lies over.
     */
    static final Function<ResourceLocation, RenderType> SHINE = Util.memoize(texture -> create(
        "lantea_dematerializer_shine",
        DefaultVertexFormat.NEW_ENTITY,
        VertexFormat.Mode.QUADS, 256, false, false,
        CompositeState.builder()
            .setShaderState(RENDERTYPE_EYES_SHADER)
            .setTextureState(new TextureStateShard(texture, false, false))
            .setTransparencyState(new TransparencyStateShard(
                "lantea_dematerializer_lighten",
                () -> {
                    // Blending is switched on here because the shard's setup runs before every
                    // batch of this type is drawn.
                    RenderSystem.enableBlend();
                    // The result is src × dst + dst. For example, a source of 0.5 over a
                    // destination of 0.4 gives 0.5 × 0.4 + 0.4 = 0.6, so the shine can only
                    // brighten. Over black it adds nothing.
                    RenderSystem.blendFunc(
                        GlStateManager.SourceFactor.DST_COLOR,
                        GlStateManager.DestFactor.ONE
                    );
                },
                () -> {
                    // Clearing puts blending back off and restores the default blend function, so
                    // the render types drawn next do not inherit the lighten.
                    RenderSystem.disableBlend();
                    RenderSystem.defaultBlendFunc();
                }
            ))
            .setCullState(NO_CULL)
            .setWriteMaskState(COLOR_WRITE)
            .createCompositeState(false)
    ));

    /**
     * The constructor only passes its arguments up to RenderType.
     */
    private BeamRenderTypes(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize,
                            boolean affectsCrumbling, boolean sortTriangles,
                            Runnable setup, Runnable clear) {
        super(name, format, mode, bufferSize, affectsCrumbling, sortTriangles, setup, clear);
    }
}

package io.github.branelia.lantea.client.render;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.logging.LogUtils;

import io.github.branelia.lantea.integration.iris.ShaderPacks;

import java.io.IOException;
import java.util.List;
import java.util.Objects;

import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.client.event.RegisterShadersEvent;

/**
 * The materials the water surface is drawn with.
 *
 * <p>
 * With the custom water shader loaded and no shader pack in use, the surface is drawn by the
 * shaded horizon and kawoosh types. Otherwise it falls back to a plain, fully lit type that
 * samples frames out of the animated atlas.
 * </p>
 */
public final class WaterMaterial extends RenderType {
    /**
     * Both the shaded and the plain materials sample this texture, and it is the only entry in
     * textures(), which the reload listener loads.
     */
    private static final ResourceLocation HORIZON = resource("textures/effect/horizon.png");

    /**
     * Null until the registration callback runs, and null again when loading fails. The shaded
     * types read it through a supplier at draw time, so types built at class load still pick up a
     * later value.
     */
    private static ShaderInstance shader;

    /**
     * The water types can be built before the shader exists, because their shader state only holds
     * a supplier.
     */
    private static final RenderType HORIZON_TYPE = waterType("horizon");
    private static final RenderType KAWOOSH_TYPE = waterType("kawoosh");

    private static final RenderType MIST_TYPE = mistType();

    private static final RenderType PLAIN_TYPE = plainType();

    /**
     * The class extends RenderType only to use its protected factory and shard constants. This
     * private constructor is never called here.
     */
    private WaterMaterial() {
        super("lantea_water", DefaultVertexFormat.NEW_ENTITY, VertexFormat.Mode.QUADS,
                256, false, true, () -> {
                }, () -> {
                });
    }

    private static ResourceLocation resource(final String path) {
        return Objects.requireNonNull(ResourceLocation.tryBuild("lantea", path));
    }

    private static RenderType waterType(final String name) {
        return create("lantea_water_" + name, DefaultVertexFormat.NEW_ENTITY, VertexFormat.Mode.QUADS,
                262_144, false, true, RenderType.CompositeState.builder()
                        .setShaderState(new ShaderStateShard(() -> shader))
                        .setTextureState(new TextureStateShard(HORIZON, true, false))
                        .setCullState(NO_CULL)
                        .setTransparencyState(NO_TRANSPARENCY)
                        .setLightmapState(NO_LIGHTMAP)
                        .setOverlayState(NO_OVERLAY)
                        .createCompositeState(false));
    }

    /**
     * Loads the animated water shader. Where it cannot be loaded the failure is logged and the
     * surface is drawn with the plain animated atlas instead.
     */
    public static void registerShaders(final RegisterShadersEvent event) {
        // Cleared first, so a failed reload turns the shaded pass off instead of keeping the
        // previous instance.
        shader = null;

        try {
            // The shader is assigned only through the callback. A constructor failure lands in the
            // catch and leaves it null.
            event.registerShader(
                    new ShaderInstance(event.getResourceProvider(), resource("water"), DefaultVertexFormat.NEW_ENTITY),
                    loaded -> shader = loaded);
        } catch (final IOException | RuntimeException failure) {
            LogUtils.getLogger().warn("Lantea water shader unavailable; using animated color atlas", failure);
        }
    }

    /**
     * The shaded pass is used only when the shader has loaded and no shader pack is active.
     */
    static boolean shaderReady() {
        // Checked on every call, so turning a shader pack on or off switches the material without
        // a reload.
        return shader != null && !ShaderPacks.inUse();
    }

    /**
     * The textures the water samples.
     */
    static List<ResourceLocation> textures() {
        return List.of(HORIZON);
    }

    private static RenderType mistType() {
        return create("lantea_water_mist", DefaultVertexFormat.NEW_ENTITY, VertexFormat.Mode.QUADS,
                256, false, true, RenderType.CompositeState.builder()
                        .setShaderState(RENDERTYPE_ENTITY_TRANSLUCENT_EMISSIVE_SHADER)
                        .setTextureState(new TextureStateShard(HORIZON, false, false))
                        .setTransparencyState(TRANSLUCENT_TRANSPARENCY)
                        .setCullState(NO_CULL)
                        .setLightmapState(NO_LIGHTMAP)
                        .setOverlayState(OVERLAY)
                        .setWriteMaskState(COLOR_WRITE)
                        .createCompositeState(false));
    }

    /**
     * Mist: translucent, and writes colour only, never depth.
     */
    static RenderType mist() {
        return MIST_TYPE;
    }

    private static RenderType plainType() {
        return create("lantea_water_plain", DefaultVertexFormat.NEW_ENTITY, VertexFormat.Mode.QUADS,
                262_144, true, false, RenderType.CompositeState.builder()
                        .setShaderState(RENDERTYPE_ENTITY_TRANSLUCENT_EMISSIVE_SHADER)
                        .setTextureState(new TextureStateShard(HORIZON, false, false))
                        .setTransparencyState(NO_TRANSPARENCY)
                        .setCullState(NO_CULL)
                        .setLightmapState(NO_LIGHTMAP)
                        .setOverlayState(OVERLAY)
                        .createCompositeState(true));
    }

    /**
     * The material is chosen by the same facts that choose the vertex attributes written in
     * {@link #attributes}.
     */
    static RenderType type(final boolean vortex, final boolean shaded) {
        // When not shaded, vortex is ignored and the plain type is always used.
        return !shaded ? PLAIN_TYPE : vortex ? KAWOOSH_TYPE : HORIZON_TYPE;
    }

    static void attributes(final VertexConsumer out, final WaterAnimation.Frame frame,
                           final float u, final float v, final float vortex, final boolean shaded) {
        if (shaded) {
            // The shaded pass reads the animation from vertex attributes. UV1 carries the current
            // and next frame, UV2 the blend and the vortex scaled to 0..255; for example, a vortex
            // of 0.5 gives 128.
            out.setUv(u, v).setUv1(frame.current(), frame.next()).setUv2(frame.blend(),
                    Math.round(vortex * 255.0F));
        } else {
            // Only the current frame is used here, so the plain surface steps between frames
            // without blending.
            plain(out, frame.current(), u, v);
        }
    }

    private static void plain(final VertexConsumer out, final int frame, final float u, final float v) {
        out.setUv(WaterAnimation.u(frame, u), WaterAnimation.v(frame, v))
                .setOverlay(OverlayTexture.NO_OVERLAY)
                // Full brightness: the plain surface ignores world light.
                .setLight(LightTexture.FULL_BRIGHT);
    }
}

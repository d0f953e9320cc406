// Part of the stand-in for the game.
package net.minecraft.client.renderer;

import com.google.common.collect.ImmutableList;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import net.minecraft.resources.ResourceLocation;

public abstract class RenderType extends RenderStateShard {
    private static final Map<String, RenderType> FIXED = new ConcurrentHashMap<>();
    private static final Map<String, Map<ResourceLocation, RenderType>> BY_TEXTURE = new ConcurrentHashMap<>();

    private final VertexFormat format;
    private final VertexFormat.Mode mode;
    private final int bufferSize;
    private final boolean affectsCrumbling;
    private final boolean sortOnUpload;

    public RenderType(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize,
            boolean affectsCrumbling, boolean sortOnUpload, Runnable setupState, Runnable clearState) {
        super(name, setupState, clearState);
        this.format = format;
        this.mode = mode;
        this.bufferSize = bufferSize;
        this.affectsCrumbling = affectsCrumbling;
        this.sortOnUpload = sortOnUpload;
    }

    public static CompositeRenderType create(String name, VertexFormat format, VertexFormat.Mode mode,
            int bufferSize, CompositeState state) {
        return create(name, format, mode, bufferSize, false, false, state);
    }

    public static CompositeRenderType create(String name, VertexFormat format, VertexFormat.Mode mode,
            int bufferSize, boolean affectsCrumbling, boolean sortOnUpload, CompositeState state) {
        return new CompositeRenderType(name, format, mode, bufferSize, affectsCrumbling, sortOnUpload, state);
    }

    private static RenderType fixed(String name, VertexFormat format, VertexFormat.Mode mode, CompositeState.CompositeStateBuilder state) {
        // Every fixed type here gets a 256-byte buffer, affects crumbling, never sorts on upload
        // and builds its state with createCompositeState(true); in the game these vary by type,
        // for example translucent sorts on upload and lines pass false.
        return FIXED.computeIfAbsent(name, key -> create(key, format, mode, 256, true, false, state.createCompositeState(true)));
    }

    private static RenderType textured(String name, ResourceLocation texture,
            Function<ResourceLocation, CompositeState> state) {
        // Textured types here never sort on upload, including the translucent ones, which do sort
        // in the game.
        return BY_TEXTURE.computeIfAbsent(name, key -> new ConcurrentHashMap<>()).computeIfAbsent(texture,
                key -> create(name, DefaultVertexFormat.NEW_ENTITY, VertexFormat.Mode.QUADS, 1536, true, false,
                        state.apply(key)));
    }

    private static CompositeState entity(ResourceLocation texture, TransparencyStateShard transparency,
            ShaderStateShard shader, CullStateShard cull, WriteMaskStateShard mask, LightmapStateShard lightmap) {
        return CompositeState.builder().setShaderState(shader).setTextureState(new TextureStateShard(texture, false, false))
                .setTransparencyState(transparency).setCullState(cull).setWriteMaskState(mask)
                .setLightmapState(lightmap).setOverlayState(OVERLAY).createCompositeState(true);
    }

    public static RenderType solid() {
        return fixed("solid", DefaultVertexFormat.BLOCK, VertexFormat.Mode.QUADS,
                CompositeState.builder().setShaderState(RENDERTYPE_SOLID_SHADER).setLightmapState(LIGHTMAP));
    }

    public static RenderType cutoutMipped() {
        return fixed("cutout_mipped", DefaultVertexFormat.BLOCK, VertexFormat.Mode.QUADS,
                CompositeState.builder().setShaderState(RENDERTYPE_SOLID_SHADER).setLightmapState(LIGHTMAP));
    }

    /**
     * Solid, cutout mipped and cutout here share the solid shader and bind no block atlas texture;
     * the game gives each its own shader and an atlas texture.
     */
    public static RenderType cutout() {
        return fixed("cutout", DefaultVertexFormat.BLOCK, VertexFormat.Mode.QUADS,
                CompositeState.builder().setShaderState(RENDERTYPE_SOLID_SHADER).setLightmapState(LIGHTMAP));
    }

    public static RenderType translucent() {
        return fixed("translucent", DefaultVertexFormat.BLOCK, VertexFormat.Mode.QUADS,
                CompositeState.builder().setShaderState(RENDERTYPE_TRANSLUCENT_SHADER).setLightmapState(LIGHTMAP)
                        .setTransparencyState(TRANSLUCENT_TRANSPARENCY));
    }

    public static RenderType lines() {
        return fixed("lines", DefaultVertexFormat.POSITION_COLOR_NORMAL, VertexFormat.Mode.LINES,
                CompositeState.builder().setShaderState(RENDERTYPE_LINES_SHADER).setLineState(DEFAULT_LINE)
                        .setTransparencyState(TRANSLUCENT_TRANSPARENCY).setCullState(NO_CULL));
    }

    public static RenderType debugQuads() {
        return fixed("debug_quads", DefaultVertexFormat.POSITION_COLOR, VertexFormat.Mode.QUADS,
                CompositeState.builder().setShaderState(POSITION_COLOR_SHADER).setTransparencyState(TRANSLUCENT_TRANSPARENCY)
                        .setCullState(NO_CULL));
    }

    public static RenderType entitySolid(ResourceLocation texture) {
        return textured("entity_solid", texture,
                t -> entity(t, NO_TRANSPARENCY, RENDERTYPE_ENTITY_SOLID_SHADER, CULL, COLOR_DEPTH_WRITE, LIGHTMAP));
    }

    public static RenderType entityCutout(ResourceLocation texture) {
        return textured("entity_cutout", texture,
                t -> entity(t, NO_TRANSPARENCY, RENDERTYPE_ENTITY_CUTOUT_SHADER, CULL, COLOR_DEPTH_WRITE, LIGHTMAP));
    }

    public static RenderType entityCutoutNoCull(ResourceLocation texture) {
        return textured("entity_cutout_no_cull", texture,
                t -> entity(t, NO_TRANSPARENCY, RENDERTYPE_ENTITY_CUTOUT_SHADER, NO_CULL, COLOR_DEPTH_WRITE, LIGHTMAP));
    }

    public static RenderType entityTranslucent(ResourceLocation texture) {
        return textured("entity_translucent", texture,
                t -> entity(t, TRANSLUCENT_TRANSPARENCY, RENDERTYPE_ENTITY_TRANSLUCENT_SHADER, NO_CULL, COLOR_DEPTH_WRITE, LIGHTMAP));
    }

    public static RenderType entityTranslucentCull(ResourceLocation texture) {
        return textured("entity_translucent_cull", texture,
                t -> entity(t, TRANSLUCENT_TRANSPARENCY, RENDERTYPE_ENTITY_TRANSLUCENT_CULL_SHADER, CULL, COLOR_DEPTH_WRITE, LIGHTMAP));
    }

    public static RenderType entityTranslucentEmissive(ResourceLocation texture) {
        return textured("entity_translucent_emissive", texture,
                t -> entity(t, TRANSLUCENT_TRANSPARENCY, RENDERTYPE_ENTITY_TRANSLUCENT_EMISSIVE_SHADER, CULL, COLOR_WRITE, NO_LIGHTMAP));
    }

    public static RenderType eyes(ResourceLocation texture) {
        return textured("eyes", texture,
                t -> entity(t, ADDITIVE_TRANSPARENCY, RENDERTYPE_EYES_SHADER, CULL, COLOR_WRITE, NO_LIGHTMAP));
    }

    /**
     * Text uses the entity vertex format with an overlay here, where the game uses a format with
     * lightmap coordinates and no overlay.
     */
    public static RenderType text(ResourceLocation texture) {
        return textured("text", texture,
                t -> entity(t, TRANSLUCENT_TRANSPARENCY, RENDERTYPE_TEXT_SHADER, CULL, COLOR_DEPTH_WRITE, LIGHTMAP));
    }

    /**
     * Crumbling here uses the entity vertex format and affects crumbling; the game builds it on
     * the block format, marks it as not affecting crumbling and sorts it on upload.
     */
    public static RenderType crumbling(ResourceLocation texture) {
        return textured("crumbling", texture, t -> CompositeState.builder().setShaderState(RENDERTYPE_SOLID_SHADER)
                .setTextureState(new TextureStateShard(t, false, false)).setTransparencyState(TRANSLUCENT_TRANSPARENCY)
                .setWriteMaskState(COLOR_WRITE).createCompositeState(false));
    }

    /**
     * The game also lists a tripwire layer, which this stub lacks.
     */
    public static List<RenderType> chunkBufferLayers() {
        return ImmutableList.of(solid(), cutoutMipped(), cutout(), translucent());
    }

    public VertexFormat format() {
        return format;
    }

    public VertexFormat.Mode mode() {
        return mode;
    }

    public int bufferSize() {
        return bufferSize;
    }

    public boolean affectsCrumbling() {
        return affectsCrumbling;
    }

    public boolean sortOnUpload() {
        return sortOnUpload;
    }

    public boolean canConsolidateConsecutiveGeometry() {
        return !mode.equals(VertexFormat.Mode.LINES);
    }

    public boolean isOutline() {
        return false;
    }

    public static final class CompositeRenderType extends RenderType {
        private final CompositeState state;

        CompositeRenderType(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize,
                boolean affectsCrumbling, boolean sortOnUpload, CompositeState state) {
            super(name, format, mode, bufferSize, affectsCrumbling, sortOnUpload,
                    () -> state.states.forEach(RenderStateShard::setupRenderState),
                    () -> state.states.forEach(RenderStateShard::clearRenderState));
            this.state = state;
        }

        public CompositeState state() {
            return state;
        }

        /**
         * This stub returns true for every state built with createCompositeState(true); in the
         * game only dedicated outline types return true, while such states merely affect outlines.
         */
        @Override
        public boolean isOutline() {
            return state.outline;
        }

        @Override
        public String toString() {
            return "RenderType[" + name + ":" + state + "]";
        }
    }

    public static final class CompositeState {
        final List<RenderStateShard> states;
        final boolean outline;

        CompositeState(List<RenderStateShard> states, boolean outline) {
            this.states = states;
            this.outline = outline;
        }

        public static CompositeStateBuilder builder() {
            return new CompositeStateBuilder();
        }

        @Override
        public String toString() {
            return states.toString();
        }

        public static class CompositeStateBuilder {
            private EmptyTextureStateShard textureState = NO_TEXTURE;
            private ShaderStateShard shaderState = NO_SHADER;
            private TransparencyStateShard transparencyState = NO_TRANSPARENCY;
            private DepthTestStateShard depthTestState = LEQUAL_DEPTH_TEST;
            private CullStateShard cullState = CULL;
            private LightmapStateShard lightmapState = NO_LIGHTMAP;
            private OverlayStateShard overlayState = NO_OVERLAY;
            private LayeringStateShard layeringState = NO_LAYERING;
            private OutputStateShard outputState = MAIN_TARGET;
            private WriteMaskStateShard writeMaskState = COLOR_DEPTH_WRITE;
            private LineStateShard lineState = DEFAULT_LINE;

            CompositeStateBuilder() {
            }

            public CompositeStateBuilder setTextureState(EmptyTextureStateShard state) {
                textureState = state;
                return this;
            }

            public CompositeStateBuilder setShaderState(ShaderStateShard state) {
                shaderState = state;
                return this;
            }

            public CompositeStateBuilder setTransparencyState(TransparencyStateShard state) {
                transparencyState = state;
                return this;
            }

            public CompositeStateBuilder setDepthTestState(DepthTestStateShard state) {
                depthTestState = state;
                return this;
            }

            public CompositeStateBuilder setCullState(CullStateShard state) {
                cullState = state;
                return this;
            }

            public CompositeStateBuilder setLightmapState(LightmapStateShard state) {
                lightmapState = state;
                return this;
            }

            public CompositeStateBuilder setOverlayState(OverlayStateShard state) {
                overlayState = state;
                return this;
            }

            public CompositeStateBuilder setLayeringState(LayeringStateShard state) {
                layeringState = state;
                return this;
            }

            public CompositeStateBuilder setOutputState(OutputStateShard state) {
                outputState = state;
                return this;
            }

            public CompositeStateBuilder setWriteMaskState(WriteMaskStateShard state) {
                writeMaskState = state;
                return this;
            }

            public CompositeStateBuilder setLineState(LineStateShard state) {
                lineState = state;
                return this;
            }

            public CompositeState createCompositeState(boolean outline) {
                return new CompositeState(List.of(textureState, shaderState, transparencyState, depthTestState,
                        cullState, lightmapState, overlayState, layeringState, outputState, writeMaskState, lineState),
                        outline);
            }
        }
    }
}

// Part of the stand-in for the game.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.systems.RenderSystem;
import java.util.Optional;
import java.util.function.Supplier;
import net.minecraft.resources.ResourceLocation;

public abstract class RenderStateShard {
    protected final String name;
    private final Runnable setupState;
    private final Runnable clearState;

    protected static final TransparencyStateShard NO_TRANSPARENCY =
            new TransparencyStateShard("no_transparency", RenderSystem::disableBlend, () -> {
            });
    /**
     * Additive, lightning and translucent transparency here only toggle blending; the game also
     * sets a blend function for each.
     */
    protected static final TransparencyStateShard ADDITIVE_TRANSPARENCY =
            new TransparencyStateShard("additive_transparency", RenderSystem::enableBlend, RenderSystem::disableBlend);
    protected static final TransparencyStateShard LIGHTNING_TRANSPARENCY =
            new TransparencyStateShard("lightning_transparency", RenderSystem::enableBlend, RenderSystem::disableBlend);
    protected static final TransparencyStateShard TRANSLUCENT_TRANSPARENCY =
            new TransparencyStateShard("translucent_transparency", RenderSystem::enableBlend, RenderSystem::disableBlend);
    protected static final ShaderStateShard NO_SHADER = new ShaderStateShard();
    protected static final ShaderStateShard POSITION_COLOR_SHADER = new ShaderStateShard(() -> GameRenderer.getPositionColorShader());
    protected static final ShaderStateShard POSITION_TEX_SHADER = new ShaderStateShard(() -> GameRenderer.getPositionTexShader());
    /**
     * These rendertype shader suppliers give null, where the game's give its loaded shaders, so
     * their setup sets no shader.
     */
    protected static final ShaderStateShard RENDERTYPE_SOLID_SHADER = new ShaderStateShard(() -> null);
    protected static final ShaderStateShard RENDERTYPE_TRANSLUCENT_SHADER = new ShaderStateShard(() -> null);
    protected static final ShaderStateShard RENDERTYPE_ENTITY_SOLID_SHADER = new ShaderStateShard(() -> null);
    protected static final ShaderStateShard RENDERTYPE_ENTITY_CUTOUT_SHADER = new ShaderStateShard(() -> null);
    protected static final ShaderStateShard RENDERTYPE_ENTITY_TRANSLUCENT_SHADER = new ShaderStateShard(() -> null);
    protected static final ShaderStateShard RENDERTYPE_ENTITY_TRANSLUCENT_CULL_SHADER = new ShaderStateShard(() -> null);
    protected static final ShaderStateShard RENDERTYPE_ENTITY_TRANSLUCENT_EMISSIVE_SHADER = new ShaderStateShard(() -> null);
    protected static final ShaderStateShard RENDERTYPE_EYES_SHADER = new ShaderStateShard(() -> null);
    protected static final ShaderStateShard RENDERTYPE_LINES_SHADER = new ShaderStateShard(() -> null);
    protected static final ShaderStateShard RENDERTYPE_TEXT_SHADER = new ShaderStateShard(() -> null);
    protected static final EmptyTextureStateShard NO_TEXTURE = new EmptyTextureStateShard();
    /**
     * Lightmap and overlay shards run nothing here; in the game, enabled ones turn the lightmap or
     * overlay texture on and off.
     */
    protected static final LightmapStateShard LIGHTMAP = new LightmapStateShard(true);
    protected static final LightmapStateShard NO_LIGHTMAP = new LightmapStateShard(false);
    protected static final OverlayStateShard OVERLAY = new OverlayStateShard(true);
    protected static final OverlayStateShard NO_OVERLAY = new OverlayStateShard(false);
    protected static final CullStateShard CULL = new CullStateShard(true);
    protected static final CullStateShard NO_CULL = new CullStateShard(false);
    protected static final DepthTestStateShard NO_DEPTH_TEST = new DepthTestStateShard("always", 519);
    protected static final DepthTestStateShard EQUAL_DEPTH_TEST = new DepthTestStateShard("==", 514);
    protected static final DepthTestStateShard LEQUAL_DEPTH_TEST = new DepthTestStateShard("<=", 515);
    protected static final WriteMaskStateShard COLOR_DEPTH_WRITE = new WriteMaskStateShard(true, true);
    protected static final WriteMaskStateShard COLOR_WRITE = new WriteMaskStateShard(true, false);
    protected static final WriteMaskStateShard DEPTH_WRITE = new WriteMaskStateShard(false, true);
    protected static final LayeringStateShard NO_LAYERING = new LayeringStateShard("no_layering", () -> {
    }, () -> {
    });
    /**
     * This shard does nothing here; the game's view offset layering changes the model-view matrix
     * while the draw runs.
     */
    protected static final LayeringStateShard VIEW_OFFSET_Z_LAYERING = new LayeringStateShard("view_offset_z_layering", () -> {
    }, () -> {
    });
    protected static final OutputStateShard MAIN_TARGET = new OutputStateShard("main_target", () -> {
    }, () -> {
    });
    /**
     * These shards do nothing here; in the game, this target and the item entity target can bind
     * their own framebuffers.
     */
    protected static final OutputStateShard TRANSLUCENT_TARGET = new OutputStateShard("translucent_target", () -> {
    }, () -> {
    });
    protected static final OutputStateShard ITEM_ENTITY_TARGET = new OutputStateShard("item_entity_target", () -> {
    }, () -> {
    });
    /**
     * Line shards never set a line width here; the game applies the width in setup and resets it
     * on clear.
     */
    protected static final LineStateShard DEFAULT_LINE = new LineStateShard(Optional.of(1.0));

    public RenderStateShard(String name, Runnable setupState, Runnable clearState) {
        this.name = name;
        this.setupState = setupState;
        this.clearState = clearState;
    }

    public void setupRenderState() {
        setupState.run();
    }

    public void clearRenderState() {
        clearState.run();
    }

    @Override
    public String toString() {
        return name;
    }

    protected static class BooleanStateShard extends RenderStateShard {
        private final boolean enabled;

        public BooleanStateShard(String name, Runnable setupState, Runnable clearState, boolean enabled) {
            super(name, setupState, clearState);
            this.enabled = enabled;
        }

        public boolean enabled() {
            return enabled;
        }

        @Override
        public String toString() {
            return name + "[" + enabled + "]";
        }
    }

    public static class TransparencyStateShard extends RenderStateShard {
        public TransparencyStateShard(String name, Runnable setupState, Runnable clearState) {
            super(name, setupState, clearState);
        }
    }

    public static class ShaderStateShard extends RenderStateShard {
        private final Optional<Supplier<ShaderInstance>> shader;

        public ShaderStateShard(Supplier<ShaderInstance> shader) {
            super("shader", () -> RenderSystem.setShader(shader), () -> {
            });
            this.shader = Optional.of(shader);
        }

        public ShaderStateShard() {
            super("shader", () -> RenderSystem.setShader(() -> null), () -> {
            });
            this.shader = Optional.empty();
        }

        public Optional<Supplier<ShaderInstance>> shader() {
            return shader;
        }
    }

    public static class EmptyTextureStateShard extends RenderStateShard {
        public EmptyTextureStateShard(Runnable setupState, Runnable clearState) {
            super("texture", setupState, clearState);
        }

        EmptyTextureStateShard() {
            super("texture", () -> {
            }, () -> {
            });
        }

        protected Optional<ResourceLocation> cutoutTexture() {
            return Optional.empty();
        }
    }

    public static class TextureStateShard extends EmptyTextureStateShard {
        private final Optional<ResourceLocation> texture;
        private final boolean blur;
        private final boolean mipmap;

        public TextureStateShard(ResourceLocation texture, boolean blur, boolean mipmap) {
            // Setup only assigns the location to sampler 0; the game also loads the texture and
            // applies the blur and mipmap filters.
            super(() -> RenderSystem.setShaderTexture(0, texture), () -> {
            });
            this.texture = Optional.of(texture);
            this.blur = blur;
            this.mipmap = mipmap;
        }

        @Override
        protected Optional<ResourceLocation> cutoutTexture() {
            return texture;
        }

        public boolean blur() {
            return blur;
        }

        public boolean mipmap() {
            return mipmap;
        }

        @Override
        public String toString() {
            return name + "[" + texture + "(blur=" + blur + ", mipmap=" + mipmap + ")]";
        }
    }

    public static class LightmapStateShard extends BooleanStateShard {
        public LightmapStateShard(boolean enabled) {
            super("lightmap", () -> {
            }, () -> {
            }, enabled);
        }
    }

    public static class OverlayStateShard extends BooleanStateShard {
        public OverlayStateShard(boolean enabled) {
            super("overlay", () -> {
            }, () -> {
            }, enabled);
        }
    }

    public static class CullStateShard extends BooleanStateShard {
        public CullStateShard(boolean enabled) {
            super("cull", enabled ? () -> {
            } : RenderSystem::disableCull, enabled ? () -> {
            } : RenderSystem::enableCull, enabled);
        }
    }

    public static class DepthTestStateShard extends RenderStateShard {
        /**
         * The name argument is ignored here; the game keeps it for toString and also enables the
         * depth test on setup and disables it on clear, except with NO_DEPTH_TEST's function.
         */
        public DepthTestStateShard(String name, int function) {
            super("depth_test", () -> RenderSystem.depthFunc(function), () -> RenderSystem.depthFunc(515));
        }
    }

    public static class WriteMaskStateShard extends RenderStateShard {
        private final boolean writeColor;
        private final boolean writeDepth;

        public WriteMaskStateShard(boolean writeColor, boolean writeDepth) {
            super("write_mask_state", () -> {
                if (!writeDepth) RenderSystem.depthMask(false);
                if (!writeColor) RenderSystem.colorMask(false, false, false, false);
            }, () -> {
                if (!writeDepth) RenderSystem.depthMask(true);
                if (!writeColor) RenderSystem.colorMask(true, true, true, true);
            });
            this.writeColor = writeColor;
            this.writeDepth = writeDepth;
        }

        public boolean writeColor() {
            return writeColor;
        }

        public boolean writeDepth() {
            return writeDepth;
        }
    }

    public static class LayeringStateShard extends RenderStateShard {
        public LayeringStateShard(String name, Runnable setupState, Runnable clearState) {
            super(name, setupState, clearState);
        }
    }

    public static class OutputStateShard extends RenderStateShard {
        public OutputStateShard(String name, Runnable setupState, Runnable clearState) {
            super(name, setupState, clearState);
        }
    }

    public static class LineStateShard extends RenderStateShard {
        private final Optional<Double> width;

        public LineStateShard(Optional<Double> width) {
            super("line_width", () -> {
            }, () -> {
            });
            this.width = width;
        }

        public Optional<Double> width() {
            return width;
        }
    }
}

package io.github.branelia.lantea.client.jumper;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.logging.LogUtils;

import io.github.branelia.lantea.integration.iris.ShaderPacks;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.InventoryMenu;
import net.neoforged.neoforge.client.event.RegisterShadersEvent;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.slf4j.Logger;

/**
 * The jumper's parts, built once into vertex buffers and drawn with the light directions turned
 * to match each part's pose.
 *
 * Without a shader pack the parts are drawn with Lantea's own part shader. With a pack running
 * they are drawn through the vanilla entity cutout type, with buffers built separately for
 * mirrored and unmirrored poses. Whatever cannot be loaded, set up or drawn is left to be drawn
 * as before.
 */
final class JumperMeshes {
    private static final Logger LOGGER = LogUtils.getLogger();
    /** Per-vertex brightness of one; the shading is left to the shader's lights. */
    private static final float[] UNSHADED = {1.0F, 1.0F, 1.0F, 1.0F};
    /** How many packed light values keep their built parts before the least recently used are dropped. */
    private static final int LIGHTS_KEPT = 8;

    private static final Field LIGHTS = lights();
    /** Built parts by packed light, least recently used first. */
    private static final LinkedHashMap<Integer, Map<ResourceLocation, Mesh>> KEPT = new LinkedHashMap<>(16, 0.75F, true);
    /** The same, built for drawing with a shader pack, keyed by part and mirroring. */
    private static final LinkedHashMap<Integer, Map<PackPart, Mesh>> KEPT_IN_PACK = new LinkedHashMap<>(16, 0.75F, true);
    /** The vanilla render type the parts are drawn with while a shader pack is in use. */
    private static final RenderType IN_PACK = RenderType.entityCutoutNoCull(InventoryMenu.BLOCK_ATLAS);

    private static ShaderInstance shader;

    /** A part's quads and the buffer built from them. */
    private record Mesh(List<BakedQuad> from, VertexBuffer buffer) {
    }

    /** What a kept part is for: the part itself, and the mirroring its faces were built with. */
    private record PackPart(ResourceLocation part, boolean mirrored) {

    }

    private static Vector3f light0;
    private static Vector3f light1;
    private static boolean inPack;

    /** Set once drawing with the shader pack failed, after which nothing is drawn that way - one warning, not sixty. */
    private static boolean packRefused;

    private JumperMeshes() {
    }

    static void registerShaders(RegisterShadersEvent event) {
        // Cleared first so a reload whose shader fails to load leaves usable() false instead of
        // keeping the old shader.
        shader = null;
        try {
            event.registerShader(new ShaderInstance(event.getResourceProvider(),
                    ResourceLocation.fromNamespaceAndPath("lantea", "jumper_part"), DefaultVertexFormat.NEW_ENTITY),
                    loaded -> shader = loaded);
        } catch (IOException | RuntimeException failure) {
            LOGGER.warn("Lantea could not load the jumper's part shader; jumpers are drawn as before", failure);
        }
    }

    /** Whether the parts can be drawn here: with a shader pack unless drawing with it failed before,
     * otherwise when the part shader and the game's light directions are there and the projection
     * is a perspective one. */
    static boolean usable() {
        if (ShaderPacks.inUse()) {
            return !packRefused;
        }
        return shader != null && LIGHTS != null
                && RenderSystem.getProjectionMatrix().m33() == 0.0F;
    }

    /** Whether the current drawing is done for a shader pack. */
    static boolean inPack() {
        return inPack;
    }

    /** Sets up drawing, dropping the buffers kept for the other way and saving the current light
     * directions; returns false when nothing could be set up. */
    static boolean begin() {
        if (ShaderPacks.inUse()) {
            // Emptying the other path's store closes its buffers, so switching a shader pack on or
            // off never keeps buffers for both ways.
            letGo(KEPT, 0);

            Vector3f[] lights = LIGHTS == null ? null : current();
            light0 = lights == null ? null : lights[0];
            light1 = lights == null ? null : lights[1];

            IN_PACK.setupRenderState();
            // Setting up the render type binds its shader; null means the pack supplied none.
            if (RenderSystem.getShader() == null) {
                // No shader is bound; leave the parts to be drawn as before.
                IN_PACK.clearRenderState();
                return false;
            }
            // Stays true from a successful begin until end, and decides which path draw and end
            // take.
            inPack = true;
            return true;
        }

        letGo(KEPT_IN_PACK, 0);

        Vector3f[] lights = current();
        if (lights == null || lights[0] == null || lights[1] == null) {
            return false;
        }
        light0 = lights[0];
        light1 = lights[1];

        PartType.LIT.setupRenderState();
        return true;
    }

    /**
     * Draws a part with Lantea's shader or, while a shader pack is in use, through the pack.
     */
    static void draw(ResourceLocation part, List<BakedQuad> quads, PoseStack.Pose pose, int light) {
        if (inPack) {
            drawInPack(part, quads, pose, light);
            return;
        }

        VertexBuffer buffer = mesh(part, quads, light);
        if (buffer == null) {
            return;
        }

        // Turn the light directions into the part's own space with the normal matrix's inverse.
        Matrix3f back = new Matrix3f(pose.normal()).transpose();
        RenderSystem.setShaderLights(back.transform(new Vector3f(light0)).normalize(), back.transform(new Vector3f(light1)).normalize());

        ShaderInstance drawing = RenderSystem.getShader();
        drawing.safeGetUniform("PartMat").set(pose.pose());

        buffer.bind();
        // The part's pose is applied on top of the current model-view matrix, since the buffer
        // holds the part in its own space.
        buffer.drawWithShader(new Matrix4f(RenderSystem.getModelViewMatrix()).mul(pose.pose()), RenderSystem.getProjectionMatrix(), drawing);
    }

    static void end() {
        VertexBuffer.unbind();
        if (inPack) {
            // Put back the light directions saved in begin, if there were any.
            if (light0 != null && light1 != null) {
                RenderSystem.setShaderLights(light0, light1);
            }
            IN_PACK.clearRenderState();
            inPack = false;
        } else {
            // Both directions are set here, because begin returned false without them.
            RenderSystem.setShaderLights(light0, light1);
            PartType.LIT.clearRenderState();
        }
        light0 = null;
        light1 = null;
    }

    /** Draws a part's buffer through the shader pack, using the buffer built for the pose's mirroring. */
    private static void drawInPack(ResourceLocation part, List<BakedQuad> quads, PoseStack.Pose pose, int light) {
        if (packRefused) {
            return;
        }

        try {
            // A buffer is built for one handedness; a mirrored pose gets its own.
            boolean mirrored = pose.pose().determinant() < 0.0F;

            VertexBuffer buffer = meshInPack(new PackPart(part, mirrored), quads, light);
            if (buffer == null) {
                return;
            }

            Matrix4f placed = new Matrix4f(pose.pose());
            Matrix3f turned = new Matrix3f(pose.normal());
            if (mirrored) {
                // Mirrored buffers are built with an x-flip; the pose gets the same flip.
                placed.scale(-1.0F, 1.0F, 1.0F);
                turned.scale(-1.0F, 1.0F, 1.0F);
            }

            // Turn the light directions into the part's own space.
            if (light0 != null && light1 != null) {
                // Any uniform scale the transpose carries is removed by the normalize that
                // follows, since only the direction is kept.
                Matrix3f back = turned.transpose();
                RenderSystem.setShaderLights(back.transform(new Vector3f(light0)).normalize(),
                        back.transform(new Vector3f(light1)).normalize());
            }

            buffer.bind();
            buffer.drawWithShader(new Matrix4f(RenderSystem.getModelViewMatrix()).mul(placed),
                    RenderSystem.getProjectionMatrix(), RenderSystem.getShader());
        } catch (RuntimeException failure) {
            // This flag is never cleared here, so one failure stops drawing through the pack for
            // the rest of the session.
            packRefused = true;
            LOGGER.warn("Lantea could not draw the jumper's kept parts with the shader pack; drawn as before", failure);
        }
    }

    /** Returns the part's buffer at the given light, rebuilding it when the quads changed; null when
     * there are no quads. */
    private static VertexBuffer meshInPack(PackPart part, List<BakedQuad> quads, int light) {
        Map<PackPart, Mesh> parts = KEPT_IN_PACK.get(light);
        if (parts == null) {
            parts = new HashMap<>();
            KEPT_IN_PACK.put(light, parts);
            // Trimming after the put means the light just added is the most recent and is never
            // the one dropped; the ninth distinct light closes the oldest light's buffers.
            letGo(KEPT_IN_PACK, LIGHTS_KEPT);
        }

        Mesh kept = parts.get(part);
        // The quads are compared by identity: the same list instance means unchanged, while an
        // equal but new list rebuilds the buffer.
        if (kept != null && kept.from() == quads) {
            return kept.buffer();
        }
        if (kept != null) {
            kept.buffer().close(); // the part's quads changed: this buffer was built from the old ones
        }
        // With no quads there is nothing to build, so the entry is dropped rather than kept with a
        // closed buffer.
        if (quads.isEmpty()) {
            parts.remove(part);
            return null;
        }

        VertexBuffer buffer = build(quads, light, part.mirrored());
        parts.put(part, new Mesh(quads, buffer));
        return buffer;
    }

    private static VertexBuffer mesh(ResourceLocation part, List<BakedQuad> quads, int light) {
        Map<ResourceLocation, Mesh> parts = KEPT.get(light);
        if (parts == null) {
            parts = new HashMap<>();
            KEPT.put(light, parts);
            letGo(KEPT, LIGHTS_KEPT);
        }

        Mesh kept = parts.get(part);
        if (kept != null && kept.from() == quads) {
            return kept.buffer();
        }
        if (kept != null) {
            kept.buffer().close(); // the part's quads changed: this buffer was built from the old ones
        }
        // With no quads there is nothing to build, so the entry is dropped rather than kept with a
        // closed buffer.
        if (quads.isEmpty()) {
            parts.remove(part);
            return null;
        }

        VertexBuffer buffer = build(quads, light, false);
        parts.put(part, new Mesh(quads, buffer));
        return buffer;
    }

    /** Builds a static vertex buffer from the quads at the given light, mirrored on x if asked. */
    private static VertexBuffer build(List<BakedQuad> quads, int light, boolean mirrored) {
        // The packed light is baked into every corner, which is why buffers are kept per light
        // value rather than shared.
        int[] lights = {light, light, light, light};
        PoseStack.Pose own = new PoseStack().last();
        if (mirrored) {
            // Mirror the space the faces are built in, positions and normals alike.
            own.pose().scale(-1.0F, 1.0F, 1.0F);
            own.normal().scale(-1.0F, 1.0F, 1.0F);
        }

        VertexBuffer buffer = new VertexBuffer(VertexBuffer.Usage.STATIC);
        // The starting capacity is four vertices per quad; for example, 10 quads at 36 bytes per
        // vertex reserve 1440 bytes.
        try (ByteBufferBuilder bytes = new ByteBufferBuilder(quads.size() * 4 * DefaultVertexFormat.NEW_ENTITY.getVertexSize())) {
            BufferBuilder builder = new BufferBuilder(bytes, VertexFormat.Mode.QUADS, DefaultVertexFormat.NEW_ENTITY);
            for (BakedQuad quad : quads) {
                builder.putBulkData(own, quad, UNSHADED, 1.0F, 1.0F, 1.0F, 1.0F, lights, OverlayTexture.NO_OVERLAY, true);
            }
            MeshData data = builder.buildOrThrow();

            buffer.bind();
            buffer.upload(data);
        }
        // Leaves no buffer bound once the upload is done.
        VertexBuffer.unbind();

        return buffer;
    }

    /** Closes and drops the buffers of the least recently used lights until at most {@code keep} remain. */
    private static <K> void letGo(LinkedHashMap<Integer, Map<K, Mesh>> kept, int keep) {
        Iterator<Map<K, Mesh>> lights = kept.values().iterator();
        while (kept.size() > keep && lights.hasNext()) {
            // Every buffer of the light is closed before the entry is removed, releasing its GPU
            // memory.
            lights.next().values().forEach(mesh -> mesh.buffer().close());
            lights.remove();
        }
    }

    private static Vector3f[] current() {
        try {
            // The field is static, so no instance is passed.
            return (Vector3f[]) LIGHTS.get(null);
        } catch (ReflectiveOperationException | RuntimeException failure) {
            return null;
        }
    }

    private static Field lights() {
        try {
            Field field = RenderSystem.class.getDeclaredField("shaderLightDirections");
            field.setAccessible(true);
            return field;
        } catch (ReflectiveOperationException | RuntimeException failure) {
            LOGGER.warn("Lantea could not read the game's light directions; jumpers are drawn as before", failure);
            return null;
        }
    }

    /** Extends RenderType to reach its protected factory and shards; the shader is looked up when the type is set up. */
    private static final class PartType extends RenderType {
        /**
         * The shader is read through a supplier at setup, so a shader replaced on reload is picked
         * up without rebuilding this type.
         */
        static final RenderType LIT = create("lantea_jumper_part", DefaultVertexFormat.NEW_ENTITY,
                VertexFormat.Mode.QUADS, 256, true, false,
                CompositeState.builder()
                        .setShaderState(new RenderStateShard.ShaderStateShard(() -> shader))
                        .setTextureState(new RenderStateShard.TextureStateShard(InventoryMenu.BLOCK_ATLAS, false, false))
                        .setTransparencyState(NO_TRANSPARENCY)
                        .setCullState(NO_CULL)
                        .setLightmapState(LIGHTMAP)
                        .setOverlayState(OVERLAY)
                        .createCompositeState(true));

        private PartType(String name, VertexFormat format, VertexFormat.Mode mode, int size,
                         boolean crumbling, boolean sort, Runnable setup, Runnable clear) {
            super(name, format, mode, size, crumbling, sort, setup, clear);
        }
    }
}

package io.github.branelia.lantea.client.dematerializer;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.blaze3d.vertex.VertexSorting;
import com.mojang.logging.LogUtils;

import io.github.branelia.lantea.dematerializer.BeamShown;
import io.github.branelia.lantea.integration.iris.ShaderPacks;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.FogRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterShadersEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4fStack;

/**
 * Draws beams after the whole level. At AFTER_BLOCK_ENTITIES the main target's
 * depth (blocks and entities, before translucents) is copied aside; at
 * AFTER_LEVEL the current depth is saved, the earlier copy is put back, the
 * queued beams, darts and taken beams are drawn against it, and the saved depth
 * is restored.
 *
 * <p>Under a shader pack the first-person hand's depth is first written back
 * into the restored buffer by a depth-only pass, so beams do not show over it.
 */
@EventBusSubscriber(modid = "lantea", value = Dist.CLIENT)
public final class BeamPass {

    /** GL_FRAMEBUFFER plus the draw framebuffer binding query. */
    private static final int GL_FRAMEBUFFER = 0x8D40;
    private static final int GL_DRAW_FRAMEBUFFER_BINDING = 0x8CA6;

    /** GL_ALWAYS and GL_LEQUAL, the hand pass's depth test and the one restored after it. */
    private static final int GL_ALWAYS = 0x207;
    private static final int GL_LEQUAL = 0x203;

    /** The hand depth shader's HandLimit uniform. */
    private static final float HAND_LIMIT = 0.5625f;

    /** The hand depth-only shader, or null when it failed to load. */
    private static ShaderInstance handDepth;

    /** The beams queued for this frame. */
    private static final List<BeamShown> QUEUED = new ArrayList<>();

    /* Two depth snapshots of the main target, sized to it, allocated once and reused. */
    private static TextureTarget beforeTranslucent;
    private static TextureTarget whileDrawn;
    /** Whether this frame's opaque depth was kept in its snapshot to draw against. */
    private static boolean keptThisFrame;
    /** Our own buffers, kept apart from the level's batch. */
    private static MultiBufferSource.BufferSource ownBuffers;

    private BeamPass() {
    }

    /**
     * Registers the hand depth shader. Failing to load it is only logged: the
     * beams still draw, only without the hand pass.
     */
    static void registerShaders(RegisterShadersEvent event) {
        // Cleared first so a failed reload leaves null instead of a shader from an earlier load;
        // handBack then skips its pass.
        handDepth = null;
        try {
            // handDepth is set only through this callback, so it stays null until the shader has
            // loaded.
            event.registerShader(
                new ShaderInstance(
                    event.getResourceProvider(),
                    ResourceLocation.fromNamespaceAndPath("lantea", "dematerializer_hand_depth"),
                    DefaultVertexFormat.POSITION
                ),
                loaded -> handDepth = loaded
            );
        } catch (IOException | RuntimeException failure) {
            // A broken shader json or glsl must not take the beams down with it.
            LogUtils.getLogger().warn(
                "The dematerializer's hand depth shader could not be loaded; under a shader pack "
                    + "a beam may show over the hand", failure
            );
        }
    }

    /** Queues a beam for this frame, once; a list grown past 64 is cleared first. */
    static void queue(BeamShown be) {
        // Only draw empties the queue, so this bounds it over frames where draw is not reached; a
        // 65th waiting beam clears the rest.
        if (QUEUED.size() > 64) {
            QUEUED.clear();
        }
        // Compared by identity, so a beam queued twice in a frame is drawn once.
        for (BeamShown seen : QUEUED) {
            if (seen == be) {
                return;
            }
        }
        QUEUED.add(be);
    }

    @SubscribeEvent
    public static void onRenderLevelStage(RenderLevelStageEvent event) {
        RenderLevelStageEvent.Stage stage = event.getStage();
        if (stage == RenderLevelStageEvent.Stage.AFTER_BLOCK_ENTITIES) {
            keepDepthBeforeTranslucent();
        } else if (stage == RenderLevelStageEvent.Stage.AFTER_LEVEL) {
            draw(event);
        }
    }

    private static boolean anyToDraw() {
        return !QUEUED.isEmpty() || DartBeamsClient.anyLit() || BeamLook.anyTaken();
    }

    /**
     * The opaque depth, kept apart. Translucents drawn after write their own
     * depth to the main target; the snapshot keeps the solid world for the
     * beams to test against.
     */
    private static void keepDepthBeforeTranslucent() {
        // Reset every frame so draw never tests against a snapshot left from an earlier frame.
        keptThisFrame = false;
        // With nothing to draw no copy is made, and draw returns because the flag stays false.
        if (!anyToDraw()) {
            return;
        }
        Minecraft minecraft = Minecraft.getInstance();
        RenderTarget main = minecraft.getMainRenderTarget();
        // Flush pending block entity and item batches so their depth is in the copy.
        minecraft.renderBuffers().bufferSource().endBatch();
        // Read before the copy, which rebinds, so it can be bound again after.
        int bound = GlStateManager._getInteger(GL_DRAW_FRAMEBUFFER_BINDING);
        beforeTranslucent = fitted(beforeTranslucent, main);
        beforeTranslucent.copyDepthFrom(main);
        // The copy changes the framebuffer binding; restore the one found before it.
        GlStateManager._glBindFramebuffer(GL_FRAMEBUFFER, bound);
        keptThisFrame = true;
    }

    private static void draw(RenderLevelStageEvent event) {
        // The queue is emptied on every AFTER_LEVEL, even when the frame returns below without
        // drawing.
        List<BeamShown> blocks = new ArrayList<>(QUEUED);
        QUEUED.clear();
        // Used up here, so the next frame needs a fresh copy at AFTER_BLOCK_ENTITIES.
        boolean kept = keptThisFrame;
        keptThisFrame = false;
        Minecraft minecraft = Minecraft.getInstance();
        if (!kept || minecraft.level == null) {
            return;
        }
        RenderTarget main = minecraft.getMainRenderTarget();
        if (beforeTranslucent.width != main.width || beforeTranslucent.height != main.height) {
            return; // The window was resized; the snapshot no longer fits.
        }
        boolean pack = ShaderPacks.inUse();
        int bound = GlStateManager._getInteger(GL_DRAW_FRAMEBUFFER_BINDING);
        // The current depth, held aside, then the opaque depth swapped in for
        // the beams alone, then back.
        whileDrawn = fitted(whileDrawn, main);
        whileDrawn.copyDepthFrom(main);
        main.copyDepthFrom(beforeTranslucent);
        GlStateManager._glBindFramebuffer(GL_FRAMEBUFFER, bound);
        // After the swap, because handBack reads whileDrawn, which holds the depth from before it.
        if (pack) {
            handBack(main);
        }

        Camera camera = event.getCamera();
        Vec3 eye = camera.getPosition();
        float partial = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        Matrix4fStack view = RenderSystem.getModelViewStack();
        view.pushMatrix();
        view.mul(event.getModelViewMatrix());
        RenderSystem.applyModelViewMatrix();
        // Paired with restoreProjectionMatrix after the flush; the model-view push is paired with
        // popMatrix the same way.
        RenderSystem.backupProjectionMatrix();
        RenderSystem.setProjectionMatrix(event.getProjectionMatrix(), VertexSorting.DISTANCE_TO_ORIGIN);
        // The world's terrain fog, applied to the beams too.
        boolean foggy = minecraft.level.effects().isFoggyAt(Mth.floor(eye.x), Mth.floor(eye.y))
            || minecraft.gui.getBossOverlay().shouldCreateWorldFog();
        // The fog distance is never below 32 blocks.
        FogRenderer.setupFog(camera, FogRenderer.FogMode.FOG_TERRAIN, Math.max(minecraft.gameRenderer.getRenderDistance(), 32.0f), foggy, partial);

        PoseStack pose = event.getPoseStack();
        if (!pack) {
            BeamWarp.draw(pose, eye, partial);
        }
        // Our own batch, so it neither inherits the level's nor flushes with it.
        MultiBufferSource.BufferSource buffers = own();
        for (BeamShown be : blocks) {
            // Skips beams that are gone or belong to another level than the one being drawn.
            if (be.beamGone() || be.beamLevel() != minecraft.level) {
                continue;
            }
            Vec3 corner = be.beamCorner(partial);
            pose.pushPose();
            // The pose is camera-relative, so the beam's corner is placed relative to the eye.
            pose.translate(corner.x - eye.x, corner.y - eye.y, corner.z - eye.z);
            BeamLook.beam(be, partial, pose, buffers);
            pose.popPose();
        }
        DartBeamsClient.drawAll(pose, eye, partial, buffers);
        BeamLook.drawTaken(pose, buffers, eye, (double) minecraft.level.getGameTime() + partial);
        // Flushed before the matrices are restored.
        buffers.endBatch();
        FogRenderer.setupNoFog();
        RenderSystem.restoreProjectionMatrix();
        view.popMatrix();
        RenderSystem.applyModelViewMatrix();

        // The held-aside depth back, as if the beams had never been tested against the snapshot.
        main.copyDepthFrom(whileDrawn);
        GlStateManager._glBindFramebuffer(GL_FRAMEBUFFER, bound);
    }

    /**
     * Writes the first-person hand's depth into the main target over the
     * restored snapshot with a depth-only full-screen pass, so the beams drawn
     * after are hidden behind the hand.
     */
    private static void handBack(RenderTarget main) {
        ShaderInstance shader = handDepth;
        if (shader == null) {
            return;
        }
        shader.safeGetUniform("ScreenSize").set(main.width, main.height);
        shader.safeGetUniform("HandLimit").set(HAND_LIMIT);
        RenderSystem.setShader(() -> shader);
        // The shader reads the depth saved before the swap.
        RenderSystem.setShaderTexture(0, whileDrawn.getDepthTextureId());
        // Only depth is written. GL_ALWAYS lets the shader's depth replace the snapshot's whether
        // or not it is nearer.
        RenderSystem.colorMask(false, false, false, false);
        RenderSystem.enableDepthTest();
        RenderSystem.depthFunc(GL_ALWAYS);
        RenderSystem.depthMask(true);
        RenderSystem.disableBlend();
        RenderSystem.disableCull();
        // Corners at -1 and 1 on both axes: one quad covering the whole screen.
        BufferBuilder quad = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION);
        quad.addVertex(-1f, -1f, 0f);
        quad.addVertex(1f, -1f, 0f);
        quad.addVertex(1f, 1f, 0f);
        quad.addVertex(-1f, 1f, 0f);
        MeshData mesh = quad.build();
        if (mesh != null) {
            BufferUploader.drawWithShader(mesh);
        }
        // Culling, LEQUAL and colour writes are restored. Blend stays disabled and the depth mask
        // stays on.
        RenderSystem.enableCull();
        RenderSystem.depthFunc(GL_LEQUAL);
        RenderSystem.colorMask(true, true, true, true);
    }

    private static MultiBufferSource.BufferSource own() {
        if (ownBuffers == null) {
            // Made on first use with a 0x40000 (262144) byte starting buffer and reused every
            // frame.
            ownBuffers = MultiBufferSource.immediate(new ByteBufferBuilder(0x40000));
        }
        return ownBuffers;
    }

    /** A snapshot sized to the main target, with a stencil when the main target has one. */
    private static TextureTarget fitted(TextureTarget target, RenderTarget main) {
        if (target == null) {
            target = new TextureTarget(main.width, main.height, true, Minecraft.ON_OSX);
        } else if (target.width != main.width || target.height != main.height) {
            target.resize(main.width, main.height, Minecraft.ON_OSX);
        }
        // Keeps the snapshot's depth attachment in step with the main target's for the copies both
        // ways.
        if (main.isStencilEnabled() && !target.isStencilEnabled()) {
            target.enableStencil();
        }
        return target;
    }
}

/*
 * Draws a full-screen tunnel backdrop by feeding a custom shader its uniforms and drawing one
 * quad. registerShaders loads the shader during shader registration and stores it in a static
 * field through the registration callback. draw does nothing until that field is set, and ready
 * reports whether it is. When a tunnel look is given, its values override the frame and switch on
 * the intergalactic uniforms. draw turns depth testing and depth writes off for the quad, then
 * turns them back on and disables blending afterwards.
 */
package io.github.branelia.lantea.client.render;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.logging.LogUtils;

import io.github.branelia.lantea.core.transit.IntergalacticTunnel;

import java.io.IOException;
import java.util.Objects;

import javax.annotation.Nullable;

import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.client.event.RegisterShadersEvent;

/**
 * The wormhole-tunnel backdrop: a full-screen pass drawing the tunnel atlas through its own shader.
 */
public final class TunnelShader {
    /**
     * requireNonNull makes an invalid path fail when the class loads rather than at first draw.
     */
    private static final ResourceLocation ATLAS =
            Objects.requireNonNull(ResourceLocation.tryBuild("lantea", "textures/effect/wormhole_tunnel.png"));

    @Nullable
    private static ShaderInstance shader;

    private TunnelShader() {
    }

    /** Loads the tunnel shader; if it fails to load, the shader stays null and {@link #ready()} reports false. */
    public static void registerShaders(RegisterShadersEvent event) {
        // Cleared first, so a reload that fails leaves ready() false instead of keeping an earlier
        // instance.
        shader = null;
        try {
            event.registerShader(
                    new ShaderInstance(event.getResourceProvider(),
                            Objects.requireNonNull(ResourceLocation.tryBuild("lantea", "wormhole_tunnel")),
                            DefaultVertexFormat.POSITION),
                    instance -> shader = instance);
        } catch (IOException | RuntimeException exception) {
            LogUtils.getLogger().warn("Lantea wormhole tunnel shader unavailable; travel shows a plain fade", exception);
        }
    }

    public static boolean ready() {
        return shader != null;
    }

    public static void draw(float frame, float flash, float fade, float seconds, float failsafe,
                            @Nullable IntergalacticTunnel.Look galaxy,
                            int width, int height) {
        // A single read into a local gives one null check and an effectively final value for the
        // lambda passed to setShader.
        ShaderInstance tunnel = shader;
        if (tunnel == null) {
            return;
        }
        // With a tunnel look, its own frame replaces the frame argument and its effect values are
        // set. Without one, only the Intergalactic flag is set, to 0.
        if (galaxy != null) {
            frame = galaxy.frame();
            tunnel.safeGetUniform("Intergalactic").set(1.0F);
            tunnel.safeGetUniform("Effects").set(galaxy.effects());
            tunnel.safeGetUniform("Gap").set(galaxy.gap());
            tunnel.safeGetUniform("Burst").set(galaxy.burst());
            tunnel.safeGetUniform("BurstTint").set(galaxy.tint()[0], galaxy.tint()[1], galaxy.tint()[2]);
            tunnel.safeGetUniform("Warp").set(galaxy.warp());
            // Only the fractional part of the zoom is passed on.
            tunnel.safeGetUniform("Zoom").set(galaxy.zoom() % 1.0F);
            tunnel.safeGetUniform("Swell").set(galaxy.swell());
        } else {
            tunnel.safeGetUniform("Intergalactic").set(0.0F);
        }
        tunnel.safeGetUniform("Frame").set(frame);
        tunnel.safeGetUniform("Flash").set(flash);
        tunnel.safeGetUniform("Failsafe").set(failsafe);
        tunnel.safeGetUniform("Fade").set(fade);
        tunnel.safeGetUniform("Time").set(seconds);
        tunnel.safeGetUniform("ScreenSize").set(width, height);
        RenderSystem.setShader(() -> tunnel);
        RenderSystem.setShaderTexture(0, ATLAS);
        // Depth is off so the backdrop is neither hidden by nor hides depth already drawn; both
        // settings are restored below.
        RenderSystem.disableDepthTest();
        RenderSystem.depthMask(false);
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        // The position-only format matches the format the shader was created with; the corners at
        // ±1 span the whole clip-space square.
        BufferBuilder builder = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION);
        builder.addVertex(-1.0F, -1.0F, 0.0F);
        builder.addVertex(1.0F, -1.0F, 0.0F);
        builder.addVertex(1.0F, 1.0F, 0.0F);
        builder.addVertex(-1.0F, 1.0F, 0.0F);
        BufferUploader.drawWithShader(builder.buildOrThrow());
        RenderSystem.depthMask(true);
        RenderSystem.enableDepthTest();
        // Blending is always left off here, whatever it was before the call.
        RenderSystem.disableBlend();
    }

    static ResourceLocation atlas() {
        return ATLAS;
    }
}

/*
 * Gives the Abydos dimension its fog and cloud settings, and draws its two moons on the client
 * after the sky stage, only while the loaded level's key is ABYDOS. For each moon the pose is
 * pushed, turned by the moon's tilt, a fixed -90 and an angle that advances with the level's day
 * fraction, and then a textured quad is drawn DISTANCE away. Blending and the depth mask are
 * changed before the loop and put back after it, so the rest of the frame keeps its usual state.
 */
package io.github.branelia.lantea.client.render;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.math.Axis;

import java.util.Objects;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.DimensionSpecialEffects;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;

/**
 * Abydos' sky on the client: the dimension effects deciding fog and clouds,
 * and the two moons drawn over the sky after it is rendered.
 */
@Mod.EventBusSubscriber(modid = "lantea", bus = Mod.EventBusSubscriber.Bus.FORGE,
        value = Dist.CLIENT)
public final class AbydosSky {

    /**
     * The same id names both the effects and the dimension key below.
     */
    public static final ResourceLocation EFFECTS = Objects.requireNonNull(
            ResourceLocation.m_214293_("lantea", "abydos"));

    private static final ResourceKey<Level> ABYDOS = ResourceKey.m_135785_(
            Registries.f_256858_, EFFECTS);

    /** A moon, and the arc it sails, as a tilt of the plane and a place along it. */
    private record Moon(ResourceLocation texture, float size, float cycles, float offset,
                        float tilt) {}

    /**
     * Each moon's angle is day × 360 × cycles + offset: at day 0.5, dja_net is at 246.6 + 140 =
     * 386.6 degrees and nuturo at 109.8 + 250 = 359.8 degrees.
     */
    private static final Moon[] MOONS = {
            new Moon(texture("dja_net"), 11.0F, 1.37F, 140.0F, 14.0F),
            new Moon(texture("nuturo"), 6.5F, 0.61F, 250.0F, -21.0F),
    };

    /** How far over the land they are drawn. */
    private static final float DISTANCE = 100.0F;

    private AbydosSky() {}

    private static ResourceLocation texture(String name) {
        return Objects.requireNonNull(
                ResourceLocation.m_214293_("lantea", "textures/environment/" + name + ".png"));
    }

    /** Abydos' face on the world. */
    public static final class Effects extends DimensionSpecialEffects {

        public Effects() {
            // Clouds at height 192 over a normal sky.
            super(192.0F, true, SkyType.NORMAL, false, false);
        }

        /** The fog darkens with the light, but never quite to black. */
        @Override
        public Vec3 m_5927_(Vec3 fogColor, float brightness) {
            // At brightness 0 the factors are 0.06, 0.06 and 0.09, leaving a faint blue tint; at
            // brightness 1 each factor is 1.0.
            return fogColor.m_82542_(brightness * 0.94F + 0.06F, brightness * 0.94F + 0.06F,
                    brightness * 0.91F + 0.09F);
        }

        @Override
        public boolean m_5781_(int x, int z) {
            // Returns false for every column.
            return false;
        }
    }

    @SubscribeEvent
    public static void onRenderLevelStage(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_SKY) return;
        var client = Minecraft.m_91087_();
        ClientLevel level = client.f_91073_;
        // There is no level while none is loaded, and moons are drawn only in the Abydos level.
        if (level == null || !level.m_46472_().equals(ABYDOS)) return;

        // Used below as a fraction of a full turn.
        float day = level.m_46942_(event.getPartialTick());
        PoseStack pose = event.getPoseStack();

        RenderSystem.enableBlend();
        // Source alpha with destination factor ONE adds the moon's colour onto the sky instead of
        // replacing it.
        RenderSystem.blendFuncSeparate(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE,
                GlStateManager.SourceFactor.ONE, GlStateManager.DestFactor.ZERO);
        // With depth writes off, the moons hide nothing drawn later; these settings are restored
        // after the loop.
        RenderSystem.depthMask(false);
        RenderSystem.setShader(GameRenderer::m_172817_);
        // A white shader colour leaves the texture colours unchanged.
        RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);

        for (Moon moon : MOONS) {
            // Pushed per moon so one moon's rotations don't carry over to the next.
            pose.m_85836_();
            pose.m_252781_(Axis.f_252403_.m_252977_(moon.tilt()));
            pose.m_252781_(Axis.f_252436_.m_252977_(-90.0F));
            pose.m_252781_(Axis.f_252529_.m_252977_(
                    day * 360.0F * moon.cycles() + moon.offset()));
            draw(pose.m_85850_().m_252922_(), moon);
            pose.m_85849_();
        }

        RenderSystem.depthMask(true);
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableBlend();
    }

    /**
     * Emits one square of half-size s at y = -DISTANCE, so dja_net is 22 units across at 100 out,
     * with u running from 1 to 0 across x, which mirrors the texture, and then uploads and draws
     * it at once.
     */
    private static void draw(Matrix4f matrix, Moon moon) {
        float s = moon.size();
        RenderSystem.setShaderTexture(0, moon.texture());
        BufferBuilder buffer = Tesselator.m_85913_().m_85915_();
        buffer.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85817_);
        buffer.m_252986_(matrix, -s, -DISTANCE, s).m_7421_(1.0F, 1.0F).m_5752_();
        buffer.m_252986_(matrix, s, -DISTANCE, s).m_7421_(0.0F, 1.0F).m_5752_();
        buffer.m_252986_(matrix, s, -DISTANCE, -s).m_7421_(0.0F, 0.0F).m_5752_();
        buffer.m_252986_(matrix, -s, -DISTANCE, -s).m_7421_(1.0F, 0.0F).m_5752_();
        BufferUploader.m_231202_(buffer.m_231175_());
    }
}

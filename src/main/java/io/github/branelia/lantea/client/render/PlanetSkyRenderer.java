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

import io.github.branelia.lantea.client.NoxCityView;
import io.github.branelia.lantea.core.galaxy.PlanetSky;
import io.github.branelia.lantea.core.pxy887.LowSun;
import io.github.branelia.lantea.integration.iris.ShaderPacks;

import java.util.Objects;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.DimensionSpecialEffects;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.RegisterDimensionSpecialEffectsEvent;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Draws the skies of the mod's planets as described by {@link PlanetSky}: suns, moons,
 * galaxy bands and Pxy887's low sun, and registers each planet's dimension effects.
 */
public final class PlanetSkyRenderer {

    /** Distance of sky bodies from the camera. */
    private static final float DISTANCE = 100.0F;

    private PlanetSkyRenderer() {
    }

    /**
     * Each planet gets one Effects: only PRACLARUSH gets the golden tint and only PXY887 the
     * low-sun grading. An effects id that does not parse throws here and stops registration.
     */
    public static void registerEffects(final RegisterDimensionSpecialEffectsEvent event) {
        for (final PlanetSky sky : PlanetSky.ALL) {
            final boolean clouds = sky.clouds();
            final boolean golden = sky == PlanetSky.PRACLARUSH;
            final boolean lowSun = sky == PlanetSky.PXY887;
            event.register(
                    Objects.requireNonNull(ResourceLocation.tryParse(sky.effects())),
                    new Effects(clouds, golden, lowSun)
            );
        }
    }

    /**
     * Dimension effects shared by all planets: optional clouds, an optional golden
     * light tint, and the low-sun light grading.
     */
    public static final class Effects extends DimensionSpecialEffects {

        /** Per-channel shift added to the lightmap, scaled by sky light. */
        private static final float[] GOLDEN_SKY = {0.24F, 0.00F, -0.30F};

        /** How much the golden world's light is dimmed at full sky light. */
        private static final float DAYLIGHT_DIMMED = 0.38F;

        /** Cloud height that keeps clouds out of sight. */
        private static final float CLOUDS_UNDER_THE_WORLD = -10000.0F;

        /** Green and blue reduction of the light under the low sun. */
        private static final float LOW_SUN_GREEN = 0.05F;
        private static final float LOW_SUN_BLUE = 0.14F;

        private final boolean clouds;
        private final boolean golden;
        private final boolean lowSun;

        public Effects(final boolean clouds, final boolean golden, final boolean lowSun) {
            // Worlds without clouds put the cloud layer far below the world, besides skipping
            // clouds in renderClouds.
            super(clouds ? 192.0F : CLOUDS_UNDER_THE_WORLD, true, SkyType.NORMAL, false, false);
            this.clouds = clouds;
            this.golden = golden;
            this.lowSun = lowSun;
        }

        /** No vanilla sunrise band on the low-sun world unless a shader pack is in use. */
        @Override
        public float[] getSunriseColor(final float timeOfDay, final float partialTicks) {
            // A null sunrise colour leaves the sunrise band undrawn.
            return this.lowSun && !ShaderPacks.inUse()
                    ? null
                    : super.getSunriseColor(timeOfDay, partialTicks);
        }

        @Override
        public boolean renderClouds(
                final ClientLevel level,
                final int ticks,
                final float partialTick,
                final PoseStack poseStack,
                final double camX,
                final double camY,
                final double camZ,
                final Matrix4f modelViewMatrix,
                final Matrix4f projectionMatrix
        ) {
            // Returning true reports the clouds as handled, so vanilla skips them. Returning false
            // lets vanilla draw them at height 192.
            return !this.clouds;
        }

        /**
         * Tints the lightmap: the golden world gets a warm shift and dimming, the
         * low-sun world loses some green and blue when no shader pack is in use.
         */
        @Override
        public void adjustLightmapColors(
                final ClientLevel level,
                final float partialTicks,
                final float skyDarken,
                final float blockLightRedFlicker,
                final float skyLight,
                final int pixelX,
                final int pixelY,
                final Vector3f colors
        ) {
            if (this.golden) {
                // The shift is added before dimming, so it is dimmed too. At full sky light red
                // gains 0.24 and blue loses 0.30, then all channels are scaled by 0.62.
                colors.add(
                        GOLDEN_SKY[0] * skyLight,
                        GOLDEN_SKY[1] * skyLight,
                        GOLDEN_SKY[2] * skyLight
                );
                colors.mul(1.0F - DAYLIGHT_DIMMED * skyLight);
            }
            if (this.lowSun && !ShaderPacks.inUse()) {
                // At full sky light green is scaled by 0.95 and blue by 0.86; with no sky light
                // nothing changes.
                colors.mul(1.0F, 1.0F - LOW_SUN_GREEN * skyLight, 1.0F - LOW_SUN_BLUE * skyLight);
            }
        }

        /** Scales the fog with brightness, keeping a small floor so it never goes fully black. */
        @Override
        public Vec3 getBrightnessDependentFogColor(final Vec3 fog, final float brightness) {
            // Brightness 0 keeps 6% of red and green and 9% of blue; brightness 1 leaves the fog
            // colour unchanged.
            return fog.multiply(
                    brightness * 0.94F + 0.06F,
                    brightness * 0.94F + 0.06F,
                    brightness * 0.91F + 0.09F
            );
        }

        @Override
        public boolean isFoggyAt(final int x, final int z) {
            return false;
        }
    }

    /** The sky's model-view matrix, captured by {@link #beginSky}. */
    private static final Matrix4f SKY = new Matrix4f();

    /** Blank texture that replaces the vanilla sun or moon where this renderer draws its own. */
    private static final ResourceLocation NO_MOON =
            Objects.requireNonNull(ResourceLocation.tryParse("lantea:textures/environment/no_moon.png"));

    /** The texture vanilla's moon is drawn with: blank on worlds with their own sky. */
    public static ResourceLocation moonTexture(final ResourceLocation minecraft) {
        final ClientLevel level = Minecraft.getInstance().level;
        if (level == null) {
            return minecraft;
        }
        // The vanilla moon is hidden when the planet has its own sun or first moon. It is also
        // hidden on Pxy887 without a shader pack, where drawLowSky draws the moon.
        final boolean ownSky = PlanetSky.byEffects(level.dimensionType().effectsLocation().toString())
                .filter(sky -> sky.firstMoon().isPresent() || sky.sun().isPresent())
                .isPresent();
        return ownSky || lowSun(level) ? NO_MOON : minecraft;
    }

    /** Whether this is Pxy887 without a shader pack, so the low sky is drawn here. */
    private static boolean lowSun(final ClientLevel level) {
        return level.dimensionType().effectsLocation().toString().equals(PlanetSky.PXY887.effects())
                && !ShaderPacks.inUse();
    }

    /** The texture vanilla's sun is drawn with: blank on worlds with their own sun. */
    public static ResourceLocation sunTexture(final ResourceLocation minecraft) {
        final ClientLevel level = Minecraft.getInstance().level;
        if (level == null) {
            return minecraft;
        }
        // Only a planet sun hides vanilla's sun; a world with moons alone keeps it.
        final boolean ownSky = PlanetSky.byEffects(level.dimensionType().effectsLocation().toString())
                .flatMap(PlanetSky::sun)
                .isPresent();
        return ownSky || lowSun(level) ? NO_MOON : minecraft;
    }

    /**
     * Extra sky rotation for Pxy887 while a shader pack is in use.
     *
     * @return degrees, or 0 on other worlds or without a shader pack
     */
    public static float uprightSpin(final float partialTick) {
        final ClientLevel level = Minecraft.getInstance().level;
        return level != null
                && ShaderPacks.inUse()
                && level.dimensionType().effectsLocation().toString().equals(PlanetSky.PXY887.effects())
                ? (float) LowSun.uprightSpin(level.getTimeOfDay(partialTick), -65.0D)
                : 0.0F;
    }

    /** Captures the sky matrix for the later draws. */
    public static void beginSky(final Matrix4f frustum) {
        // The matrix is copied, so later changes to frustum do not reach SKY. This must run before
        // drawMoons each frame, which reads whatever was captured last.
        SKY.set(frustum);
    }

    /** Draws this world's sky bodies with the captured sky matrix. */
    public static void drawMoons(final float partialTick) {
        final ClientLevel level = Minecraft.getInstance().level;
        if (level == null) {
            return;
        }
        // This runs on every world, before the check for a planet sky.
        NoxCityView.draw(SKY, partialTick);
        final Optional<PlanetSky> found = PlanetSky.byEffects(level.dimensionType().effectsLocation().toString());
        if (found.isEmpty()) {
            return;
        }
        final float day = level.getTimeOfDay(partialTick);
        // days counts planet days including the partial tick. A day length of 24000 with day time
        // 36000 gives 1.5.
        final double days = ((double) level.getDayTime() + partialTick) / found.get().dayLength();
        final PoseStack pose = new PoseStack();
        // A fresh stack is used, whose top is a copy of the captured sky matrix.
        pose.last().pose().set(SKY);
        if (lowSun(level)) {
            drawLowSky(pose, day, level.getMoonPhase());
        }
        // The galaxy and planet bodies below all use the position-texture shader.
        RenderSystem.setShader(GameRenderer::getPositionTexShader);
        if (found.get().galaxy().isPresent()) {
            drawGalaxy(pose, found.get().galaxy().get(), level, partialTick, day);
        }
        if (found.get().sun().isPresent()) {
            final PlanetSky.Sun sky = found.get().sun().get();
            pose.pushPose();
            pose.mulPose(Axis.YP.rotationDegrees(-90.0F));
            // This is the same rotation as vanilla's sun: the sun quad sits at +Y and turns once
            // per day.
            pose.mulPose(Axis.XP.rotationDegrees(day * 360.0F));
            drawSun(pose.last().pose(), sky.texture(), sky.size());
            pose.popPose();
        }
        if (found.get().firstMoon().isPresent()) {
            final PlanetSky.FirstMoon first = found.get().firstMoon().get();
            pose.pushPose();
            pose.mulPose(Axis.YP.rotationDegrees(-90.0F));       // rotated like vanilla's moon
            // With the same rotation as the sun, draw places the first moon at −Y, directly
            // opposite the sun.
            pose.mulPose(Axis.XP.rotationDegrees(day * 360.0F));
            draw(pose.last().pose(), first.texture(), first.size());
            pose.popPose();
        }
        for (final PlanetSky.Moon moon : found.get().moons()) {
            pose.pushPose();
            // Tilt is applied outermost, so the whole turning orbit is tilted rather than just the
            // quad.
            pose.mulPose(Axis.XP.rotationDegrees(moon.tilt()));   // the moon's orbital plane
            pose.mulPose(Axis.YP.rotationDegrees(-90.0F));
            pose.mulPose(Axis.XP.rotationDegrees(moon.angle(day, days)));
            draw(pose.last().pose(), moon.texture(), moon.size());
            pose.popPose();
        }
    }

    /**
     * Pxy887's low sky: a horizon glow toward the sun, then the vanilla sun and
     * moon phase textures drawn upright at the sun's direction and opposite it.
     */
    private static void drawLowSky(final PoseStack pose, final float day, final int phase) {

        // horizon glow: a fan around a point toward the sun, fading outward
        final float wash = LowSun.glow(day);
        if (wash > 0.0F) {
            final double[] toSun = LowSun.sun(day);
            final double horizontal = Math.hypot(toSun[0], toSun[2]);
            final float along = (float) (toSun[0] / horizontal);
            final float across = (float) (toSun[2] / horizontal);
            // The glow centre rises to 35% of the sun's elevation and never drops below the
            // horizon; an elevation of 20° gives 7°.
            final double high = Math.toRadians(Math.max(0.0D, LowSun.elevation(day)) * 0.35D);
            final float px = (float) (Math.cos(high) * DISTANCE) * along;
            final float py = (float) (Math.sin(high) * DISTANCE);
            final float pz = (float) (Math.cos(high) * DISTANCE) * across;
            // The fan's vertical radius grows with that height: 7° gives 54.
            final float lift = 40.0F + (float) Math.toDegrees(high) * 2.0F;
            final Matrix4f matrix = pose.last().pose();
            // Plain alpha blending is used for the fading glow.
            RenderSystem.defaultBlendFunc();
            RenderSystem.setShader(GameRenderer::getPositionColorShader);
            final BufferBuilder quad = Tesselator.getInstance().begin(
                    VertexFormat.Mode.TRIANGLE_FAN, DefaultVertexFormat.POSITION_COLOR);
            // The centre is at full glow alpha and the rim at zero, so the fan fades outward.
            quad.addVertex(matrix, px, py, pz).setColor(LowSun.GLOW[0], LowSun.GLOW[1], LowSun.GLOW[2], wash);
            final int sides = 16;
            // There are 17 rim points, and the last repeats the first to close the fan. The rim
            // spans 120 sideways, perpendicular to the sun direction, and lift up and down.
            for (int i = 0; i <= sides; i++) {
                final double a = (double) i * Math.PI * 2.0D / sides;
                final float spread = (float) Math.cos(a) * 120.0F;
                final float rise = (float) Math.sin(a) * lift;
                quad.addVertex(matrix, px - across * spread, py + rise, pz + along * spread)
                        .setColor(LowSun.GLOW[0], LowSun.GLOW[1], LowSun.GLOW[2], 0.0F);
            }
            BufferUploader.drawWithShader(quad.buildOrThrow());
            // This restores the additive SRC_ALPHA, ONE blend that the sun and moon quads below
            // are drawn with.
            RenderSystem.blendFuncSeparate(
                    GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE,
                    GlStateManager.SourceFactor.ONE, GlStateManager.DestFactor.ZERO);
        }

        // sun toward the sun direction, moon opposite it
        RenderSystem.setShader(GameRenderer::getPositionTexShader);
        // Culling is off for the upright quads, so they show whichever way their corners wind; it
        // is turned back on after.
        RenderSystem.disableCull();
        final Matrix4f matrix = pose.last().pose();
        final double[] sun = LowSun.sun(day);
        RenderSystem.setShaderTexture(0, SUN);
        upright(matrix, sun, 30.0F, 0.0F, 0.0F, 1.0F, 1.0F);
        // moon_phases.png is four phases wide and two high. Phase 5 gives column 1, row 1, so u
        // runs 0.25–0.5 and v runs 0.5–1.
        final int column = phase % 4;
        final int row = (phase / 4) % 2;
        RenderSystem.setShaderTexture(0, MOON);
        upright(matrix, new double[]{-sun[0], -sun[1], -sun[2]}, 20.0F,
                column / 4.0F, row / 2.0F, (column + 1.0F) / 4.0F, (row + 1.0F) / 2.0F);
        RenderSystem.enableCull();
    }

    /**
     * A quad of half size <code>s</code> centred at direction <code>d</code>, facing
     * the camera and kept upright relative to the horizon.
     */
    private static void upright(
            final Matrix4f matrix, final double[] d, final float s,
            final float u0, final float v0, final float u1, final float v1) {
        final float cx = (float) (d[0] * DISTANCE);
        final float cy = (float) (d[1] * DISTANCE);
        final float cz = (float) (d[2] * DISTANCE);
        // This keeps the division finite when d points straight up or down.
        final double horizontal = Math.max(1.0e-6D, Math.hypot(d[0], d[2]));
        final float aboutX = (float) (-d[2] / horizontal);
        final float aboutZ = (float) (d[0] / horizontal);
        // up is about × d, which is perpendicular to both the horizontal side and the view
        // direction. The quad therefore faces the camera with level edges; for a unit d, up also
        // has unit length.
        final float upX = (float) (-aboutZ * d[1]);
        final float upY = (float) (aboutZ * d[0] - aboutX * d[2]);
        final float upZ = (float) (aboutX * d[1]);
        final BufferBuilder quad = Tesselator.getInstance().begin(
                VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_TEX);
        // v0 goes on the +up edge so the texture stands upright.
        quad.addVertex(matrix, cx + (-aboutX + upX) * s, cy + upY * s, cz + (-aboutZ + upZ) * s).setUv(u0, v0);
        quad.addVertex(matrix, cx + (aboutX + upX) * s, cy + upY * s, cz + (aboutZ + upZ) * s).setUv(u1, v0);
        quad.addVertex(matrix, cx + (aboutX - upX) * s, cy - upY * s, cz + (aboutZ - upZ) * s).setUv(u1, v1);
        quad.addVertex(matrix, cx + (-aboutX - upX) * s, cy - upY * s, cz + (-aboutZ - upZ) * s).setUv(u0, v1);
        BufferUploader.drawWithShader(quad.buildOrThrow());
    }

    /** Vanilla's own sun and moon textures. */
    private static final ResourceLocation SUN =
            Objects.requireNonNull(ResourceLocation.tryParse("minecraft:textures/environment/sun.png"));
    private static final ResourceLocation MOON =
            Objects.requireNonNull(ResourceLocation.tryParse("minecraft:textures/environment/moon_phases.png"));

    private static void drawSun(final Matrix4f matrix, final String texture, final float s) {
        RenderSystem.setShaderTexture(0, Objects.requireNonNull(ResourceLocation.tryParse(texture)));
        final BufferBuilder quad = Tesselator.getInstance().begin(
                VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_TEX);
        quad.addVertex(matrix, -s, DISTANCE, -s).setUv(0, 0);     // laid out like vanilla's sun
        quad.addVertex(matrix, s, DISTANCE, -s).setUv(1, 0);
        quad.addVertex(matrix, s, DISTANCE, s).setUv(1, 1);
        quad.addVertex(matrix, -s, DISTANCE, s).setUv(0, 1);
        BufferUploader.drawWithShader(quad.buildOrThrow());
    }

    /** Latitude bands of the galaxy sphere; twice as many longitude segments are used. */
    private static final int GALAXY_SEGMENTS = 24;

    /** Whether this world draws its own galaxy sky instead of vanilla's stars. */
    public static boolean ownStars() {
        final ClientLevel level = Minecraft.getInstance().level;
        return level != null
                && PlanetSky.byEffects(level.dimensionType().effectsLocation().toString())
                .flatMap(PlanetSky::galaxy)
                .isPresent();
    }

    /** Draws the galaxy texture on a sphere turning with the sky, faded by star brightness and rain. */
    private static void drawGalaxy(
            final PoseStack pose, final PlanetSky.GalaxySky galaxy,
            final ClientLevel level, final float partialTick, final float day
    ) {
        // Rain fades the galaxy out, and star brightness is doubled and capped at 1. Star
        // brightness 0.3 with half rain gives 0.3.
        final float clear = 1.0F - level.getRainLevel(partialTick);
        final float bright = Math.min(1.0F, level.getStarBrightness(partialTick) * 2.0F) * clear;
        // Nothing is drawn when stars are invisible or rain is full.
        if (bright <= 0.0F) {
            return;
        }
        pose.pushPose();
        pose.mulPose(Axis.YP.rotationDegrees(-90.0F));
        pose.mulPose(Axis.XP.rotationDegrees(day * 360.0F));
        pose.mulPose(Axis.ZP.rotationDegrees(galaxy.tilt()));
        final Matrix4f matrix = pose.last().pose();
        RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, bright);
        RenderSystem.setShaderTexture(0, Objects.requireNonNull(ResourceLocation.tryParse(galaxy.texture())));
        final BufferBuilder quad = Tesselator.getInstance().begin(
                VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_TEX);
        // 24 latitude bands of 48 segments make 1152 quads.
        final int columns = GALAXY_SEGMENTS * 2;
        for (int band = 0; band < GALAXY_SEGMENTS; band++) {
            final float vLow = (float) band / GALAXY_SEGMENTS;
            final float vHigh = (float) (band + 1) / GALAXY_SEGMENTS;
            for (int segment = 0; segment < columns; segment++) {
                final float uLow = (float) segment / columns;
                final float uHigh = (float) (segment + 1) / columns;
                galaxyCorner(quad, matrix, uLow, vLow);
                galaxyCorner(quad, matrix, uHigh, vLow);
                galaxyCorner(quad, matrix, uHigh, vHigh);
                galaxyCorner(quad, matrix, uLow, vHigh);
            }
        }
        BufferUploader.drawWithShader(quad.buildOrThrow());
        // This leaves the shader colour at alpha 1 minus rain, not full white, for the draws that
        // follow.
        RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, clear);
        pose.popPose();
    }

    /** One sphere vertex for equirectangular texture coordinates <code>u</code>, <code>v</code>. */
    private static void galaxyCorner(
            final BufferBuilder quad, final Matrix4f matrix, final float u, final float v) {
        // u spans longitude −π to π, and v spans latitude from +π/2 down to −π/2, with the poles
        // on z. u = v = 0.5 gives (90, 0, 0).
        final double longitude = (u * 2.0 - 1.0) * Math.PI;
        final double latitude = (0.5 - v) * Math.PI;
        final float radius = DISTANCE - 10.0F;   // inside the sun and moons
        final float x = (float) (Math.cos(latitude) * Math.cos(longitude)) * radius;
        final float y = (float) (Math.cos(latitude) * Math.sin(longitude)) * radius;
        final float z = (float) Math.sin(latitude) * radius;
        quad.addVertex(matrix, x, y, z).setUv(u, v);
    }

    private static void draw(final Matrix4f matrix, final String texture, final float s) {
        RenderSystem.setShaderTexture(0, Objects.requireNonNull(ResourceLocation.tryParse(texture)));
        final BufferBuilder quad = Tesselator.getInstance().begin(
                VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_TEX);
        quad.addVertex(matrix, -s, -DISTANCE, s).setUv(1, 1);     // laid out like vanilla's moon
        quad.addVertex(matrix, s, -DISTANCE, s).setUv(0, 1);
        quad.addVertex(matrix, s, -DISTANCE, -s).setUv(0, 0);
        quad.addVertex(matrix, -s, -DISTANCE, -s).setUv(1, 0);
        BufferUploader.drawWithShader(quad.buildOrThrow());
    }
}

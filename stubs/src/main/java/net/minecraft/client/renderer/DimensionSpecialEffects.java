// Part of the stand-in for the game.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;
import org.joml.Matrix4f;
import org.joml.Vector3f;

public abstract class DimensionSpecialEffects {
    public static final Map<ResourceLocation, DimensionSpecialEffects> EFFECTS = new HashMap<>();
    private final float[] sunriseColor = new float[4];
    private final float cloudLevel;
    private final boolean hasGround;
    private final SkyType skyType;
    private final boolean forceBrightLightmap;
    private final boolean constantAmbientLight;

    public DimensionSpecialEffects(float cloudLevel, boolean hasGround, SkyType skyType, boolean forceBrightLightmap,
            boolean constantAmbientLight) {
        this.cloudLevel = cloudLevel;
        this.hasGround = hasGround;
        this.skyType = skyType;
        this.forceBrightLightmap = forceBrightLightmap;
        this.constantAmbientLight = constantAmbientLight;
    }

    /**
     * The game registers overworld, nether and end effects up front. Here the map starts empty, so
     * any location callers did not put in, nether and end included, gets overworld effects,
     * created and stored on the first miss.
     */
    public static DimensionSpecialEffects forType(ResourceLocation effectsLocation) {
        DimensionSpecialEffects effects = EFFECTS.get(effectsLocation);
        return effects != null ? effects : EFFECTS.computeIfAbsent(ResourceLocation.withDefaultNamespace("overworld"),
                key -> new OverworldEffects());
    }

    public float[] getSunriseColor(float timeOfDay, float partialTicks) {
        float height = (float) Math.cos(timeOfDay * ((float) Math.PI * 2.0F));
        if (height < -0.4F || height > 0.4F) return null;
        float along = height / 0.4F * 0.5F + 0.5F;
        float alpha = 1.0F - (1.0F - (float) Math.sin(along * (float) Math.PI)) * 0.99F;
        sunriseColor[0] = along * 0.3F + 0.7F;
        sunriseColor[1] = along * along * 0.7F + 0.2F;
        sunriseColor[2] = along * along * 0.0F + 0.2F;
        sunriseColor[3] = alpha * alpha;
        return sunriseColor;
    }

    public float getCloudHeight() {
        return cloudLevel;
    }

    public boolean hasGround() {
        return hasGround;
    }

    public abstract Vec3 getBrightnessDependentFogColor(Vec3 fogColor, float brightness);

    public abstract boolean isFoggyAt(int x, int y);

    public SkyType skyType() {
        return skyType;
    }

    public boolean forceBrightLightmap() {
        return forceBrightLightmap;
    }

    public boolean constantAmbientLight() {
        return constantAmbientLight;
    }

    public boolean renderClouds(ClientLevel level, int ticks, float partialTick, PoseStack poseStack, double camX, double camY,
            double camZ, Matrix4f modelViewMatrix, Matrix4f projectionMatrix) {
        return false;
    }

    public boolean renderSky(ClientLevel level, int ticks, float partialTick, Matrix4f modelViewMatrix, Camera camera,
            Matrix4f projectionMatrix, boolean isFoggy, Runnable setupFog) {
        return false;
    }

    public boolean renderSnowAndRain(ClientLevel level, int ticks, float partialTick, LightTexture lightTexture, double camX,
            double camY, double camZ) {
        return false;
    }

    public boolean tickRain(ClientLevel level, int ticks, Camera camera) {
        return false;
    }

    public void adjustLightmapColors(ClientLevel level, float partialTicks, float skyDarken, float blockLightRedFlicker,
            float skyLight, int pixelX, int pixelY, Vector3f colors) {
    }

    public enum SkyType {
        NONE, NORMAL, END
    }

    public static class OverworldEffects extends DimensionSpecialEffects {
        public OverworldEffects() {
            super(192.0F, true, SkyType.NORMAL, false, false);
        }

        @Override
        public Vec3 getBrightnessDependentFogColor(Vec3 fogColor, float brightness) {
            return fogColor.multiply(brightness * 0.94F + 0.06F, brightness * 0.94F + 0.06F, brightness * 0.91F + 0.09F);
        }

        @Override
        public boolean isFoggyAt(int x, int y) {
            return false;
        }
    }
}

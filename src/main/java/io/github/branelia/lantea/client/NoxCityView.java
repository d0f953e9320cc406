package io.github.branelia.lantea.client;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import io.github.branelia.lantea.core.nox.SkyCity;

import java.util.Objects;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * The city over the Nox horizon: a picture with rising dust, drawn in the sky after arrival.
 * It gathers in, then fades out once the player walks away from the device or enough time
 * has passed, and ends on leaving the Nox dimension.
 */
@EventBusSubscriber(modid = "lantea", value = Dist.CLIENT)
public final class NoxCityView {
    private static final ResourceLocation CITY = Objects.requireNonNull(ResourceLocation.tryParse("lantea:textures/environment/nox_city.png"));
    private static final ResourceLocation DUST = Objects.requireNonNull(ResourceLocation.tryParse("lantea:textures/environment/nox_dust.png"));
    private static final ResourceLocation NOX = Objects.requireNonNull(ResourceLocation.tryParse("lantea:nox"));

    private static final float DISTANCE = 100;
    private static final int LINES = 48;
    private static final int GRAINS = 90;

    private static boolean active;
    private static int age;
    /**
     * -1 means the fade-out has not begun; otherwise it counts ticks of fading.
     */
    private static int goingFor = -1;
    private static float azimuth;
    private static float elevationDegrees = 13;
    private static BlockPos device = BlockPos.ZERO;
    private static boolean hint;

    private NoxCityView() {}

    /**
     * Restarts from nothing each call, including an interrupted fade.
     */
    public static void start(float where, float high, BlockPos by, boolean first) {
        active = true;
        age = 0;
        goingFor = -1;
        azimuth = where;
        elevationDegrees = high;
        device = by;
        hint = first;
    }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft minecraft = Minecraft.getInstance();
        if (!active) return;
        // Ticks do not pass while paused, so neither the gathering nor the fade moves.
        if (minecraft.isPaused()) return;
        LocalPlayer player = minecraft.player;
        ClientLevel level = minecraft.level;
        // Leaving the Nox dimension or losing the world ends the view at once.
        if (player == null || level == null || !level.dimension().location().equals(NOX)) {
            active = false;
            return;
        }
        age++;
        // The hint appears once, 30 ticks (1.5 s) after arrival, and only when start was told
        // first.
        if (hint && age == SkyCity.HINT_AT) {
            minecraft.gui.setOverlayMessage(Component.translatable("lantea.nox.turn_around"), false);
        }
        double dx = player.getX() - (device.getX() + 0.5);
        double dz = player.getZ() - (device.getZ() + 0.5);
        // Start fading once the player is more than 20 blocks from the device, or after 1800 ticks.
        if (goingFor < 0 && (dx * dx + dz * dz > 400.0 || age > SkyCity.LASTS_MOST)) goingFor = 0;
        // The fade lasts 50 ticks, then the view ends.
        if (goingFor >= 0 && ++goingFor > SkyCity.VANISH) active = false;
    }

    @SubscribeEvent
    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        active = false;
    }

    private static float seen(float partialTick) {
        float gathered = SkyCity.gathered(age + partialTick);
        // Once fading, the gathered amount is scaled down by the fade curve.
        return goingFor < 0 ? gathered : gathered * SkyCity.going(goingFor + partialTick);
    }

    /** Draws the city and its dust with the given sky matrix. */
    public static void draw(Matrix4f sky, float partialTick) {
        if (!active) return;
        float seen = seen(partialTick);
        if (seen <= 0.001F) return;
        // Time in seconds at 20 ticks per second, used by the sway and the dust.
        double time = (age + partialTick) / 20.0;
        double elevation = Math.toRadians(elevationDegrees);

        Vector3f along = new Vector3f((float) Math.cos(azimuth), 0, (float) Math.sin(azimuth));
        Vector3f right = new Vector3f(-along.z, 0, along.x); // horizontal, to the viewer's right
        // up is tilted back by the elevation, making it perpendicular to the line toward the
        // centre, so the plate faces the viewer squarely.
        Vector3f up = new Vector3f((float) (-Math.sin(elevation) * along.x), (float) Math.cos(elevation),
                (float) (-Math.sin(elevation) * along.z));
        // The centre sits DISTANCE out at the given elevation above the horizon, toward the
        // azimuth.
        Vector3f centre = new Vector3f(along).mul((float) (Math.cos(elevation) * DISTANCE)).add(0,
                (float) (Math.sin(elevation) * DISTANCE), 0);
        // tan 26° × 100 ≈ 48.8 blocks, so the plate spans 52° across; the half height is then
        // about 34.0.
        float halfWidth = (float) (Math.tan(Math.toRadians(26)) * DISTANCE);
        float halfHeight = halfWidth / SkyCity.ASPECT; // the plate's own shape: no squash

        // A copy of the current shader colour, restored after drawing because both passes
        // overwrite it.
        float[] colour = RenderSystem.getShaderColor().clone();
        RenderSystem.disableCull();
        // Colour blends over the sky, while the alpha channel takes the source alpha as it is.
        RenderSystem.blendFuncSeparate(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA,
                GlStateManager.SourceFactor.ONE, GlStateManager.DestFactor.ZERO);

        // The plate, lit by the sky's brightness but never fully dark; each row sways a little.
        RenderSystem.setShader(GameRenderer::getPositionTexShader);
        RenderSystem.setShaderTexture(0, CITY);
        ClientLevel level = Minecraft.getInstance().level;
        // Lighting runs from 0.30 up to 1.0 with the sky's brightness; with no level, full light.
        float light = level == null ? 1 : 0.30F + 0.70F * level.getSkyDarken(partialTick);
        RenderSystem.setShaderColor(light, light, light, seen * colour[3]);
        // The sway reaches at most 2.5% of the full width, scaled by shimmer.
        float reach = SkyCity.shimmer(seen) * SkyCity.SHIMMER_REACH * halfWidth * 2;
        BufferBuilder buffer = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_TEX);
        for (int i = 0; i < LINES; i++) {
            float v0 = i / (float) LINES;
            float v1 = (i + 1) / (float) LINES;
            // Each strip's phase is 0.7 rad after the one above it, so the sway ripples down the
            // picture.
            float aside = (float) (Math.sin(time * 5 + i * 0.7) * reach);
            vertex(buffer, sky, centre, right, up, -halfWidth + aside, halfHeight * (1 - 2 * v0), 0, v0);
            vertex(buffer, sky, centre, right, up, halfWidth + aside, halfHeight * (1 - 2 * v0), 1, v0);
            vertex(buffer, sky, centre, right, up, halfWidth + aside, halfHeight * (1 - 2 * v1), 1, v1);
            vertex(buffer, sky, centre, right, up, -halfWidth + aside, halfHeight * (1 - 2 * v1), 0, v1);
        }
        // The plate always has LINES quads, so its buffer cannot be empty.
        BufferUploader.drawWithShader(buffer.buildOrThrow());

        // The dust: additive, so the grains brighten what lies behind them.
        RenderSystem.blendFuncSeparate(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE,
                GlStateManager.SourceFactor.ONE, GlStateManager.DestFactor.ZERO);
        RenderSystem.setShader(GameRenderer::getPositionTexColorShader);
        RenderSystem.setShaderTexture(0, DUST);
        RenderSystem.setShaderColor(1, 1, 1, colour[3]);
        float thick = Math.min(1, SkyCity.dust(seen, goingFor >= 0));
        float grain = 0.45F;
        buffer = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_TEX_COLOR);
        for (int k = 0; k < GRAINS; k++) {
            // Two fixed hashes per grain set its column and its starting height, so the pattern is
            // the same each time.
            double a = hash(k * 2 + 1);
            double b = hash(k * 2 + 2);
            // Grains spread 5% past the plate's edges.
            float x = (float) ((a * 2 - 1) * halfWidth * 1.05);
            // Each grain rises 0.04 to 0.09 of its path per second and wraps back to the bottom.
            double rise = (b + time * (0.04 + 0.05 * a)) % 1.0; // streams up
            // The path runs from 1.1 below to 1.1 above the half height, just past the plate.
            float y = (float) ((rise * 2.2 - 1.1) * halfHeight);
            float twinkle = (float) (0.5 + 0.5 * Math.sin(time * (2 + 3 * b) + k));
            float fade = (float) Math.sin(Math.PI * rise); // fades in at the bottom and out at the top
            // While fading, the dust follows 1 - seen, so it thickens as the city thins out.
            int alpha = Math.round(255 * thick * twinkle * fade * Math.max(seen, goingFor >= 0 ? 1 - seen : 0));
            if (alpha <= 2) continue;
            grainQuad(buffer, sky, centre, right, up, x, y, grain, alpha);
        }
        // Every grain may be skipped, so this buffer can be empty and build may return null.
        MeshData grains = buffer.build();
        if (grains != null) BufferUploader.drawWithShader(grains);

        RenderSystem.enableCull();
        RenderSystem.setShaderColor(colour[0], colour[1], colour[2], colour[3]);
    }

    /** One corner of the plate, placed along the viewer's axes. */
    private static void vertex(BufferBuilder buffer, Matrix4f sky, Vector3f centre, Vector3f right, Vector3f up,
                               float x, float y, float u, float v) {
        buffer.addVertex(sky, centre.x + right.x * x + up.x * y, centre.y + right.y * x + up.y * y,
                centre.z + right.z * x + up.z * y).setUv(u, v);
    }

    /** One small billboard quad of dust in the viewer's plane, uv whole across the grain. */
    private static void grainQuad(BufferBuilder buffer, Matrix4f sky, Vector3f centre, Vector3f right, Vector3f up,
                                  float x, float y, float s, int alpha) {
        // v is 1 at the bottom corners so the dust texture stands upright.
        float[][] corners = {{-s, -s, 0, 1}, {s, -s, 1, 1}, {s, s, 1, 0}, {-s, s, 0, 0}};
        for (float[] c : corners) {
            float px = x + c[0];
            float py = y + c[1];
            buffer.addVertex(sky, centre.x + right.x * px + up.x * py, centre.y + right.y * px + up.y * py,
                    centre.z + right.z * px + up.z * py).setUv(c[2], c[3]).setColor(255, 220, 130, alpha);
        }
    }

    /** A splitmix-style hash down to [0, 1): deterministic, so the dust is the same every time. */
    private static double hash(int n) {
        long x = n * -7046029254386353131L;
        x ^= x >>> 31;
        x *= -4658895280553007687L;
        x ^= x >>> 29;
        // The top 53 bits over 2^53 give a double in [0, 1).
        return (x >>> 11) / (double) (1L << 53);
    }
}

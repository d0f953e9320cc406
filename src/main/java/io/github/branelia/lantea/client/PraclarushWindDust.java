package io.github.branelia.lantea.client;

import io.github.branelia.lantea.core.praclarush.TaonasLayout;

import java.util.function.Function;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.particle.TextureSheetParticle;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;

/**
 * Dust carried by the wind around a player under open sky in Praclarush, outside the smoke.
 *
 * <p>Two layers: small pale grains every tick, and now and then a large, faint puff of cloud.
 */
public final class PraclarushWindDust {
    /** The direction the wind blows in. */
    private static final double WIND_X = 0.94;

    /**
     * With WIND_X, the wind's direction. The vector's length is about 1 (0.94² + 0.34² ≈ 0.999),
     * so the speed carries through unchanged.
     */
    private static final double WIND_Z = 0.34;

    /** The wind's speed at its calmest. */
    private static final double CALM = 0.18;

    /** The wind's speed at its strongest gust. */
    private static final double GUST = 0.42;

    /** Grains spawned each tick. */
    private static final int GRAINS = 14;

    /** How many ticks a grain lives. */
    private static final int GRAIN_LIFE = 34;

    /** How far either side of the centre the dust is spawned. */
    private static final double REACH = 10.0;

    /** One cloud puff every this many ticks. */
    private static final int CLOUD_EVERY = 5;

    private PraclarushWindDust() {}

    /** The wind's speed at the given game time, between {@link #CALM} and {@link #GUST}. */
    private static double wind(double gameTime) {
        // 0.5 ± 0.3 ± 0.2 already spans 0 to 1, so the clamp only guards the ends. The two sines
        // repeat about every 571 and 134 ticks.
        double gust =
                0.5 + 0.3 * Math.sin(gameTime * 0.011) + 0.2 * Math.sin(gameTime * 0.047 + 1.3);
        return CALM + (GUST - CALM) * Mth.clamp(gust, 0.0, 1.0);
    }

    /**
     * Spawns this tick's grains and, every CLOUD_EVERY ticks, a puff. Nothing spawns while paused
     * or inside the smoke.
     */
    public static void tick(Minecraft minecraft, LocalPlayer player) {
        ClientLevel level = minecraft.level;
        if (level == null
                || minecraft.isPaused()
                || TaonasLayout.inSmoke(player.getX(), player.getEyeY(), player.getZ())) {
            return;
        }

        // Only under open sky.
        if (!level.canSeeSky(
                BlockPos.containing(player.getX(), player.getEyeY() + 1.0, player.getZ()))) {
            return;
        }

        double speed = wind(level.getGameTime());
        double vx = WIND_X * speed;
        double vz = WIND_Z * speed;

        // Spawned upwind, so the dust is met as it passes rather than streaming away from the player.
        double cx = player.getX() - vx * GRAIN_LIFE * 0.5;
        double cz = player.getZ() - vz * GRAIN_LIFE * 0.5;

        RandomSource random = player.getRandom();
        // If the particle atlas is not a TextureAtlas, nothing is spawned this tick.
        if (!(minecraft.getTextureManager().getTexture(TextureAtlas.LOCATION_PARTICLES)
                instanceof net.minecraft.client.renderer.texture.TextureAtlas particles)) {
            return;
        }
        Function<ResourceLocation, TextureAtlasSprite> atlas = particles::getSprite;

        // The grains, small and pale.
        for (int i = 0; i < GRAINS; i++) {
            double x = cx + (random.nextDouble() - 0.5) * 2.0 * REACH;
            // Biased upward: from 2.45 below the eyes to 4.55 above.
            double y = player.getEyeY() + (random.nextDouble() - 0.35) * 7.0;
            double z = cz + (random.nextDouble() - 0.5) * 2.0 * REACH;
            var sprite = atlas.apply(
                    ResourceLocation.withDefaultNamespace("generic_" + (5 + random.nextInt(3))));
            minecraft
                    .particleEngine
                    .add(new Grain(level, x, y, z, vx, vz, sprite, false, random));
        }

        // Keyed to game time, so the puff comes on the same ticks for everyone.
        if (level.getGameTime() % CLOUD_EVERY == 0) {
            double x = cx + (random.nextDouble() - 0.5) * 2.0 * REACH;
            double y = player.getEyeY() + (random.nextDouble() - 0.4) * 4.0;
            double z = cz + (random.nextDouble() - 0.5) * 2.0 * REACH;
            var sprite = atlas.apply(
                    ResourceLocation.withDefaultNamespace("big_smoke_" + random.nextInt(12)));
            minecraft
                    .particleEngine
                    .add(new Grain(level, x, y, z, vx * 0.8, vz * 0.8, sprite, true, random));
        }
    }

    /** One mote of dust, or one puff of cloud, carried by the wind. */
    private static final class Grain extends TextureSheetParticle {
        /** How opaque it is at its fullest. */
        private final float peak;

        Grain(
                ClientLevel level,
                double x, double y, double z,
                double vx, double vz,
                net.minecraft.client.renderer.texture.TextureAtlasSprite sprite,
                boolean cloud,
                RandomSource random) {
            super(level, x, y, z);
            setSprite(sprite);
            // Drifts with the wind at a steady speed: no friction, gravity or collision.
            this.xd = vx * (0.85 + random.nextDouble() * 0.3);
            this.yd = (random.nextDouble() - 0.5) * 0.02;
            this.zd = vz * (0.85 + random.nextDouble() * 0.3);
            // Friction 1 keeps the speed from decaying.
            this.friction = 1.0f;
            this.gravity = 0.0f;
            this.hasPhysics = false;

            // Each mote gets its own shade, size and opacity, so they do not look alike.
            float shade = 0.85f + random.nextFloat() * 0.3f;
            if (cloud) {
                // A puff is large, faint and lives longer.
                this.quadSize = 1.2f + random.nextFloat() * 1.4f;
                this.lifetime = 60;
                this.peak = 0.06f + random.nextFloat() * 0.07f;
                setColor(0.62f * shade, 0.42f * shade, 0.3f * shade);
            } else {
                this.quadSize = 0.025f + random.nextFloat() * 0.04f;
                this.lifetime = GRAIN_LIFE;
                this.peak = 0.55f + random.nextFloat() * 0.35f;
                setColor(0.66f * shade, 0.4f * shade, 0.24f * shade);
            }
            // Starts invisible. The first tick sets the alpha.
            this.alpha = 0;
        }

        @Override
        public void tick() {
            // Moves and ages first, so the alpha below uses the new age.
            super.tick();

            // A little vertical wander.
            this.yd += (random.nextDouble() - 0.5) * 0.006;

            // Fade in and out rather than pop in and out.
            float rise = Math.min(1.0f, this.age / 5.0f);
            // A grain of 34 ticks is at full opacity from age 5 to 26. A puff of 60 ticks is at
            // full opacity from age 5 to 52.
            float fall = Math.min(1.0f, (this.lifetime - this.age) / 8.0f);
            this.alpha = this.peak * Math.min(rise, fall);
        }

        @Override
        public ParticleRenderType getRenderType() {
            // Translucent, so the fading alpha shows.
            return ParticleRenderType.PARTICLE_SHEET_TRANSLUCENT;
        }
    }
}

/*
 * Rising golden dust motes that sway sideways, shrink and fade over their life, and are drawn at
 * full brightness on the translucent particle sheet. The Provider builds each mote and gives it a
 * sprite from its set.
 */
package io.github.branelia.lantea.client.particle;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.client.particle.TextureSheetParticle;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.util.Mth;

/** fine golden dust that drifts up, drawn fullbright */
public final class MoteParticle extends TextureSheetParticle {

    private final float startSize;
    private final double drift;

    private MoteParticle(ClientLevel level, double x, double y, double z, double dx, double dy, double dz) {
        super(level, x, y, z);
        this.xd = dx;
        // A zero vertical speed means the spawner left it unset, so a random upward speed of 0.015
        // to 0.035 per tick is used instead.
        this.yd = dy == 0 ? 0.015 + this.random.nextDouble() * 0.02 : dy;
        this.zd = dz;
        // Lifetime is 28 to 51 ticks.
        this.lifetime = 28 + this.random.nextInt(24);
        this.startSize = 0.035f + this.random.nextFloat() * 0.03f;
        this.quadSize = startSize;
        // Random phase for the sideways sway, so neighbouring motes do not swing in step.
        this.drift = this.random.nextDouble() * Math.PI * 2;
        this.gravity = 0.0f;
        this.hasPhysics = false;
        this.setColor(1.0f, 0.76f + this.random.nextFloat() * 0.08f, 0.34f + this.random.nextFloat() * 0.10f);
    }

    @Override
    public void tick() {
        super.tick();
        // A small sine push is added each tick and then damped by 0.92, so the x speed stays a
        // gentle oscillation.
        this.xd += Math.sin(drift + this.age * 0.25) * 0.0015;
        this.xd *= 0.92;
        this.zd *= 0.92;
        float life = (float) this.age / (float) this.lifetime;
        // Size falls linearly to 40% of the start size at the end of life.
        this.quadSize = startSize * (1.0f - life * 0.6f);
        // Alpha stays at 1 until a sixth of the lifetime has passed, then falls linearly; at half
        // life it is 1.2 - 0.6 = 0.6, and at the end it is 0.
        this.alpha = Mth.clamp(1.2f - life * 1.2f, 0f, 1f);
    }

    @Override
    public int getLightColor(float partialTick) {
        return LightTexture.FULL_BRIGHT;
    }

    @Override
    public ParticleRenderType getRenderType() {
        return ParticleRenderType.PARTICLE_SHEET_TRANSLUCENT;
    }

    public static final class Provider implements ParticleProvider<SimpleParticleType> {
        private final SpriteSet sprites;

        public Provider(SpriteSet sprites) {
            this.sprites = sprites;
        }

        @Override
        public Particle createParticle(SimpleParticleType type, ClientLevel level, double x, double y, double z, double dx, double dy, double dz) {
            MoteParticle p = new MoteParticle(level, x, y, z, dx, dy, dz);
            p.pickSprite(sprites);
            return p;
        }
    }
}

// Part of the stand-in for the game.
package net.minecraft.core.particles;

import org.joml.Vector3f;

public class DustParticleOptions implements ParticleOptions {
    public static final Vector3f REDSTONE_PARTICLE_COLOR = new Vector3f(1.0F, 0.0F, 0.0F);
    public static final DustParticleOptions REDSTONE = new DustParticleOptions(REDSTONE_PARTICLE_COLOR, 1.0F);

    private final Vector3f color;
    private final float scale;

    public DustParticleOptions(Vector3f color, float scale) {
        this.color = new Vector3f(color);
        this.scale = Math.clamp(scale, 0.01F, 4.0F);
    }

    @Override
    public ParticleType<DustParticleOptions> getType() { return ParticleTypes.DUST; }

    public Vector3f getColor() { return new Vector3f(color); }

    public float getScale() { return scale; }
}

// Part of the stand-in for the game.
package net.minecraft.core.particles;

/**
 * The types carry no codecs, unlike the game's, and get ids only when the particle type registry
 * fills itself from these field names in lower case, so SOUL_FIRE_FLAME becomes
 * minecraft:soul_fire_flame.
 */
public final class ParticleTypes {
    public static final ParticleType<BlockParticleOption> BLOCK = new ParticleType<>(false) {
    };
    public static final ParticleType<BlockParticleOption> FALLING_DUST = new ParticleType<>(false) {
    };
    public static final ParticleType<ItemParticleOption> ITEM = new ParticleType<>(false) {
    };
    public static final ParticleType<DustParticleOptions> DUST = new ParticleType<>(false) {
    };
    public static final SimpleParticleType ANGRY_VILLAGER = new SimpleParticleType(false);
    public static final SimpleParticleType BUBBLE = new SimpleParticleType(false);
    public static final SimpleParticleType BUBBLE_COLUMN_UP = new SimpleParticleType(false);
    public static final SimpleParticleType BUBBLE_POP = new SimpleParticleType(false);
    public static final SimpleParticleType CAMPFIRE_COSY_SMOKE = new SimpleParticleType(false);
    public static final SimpleParticleType CLOUD = new SimpleParticleType(false);
    public static final SimpleParticleType CRIT = new SimpleParticleType(false);
    public static final SimpleParticleType CURRENT_DOWN = new SimpleParticleType(false);
    public static final SimpleParticleType DRIPPING_WATER = new SimpleParticleType(false);
    public static final SimpleParticleType ELECTRIC_SPARK = new SimpleParticleType(false);
    public static final SimpleParticleType END_ROD = new SimpleParticleType(false);
    public static final SimpleParticleType ENCHANT = new SimpleParticleType(false);
    public static final SimpleParticleType EXPLOSION = new SimpleParticleType(false);
    public static final SimpleParticleType FALLING_WATER = new SimpleParticleType(false);
    public static final SimpleParticleType FISHING = new SimpleParticleType(false);
    public static final SimpleParticleType FLAME = new SimpleParticleType(false);
    public static final SimpleParticleType FLASH = new SimpleParticleType(false);
    public static final SimpleParticleType HAPPY_VILLAGER = new SimpleParticleType(false);
    public static final SimpleParticleType HEART = new SimpleParticleType(false);
    public static final SimpleParticleType LARGE_SMOKE = new SimpleParticleType(false);
    public static final SimpleParticleType LAVA = new SimpleParticleType(false);
    public static final SimpleParticleType PORTAL = new SimpleParticleType(false);
    public static final SimpleParticleType POOF = new SimpleParticleType(false);
    public static final SimpleParticleType SMOKE = new SimpleParticleType(false);
    public static final SimpleParticleType SOUL = new SimpleParticleType(false);
    public static final SimpleParticleType SOUL_FIRE_FLAME = new SimpleParticleType(false);
    public static final SimpleParticleType SPLASH = new SimpleParticleType(false);
    public static final SimpleParticleType UNDERWATER = new SimpleParticleType(false);
    public static final SimpleParticleType WHITE_SMOKE = new SimpleParticleType(false);

    private ParticleTypes() {
    }
}

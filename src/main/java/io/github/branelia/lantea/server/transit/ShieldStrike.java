package io.github.branelia.lantea.server.transit;

import io.github.branelia.lantea.core.shield.ShieldHitSound;

import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;

/**
 * What happens to an entity that hits a raised shield or a closed iris, and the sound it makes.
 */
public final class ShieldStrike {

    public static final ResourceKey<DamageType> GATE_SHIELD = ResourceKey.create(
            Registries.DAMAGE_TYPE, ResourceLocation.fromNamespaceAndPath("lantea", "gate_shield"));
    public static final ResourceKey<DamageType> GATE_IRIS = ResourceKey.create(
            Registries.DAMAGE_TYPE, ResourceLocation.fromNamespaceAndPath("lantea", "gate_iris"));

    private ShieldStrike() {}

    /** Hit sound chosen from the entity's bounding box size. */
    public static ShieldHitSound sound(Entity entity) {
        // Uses the entity's current bounding box, which can differ from its type's default size.
        return ShieldHitSound.of(entity.getBbWidth(), entity.getBbHeight());
    }

    /** Hit sound chosen from the size of the entity type in the saved data; weak if the type is unknown. */
    static ShieldHitSound sound(CompoundTag data) {
        // For entities known only as saved data; the entity type is read from the type id in the
        // tag.
        return EntityType.by(data)
                .map(type -> ShieldHitSound.of(type.getWidth(), type.getHeight()))
                .orElse(ShieldHitSound.WEAK);
    }

    /**
     * Uses the shield damage type, not the iris one.
     */
    public static void strike(Entity entity) {
        strike(entity, false);
    }

    public static void strike(Entity entity, boolean iris) {
        // Float.MAX_VALUE damage of the shield or iris type, then a plain kill if the entity
        // survived it.
        entity.hurt(entity.level().damageSources().source(iris ? GATE_IRIS : GATE_SHIELD), Float.MAX_VALUE);
        if (entity.isAlive()) {
            entity.kill();
        }
    }
}

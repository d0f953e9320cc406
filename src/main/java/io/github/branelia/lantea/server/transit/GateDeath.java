package io.github.branelia.lantea.server.transit;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.Entity;

/** Damage types for deaths caused by a gate. */
public final class GateDeath {

    public static final ResourceKey<DamageType> KAWOOSH = key("kawoosh");
    public static final ResourceKey<DamageType> WRONG_WAY = key("wrong_way");
    public static final ResourceKey<DamageType> LOST_IN_WORMHOLE = key("lost_in_wormhole");

    private GateDeath() {}

    /**
     * All gate damage types use the lantea namespace; the type must exist in the damage type
     * registry for source() to find it.
     */
    private static ResourceKey<DamageType> key(String name) {
        return ResourceKey.create(Registries.DAMAGE_TYPE, ResourceLocation.fromNamespaceAndPath("lantea", name));
    }

    /**
     * Kills the entity with the given damage type, falling back to a plain kill if the
     * damage did not finish it.
     */
    public static void die(Entity entity, ResourceKey<DamageType> cause) {
        // Float.MAX_VALUE is meant to outweigh any armour or absorption; an entity the damage
        // still does not finish is killed outright.
        entity.hurt(entity.level().damageSources().source(cause), Float.MAX_VALUE);
        if (entity.isAlive()) {
            entity.kill();
        }
    }
}

// Part of the stand-in for the game.
package net.minecraft.world.damagesource;

import javax.annotation.Nullable;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public class DamageSources {
    private final RegistryAccess registries;

    public DamageSources(RegistryAccess registries) { this.registries = registries; }

    /**
     * A new source and registry lookup on every call here; the game's class builds fixed ones such
     * as generic and magic once in its constructor and returns that instance.
     */
    public DamageSource generic() { return source(DamageTypes.GENERIC); }
    public DamageSource genericKill() { return source(DamageTypes.GENERIC_KILL); }
    public DamageSource magic() { return source(DamageTypes.MAGIC); }
    public DamageSource wither() { return source(DamageTypes.WITHER); }
    public DamageSource arrow(Entity arrow, @Nullable Entity owner) { return source(DamageTypes.ARROW, arrow, owner); }
    public DamageSource thrown(Entity thrown, @Nullable Entity owner) { return source(DamageTypes.THROWN, thrown, owner); }
    public DamageSource playerAttack(net.minecraft.world.entity.player.Player player) { return source(DamageTypes.PLAYER_ATTACK, player); }

    /** The type the server's registries hold under the key, loaded from the data. */
    private Holder<DamageType> type(ResourceKey<DamageType> key) {
        return registries.registryOrThrow(Registries.DAMAGE_TYPE).getHolderOrThrow(key);
    }

    public DamageSource source(ResourceKey<DamageType> key) { return new DamageSource(type(key)); }

    public DamageSource source(ResourceKey<DamageType> key, @Nullable Entity entity) { return new DamageSource(type(key), entity); }

    public DamageSource source(ResourceKey<DamageType> key, @Nullable Entity direct, @Nullable Entity causing) {
        return new DamageSource(type(key), direct, causing);
    }

    public DamageSource source(ResourceKey<DamageType> key, Vec3 position) { return new DamageSource(type(key), position); }
}

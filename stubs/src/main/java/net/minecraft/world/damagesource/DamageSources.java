// Part of the stand-in for the game.
package net.minecraft.world.damagesource;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import javax.annotation.Nullable;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public class DamageSources {
    private final RegistryAccess registries;
    private final Map<ResourceKey<DamageType>, Holder<DamageType>> loaded = new HashMap<>();

    /** The game's own types these sources name, as its data pack defines them. */
    private static final Map<ResourceKey<DamageType>, DamageType> BUILT_IN = Map.of(
            DamageTypes.GENERIC, new DamageType("generic", 0.0F),
            DamageTypes.GENERIC_KILL, new DamageType("genericKill", 0.0F),
            DamageTypes.FELL_OUT_OF_WORLD, new DamageType("outOfWorld", 0.0F),
            DamageTypes.MAGIC, new DamageType("magic", 0.0F),
            DamageTypes.ARROW, new DamageType("arrow", 0.1F),
            DamageTypes.WITHER, new DamageType("wither", 0.0F),
            DamageTypes.THROWN, new DamageType("thrown", 0.1F),
            DamageTypes.TRIDENT, new DamageType("trident", 0.1F),
            DamageTypes.PLAYER_ATTACK, new DamageType("player", 0.1F));

    public DamageSources(RegistryAccess registries) { this.registries = registries; }

    public DamageSource generic() { return source(DamageTypes.GENERIC); }
    public DamageSource genericKill() { return source(DamageTypes.GENERIC_KILL); }
    public DamageSource fellOutOfWorld() { return source(DamageTypes.FELL_OUT_OF_WORLD); }
    public DamageSource magic() { return source(DamageTypes.MAGIC); }
    public DamageSource wither() { return source(DamageTypes.WITHER); }
    public DamageSource arrow(Entity arrow, @Nullable Entity owner) { return source(DamageTypes.ARROW, arrow, owner); }
    public DamageSource thrown(Entity thrown, @Nullable Entity owner) { return source(DamageTypes.THROWN, thrown, owner); }
    public DamageSource trident(Entity trident, @Nullable Entity owner) { return source(DamageTypes.TRIDENT, trident, owner); }
    public DamageSource playerAttack(net.minecraft.world.entity.player.Player player) { return source(DamageTypes.PLAYER_ATTACK, player); }

    /** The type registered under the key, or else the one the mod's data holds for it. */
    private Holder<DamageType> type(ResourceKey<DamageType> key) {
        return loaded.computeIfAbsent(key, k -> {
            if (registries != null) {
                Optional<Registry<DamageType>> registry = registries.registry(Registries.DAMAGE_TYPE);
                Optional<? extends Holder<DamageType>> holder = registry.flatMap(r -> r.getHolder(k));
                if (holder.isPresent()) return holder.get();
            }
            DamageType type = DamageType.fromData(k.location()).or(() -> Optional.ofNullable(BUILT_IN.get(k)))
                    .orElseThrow(() -> new IllegalStateException("Missing damage type: " + k.location()));
            return Holder.direct(type);
        });
    }

    public DamageSource source(ResourceKey<DamageType> key) { return new DamageSource(type(key)).keyed(key); }

    public DamageSource source(ResourceKey<DamageType> key, @Nullable Entity entity) { return new DamageSource(type(key), entity).keyed(key); }

    public DamageSource source(ResourceKey<DamageType> key, @Nullable Entity direct, @Nullable Entity causing) {
        return new DamageSource(type(key), direct, causing).keyed(key);
    }

    public DamageSource source(ResourceKey<DamageType> key, Vec3 position) { return new DamageSource(type(key), position).keyed(key); }
}

// Part of the stand-in for the game.
package net.minecraft.world.damagesource;

import javax.annotation.Nullable;
import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

public class DamageSource {
    private final Holder<DamageType> type;
    @Nullable private final Entity causingEntity;
    @Nullable private final Entity directEntity;
    @Nullable private final Vec3 damageSourcePosition;

    public DamageSource(Holder<DamageType> type, @Nullable Entity directEntity, @Nullable Entity causingEntity, @Nullable Vec3 position) {
        this.type = type;
        this.causingEntity = causingEntity;
        this.directEntity = directEntity;
        this.damageSourcePosition = position;
    }

    public DamageSource(Holder<DamageType> type, @Nullable Entity directEntity, @Nullable Entity causingEntity) { this(type, directEntity, causingEntity, null); }

    public DamageSource(Holder<DamageType> type, Vec3 position) { this(type, null, null, position); }

    public DamageSource(Holder<DamageType> type, @Nullable Entity entity) { this(type, entity, entity); }

    public DamageSource(Holder<DamageType> type) { this(type, null, null, null); }

    public boolean isDirect() { return causingEntity == directEntity; }
    @Nullable public Entity getDirectEntity() { return directEntity; }
    @Nullable public Entity getEntity() { return causingEntity; }
    /**
     * This is always null in this stub. The game asks the direct entity for the item it attacked
     * with, and gives null only when there is no direct entity.
     */
    @Nullable public net.minecraft.world.item.ItemStack getWeaponItem() { return null; }
    public String getMsgId() { return type.value().msgId(); }
    public float getFoodExhaustion() { return type.value().exhaustion(); }
    public boolean isCreativePlayer() {
        return causingEntity instanceof net.minecraft.world.entity.player.Player player && player.getAbilities().instabuild;
    }

    @Nullable
    public Vec3 getSourcePosition() {
        if (damageSourcePosition != null) return damageSourcePosition;
        return directEntity != null ? directEntity.position() : null;
    }

    @Nullable public Vec3 sourcePositionRaw() { return damageSourcePosition; }

    public boolean is(TagKey<DamageType> tag) { return type.is(tag); }

    public boolean is(ResourceKey<DamageType> key) { return type.is(key); }

    public DamageType type() { return type.value(); }
    public Holder<DamageType> typeHolder() { return type; }

    public net.minecraft.network.chat.Component getLocalizedDeathMessage(LivingEntity killed) {
        String id = "death.attack." + type.value().msgId();
        Entity cause = causingEntity == null ? directEntity : causingEntity;
        // When there is a cause, this stub uses the key ending in .player. The game then uses the
        // plain key with the cause's name, or the .item key when the causing mob holds a
        // custom-named item. It keeps .player for deaths with no cause where the victim has a kill
        // credit.
        return cause != null
                ? net.minecraft.network.chat.Component.translatable(id + ".player", killed.getDisplayName(), cause.getDisplayName())
                : net.minecraft.network.chat.Component.translatable(id, killed.getDisplayName());
    }

    @Override
    public String toString() { return "DamageSource (" + type().msgId() + ")"; }
}

package io.github.branelia.lantea.dematerializer;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * One stored thing: a retrieval name plus what it is.
 * A thing keeps its entity NBT so it can be summoned again; a player has no
 * entity to respawn, they are kept by the position and dimension they were
 * stored at.
 */
public record Stored(
        String name,
        @Nullable CompoundTag entity,
        @Nullable UUID player,
        Vec3 at,
        ResourceKey<Level> dim) {

    private static final String KEY_NAME = "Name";
    private static final String KEY_ENTITY = "Entity";
    private static final String KEY_PLAYER = "Player";
    private static final String KEY_AT = "At";
    private static final String KEY_DIM = "Dim";

    public static Stored thing(String name, CompoundTag entity) {
        // A thing's position and dimension are not saved; ZERO and the overworld only fill the
        // record.
        return new Stored(name, entity, null, Vec3.ZERO, Level.OVERWORLD);
    }

    public static Stored player(ServerPlayer player) {
        return new Stored(player.getGameProfile().getName(), null, player.getUUID(),
                player.position(), player.level().dimension());
    }

    public boolean isPlayer() {
        return player != null;
    }

    /** The player's UUID for players, the entity's own UUID for things, else one derived from the name. */
    public UUID id() {
        if (player != null)
            return player;
        if (entity != null && entity.hasUUID("UUID"))
            return entity.getUUID("UUID");
        // Same name gives the same UUID, so two things with equal names and no entity UUID share
        // an id.
        return UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8));
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.putString(KEY_NAME, name);
        if (player != null) {
            tag.putUUID(KEY_PLAYER, player);
            // The position goes under AtX, AtY and AtZ as three doubles; load reads these same
            // keys.
            tag.putDouble("At" + "X", at.x);
            tag.putDouble("At" + "Y", at.y);
            tag.putDouble("At" + "Z", at.z);
            tag.putString(KEY_DIM, dim.location().toString());
        } else if (entity != null) {
            tag.put(KEY_ENTITY, entity);
        }
        return tag;
    }

    @Nullable
    public static Stored load(CompoundTag tag) {
        String name = tag.getString(KEY_NAME);
        // Player is checked first, so a tag holding both Player and Entity loads as a player.
        if (tag.hasUUID(KEY_PLAYER)) {
            // An unparseable dimension falls back to the overworld.
            ResourceLocation dim = ResourceLocation.tryParse(tag.getString(KEY_DIM));
            return new Stored(name, null, tag.getUUID(KEY_PLAYER),
                    new Vec3(tag.getDouble("At" + "X"), tag.getDouble("At" + "Y"), tag.getDouble("At" + "Z")),
                    dim == null ? Level.OVERWORLD : ResourceKey.create(Registries.DIMENSION, dim));
        }
        if (tag.contains(KEY_ENTITY))
            return thing(name, tag.getCompound(KEY_ENTITY));
        // A tag with neither Player nor Entity yields null; callers must handle it.
        return null;
    }
}

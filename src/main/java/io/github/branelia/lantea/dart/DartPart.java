/*
 * An extra hitbox that sends player use and damage on to its parent dart, so those actions act on
 * the dart itself. Its size is fixed when it is built and is given for every pose. It keeps no
 * state of its own.
 */
package io.github.branelia.lantea.dart;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.entity.PartEntity;

/**
 * An extra hitbox of the dart: clicks and hits are passed to the parent.
 * It is pickable only while the parent is, and never saves.
 */
public final class DartPart extends PartEntity<WraithDart> {

    private final EntityDimensions size;

    DartPart(WraithDart dart, float width, float height) {
        super(dart);
        size = EntityDimensions.scalable(width, height);
        // Recomputes the bounding box from size, which the super constructor ran before it was
        // set.
        refreshDimensions();
    }

    @Override
    public InteractionResult interact(Player player, InteractionHand hand) {
        return getParent().use(player, hand);
    }

    @Override
    public boolean hurt(DamageSource source, float damage) {
        return getParent().hurt(source, damage);
    }

    @Override
    public boolean isPickable() {
        // A removed dart, or one inside a wormhole, cannot be targeted through its parts.
        return !getParent().isRemoved() && !getParent().inWormhole();
    }

    @Override
    public boolean is(Entity other) {
        // Counts the part as the same entity as its parent, so comparisons of the two match.
        return this == other || getParent() == other;
    }

    @Override
    public EntityDimensions getDimensions(Pose pose) {
        return size;
    }

    @Override
    public boolean shouldBeSaved() {
        return false;
    }

    /**
     * Left empty, because a part has no synced or saved data.
     */
    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
    }
}

package io.github.branelia.lantea.jumper;

import io.github.branelia.lantea.core.jumper.JumperPods;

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
 * Hit box part of the {@link PuddleJumper}, so clicks and hits can land on parts of the
 * body rather than only on its outer bounding box.
 *
 * Hurt / interact simply forwards to the parent, so a hit on any sub-box damages / opens
 * the jumper.
 */
public final class JumperPart extends PartEntity<PuddleJumper> {
    /**
     * Size and kind are fixed at construction; getDimensions returns the same size for every pose.
     */
    private final EntityDimensions size;
    private final Kind kind;

    enum Kind { HULL, RAMP, POD }

    JumperPart(PuddleJumper parent, float width, float height, Kind kind) {
        super(parent);
        this.size = EntityDimensions.scalable(width, height);
        this.kind = kind;
        // Must come after the size is assigned, because getDimensions reads it.
        this.refreshDimensions();
    }

    @Override
    public InteractionResult interact(Player player, InteractionHand hand) {
        // Use and damage go to the jumper unchanged, so every part acts as the whole jumper.
        return this.getParent().use(player, hand);
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        return this.getParent().hurt(source, amount);
    }

    @Override
    public boolean isPickable() {
        // Nothing is pickable on a removed jumper or one in a wormhole; the ramp only while
        // down, the pods only while solid.
        if (this.getParent().isRemoved() || this.getParent().inWormhole()) return false;
        return switch (this.kind) {
            case HULL -> true;
            case RAMP -> this.getParent().rampDown();
            case POD -> JumperPods.solid(this.getParent().drivesProgress(1.0f));
        };
    }

    @Override
    public boolean is(Entity entity) {
        // Counting the parent as equal lets a part be matched as the jumper itself.
        return this == entity || this.getParent() == entity;
    }

    @Override
    public EntityDimensions getDimensions(Pose pose) {
        return this.size;
    }

    @Override
    public boolean shouldBeSaved() {
        // Parts are never persisted.
        return false;
    }

    /**
     * Parts have no synced or saved state of their own; everything they show comes from the
     * parent.
     */
    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag compound) {
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag compound) {
    }
}

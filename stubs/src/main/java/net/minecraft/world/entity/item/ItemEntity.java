// Part of the stand-in for the game.
package net.minecraft.world.entity.item;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import javax.annotation.Nullable;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializer;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

public class ItemEntity extends Entity {
    private static final EntityDataAccessor<ItemStack> DATA_ITEM = SynchedEntityData.defineId(ItemEntity.class, EntityDataSerializer.<ItemStack>simple());
    private int age;
    private int pickupDelay;
    /**
     * Saved and loaded only; no damage lowers it here, while the game destroys the item when it
     * reaches zero.
     */
    private int health = 5;
    @Nullable private UUID thrower;
    @Nullable private UUID target;
    public final float bobOffs;
    public int lifespan = 6000;

    public ItemEntity(EntityType<? extends ItemEntity> type, Level level) {
        super(type, level);
        this.bobOffs = random.nextFloat() * (float) Math.PI * 2.0F;
        setYRot(random.nextFloat() * 360.0F);
    }

    public ItemEntity(Level level, double x, double y, double z, ItemStack stack) {
        this(level, x, y, z, stack, level.random.nextDouble() * 0.2 - 0.1, 0.2, level.random.nextDouble() * 0.2 - 0.1);
    }

    public ItemEntity(Level level, double x, double y, double z, ItemStack stack, double dx, double dy, double dz) {
        this(EntityType.ITEM, level);
        setPos(x, y, z);
        setDeltaMovement(dx, dy, dz);
        setItem(stack);
        this.lifespan = stack.getItem() == null ? 6000 : stack.getEntityLifespan(level);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) { builder.define(DATA_ITEM, ItemStack.EMPTY); }

    public ItemStack getItem() { return entityData.get(DATA_ITEM); }
    public void setItem(ItemStack stack) { entityData.set(DATA_ITEM, stack); }
    public int getAge() { return age; }
    public boolean hasPickUpDelay() { return pickupDelay > 0; }
    public void setDefaultPickUpDelay() { pickupDelay = 10; }
    public void setNoPickUpDelay() { pickupDelay = 0; }
    public void setNeverPickUp() { pickupDelay = 32767; }
    public void setPickUpDelay(int ticks) { pickupDelay = ticks; }
    public void setExtendedLifetime() { age = -6000; }
    public void makeFakeItem() { setNeverPickUp(); age = lifespan - 1; }
    public void setThrower(@Nullable Entity entity) { thrower = entity == null ? null : entity.getUUID(); }
    public void setTarget(@Nullable UUID target) { this.target = target; }
    @Nullable public UUID getTarget() { return target; }

    @Nullable
    public Entity getOwner() {
        if (thrower != null && level() instanceof ServerLevel server) return server.getEntity(thrower);
        return null;
    }

    /** Goes into the player's inventory, as much as fits, once the pickup delay is over; a pickup listener may refuse it or take it over. */
    @Override
    public void playerTouch(net.minecraft.world.entity.player.Player player) {
        if (level().isClientSide || isRemoved()) return;
        ItemStack stack = getItem();
        int count = stack.getCount();
        var allowed = net.neoforged.neoforge.event.EventHooks.fireItemPickupPre(this, player);
        if (allowed.isFalse()) return;
        ItemStack copy = stack.copy();
        boolean mine = target == null || target.equals(player.getUUID());
        if (pickupDelay <= 0 && mine && (allowed.isTrue() || player.getInventory().add(stack))) {
            copy.setCount(copy.getCount() - stack.getCount());
            // No pickup animation, statistic or advancement trigger follows, unlike the game.
            net.neoforged.neoforge.event.EventHooks.fireItemPickupPost(this, player, copy);
            if (stack.isEmpty()) discard();
            else if (stack.getCount() != count) setItem(stack);
        }
    }

    /**
     * Falls, unless free of gravity, and moves by its motion, stopped by the blocks and entities it meets; slowed by the
     * air, and more by the ground it lies on.
     */
    @Override
    public void tick() {
        if (getItem().isEmpty()) {
            discard();
            return;
        }
        super.tick();
        if (pickupDelay > 0 && pickupDelay != 32767) pickupDelay--;
        xo = getX(); yo = getY(); zo = getZ();
        if (!isNoGravity()) setDeltaMovement(getDeltaMovement().add(0.0, -0.04, 0.0));
        Vec3 motion = getDeltaMovement();
        // Nearby stacks never merge and water and lava do not buoy it, unlike the game.
        if (!motion.equals(Vec3.ZERO)) {
            AABB path = getBoundingBox().expandTowards(motion);
            List<VoxelShape> shapes = new ArrayList<>(level().getEntityCollisions(this, path));
            level().getBlockCollisions(this, path).forEach(shapes::add);
            Vec3 moved = collideBoundingBox(this, motion, getBoundingBox(), level(), shapes);
            setPos(getX() + moved.x, getY() + moved.y, getZ() + moved.z);
            setOnGround(motion.y < 0.0 && moved.y != motion.y);
            // Ground friction is fixed at 0.6; the game reads the friction of the block beneath,
            // so ice lets items slide further.
            double friction = onGround() ? 0.98 * 0.6 : 0.98;
            setDeltaMovement(moved.x * friction, moved.y * 0.98, moved.z * friction);
        }
        if (age != -32768) age++;
        if (!level().isClientSide && age >= lifespan) discard();
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        tag.putShort("Health", (short) health);
        tag.putShort("Age", (short) age);
        tag.putShort("PickupDelay", (short) pickupDelay);
        tag.putInt("Lifespan", lifespan);
        if (thrower != null) tag.putUUID("Thrower", thrower);
        if (target != null) tag.putUUID("Owner", target);
        if (!getItem().isEmpty()) tag.put("Item", getItem().save(registryAccess()));
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        health = tag.getShort("Health");
        age = tag.getShort("Age");
        if (tag.contains("PickupDelay")) pickupDelay = tag.getShort("PickupDelay");
        if (tag.contains("Lifespan")) lifespan = tag.getInt("Lifespan");
        if (tag.hasUUID("Thrower")) thrower = tag.getUUID("Thrower");
        if (tag.hasUUID("Owner")) target = tag.getUUID("Owner");
        if (tag.contains("Item")) setItem(ItemStack.parse(registryAccess(), tag.getCompound("Item")).orElse(ItemStack.EMPTY));
        else setItem(ItemStack.EMPTY);
        if (getItem().isEmpty()) discard();
    }
}

// Part of the stand-in for the game.
package net.minecraft.world.entity.decoration;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializer;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class ItemFrame extends HangingEntity {
    private static final EntityDataAccessor<ItemStack> DATA_ITEM = SynchedEntityData.defineId(ItemFrame.class, EntityDataSerializer.<ItemStack>simple());
    private static final EntityDataAccessor<Integer> DATA_ROTATION = SynchedEntityData.defineId(ItemFrame.class, EntityDataSerializers.INT);
    private boolean fixed;

    public ItemFrame(EntityType<? extends ItemFrame> type, Level level) {
        super(type, level);
    }

    public ItemFrame(Level level, BlockPos pos, Direction direction) {
        super(EntityType.ITEM_FRAME, level, pos);
        setDirection(direction);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(DATA_ITEM, ItemStack.EMPTY);
        builder.define(DATA_ROTATION, 0);
    }

    public ItemStack getItem() { return entityData.get(DATA_ITEM); }
    public void setItem(ItemStack stack) { setItem(stack, true); }
    /**
     * The update flag is ignored; the game uses it to update nearby comparator output.
     */
    public void setItem(ItemStack stack, boolean update) {
        if (!stack.isEmpty()) stack = stack.copyWithCount(1);
        entityData.set(DATA_ITEM, stack);
        if (!stack.isEmpty()) playSound(SoundEvents.ITEM_FRAME_ADD_ITEM, 1.0F, 1.0F);
    }
    public int getRotation() { return entityData.get(DATA_ROTATION); }
    public void setRotation(int rotation) { entityData.set(DATA_ROTATION, rotation % 8); }
    public boolean isFixed() { return fixed; }

    /**
     * A blow (not a blast) on a frame that holds something knocks the item out: it drops, unless a creative player struck.
     * A fixed frame takes no blows.
     */
    @Override
    public boolean hurt(DamageSource source, float amount) {
        // A fixed frame refuses every blow here; the game still lets creative players and damage
        // that bypasses invulnerability break it.
        if (fixed || isInvulnerableTo(source)) return false;
        if (source.is(DamageTypeTags.IS_EXPLOSION) || getItem().isEmpty()) return super.hurt(source, amount);
        if (!level().isClientSide) {
            ItemStack held = getItem();
            setItem(ItemStack.EMPTY);
            if (!(source.getEntity() instanceof Player player && player.getAbilities().instabuild)) spawnAtLocation(held.copy());
            playSound(SoundEvents.ITEM_FRAME_REMOVE_ITEM, 1.0F, 1.0F);
        }
        return true;
    }

    /**
     * A right click: on the server an empty frame takes one of the item held, and a full one turns its item; the client
     * only says whether there was something to do. A fixed frame does nothing.
     */
    @Override
    public InteractionResult interact(Player player, InteractionHand hand) {
        ItemStack held = player.getItemInHand(hand);
        boolean full = !getItem().isEmpty();
        if (fixed) return InteractionResult.PASS;
        if (level().isClientSide) return full || !held.isEmpty() ? InteractionResult.SUCCESS : InteractionResult.PASS;
        if (!full) {
            if (!held.isEmpty() && !isRemoved()) {
                // Any item goes in; the game first checks a filled map's data and sends a game
                // event.
                setItem(held);
                held.consume(1, player);
            }
        } else {
            playSound(SoundEvents.ITEM_FRAME_ROTATE_ITEM, 1.0F, 1.0F);
            setRotation(getRotation() + 1);
        }
        return InteractionResult.CONSUME;
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        if (!getItem().isEmpty()) tag.put("Item", getItem().save(registryAccess()));
        tag.putByte("ItemRotation", (byte) getRotation());
        tag.putBoolean("Invisible", isInvisible());
        tag.putBoolean("Fixed", fixed);
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        if (tag.contains("Item")) entityData.set(DATA_ITEM, ItemStack.parse(registryAccess(), tag.getCompound("Item")).orElse(ItemStack.EMPTY));
        setRotation(tag.getByte("ItemRotation"));
        setInvisible(tag.getBoolean("Invisible"));
        fixed = tag.getBoolean("Fixed");
    }
}

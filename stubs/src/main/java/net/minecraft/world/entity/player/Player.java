// Part of the stand-in for the game.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;
import com.mojang.datafixers.util.Either;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.OptionalInt;
import java.util.UUID;
import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Unit;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.food.FoodData;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.ItemCooldowns;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.state.BlockState;

public abstract class Player extends LivingEntity {
    private final Inventory inventory = new Inventory(this);
    private final Abilities abilities = new Abilities();
    protected FoodData foodData = new FoodData();
    private final ItemCooldowns cooldowns = createItemCooldowns();
    private final GameProfile gameProfile;
    private final List<ReceivedMessage> receivedMessages = Collections.synchronizedList(new ArrayList<>());
    public final InventoryMenu inventoryMenu;
    public AbstractContainerMenu containerMenu;
    /** The part of the persistent data a player keeps through death. */
    public static final String PERSISTED_NBT_TAG = "PlayerPersisted";
    public int experienceLevel;
    public int totalExperience;
    public float experienceProgress;
    protected int enchantmentSeed;

    public Player(Level level, BlockPos pos, float yRot, GameProfile gameProfile) {
        super(EntityType.PLAYER, level);
        this.gameProfile = gameProfile;
        setUUID(gameProfile.getId());
        this.inventoryMenu = new InventoryMenu(inventory, !level.isClientSide, this);
        this.containerMenu = inventoryMenu;
        moveTo(pos.getX() + 0.5, pos.getY() + 1, pos.getZ() + 0.5, yRot, 0.0F);
    }

    public static AttributeSupplier.Builder createAttributes() {
        // Leaves out the attack speed and luck attributes the game's player has. The two range
        // attributes keep their defaults.
        return LivingEntity.createLivingAttributes().add(Attributes.ATTACK_DAMAGE, 1.0).add(Attributes.MOVEMENT_SPEED, 0.1)
                .add(Attributes.BLOCK_INTERACTION_RANGE).add(Attributes.ENTITY_INTERACTION_RANGE);
    }

    protected ItemCooldowns createItemCooldowns() { return new ItemCooldowns(); }

    public Inventory getInventory() { return inventory; }
    public Abilities getAbilities() { return abilities; }
    public FoodData getFoodData() { return foodData; }
    public ItemCooldowns getCooldowns() { return cooldowns; }
    public GameProfile getGameProfile() { return gameProfile; }
    public void onUpdateAbilities() {}

    /** Creative while the abilities build instantly; a game mode on the server's player decides instead. */
    public boolean isCreative() { return abilities.instabuild; }
    /**
     * Read from the abilities here. The game takes spectator from the game mode, and its Player
     * leaves both checks abstract.
     */
    @Override public boolean isSpectator() { return abilities.invulnerable && !abilities.mayBuild; }
    public boolean isLocalPlayer() { return false; }
    /**
     * Does nothing here, while the game clears the fall-flying flag.
     */
    public void stopFallFlying() {}
    public boolean isSecondaryUseActive() { return isShiftKeyDown(); }
    public boolean isHurt() { return getHealth() > 0.0F && getHealth() < getMaxHealth(); }

    @Override public Component getName() { return Component.literal(gameProfile.getName()); }
    @Override public Component getDisplayName() { return getName(); }
    @Override public String getScoreboardName() { return gameProfile.getName(); }

    // messages
    /** What this player was told, in order; overlay messages are the ones shown above the hotbar. */
    public record ReceivedMessage(Component message, boolean overlay) {}

    public void displayClientMessage(Component message, boolean overlay) { receivedMessages.add(new ReceivedMessage(message, overlay)); }
    @Override public void sendSystemMessage(Component message) { receivedMessages.add(new ReceivedMessage(message, false)); }
    /**
     * Always true here, while the game follows the sendCommandFeedback game rule.
     */
    @Override public boolean acceptsSuccess() { return true; }
    @Override public boolean acceptsFailure() { return true; }
    @Override public boolean shouldInformAdmins() { return true; }
    public List<ReceivedMessage> receivedMessages() { return List.copyOf(receivedMessages); }
    public void clearReceivedMessages() { receivedMessages.clear(); }

    // items
    @Override
    public ItemStack getItemBySlot(EquipmentSlot slot) {
        return switch (slot) {
            case MAINHAND -> inventory.getSelected();
            case OFFHAND -> inventory.offhand.get(0);
            case BODY -> ItemStack.EMPTY;
            default -> inventory.armor.get(slot.getIndex());
        };
    }

    @Override
    public void setItemSlot(EquipmentSlot slot, ItemStack stack) {
        switch (slot) {
            case MAINHAND -> inventory.items.set(inventory.selected, stack);
            case OFFHAND -> inventory.offhand.set(0, stack);
            case BODY -> {}
            default -> inventory.armor.set(slot.getIndex(), stack);
        }
    }

    @Override public HumanoidArm getMainArm() { return HumanoidArm.RIGHT; }

    @Nullable
    public ItemEntity drop(ItemStack stack, boolean includeThrowerName) { return drop(stack, false, includeThrowerName); }

    @Nullable
    public ItemEntity drop(ItemStack stack, boolean randomly, boolean includeThrowerName) {
        if (stack.isEmpty()) return null;
        ItemEntity item = new ItemEntity(level(), getX(), getEyeY() - 0.3, getZ(), stack);
        item.setPickUpDelay(40);
        if (includeThrowerName) item.setThrower(this);
        if (randomly) {
            float f = random.nextFloat() * 0.5F, angle = random.nextFloat() * (float) (Math.PI * 2);
            item.setDeltaMovement(-Math.sin(angle) * f, 0.2, Math.cos(angle) * f);
        } else {
            // Follows the look direction exactly, without the small random spread the game adds to
            // a throw.
            item.setDeltaMovement(getLookAngle().scale(0.3).add(0.0, 0.1, 0.0));
        }
        if (!level().isClientSide) level().addFreshEntity(item);
        return item;
    }

    public boolean addItem(ItemStack stack) { return inventory.add(stack); }

    public OptionalInt openMenu(@Nullable MenuProvider provider) { return OptionalInt.empty(); }
    /** Sends the trading menu's offers to the player's client (a player on the server does). */
    public void sendMerchantOffers(int containerId, net.minecraft.world.item.trading.MerchantOffers offers, int level, int xp, boolean showProgress, boolean canRestock) {}
    public void closeContainer() { containerMenu = inventoryMenu; }
    protected void doCloseContainer() { containerMenu = inventoryMenu; }

    public boolean mayBuild() { return abilities.mayBuild; }

    /**
     * Ignores pos, face and stack. In adventure mode the game still allows a stack whose data
     * permits placing on that block.
     */
    public boolean mayUseItemAt(BlockPos pos, Direction face, ItemStack stack) {
        return abilities.mayBuild;
    }

    /** The held item's speed on the block, slowed by mining fatigue. */
    public float getDestroySpeed(BlockState state) {
        // Only fatigue applies here. The game also counts haste, efficiency, being under water and
        // being off the ground.
        float speed = inventory.getSelected().getDestroySpeed(state);
        net.minecraft.world.effect.MobEffectInstance fatigue = getEffect(net.minecraft.world.effect.MobEffects.DIG_SLOWDOWN);
        if (fatigue != null) {
            speed *= switch (fatigue.getAmplifier()) {
                case 0 -> 0.3F;
                case 1 -> 0.09F;
                case 2 -> 0.0027F;
                default -> 8.1E-4F;
            };
        }
        return speed;
    }

    public boolean hasCorrectToolForDrops(BlockState state) { return !state.requiresCorrectToolForDrops() || inventory.getSelected().isCorrectToolForDrops(state); }
    /**
     * Ignores level and pos, while NeoForge's version fires its harvest-check event.
     */
    public boolean hasCorrectToolForDrops(BlockState state, Level level, BlockPos pos) { return hasCorrectToolForDrops(state); }

    public double blockInteractionRange() { return getAttributeValue(Attributes.BLOCK_INTERACTION_RANGE); }
    public double entityInteractionRange() { return getAttributeValue(Attributes.ENTITY_INTERACTION_RANGE); }
    public boolean canInteractWithBlock(BlockPos pos, double slack) {
        double range = blockInteractionRange() + slack;
        // Measures to the block's center, whereas the game measures to the nearest point of the
        // block's box. With a range of 4.5, a block whose center is 4.9 away but whose near face
        // is 4.4 away is in reach in the game but not here.
        return getEyePosition().distanceToSqr(net.minecraft.world.phys.Vec3.atCenterOf(pos)) < range * range;
    }
    public boolean canInteractWithEntity(Entity entity, double slack) {
        double range = entityInteractionRange() + slack;
        return entity.getBoundingBox().distanceToSqr(getEyePosition()) < range * range;
    }

    @Override
    public boolean isAlliedTo(Entity entity) { return false; }

    // experience and food
    public void giveExperiencePoints(int points) {
        // Unlike the game, the player's score is not raised here.
        experienceProgress += (float) points / getXpNeededForNextLevel();
        totalExperience = Math.max(0, Math.min(totalExperience + points, Integer.MAX_VALUE));
        while (experienceProgress < 0.0F) {
            float part = experienceProgress * getXpNeededForNextLevel();
            if (experienceLevel > 0) {
                giveExperienceLevels(-1);
                experienceProgress = 1.0F + part / getXpNeededForNextLevel();
            } else {
                giveExperienceLevels(-1);
                experienceProgress = 0.0F;
            }
        }
        while (experienceProgress >= 1.0F) {
            experienceProgress = (experienceProgress - 1.0F) * getXpNeededForNextLevel();
            giveExperienceLevels(1);
            experienceProgress /= getXpNeededForNextLevel();
        }
    }

    public void giveExperienceLevels(int levels) {
        // Unlike the game, reaching every fifth level plays no level-up sound.
        experienceLevel += levels;
        if (experienceLevel < 0) {
            experienceLevel = 0;
            experienceProgress = 0.0F;
            totalExperience = 0;
        }
    }

    public int getXpNeededForNextLevel() {
        if (experienceLevel >= 30) return 112 + (experienceLevel - 30) * 9;
        return experienceLevel >= 15 ? 37 + (experienceLevel - 15) * 5 : 7 + experienceLevel * 2;
    }

    public void causeFoodExhaustion(float exhaustion) {
        if (!abilities.invulnerable && !level().isClientSide) foodData.addExhaustion(exhaustion);
    }

    @Override
    public boolean isInvulnerableTo(DamageSource source) {
        // Leaves out the game rules that turn off drowning, fall, fire and freeze damage.
        return super.isInvulnerableTo(source) || abilities.invulnerable && !source.is(net.minecraft.tags.DamageTypeTags.BYPASSES_INVULNERABILITY);
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        if (isInvulnerableTo(source) || abilities.invulnerable && !source.is(net.minecraft.tags.DamageTypeTags.BYPASSES_INVULNERABILITY)) return false;
        // Damage is not scaled by difficulty as it is in the game. A mob's 4 damage on Hard stays
        // 4 here rather than 6.
        return amount != 0.0F && super.hurt(source, amount);
    }

    private static final java.util.Map<Pose, EntityDimensions> POSES = java.util.Map.of(
            Pose.STANDING, EntityDimensions.scalable(0.6F, 1.8F).withEyeHeight(1.62F),
            Pose.SLEEPING, EntityDimensions.fixed(0.2F, 0.2F).withEyeHeight(0.2F),
            Pose.FALL_FLYING, EntityDimensions.scalable(0.6F, 0.6F).withEyeHeight(0.4F),
            Pose.SWIMMING, EntityDimensions.scalable(0.6F, 0.6F).withEyeHeight(0.4F),
            Pose.SPIN_ATTACK, EntityDimensions.scalable(0.6F, 0.6F).withEyeHeight(0.4F),
            Pose.CROUCHING, EntityDimensions.scalable(0.6F, 1.5F).withEyeHeight(1.27F),
            Pose.DYING, EntityDimensions.fixed(0.2F, 0.2F).withEyeHeight(1.62F));

    @Override
    public EntityDimensions getDimensions(Pose pose) { return POSES.getOrDefault(pose, POSES.get(Pose.STANDING)); }

    /** Sleeping, crouching while the sneak key is down, else standing. */
    protected void updatePlayerPose() {
        // Unlike the game, there are no swimming, fall-flying or spin-attack poses, and no check
        // that the pose fits the space around the player.
        if (isSpectator() || isPassenger()) setPose(Pose.STANDING);
        else if (isSleeping()) setPose(Pose.SLEEPING);
        else if (isDeadOrDying()) setPose(Pose.DYING);
        else setPose(isShiftKeyDown() && !abilities.flying ? Pose.CROUCHING : Pose.STANDING);
    }

    @Override
    public void tick() {
        net.neoforged.neoforge.event.EventHooks.firePlayerTickPre(this);
        super.tick();
        // Out of bed the counter drops to 0 at once, while the game keeps counting up to 110
        // first.
        sleepCounter = isSleeping() ? Math.min(sleepCounter + 1, 100) : 0;
        // Day, or the bed gone, gets a sleeper up.
        if (isSleeping() && !level().isClientSide && (level().isDay()
                || !(level().getBlockState(getSleepingPos().get()).getBlock() instanceof BedBlock))) stopSleepInBed(false, true);
        updatePlayerPose();
        if (!level().isClientSide) foodData.tick(this);
        inventory.tick();
        cooldowns.tick();
        if (!level().isClientSide && containerMenu != inventoryMenu && !containerMenu.stillValid(this)) closeContainer();
        containerMenu.broadcastChanges();
        net.neoforged.neoforge.event.EventHooks.firePlayerTickPost(this);
    }

    private int sleepCounter;

    /** Asleep for the 100 ticks the night needs to pass. */
    public boolean isSleepingLongEnough() { return isSleeping() && sleepCounter >= 100; }

    /** Why a player cannot lie down in a bed, with what he is told. */
    public enum BedSleepingProblem {
        NOT_POSSIBLE_NOW(Component.translatable("block.minecraft.bed.no_sleep")),
        TOO_FAR_AWAY(Component.translatable("block.minecraft.bed.too_far_away")),
        OTHER_PROBLEM(null);

        @Nullable
        private final Component message;

        BedSleepingProblem(@Nullable Component message) { this.message = message; }

        @Nullable
        public Component getMessage() { return message; }
    }

    /** Lies down in the bed whose head is at the position; a player on the server first checks that he may. */
    public Either<BedSleepingProblem, Unit> startSleepInBed(BlockPos pos) {
        startSleeping(pos);
        sleepCounter = 0;
        return Either.right(Unit.INSTANCE);
    }

    /**
     * Gets up, counted as slept long enough unless woken at once. The level counts its sleepers each tick, so there is
     * no list of them to update.
     */
    public void stopSleepInBed(boolean wakeImmediately, boolean updateLevelForSleepingPlayers) {
        stopSleeping();
        sleepCounter = wakeImmediately ? 0 : 100;
    }

    /** A melee hit: the loader's attack event (a cancel stops it), then the target is hurt by the player's attack damage. */
    public void attack(Entity target) {
        // Deals only the raw attack damage, with none of the game's cooldown scaling, critical
        // hits, sweep, knockback or enchantment bonus.
        if (!net.neoforged.neoforge.common.CommonHooks.onPlayerAttackTarget(this, target)) return;
        if (!target.skipAttackInteraction(this))
            target.hurt(damageSources().playerAttack(this), (float) getAttributeValue(Attributes.ATTACK_DAMAGE));
    }

    /**
     * A right click on an entity: the loader's interact event (a cancel gives its result), then the entity's own interact;
     * when that passes, the held item's use on a living entity.
     */
    public net.minecraft.world.InteractionResult interactOn(Entity entity, net.minecraft.world.InteractionHand hand) {
        net.minecraft.world.InteractionResult cancelled = net.neoforged.neoforge.common.CommonHooks.onInteractEntity(this, entity, hand);
        if (cancelled != null) return cancelled;
        net.minecraft.world.InteractionResult own = entity.interact(this, hand);
        if (own.consumesAction()) return own;
        ItemStack held = getItemInHand(hand);
        if (held.isEmpty() || !(entity instanceof LivingEntity living)) return net.minecraft.world.InteractionResult.PASS;
        net.minecraft.world.InteractionResult used = held.interactLivingEntity(this, living, hand);
        // Unlike the game, a creative player's held stack is not put back to its count from before
        // the use.
        if (used.consumesAction() && held.isEmpty() && !abilities.instabuild) setItemInHand(hand, ItemStack.EMPTY);
        return used.consumesAction() ? used : net.minecraft.world.InteractionResult.PASS;
    }

    /** On the server a riding player who holds the sneak key gets off, and lets it go; else it rides on. */
    @Override
    public void rideTick() {
        if (!level().isClientSide && isShiftKeyDown() && isPassenger()) {
            stopRiding();
            setShiftKeyDown(false);
            return;
        }
        super.rideTick();
    }

    /** Touches the entities next to it: items are picked up. */
    @Override
    public void aiStep() {
        // Skips the healing and food refill on peaceful difficulty that the game does here.
        super.aiStep();
        if (isAlive() && !isSpectator() && !level().isClientSide) {
            for (Entity touched : level().getEntities(this, getBoundingBox().inflate(1.0, 0.5, 1.0), e -> !e.isRemoved())) {
                touched.playerTouch(this);
            }
        }
    }

    @Override
    public boolean shouldBeSaved() { return false; }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        // Leaves out parts of the game's save, such as the score, sleep timer, ender chest items
        // and enchantment seed.
        tag.put("Inventory", inventory.save(new net.minecraft.nbt.ListTag()));
        tag.putInt("SelectedItemSlot", inventory.selected);
        tag.putFloat("XpP", experienceProgress);
        tag.putInt("XpLevel", experienceLevel);
        tag.putInt("XpTotal", totalExperience);
        foodData.addAdditionalSaveData(tag);
        abilities.addSaveData(tag);
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        setUUID(gameProfile.getId());
        inventory.load(tag.getList("Inventory", net.minecraft.nbt.Tag.TAG_COMPOUND));
        inventory.selected = tag.getInt("SelectedItemSlot");
        experienceProgress = tag.getFloat("XpP");
        experienceLevel = tag.getInt("XpLevel");
        totalExperience = tag.getInt("XpTotal");
        foodData.readAdditionalSaveData(tag);
        abilities.loadSaveData(tag);
    }
}

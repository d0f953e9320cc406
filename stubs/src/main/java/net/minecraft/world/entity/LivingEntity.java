// Part of the stand-in for the game.
package net.minecraft.world.entity;

import java.util.Collection;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.ai.Brain;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeMap;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * A much reduced living entity: health, effects and equipment are plain fields, without the game's
 * synched data, armour, loot or item use.
 */
public abstract class LivingEntity extends Entity {
    private final AttributeMap attributes;
    private final Map<Holder<MobEffect>, MobEffectInstance> activeEffects = new LinkedHashMap<>();
    private final Map<EquipmentSlot, ItemStack> equipment = new EnumMap<>(EquipmentSlot.class);
    private final Brain<?> brain = new Brain<>();
    private float health;
    private float yHeadRot;
    private Pose pose = Pose.STANDING;
    @Nullable private BlockPos sleepingPos;
    @Nullable private LivingEntity lastHurtByMob;
    private int lastHurtByMobTimestamp;
    protected boolean dead;
    protected float lastHurt;
    public float yBodyRot, yBodyRotO, yHeadRotO;
    public float xxa, yya, zza;
    public int hurtTime, hurtDuration, deathTime, swingTime;
    public boolean swinging;
    public InteractionHand swingingArm = InteractionHand.MAIN_HAND;
    public float attackAnim, oAttackAnim;
    protected boolean jumping;
    protected int noJumpDelay;

    @SuppressWarnings("unchecked")
    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
        this.attributes = new AttributeMap(DefaultAttributes.getSupplier(type));
        this.health = getMaxHealth();
        this.yHeadRot = getYRot();
        this.yBodyRot = getYRot();
    }

    public static AttributeSupplier.Builder createLivingAttributes() {
        return AttributeSupplier.builder().add(Attributes.MAX_HEALTH).add(Attributes.KNOCKBACK_RESISTANCE).add(Attributes.MOVEMENT_SPEED)
                .add(Attributes.ARMOR).add(Attributes.STEP_HEIGHT).add(Attributes.GRAVITY).add(Attributes.SCALE);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {}

    // attributes and health
    public AttributeMap getAttributes() { return attributes; }
    @Nullable public AttributeInstance getAttribute(Holder<Attribute> attribute) { return attributes.getInstance(attribute); }
    /** The attribute's value; speed and slowness change the movement speed by their share per level, as the game's modifiers do. */
    public double getAttributeValue(Holder<Attribute> attribute) {
        double value = attributes.getValue(attribute);
        if (attribute == Attributes.MOVEMENT_SPEED) {
            MobEffectInstance speed = getEffect(net.minecraft.world.effect.MobEffects.MOVEMENT_SPEED);
            MobEffectInstance slow = getEffect(net.minecraft.world.effect.MobEffects.MOVEMENT_SLOWDOWN);
            if (speed != null) value *= 1.0 + 0.2 * (speed.getAmplifier() + 1);
            if (slow != null) value *= Math.max(0.0, 1.0 - 0.15 * (slow.getAmplifier() + 1));
        }
        return value;
    }
    public double getAttributeBaseValue(Holder<Attribute> attribute) { return attributes.getBaseValue(attribute); }
    public float getHealth() { return health; }
    public void setHealth(float health) { this.health = Math.max(0.0F, Math.min(health, getMaxHealth())); }
    public final float getMaxHealth() { return (float) getAttributeValue(Attributes.MAX_HEALTH); }
    public void heal(float amount) { if (getHealth() > 0.0F) setHealth(getHealth() + amount); }
    public float getSpeed() { return (float) getAttributeValue(Attributes.MOVEMENT_SPEED); }
    public boolean isDeadOrDying() { return getHealth() <= 0.0F; }
    @Override public boolean isAlive() { return !isRemoved() && getHealth() > 0.0F; }
    public boolean isBaby() { return false; }
    /**
     * This is fixed at 1 here and ignores the SCALE attribute, which the game reads.
     */
    public float getScale() { return 1.0F; }
    public Brain<?> getBrain() { return brain; }
    protected boolean skipDropExperience;
    public void skipDropExperience() { skipDropExperience = true; }
    public boolean wasExperienceConsumed() { return skipDropExperience; }
    public int getExperienceReward() { return skipDropExperience ? 0 : getBaseExperienceReward(); }
    protected int getBaseExperienceReward() { return 0; }

    // rotations
    @Override public float getYHeadRot() { return yHeadRot; }
    @Override public void setYHeadRot(float yHeadRot) { this.yHeadRot = yHeadRot; }
    @Override public void setYBodyRot(float yBodyRot) { this.yBodyRot = yBodyRot; }
    public float getVisualRotationYInDegrees() { return yBodyRot; }

    // pose and sleep
    @Override public Pose getPose() { return pose; }
    private static final EntityDimensions SLEEPING_DIMENSIONS = EntityDimensions.fixed(0.2F, 0.2F).withEyeHeight(0.2F);
    /** The type's size at the entity's scale; sleepers are small. */
    @Override public EntityDimensions getDimensions(Pose pose) { return pose == Pose.SLEEPING ? SLEEPING_DIMENSIONS : super.getDimensions(pose).scale(getScale()); }
    @Override public void setPose(Pose pose) {
        if (this.pose != pose) {
            this.pose = pose;
            refreshDimensions();
        }
    }
    public Optional<BlockPos> getSleepingPos() { return Optional.ofNullable(sleepingPos); }
    public void setSleepingPos(BlockPos pos) { this.sleepingPos = pos; }
    public void clearSleepingPos() { this.sleepingPos = null; }
    public boolean isSleeping() { return sleepingPos != null; }
    /** Lies down at the position: a bed there is occupied from now on. */
    public void startSleeping(BlockPos pos) {
        if (isPassenger()) stopRiding();
        BlockState bed = level().getBlockState(pos);
        if (bed.getBlock() instanceof BedBlock) level().setBlock(pos, bed.setValue(BedBlock.OCCUPIED, true), 3);
        setPose(Pose.SLEEPING);
        setPos(pos.getX() + 0.5, pos.getY() + 0.6875, pos.getZ() + 0.5);
        setSleepingPos(pos);
        setDeltaMovement(Vec3.ZERO);
        hasImpulse = true;
    }
    /** Gets up: out of a bed he lay in, freeing it, onto it. */
    public void stopSleeping() {
        getSleepingPos().ifPresent(pos -> {
            BlockState bed = level().getBlockState(pos);
            if (bed.getBlock() instanceof BedBlock) {
                level().setBlock(pos, bed.setValue(BedBlock.OCCUPIED, false), 3);
                setPos(pos.getX() + 0.5, pos.getY() + 1.1, pos.getZ() + 0.5);
            }
        });
        clearSleepingPos();
        setPose(Pose.STANDING);
    }
    /**
     * This is always null here; the game reads the facing of the bed being slept in.
     */
    @Nullable public Direction getBedOrientation() { return null; }

    // equipment
    public ItemStack getItemBySlot(EquipmentSlot slot) { return equipment.getOrDefault(slot, ItemStack.EMPTY); }
    public void setItemSlot(EquipmentSlot slot, ItemStack stack) { equipment.put(slot, stack); }
    public ItemStack getMainHandItem() { return getItemBySlot(EquipmentSlot.MAINHAND); }
    public ItemStack getOffhandItem() { return getItemBySlot(EquipmentSlot.OFFHAND); }
    public ItemStack getItemInHand(InteractionHand hand) {
        return hand == InteractionHand.MAIN_HAND ? getItemBySlot(EquipmentSlot.MAINHAND) : getItemBySlot(EquipmentSlot.OFFHAND);
    }
    public void setItemInHand(InteractionHand hand, ItemStack stack) {
        setItemSlot(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND, stack);
    }
    public boolean isHolding(net.minecraft.world.item.Item item) { return getMainHandItem().is(item) || getOffhandItem().is(item); }
    /**
     * This is always RIGHT here; the game's mobs can be left-handed.
     */
    public HumanoidArm getMainArm() { return HumanoidArm.RIGHT; }
    /**
     * Item use is not tracked here, so nothing is ever in use.
     */
    public boolean isUsingItem() { return false; }
    public ItemStack getUseItem() { return ItemStack.EMPTY; }
    public void stopUsingItem() {}
    /**
     * This is always false here; the game reads the entity's fall-flying flag.
     */
    public boolean isFallFlying() { return false; }
    public void swing(InteractionHand hand) { swing(hand, false); }
    /**
     * This restarts the swing on every call and sends no animation to watchers; the game restarts
     * only in the swing's second half and broadcasts it.
     */
    public void swing(InteractionHand hand, boolean updateSelf) {
        swingTime = 0;
        swinging = true;
        swingingArm = hand;
    }

    // effects
    public Collection<MobEffectInstance> getActiveEffects() { return activeEffects.values(); }
    public Map<Holder<MobEffect>, MobEffectInstance> getActiveEffectsMap() { return activeEffects; }
    public boolean hasEffect(Holder<MobEffect> effect) { return activeEffects.containsKey(effect); }
    @Nullable public MobEffectInstance getEffect(Holder<MobEffect> effect) { return activeEffects.get(effect); }
    public final boolean addEffect(MobEffectInstance effect) { return addEffect(effect, null); }
    /**
     * This adds or updates the effect without the added and changed callbacks and events the game
     * fires.
     */
    public boolean addEffect(MobEffectInstance effect, @Nullable Entity source) {
        if (!canBeAffected(effect)) return false;
        MobEffectInstance old = activeEffects.get(effect.getEffect());
        if (old == null) {
            activeEffects.put(effect.getEffect(), effect);
            return true;
        }
        return old.update(effect);
    }
    public boolean canBeAffected(MobEffectInstance effect) { return true; }
    public boolean removeEffect(Holder<MobEffect> effect) { return activeEffects.remove(effect) != null; }
    @Nullable public MobEffectInstance removeEffectNoUpdate(Holder<MobEffect> effect) { return activeEffects.remove(effect); }
    public boolean removeAllEffects() {
        boolean any = !activeEffects.isEmpty();
        activeEffects.clear();
        return any;
    }
    /** Lets each effect do its work on this tick, then counts its duration down. */
    protected void tickEffects() {
        for (MobEffectInstance effect : List.copyOf(activeEffects.values())) {
            MobEffect kind = effect.getEffect().value();
            boolean keep = true;
            if (kind.shouldApplyEffectTickThisTick(effect.getDuration(), effect.getAmplifier())) keep = kind.applyEffectTick(this, effect.getAmplifier());
            if (!keep || !effect.tick()) activeEffects.remove(effect.getEffect());
        }
    }

    // combat
    @Nullable public LivingEntity getLastHurtByMob() { return lastHurtByMob; }
    public int getLastHurtByMobTimestamp() { return lastHurtByMobTimestamp; }
    public void setLastHurtByMob(@Nullable LivingEntity mob) {
        this.lastHurtByMob = mob;
        this.lastHurtByMobTimestamp = tickCount;
    }
    @Nullable public LivingEntity getKillCredit() { return lastHurtByMob; }
    public boolean canAttack(LivingEntity target) { return !(target instanceof net.minecraft.world.entity.player.Player player && (player.isSpectator() || player.isCreative())); }
    public boolean hasLineOfSight(Entity entity) {
        if (entity.level() != level()) return false;
        Vec3 from = new Vec3(getX(), getEyeY(), getZ());
        Vec3 to = new Vec3(entity.getX(), entity.getEyeY(), entity.getZ());
        if (to.distanceTo(from) > 128.0) return false;
        return level().clip(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this)).getType() == HitResult.Type.MISS;
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        if (isInvulnerableTo(source) || level().isClientSide || isDeadOrDying()) return false;
        var incoming = net.neoforged.neoforge.common.CommonHooks.onEntityIncomingDamage(this, source, amount);
        if (incoming.isCanceled()) return false;
        amount = incoming.getAmount();
        if (amount <= 0.0F) return false;
        // A stronger hit during invulnerability deals its full amount here; the game deals only
        // the excess over lastHurt. No armour, resistance or knockback is applied.
        if (invulnerableTime > 10 && amount <= lastHurt) return false;
        lastHurt = amount;
        invulnerableTime = 20;
        hurtDuration = 10;
        hurtTime = hurtDuration;
        if (source.getEntity() instanceof LivingEntity attacker) setLastHurtByMob(attacker);
        markHurt();
        setHealth(getHealth() - amount);
        if (isDeadOrDying()) {
            SoundEvent death = getDeathSound();
            if (death != null) playSound(death, getSoundVolume(), 1.0F);
            die(source);
        } else {
            playHurtSound(source);
        }
        return true;
    }

    /** Finishes the entity whatever guards it: the kill bypasses invulnerability and armour. */
    @Override
    public void kill() {
        if (isRemoved() || level().isClientSide) return;
        // This sets health to zero directly instead of going through hurt with the kill source as
        // the game does, so no incoming-damage event fires.
        DamageSource source = damageSources().genericKill();
        setHealth(0.0F);
        die(source);
    }

    /** Dies unless a death listener keeps the entity alive. */
    public void die(DamageSource source) {
        if (net.neoforged.neoforge.common.CommonHooks.onLivingDeath(this, source)) return;
        if (isRemoved() || dead) return;
        // Nothing drops here; the game spawns loot and experience on death.
        dead = true;
        LivingEntity killer = getKillCredit();
        if (killer != null) killer.awardKillScore(this, 0, source);
        if (!level().isClientSide) level().broadcastEntityEvent(this, (byte) 3);
        setPose(Pose.DYING);
    }
    public void awardKillScore(Entity killed, int score, DamageSource source) {}
    protected void tickDeath() {
        if (++deathTime >= 20 && !level().isClientSide && !isRemoved()) {
            level().broadcastEntityEvent(this, (byte) 60);
            remove(RemovalReason.KILLED);
        }
    }
    public void knockback(double strength, double x, double z) {
        strength *= 1.0 - getAttributeValue(Attributes.KNOCKBACK_RESISTANCE);
        if (strength <= 0.0) return;
        hasImpulse = true;
        double length = Math.sqrt(x * x + z * z);
        // A near-zero direction gives no push here; the game picks a random direction instead.
        if (length < 1.0E-7) return;
        Vec3 motion = getDeltaMovement();
        double kx = x / length * strength, kz = z / length * strength;
        setDeltaMovement(motion.x / 2.0 - kx, onGround() ? Math.min(0.4, motion.y / 2.0 + strength) : motion.y, motion.z / 2.0 - kz);
    }
    /**
     * Pitch is fixed at 1; the game varies it by voice pitch, higher for babies.
     */
    protected void playHurtSound(DamageSource source) {
        SoundEvent sound = getHurtSound(source);
        if (sound != null) playSound(sound, getSoundVolume(), 1.0F);
    }
    @Nullable protected SoundEvent getHurtSound(DamageSource source) { return null; }
    @Nullable protected SoundEvent getDeathSound() { return null; }
    protected float getSoundVolume() { return 1.0F; }

    // ticking and movement
    @Override
    public void tick() {
        super.tick();
        if (!level().isClientSide) tickEffects();
        // Swing length is fixed at 6 ticks here; in the game haste and mining fatigue change it.
        if (swinging && ++swingTime >= 6) {
            swingTime = 0;
            swinging = false;
        }
        aiStep();
        if (isDeadOrDying()) tickDeath();
    }

    @Override
    public void baseTick() {
        super.baseTick();
        if (hurtTime > 0) hurtTime--;
        if (invulnerableTime > 0) invulnerableTime--;
        if (lastHurtByMob != null && (!lastHurtByMob.isAlive() || tickCount - lastHurtByMobTimestamp > 100)) lastHurtByMob = null;
        yBodyRotO = yBodyRot;
        yHeadRotO = yHeadRot;
    }

    public void aiStep() {
        if (noJumpDelay > 0) noJumpDelay--;
        if (isImmobile()) {
            jumping = false;
            xxa = 0.0F;
            zza = 0.0F;
        } else if (!level().isClientSide) {
            serverAiStep();
        }
        travel(new Vec3(xxa, yya, zza));
    }

    protected void serverAiStep() {}
    protected boolean isImmobile() { return isDeadOrDying(); }
    public void setJumping(boolean jumping) { this.jumping = jumping; }
    public void setSpeed(float speed) {}

    /** Moves by the input turned to the body's heading, plus the current motion; there is no gravity or collision. */
    public void travel(Vec3 input) {
        double length = input.lengthSqr();
        Vec3 motion = getDeltaMovement();
        if (length > 1.0E-7) {
            Vec3 in = length > 1.0 ? input.normalize() : input;
            double speed = getSpeed() * 0.1;
            double sin = Math.sin(Math.toRadians(getYRot())), cos = Math.cos(Math.toRadians(getYRot()));
            double dx = (in.x * cos - in.z * sin) * speed, dz = (in.z * cos + in.x * sin) * speed;
            motion = motion.add(dx, in.y * speed, dz);
        }
        move(MoverType.SELF, motion);
        // Friction is fixed here; on ground the game takes it from the block below.
        setDeltaMovement(motion.x * 0.91, motion.y * 0.98, motion.z * 0.91);
    }

    /** Off its vehicle, on the server it is set where the vehicle lets it get off (where it is, when the vehicle is gone). */
    @Override
    public void stopRiding() {
        Entity vehicle = getVehicle();
        super.stopRiding();
        if (vehicle == null || level().isClientSide || isRemoved()) return;
        Vec3 spot = vehicle.isRemoved() ? new Vec3(getX(), Math.max(getY(), vehicle.getY()), getZ()) : vehicle.getDismountLocationForPassenger(this);
        teleportTo(spot.x, spot.y, spot.z);
    }

    public void push(Entity entity) {
        if (isPassengerOfSameVehicle(entity)) return;
        double dx = entity.getX() - getX(), dz = entity.getZ() - getZ();
        double max = Math.max(Math.abs(dx), Math.abs(dz));
        if (max >= 0.01) {
            max = Math.sqrt(max);
            dx /= max; dz /= max;
            double scale = Math.min(1.0, 1.0 / max) * 0.05;
            if (!entity.isVehicle() && entity.isPushable()) entity.push(dx * scale, 0.0, dz * scale);
            if (!isVehicle() && isPushable()) push(-dx * scale, 0.0, -dz * scale);
        }
    }
    protected void doPush(Entity entity) { entity.push(this); }

    @Override public boolean isPushable() { return isAlive() && !isSpectator(); }
    @Override public boolean isPickable() { return !isRemoved(); }
    @Override public boolean canBeCollidedWith() { return false; }
    /** How high it walks up onto a ledge: its step-height attribute. */
    @Override public float maxUpStep() { return (float) getAttributeValue(Attributes.STEP_HEIGHT); }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        // No effects, attributes or brain are saved, which the game keeps.
        tag.putFloat("Health", getHealth());
        tag.putShort("HurtTime", (short) hurtTime);
        tag.putShort("DeathTime", (short) deathTime);
        if (sleepingPos != null) {
            tag.putInt("SleepingX", sleepingPos.getX());
            tag.putInt("SleepingY", sleepingPos.getY());
            tag.putInt("SleepingZ", sleepingPos.getZ());
        }
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        if (tag.contains("Health")) setHealth(tag.getFloat("Health"));
        hurtTime = tag.getShort("HurtTime");
        deathTime = tag.getShort("DeathTime");
        if (tag.contains("SleepingX")) {
            BlockPos pos = new BlockPos(tag.getInt("SleepingX"), tag.getInt("SleepingY"), tag.getInt("SleepingZ"));
            setSleepingPos(pos);
            setPose(Pose.SLEEPING);
        }
    }
}

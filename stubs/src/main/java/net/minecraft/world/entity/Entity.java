// Part of the stand-in for the game.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Stream;
import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.FloatTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundAddEntityPacket;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SyncedDataHolder;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.portal.DimensionTransition;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.neoforge.entity.PartEntity;

public abstract class Entity implements SyncedDataHolder, net.minecraft.commands.CommandSource {
    public static final AtomicInteger ENTITY_COUNTER = new AtomicInteger();
    /** The game's byte of shared flags, sent to the clients with the entity's other data; here its invisible bit. */
    protected static final EntityDataAccessor<Byte> DATA_SHARED_FLAGS_ID = SynchedEntityData.defineId(Entity.class, EntityDataSerializers.BYTE);
    private static final int FLAG_INVISIBLE = 5;
    private static final String PERSISTED_NBT_TAG = "NeoForgeData";

    private final EntityType<?> type;
    private Level level;
    private int id = ENTITY_COUNTER.incrementAndGet();
    protected UUID uuid;
    protected final RandomSource random = RandomSource.create();
    protected final SynchedEntityData entityData;
    private double x, y, z;
    private Vec3 position = Vec3.ZERO;
    private BlockPos blockPosition = BlockPos.ZERO;
    private Vec3 deltaMovement = Vec3.ZERO;
    private float yRot, xRot;
    private AABB bb;
    private EntityDimensions dimensions;
    private float eyeHeight;
    private final List<Entity> passengers = new ArrayList<>();
    @Nullable private Entity vehicle;
    private final Set<String> tags = new HashSet<>();
    private CompoundTag persistentData;
    @Nullable private RemovalReason removalReason;
    /**
     * Sneaking, sprinting, swimming, glowing, silence, no-gravity, air, frozen ticks and the
     * custom name are plain fields here, unlike the game, which keeps them in data sent to
     * clients.
     */
    private boolean onGround, noGravity, silent, invulnerable, glowing, shiftKeyDown, sprinting, swimming;
    private int remainingFireTicks, ticksFrozen, portalCooldown;
    private int airSupply = 300;
    @Nullable private Component customName;
    private boolean customNameVisible;

    public double xo, yo, zo, xOld, yOld, zOld;
    public float yRotO, xRotO;
    public int tickCount;
    public boolean hasImpulse, hurtMarked, horizontalCollision, verticalCollision, minorHorizontalCollision;
    public boolean noPhysics, blocksBuilding, noCulling, wasTouchingWater, firstTick = true;
    public float fallDistance, walkDist, walkDistO, moveDist;
    public int invulnerableTime;
    public Optional<BlockPos> mainSupportingBlockPos = Optional.empty();

    public Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
        this.uuid = new UUID(random.nextLong(), random.nextLong());
        this.dimensions = type.getDimensions();
        this.eyeHeight = dimensions.eyeHeight();
        this.bb = dimensions.makeBoundingBox(0, 0, 0);
        SynchedEntityData.Builder builder = new SynchedEntityData.Builder(this);
        builder.define(DATA_SHARED_FLAGS_ID, (byte) 0);
        defineSynchedData(builder);
        this.entityData = builder.build();
        setPos(0, 0, 0);
    }

    protected abstract void defineSynchedData(SynchedEntityData.Builder builder);
    protected abstract void readAdditionalSaveData(CompoundTag tag);
    protected abstract void addAdditionalSaveData(CompoundTag tag);

    @Override
    public void onSyncedDataUpdated(EntityDataAccessor<?> key) {}

    public SynchedEntityData getEntityData() { return entityData; }

    // identity
    public int getId() { return id; }
    public void setId(int id) { this.id = id; }
    public UUID getUUID() { return uuid; }
    public void setUUID(UUID uuid) { this.uuid = uuid; }
    public String getStringUUID() { return uuid.toString(); }
    public EntityType<?> getType() { return type; }
    public Level level() { return level; }
    public void setLevel(Level level) { this.level = level; }
    @Nullable public MinecraftServer getServer() { return level == null ? null : level.getServer(); }
    public RegistryAccess registryAccess() { return level.registryAccess(); }
    public net.minecraft.world.damagesource.DamageSources damageSources() { return level.damageSources(); }
    public RandomSource getRandom() { return random; }
    public boolean is(Entity entity) { return this == entity; }
    public Set<String> getTags() { return tags; }
    /**
     * The game refuses new tags past a fixed count; addTag here never does.
     */
    public boolean addTag(String tag) { return tags.add(tag); }
    public boolean removeTag(String tag) { return tags.remove(tag); }
    public CompoundTag getPersistentData() {
        if (persistentData == null) persistentData = new CompoundTag();
        return persistentData;
    }

    // position and rotation
    public double getX() { return x; }
    public double getY() { return y; }
    public double getZ() { return z; }
    public double getX(double scale) { return x + getBbWidth() * scale; }
    public double getY(double scale) { return y + getBbHeight() * scale; }
    public double getZ(double scale) { return z + getBbWidth() * scale; }
    public double getEyeY() { return y + eyeHeight; }
    public int getBlockX() { return blockPosition.getX(); }
    public int getBlockY() { return blockPosition.getY(); }
    public int getBlockZ() { return blockPosition.getZ(); }
    public Vec3 position() { return position; }
    public BlockPos blockPosition() { return blockPosition; }
    /**
     * The game uses mainSupportingBlockPos when one is set; this looks only 0.2 below the feet.
     */
    public BlockPos getOnPos() { return BlockPos.containing(x, y - 0.2, z); }
    public ChunkPos chunkPosition() { return new ChunkPos(blockPosition); }
    public Vec3 getPosition(float partialTick) {
        return new Vec3(xo + (x - xo) * partialTick, yo + (y - yo) * partialTick, zo + (z - zo) * partialTick);
    }

    public void setPos(Vec3 pos) { setPos(pos.x, pos.y, pos.z); }
    public void setPos(double x, double y, double z) {
        if (this.x != x || this.y != y || this.z != z || position == null) {
            this.x = x; this.y = y; this.z = z;
            this.position = new Vec3(x, y, z);
            this.blockPosition = BlockPos.containing(x, y, z);
        }
        setBoundingBox(makeBoundingBox());
    }
    protected AABB makeBoundingBox() { return dimensions.makeBoundingBox(position); }
    public final void setOldPosAndRot() {
        xo = xOld = x; yo = yOld = y; zo = zOld = z;
        yRotO = yRot; xRotO = xRot;
    }
    public void absMoveTo(double x, double y, double z, float yRot, float xRot) {
        absMoveTo(x, y, z);
        setYRot(yRot % 360.0F);
        setXRot(Math.max(-90.0F, Math.min(90.0F, xRot) % 360.0F));
        yRotO = getYRot(); xRotO = getXRot();
    }
    public void absMoveTo(double x, double y, double z) {
        setPosRaw(x, y, z);
        xo = xOld = x; yo = yOld = y; zo = zOld = z;
        reapplyPosition();
    }
    /** Runs setPos at the current position, so overrides of setPos see every placement. */
    protected void reapplyPosition() { setPos(x, y, z); }
    public final void setPosRaw(double x, double y, double z) {
        this.x = x; this.y = y; this.z = z;
        this.position = new Vec3(x, y, z);
        this.blockPosition = BlockPos.containing(x, y, z);
    }
    public void moveTo(Vec3 pos) { moveTo(pos.x, pos.y, pos.z); }
    public void moveTo(double x, double y, double z) { moveTo(x, y, z, getYRot(), getXRot()); }
    public void moveTo(BlockPos pos, float yRot, float xRot) { moveTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, yRot, xRot); }
    public void moveTo(double x, double y, double z, float yRot, float xRot) {
        setPosRaw(x, y, z);
        xo = xOld = x; yo = yOld = y; zo = zOld = z;
        setYRot(yRot); setXRot(xRot);
        yRotO = yRot; xRotO = xRot;
        reapplyPosition();
    }
    public void teleportTo(double x, double y, double z) {
        moveTo(x, y, z, getYRot(), getXRot());
        for (Entity passenger : passengers) positionRider(passenger);
    }
    public boolean teleportTo(ServerLevel level, double x, double y, double z, Set<RelativeMovement> relative, float yRot, float xRot) {
        if (level != this.level) {
            Entity moved = changeDimension(new DimensionTransition(level, new Vec3(x, y, z), Vec3.ZERO, yRot, xRot, DimensionTransition.DO_NOTHING));
            return moved != null;
        }
        moveTo(x, y, z, yRot, xRot);
        return true;
    }
    public void lerpTo(double x, double y, double z, float yRot, float xRot, int steps) {
        setPos(x, y, z);
        setRot(yRot, xRot);
    }
    public void lerpMotion(double x, double y, double z) { setDeltaMovement(x, y, z); }
    public void lerpHeadTo(float yHeadRot, int steps) { setYHeadRot(yHeadRot); }
    protected void lerpPositionAndRotationStep(int steps, double x, double y, double z, double yRot, double xRot) {
        double f = 1.0 / steps;
        double nx = this.x + (x - this.x) * f, ny = this.y + (y - this.y) * f, nz = this.z + (z - this.z) * f;
        float ny2 = (float) (getYRot() + wrapDegrees(yRot - getYRot()) * f);
        float nx2 = (float) (getXRot() + (xRot - getXRot()) * f);
        setPos(nx, ny, nz);
        setRot(ny2, nx2);
    }
    public void syncPacketPositionCodec(double x, double y, double z) {}
    /** On the client: the entity takes the id, place and turn the server sent. */
    public void recreateFromPacket(ClientboundAddEntityPacket packet) {
        syncPacketPositionCodec(packet.getX(), packet.getY(), packet.getZ());
        moveTo(packet.getX(), packet.getY(), packet.getZ());
        setXRot(packet.getXRot());
        setYRot(packet.getYRot());
        setId(packet.getId());
        setUUID(packet.getUUID());
    }
    public net.minecraft.network.protocol.Packet<net.minecraft.network.protocol.game.ClientGamePacketListener> getAddEntityPacket(
            net.minecraft.server.level.ServerEntity serverEntity) { return new ClientboundAddEntityPacket(this, serverEntity); }

    public float getYRot() { return yRot; }
    public float getXRot() { return xRot; }
    public void setYRot(float yRot) { if (Float.isFinite(yRot)) this.yRot = yRot; }
    public void setXRot(float xRot) { if (Float.isFinite(xRot)) this.xRot = xRot; }
    protected void setRot(float yRot, float xRot) { setYRot(yRot % 360.0F); setXRot(xRot % 360.0F); }
    public float getYHeadRot() { return 0.0F; }
    public void setYHeadRot(float yHeadRot) {}
    public void setYBodyRot(float yBodyRot) {}
    public float getViewYRot(float partialTick) { return partialTick == 1.0F ? yRot : yRotO + (yRot - yRotO) * partialTick; }
    public float getViewXRot(float partialTick) { return partialTick == 1.0F ? xRot : xRotO + (xRot - xRotO) * partialTick; }
    public Vec3 getViewVector(float partialTick) { return calculateViewVector(getViewXRot(partialTick), getViewYRot(partialTick)); }
    public Vec3 getLookAngle() { return calculateViewVector(getXRot(), getYRot()); }
    public Vec3 getForward() { return getLookAngle(); }
    protected final Vec3 calculateViewVector(float xRot, float yRot) {
        double pitch = Math.toRadians(xRot), yaw = Math.toRadians(-yRot);
        double cosYaw = Math.cos(yaw), sinYaw = Math.sin(yaw), cosPitch = Math.cos(pitch), sinPitch = Math.sin(pitch);
        return new Vec3(sinYaw * cosPitch, -sinPitch, cosYaw * cosPitch);
    }
    public Direction getDirection() { return Direction.fromYRot(getYRot()); }

    /** What the entity looks at within the distance: the first block outline its view ray meets. */
    public net.minecraft.world.phys.HitResult pick(double distance, float partialTick, boolean fluids) {
        Vec3 from = getEyePosition(partialTick);
        Vec3 to = from.add(getViewVector(partialTick).scale(distance));
        return level.clip(new net.minecraft.world.level.ClipContext(from, to, net.minecraft.world.level.ClipContext.Block.OUTLINE,
                fluids ? net.minecraft.world.level.ClipContext.Fluid.ANY : net.minecraft.world.level.ClipContext.Fluid.NONE, this));
    }
    public Direction getMotionDirection() { return getDirection(); }
    private static double wrapDegrees(double d) {
        double w = d % 360.0;
        if (w >= 180.0) w -= 360.0;
        if (w < -180.0) w += 360.0;
        return w;
    }

    // size
    public AABB getBoundingBox() { return bb; }
    public final void setBoundingBox(AABB bb) { this.bb = bb; }
    public AABB getBoundingBoxForCulling() { return getBoundingBox(); }
    public float getBbWidth() { return dimensions.width(); }
    public float getBbHeight() { return dimensions.height(); }
    public EntityDimensions getDimensions(Pose pose) { return type.getDimensions(); }
    public float getEyeHeight() { return eyeHeight; }
    public final float getEyeHeight(Pose pose) { return getDimensions(pose).eyeHeight(); }
    public Vec3 getEyePosition() { return new Vec3(x, getEyeY(), z); }
    public Vec3 getEyePosition(float partialTick) {
        Vec3 at = getPosition(partialTick);
        return new Vec3(at.x, at.y + eyeHeight, at.z);
    }
    public void refreshDimensions() {
        this.dimensions = getDimensions(getPose());
        this.eyeHeight = dimensions.eyeHeight();
        reapplyPosition();
    }
    public Pose getPose() { return Pose.STANDING; }
    /**
     * Poses are not stored: setPose does nothing and getPose always answers STANDING, so
     * isCrouching is false unless a subclass overrides getPose; the game keeps the pose in synced
     * data.
     */
    public void setPose(Pose pose) {}
    public boolean hasPose(Pose pose) { return getPose() == pose; }
    public float maxUpStep() { return 0.0F; }
    public boolean isMultipartEntity() { return false; }
    @Nullable public PartEntity<?>[] getParts() { return null; }
    public boolean shouldRenderAtSqrDistance(double distance) {
        double size = getBoundingBox().getSize();
        if (Double.isNaN(size)) size = 1.0;
        size *= 64.0;
        return distance < size * size;
    }

    // distance
    public float distanceTo(Entity entity) { return (float) Math.sqrt(distanceToSqr(entity)); }
    public double distanceToSqr(Entity entity) { return distanceToSqr(entity.position()); }
    public double distanceToSqr(Vec3 pos) { return distanceToSqr(pos.x, pos.y, pos.z); }
    public double distanceToSqr(double x, double y, double z) {
        double dx = this.x - x, dy = this.y - y, dz = this.z - z;
        return dx * dx + dy * dy + dz * dz;
    }
    public boolean closerThan(Entity entity, double distance) { return distanceToSqr(entity) < distance * distance; }

    // movement
    public Vec3 getDeltaMovement() { return deltaMovement; }
    public void setDeltaMovement(Vec3 motion) { this.deltaMovement = motion; }
    public void setDeltaMovement(double x, double y, double z) { setDeltaMovement(new Vec3(x, y, z)); }
    public void addDeltaMovement(Vec3 motion) { setDeltaMovement(deltaMovement.add(motion)); }
    public void push(double x, double y, double z) { setDeltaMovement(deltaMovement.add(x, y, z)); hasImpulse = true; }
    /**
     * Does nothing here; the game's version pushes two overlapping entities apart when they are
     * not riding the same vehicle.
     */
    public void push(Entity entity) {}
    /**
     * Moves by the movement, cut short by the shapes collide gathers (other entities' and the mod's own, and for the
     * client's own player the blocks').
     */
    public void move(MoverType type, Vec3 movement) {
        // Unlike the game, move adds no fall distance or fall damage, runs no block step or
        // inside-block effects and applies no block speed factor.
        if (noPhysics) {
            setPos(x + movement.x, y + movement.y, z + movement.z);
            return;
        }
        Vec3 moved = collide(movement);
        if (moved.lengthSqr() > 1.0E-7) setPos(x + moved.x, y + moved.y, z + moved.z);
        boolean xHit = !same(movement.x, moved.x), zHit = !same(movement.z, moved.z);
        horizontalCollision = xHit || zHit;
        verticalCollision = movement.y != moved.y;
        setOnGround(verticalCollision && movement.y < 0.0 || movement.y == 0.0 && standsOnSomething());
        if (horizontalCollision) {
            Vec3 motion = getDeltaMovement();
            setDeltaMovement(xHit ? 0.0 : motion.x, motion.y, zHit ? 0.0 : motion.z);
        }
        // The game lets the block landed on set the new vertical speed, so some blocks bounce;
        // here it is always zeroed.
        if (verticalCollision) {
            Vec3 motion = getDeltaMovement();
            setDeltaMovement(motion.x, 0.0, motion.z);
        }
    }

    private static boolean same(double a, double b) { return Math.abs(a - b) < 1.0E-5; }

    /**
     * With no gravity here, an entity that moves neither up nor down stands on the ground when a small drop would be
     * stopped: by a block's shape or by one that collide gathers.
     */
    private boolean standsOnSomething() {
        AABB box = getBoundingBox();
        AABB below = new AABB(box.minX, box.minY - 1.0E-3, box.minZ, box.maxX, box.minY, box.maxZ);
        return !level.noBlockCollision(this, below) || collide(new Vec3(0.0, -1.0E-3, 0.0)).y > -1.0E-3;
    }

    /**
     * How far the movement gets before the shapes stop it; stopped sideways on the ground, it steps up by maxUpStep
     * when that takes it farther, then settles back down.
     */
    private Vec3 collide(Vec3 movement) {
        AABB box = getBoundingBox();
        List<VoxelShape> shapes = level.getEntityCollisions(this, box.expandTowards(movement));
        Vec3 moved = movement.lengthSqr() == 0.0 ? movement : collideBoundingBox(this, movement, box, level, shapes);
        float up = maxUpStep();
        boolean landed = onGround() || movement.y != moved.y && movement.y < 0.0;
        if (up > 0.0F && landed && (movement.x != moved.x || movement.z != moved.z)) {
            Vec3 stepped = collideBoundingBox(this, new Vec3(movement.x, up, movement.z), box, level, shapes);
            Vec3 lifted = collideBoundingBox(this, new Vec3(0.0, up, 0.0), box.expandTowards(movement.x, 0.0, movement.z), level, shapes);
            if (lifted.y < up) {
                Vec3 under = collideBoundingBox(this, new Vec3(movement.x, 0.0, movement.z), box.move(lifted), level, shapes).add(lifted);
                if (under.horizontalDistanceSqr() > stepped.horizontalDistanceSqr()) stepped = under;
            }
            if (stepped.horizontalDistanceSqr() > moved.horizontalDistanceSqr())
                return stepped.add(collideBoundingBox(this, new Vec3(0.0, -stepped.y + movement.y, 0.0), box.move(stepped), level, shapes));
        }
        return moved;
    }

    /**
     * How far the box can go along the movement before it meets one of the shapes, or for the client's own player a
     * block's collision shape: first y, then the larger of x and z.
     */
    public static Vec3 collideBoundingBox(@Nullable Entity entity, Vec3 movement, AABB box, Level level, List<VoxelShape> shapes) {
        List<AABB> boxes = new ArrayList<>();
        for (VoxelShape shape : shapes) boxes.addAll(shape.toAabbs());
        // The game adds block shapes for every entity, and the world border near it; here any
        // other entity passes through terrain unless a shape in the list stops it.
        if (entity instanceof Player player && player.isLocalPlayer())
            for (VoxelShape shape : level.getBlockCollisions(entity, box.expandTowards(movement))) boxes.addAll(shape.toAabbs());
        if (boxes.isEmpty()) return movement;
        double dx = movement.x, dy = movement.y, dz = movement.z;
        if (dy != 0.0) {
            dy = clip(boxes, box, 1, dy);
            if (dy != 0.0) box = box.move(0.0, dy, 0.0);
        }
        boolean zFirst = Math.abs(dx) < Math.abs(dz);
        if (zFirst && dz != 0.0) {
            dz = clip(boxes, box, 2, dz);
            if (dz != 0.0) box = box.move(0.0, 0.0, dz);
        }
        if (dx != 0.0) {
            dx = clip(boxes, box, 0, dx);
            if (!zFirst && dx != 0.0) box = box.move(dx, 0.0, 0.0);
        }
        if (!zFirst && dz != 0.0) dz = clip(boxes, box, 2, dz);
        return new Vec3(dx, dy, dz);
    }

    private static double clip(List<AABB> boxes, AABB moving, int axis, double distance) {
        for (AABB other : boxes) {
            double[] lo = {other.minX, other.minY, other.minZ}, hi = {other.maxX, other.maxY, other.maxZ};
            double[] mlo = {moving.minX, moving.minY, moving.minZ}, mhi = {moving.maxX, moving.maxY, moving.maxZ};
            boolean overlaps = true;
            for (int a = 0; a < 3; a++) {
                if (a != axis && (mhi[a] <= lo[a] + 1.0E-7 || mlo[a] >= hi[a] - 1.0E-7)) overlaps = false;
            }
            if (!overlaps) continue;
            if (distance > 0.0 && mhi[axis] <= lo[axis] + 1.0E-7) distance = Math.min(distance, lo[axis] - mhi[axis]);
            else if (distance < 0.0 && mlo[axis] >= hi[axis] - 1.0E-7) distance = Math.max(distance, hi[axis] - mlo[axis]);
        }
        return distance;
    }

    public boolean onGround() { return onGround; }
    public void setOnGround(boolean onGround) { this.onGround = onGround; }
    public boolean isNoGravity() { return noGravity; }
    public void setNoGravity(boolean noGravity) { this.noGravity = noGravity; }
    public void resetFallDistance() { fallDistance = 0.0F; }
    /**
     * The game hands the fall on to each passenger; here nothing happens.
     */
    public boolean causeFallDamage(float distance, float multiplier, DamageSource source) { return false; }
    /**
     * Only fall distance is reset; the game also stores the multiplier to slow later movement,
     * which this stub drops.
     */
    public void makeStuckInBlock(net.minecraft.world.level.block.state.BlockState state, Vec3 motionMultiplier) { resetFallDistance(); }
    public boolean isInWater() { return wasTouchingWater; }
    /** Notes which fluids the box is in and whether the eyes are under water; fluids do not push entities here. */
    protected void updateFluidHeightAndDoFluidPushing() {
        AABB box = getBoundingBox().deflate(0.001);
        boolean water = false, lava = false;
        int x0 = (int) Math.floor(box.minX), x1 = (int) Math.ceil(box.maxX), y0 = (int) Math.floor(box.minY), y1 = (int) Math.ceil(box.maxY);
        int z0 = (int) Math.floor(box.minZ), z1 = (int) Math.ceil(box.maxZ);
        BlockPos.MutableBlockPos at = new BlockPos.MutableBlockPos();
        for (int bx = x0; bx < x1; bx++) for (int by = y0; by < y1; by++) for (int bz = z0; bz < z1; bz++) {
            at.set(bx, by, bz);
            net.minecraft.world.level.material.FluidState fluid = level.getFluidState(at);
            if (fluid.isEmpty() || by + fluid.getHeight(level, at) < box.minY) continue;
            if (isWater(fluid)) water = true;
            else if (fluid.is(net.minecraft.world.level.material.Fluids.LAVA) || fluid.is(net.minecraft.tags.FluidTags.LAVA)) lava = true;
        }
        wasTouchingWater = water;
        inLava = lava;
        if (water) resetFallDistance();
        BlockPos eye = BlockPos.containing(x, getEyeY(), z);
        net.minecraft.world.level.material.FluidState eyeFluid = level.getFluidState(eye);
        eyeFluidType = isWater(eyeFluid) && eye.getY() + eyeFluid.getHeight(level, eye) > getEyeY()
                ? net.neoforged.neoforge.common.NeoForgeMod.WATER_TYPE.value() : net.neoforged.neoforge.common.NeoForgeMod.EMPTY_TYPE.value();
    }
    private boolean inLava;
    private net.neoforged.neoforge.fluids.FluidType eyeFluidType;
    /** The fluid the eyes were in at the last fluid update (none before the first). */
    public net.neoforged.neoforge.fluids.FluidType getEyeInFluidType() {
        return eyeFluidType == null ? net.neoforged.neoforge.common.NeoForgeMod.EMPTY_TYPE.value() : eyeFluidType;
    }
    private static boolean isWater(net.minecraft.world.level.material.FluidState fluid) {
        return fluid.is(net.minecraft.world.level.material.Fluids.WATER) || fluid.is(net.minecraft.tags.FluidTags.WATER);
    }
    /**
     * Rain and bubble columns count in the game; here only water found at the last fluid update
     * does.
     */
    public boolean isInWaterOrRain() { return isInWater(); }
    public boolean isUnderWater() { return getEyeInFluidType() == net.neoforged.neoforge.common.NeoForgeMod.WATER_TYPE.value(); }
    public boolean isInLava() { return inLava; }
    public boolean isPushable() { return false; }
    public boolean canBeCollidedWith() { return false; }
    public boolean isPickable() { return false; }
    /** A local player's mount is moved by that client; anything else unpiloted by the server. */
    public boolean isControlledByLocalInstance() {
        return getControllingPassenger() instanceof net.minecraft.world.entity.player.Player pilot ? pilot.isLocalPlayer() : level != null && !level.isClientSide;
    }
    public boolean isShiftKeyDown() { return shiftKeyDown; }
    public void setShiftKeyDown(boolean down) { this.shiftKeyDown = down; }
    public boolean isSteppingCarefully() { return isShiftKeyDown(); }
    public boolean isCrouching() { return hasPose(Pose.CROUCHING); }
    public boolean isDiscrete() { return isShiftKeyDown(); }
    public boolean isSprinting() { return sprinting; }
    public void setSprinting(boolean sprinting) { this.sprinting = sprinting; }
    public boolean isSwimming() { return swimming; }
    public void setSwimming(boolean swimming) { this.swimming = swimming; }

    // state
    public boolean isAlive() { return !isRemoved(); }
    public boolean isInvisible() { return (entityData.get(DATA_SHARED_FLAGS_ID) & 1 << FLAG_INVISIBLE) != 0; }
    public void setInvisible(boolean invisible) {
        byte flags = entityData.get(DATA_SHARED_FLAGS_ID);
        entityData.set(DATA_SHARED_FLAGS_ID, (byte) (invisible ? flags | 1 << FLAG_INVISIBLE : flags & ~(1 << FLAG_INVISIBLE)));
    }
    public boolean isSilent() { return silent; }
    public void setSilent(boolean silent) { this.silent = silent; }
    public boolean isInvulnerable() { return invulnerable; }
    public void setInvulnerable(boolean invulnerable) { this.invulnerable = invulnerable; }
    public boolean isCurrentlyGlowing() { return glowing; }
    public void setGlowingTag(boolean glowing) { this.glowing = glowing; }
    public boolean isSpectator() { return false; }
    public boolean fireImmune() { return type.fireImmune(); }
    public boolean isOnFire() { return remainingFireTicks > 0 && !fireImmune(); }
    public void igniteForSeconds(float seconds) { remainingFireTicks = Math.max(remainingFireTicks, (int) (seconds * 20)); }
    public void clearFire() { remainingFireTicks = 0; }
    public int getRemainingFireTicks() { return remainingFireTicks; }
    public void setRemainingFireTicks(int ticks) { remainingFireTicks = ticks; }
    public int getMaxAirSupply() { return 300; }
    public int getAirSupply() { return airSupply; }
    public void setAirSupply(int air) { this.airSupply = air; }
    public int getTicksFrozen() { return ticksFrozen; }
    public void setTicksFrozen(int ticks) { ticksFrozen = ticks; }
    public int getPortalCooldown() { return portalCooldown; }
    public void setPortalCooldown(int ticks) { portalCooldown = ticks; }
    public void setPortalCooldown() { portalCooldown = 300; }
    public boolean isOnPortalCooldown() { return portalCooldown > 0; }
    public boolean isAlliedTo(Entity entity) { return false; }
    /**
     * The game also declines to save a vehicle whose only passenger is a player; this stub still
     * saves it.
     */
    public boolean shouldBeSaved() {
        return (removalReason == null || removalReason.shouldSave()) && !isPassenger() && type.canSerialize();
    }
    public boolean broadcastToPlayer(ServerPlayer player) { return true; }
    public void startSeenByPlayer(ServerPlayer player) {}
    public void stopSeenByPlayer(ServerPlayer player) {}
    /**
     * The game also lets a creative player's damage pass invulnerability and makes fire-immune
     * entities immune to fire damage; neither happens here.
     */
    public boolean isInvulnerableTo(DamageSource source) {
        return isRemoved() || invulnerable && !source.is(net.minecraft.tags.DamageTypeTags.BYPASSES_INVULNERABILITY);
    }
    public boolean hurt(DamageSource source, float amount) {
        if (isInvulnerableTo(source)) return false;
        markHurt();
        return false;
    }
    protected void markHurt() { hurtMarked = true; }
    public boolean skipAttackInteraction(Entity attacker) { return false; }
    /** Called while a player's box touches this entity's. */
    public void playerTouch(Player player) {}
    public InteractionResult interact(Player player, InteractionHand hand) { return InteractionResult.PASS; }
    public void handleEntityEvent(byte id) {}
    public void kill() { remove(RemovalReason.KILLED); }
    public void playSound(SoundEvent sound, float volume, float pitch) {
        if (!isSilent() && level != null) level.playSound(null, x, y, z, sound, getSoundSource(), volume, pitch);
    }
    public void playSound(SoundEvent sound) { playSound(sound, 1.0F, 1.0F); }
    public net.minecraft.sounds.SoundSource getSoundSource() { return net.minecraft.sounds.SoundSource.NEUTRAL; }
    /**
     * The game passes the event to the level so vibration listeners can hear it; here it is
     * dropped.
     */
    public void gameEvent(net.minecraft.core.Holder<net.minecraft.world.level.gameevent.GameEvent> event) {}

    // names
    public Component getName() { return customName != null ? customName : getTypeName(); }
    protected Component getTypeName() { return type.getDescription(); }
    public Component getDisplayName() { return getName(); }
    @Nullable public Component getCustomName() { return customName; }
    public void setCustomName(@Nullable Component name) { this.customName = name; }
    public boolean hasCustomName() { return customName != null; }
    public boolean isCustomNameVisible() { return customNameVisible; }
    public void setCustomNameVisible(boolean visible) { this.customNameVisible = visible; }
    @Override public void sendSystemMessage(Component message) {}
    @Override public boolean acceptsSuccess() { return false; }
    @Override public boolean acceptsFailure() { return false; }
    @Override public boolean shouldInformAdmins() { return false; }
    protected int getPermissionLevel() { return 0; }

    /** A command source for commands this entity runs: its output comes back to the entity. */
    public net.minecraft.commands.CommandSourceStack createCommandSourceStack() {
        return new net.minecraft.commands.CommandSourceStack(this, position(), new net.minecraft.world.phys.Vec2(getXRot(), getYRot()),
                level instanceof ServerLevel server ? server : null, getPermissionLevel(), getName().getString(), getDisplayName(), getServer(), this);
    }
    public String getScoreboardName() { return uuid.toString(); }

    // passengers
    public List<Entity> getPassengers() { return List.copyOf(passengers); }
    @Nullable public Entity getFirstPassenger() { return passengers.isEmpty() ? null : passengers.get(0); }
    public boolean hasPassenger(Entity entity) { return passengers.contains(entity); }
    public boolean hasPassenger(java.util.function.Predicate<Entity> predicate) { return passengers.stream().anyMatch(predicate); }
    public boolean isVehicle() { return !passengers.isEmpty(); }
    public boolean isPassenger() { return vehicle != null; }
    @Nullable public Entity getVehicle() { return vehicle; }
    public Entity getRootVehicle() {
        Entity root = this;
        while (root.isPassenger()) root = root.getVehicle();
        return root;
    }
    public Stream<Entity> getSelfAndPassengers() { return Stream.concat(Stream.of(this), passengers.stream().flatMap(Entity::getSelfAndPassengers)); }
    public Stream<Entity> getPassengersAndSelf() { return Stream.concat(passengers.stream().flatMap(Entity::getPassengersAndSelf), Stream.of(this)); }
    public Iterable<Entity> getIndirectPassengers() { return getSelfAndPassengers().filter(e -> e != this).toList(); }
    @Nullable public LivingEntity getControllingPassenger() { return null; }
    public boolean isPassengerOfSameVehicle(Entity entity) { return getRootVehicle() == entity.getRootVehicle(); }
    public boolean startRiding(Entity vehicle) { return startRiding(vehicle, false); }
    public boolean startRiding(Entity vehicle, boolean force) {
        if (vehicle == this.vehicle) return false;
        for (Entity v = vehicle; v != null; v = v.vehicle) if (v == this) return false;
        // Unlike the game, neither sneaking nor the boarding cooldown set in removePassenger stops
        // a mount here; only canAddPassenger is checked, and not when forced.
        if (!force && !vehicle.canAddPassenger(this)) return false;
        if (isPassenger()) stopRiding();
        this.vehicle = vehicle;
        vehicle.addPassenger(this);
        vehicle.positionRider(this);
        return true;
    }
    public void stopRiding() {
        Entity old = vehicle;
        if (old != null) {
            vehicle = null;
            old.removePassenger(this);
        }
    }
    public void removeVehicle() { stopRiding(); }
    public void ejectPassengers() {
        for (int i = passengers.size() - 1; i >= 0; i--) passengers.get(i).stopRiding();
    }
    protected void addPassenger(Entity passenger) {
        if (passenger.getVehicle() != this) throw new IllegalStateException("Use x.startRiding(y), not y.addPassenger(x)");
        passengers.add(passenger);
    }
    protected void removePassenger(Entity passenger) {
        if (passenger.getVehicle() == this) throw new IllegalStateException("Use x.stopRiding(y), not y.removePassenger(x)");
        passengers.remove(passenger);
        passenger.boardingCooldown = 60;
    }
    protected boolean canAddPassenger(Entity passenger) { return passengers.isEmpty(); }
    protected int boardingCooldown;
    public final void positionRider(Entity passenger) { positionRider(passenger, Entity::setPos); }
    protected void positionRider(Entity passenger, MoveFunction move) {
        // The game places riders by the vehicle's and rider's attachment points; here a rider
        // stands on top of the box at the vehicle's x and z, so a vehicle at y=64 that is 1.5 tall
        // puts it at y=65.5.
        if (hasPassenger(passenger)) move.accept(passenger, x, y + getBbHeight(), z);
    }
    public Vec3 getDismountLocationForPassenger(LivingEntity passenger) { return new Vec3(x, getBoundingBox().maxY, z); }
    public void rideTick() {
        setDeltaMovement(Vec3.ZERO);
        tick();
        if (vehicle != null) vehicle.positionRider(this);
    }

    // lifecycle
    public void tick() { baseTick(); }
    public void baseTick() {
        updateFluidHeightAndDoFluidPushing();
        if (boardingCooldown > 0) boardingCooldown--;
        if (portalCooldown > 0) portalCooldown--;
        // Unlike the game, fire here only counts down: burning does no damage, water does not put
        // it out, lava does no harm, and falling out of the world does not kill.
        if (remainingFireTicks > 0) remainingFireTicks--;
        walkDistO = walkDist;
        xRotO = getXRot();
        yRotO = getYRot();
        firstTick = false;
    }
    /** Called by the level before each tick; mobs far from every player go away here. */
    public void checkDespawn() {}
    public void onAddedToLevel() {}
    public void onRemovedFromLevel() {}
    public void onClientRemoval() {}
    public boolean isRemoved() { return removalReason != null; }
    @Nullable public RemovalReason getRemovalReason() { return removalReason; }
    public void discard() { remove(RemovalReason.DISCARDED); }
    public void remove(RemovalReason reason) { setRemoved(reason); }
    /** Marks the entity removed; the level forgets it, and it hears onRemovedFromLevel once. */
    protected void setRemoved(RemovalReason reason) {
        boolean first = removalReason == null;
        if (first) removalReason = reason;
        if (removalReason.shouldDestroy()) stopRiding();
        getPassengers().forEach(Entity::stopRiding);
        if (first) onRemovedFromLevel();
    }
    public void unsetRemoved() { removalReason = null; }
    /**
     * The callback is not kept, so unlike the game removal is never reported through it.
     */
    public void setLevelCallback(Object callback) {}
    public boolean canChangeDimensions(Level from, Level to) { return isAlive() && isPassenger() == false; }
    @Nullable public Entity changeDimension(DimensionTransition transition) {
        if (!(level instanceof ServerLevel from) || isRemoved()) return null;
        ServerLevel to = transition.newLevel();
        List<Entity> riders = getPassengers();
        ejectPassengers();
        if (to == from) {
            moveTo(transition.pos().x, transition.pos().y, transition.pos().z, transition.yRot(), transition.xRot());
            setDeltaMovement(transition.speed());
            transition.postDimensionTransition().onTransition(this);
            return this;
        }
        Entity copy = type.create(to);
        if (copy == null) return null;
        copy.restoreFrom(this);
        copy.moveTo(transition.pos().x, transition.pos().y, transition.pos().z, transition.yRot(), transition.xRot());
        copy.setDeltaMovement(transition.speed());
        to.addDuringTeleport(copy);
        setRemoved(RemovalReason.CHANGED_DIMENSION);
        for (Entity rider : riders) {
            Entity moved = rider.changeDimension(transition);
            if (moved != null) moved.startRiding(copy, true);
        }
        transition.postDimensionTransition().onTransition(copy);
        return copy;
    }
    public void restoreFrom(Entity entity) {
        CompoundTag tag = entity.saveWithoutId(new CompoundTag());
        tag.remove("Dimension");
        load(tag);
        portalCooldown = entity.portalCooldown;
    }

    // drops
    @Nullable public ItemEntity spawnAtLocation(ItemLike item) { return spawnAtLocation(new ItemStack(item), 0.0F); }
    @Nullable public ItemEntity spawnAtLocation(ItemStack stack) { return spawnAtLocation(stack, 0.0F); }
    @Nullable public ItemEntity spawnAtLocation(ItemStack stack, float yOffset) {
        if (stack.isEmpty() || level == null || level.isClientSide) return null;
        ItemEntity item = new ItemEntity(level, x, y + yOffset, z, stack);
        item.setDefaultPickUpDelay();
        // NeoForge's version adds the item to a capture list while drops are being captured; this
        // stub always adds it to the level.
        level.addFreshEntity(item);
        return item;
    }

    // saving
    public boolean save(CompoundTag tag) {
        if (isPassenger()) return false;
        return saveAsPassenger(tag);
    }
    public boolean saveAsPassenger(CompoundTag tag) {
        if (removalReason != null && !removalReason.shouldSave()) return false;
        String id = getEncodeId();
        if (id == null) return false;
        tag.putString("id", id);
        saveWithoutId(tag);
        return true;
    }
    @Nullable public final String getEncodeId() {
        var key = EntityType.getKey(type);
        return type.canSerialize() && key != null ? key.toString() : null;
    }
    public CompoundTag saveWithoutId(CompoundTag tag) {
        ListTag pos = new ListTag();
        pos.add(DoubleTag.valueOf(x)); pos.add(DoubleTag.valueOf(y)); pos.add(DoubleTag.valueOf(z));
        tag.put("Pos", pos);
        ListTag motion = new ListTag();
        motion.add(DoubleTag.valueOf(deltaMovement.x)); motion.add(DoubleTag.valueOf(deltaMovement.y)); motion.add(DoubleTag.valueOf(deltaMovement.z));
        tag.put("Motion", motion);
        ListTag rotation = new ListTag();
        rotation.add(FloatTag.valueOf(yRot)); rotation.add(FloatTag.valueOf(xRot));
        tag.put("Rotation", rotation);
        tag.putFloat("FallDistance", fallDistance);
        tag.putShort("Fire", (short) remainingFireTicks);
        tag.putBoolean("OnGround", onGround);
        tag.putBoolean("Invulnerable", invulnerable);
        tag.putInt("PortalCooldown", portalCooldown);
        tag.putUUID("UUID", uuid);
        // Saved as plain text and read back with Component.literal, so styling is lost; the game
        // stores the full component, and also saves CustomNameVisible and the glowing tag, which
        // this stub does not.
        if (customName != null) tag.putString("CustomName", customName.getString());
        if (silent) tag.putBoolean("Silent", true);
        if (noGravity) tag.putBoolean("NoGravity", true);
        if (isInvisible()) tag.putBoolean("Invisible", true);
        if (ticksFrozen > 0) tag.putInt("TicksFrozen", ticksFrozen);
        tag.putShort("Air", (short) airSupply);
        if (persistentData != null) tag.put(PERSISTED_NBT_TAG, persistentData.copy());
        if (!tags.isEmpty()) {
            ListTag list = new ListTag();
            for (String t : tags) list.add(StringTag.valueOf(t));
            tag.put("Tags", list);
        }
        addAdditionalSaveData(tag);
        if (isVehicle()) {
            ListTag list = new ListTag();
            for (Entity passenger : passengers) {
                CompoundTag p = new CompoundTag();
                if (passenger.saveAsPassenger(p)) list.add(p);
            }
            if (!list.isEmpty()) tag.put("Passengers", list);
        }
        return tag;
    }
    public void load(CompoundTag tag) {
        ListTag pos = tag.getList("Pos", Tag.TAG_DOUBLE);
        ListTag motion = tag.getList("Motion", Tag.TAG_DOUBLE);
        ListTag rotation = tag.getList("Rotation", Tag.TAG_FLOAT);
        // The game zeroes a saved motion part beyond a bound, clamps the position into the world's
        // range and rejects non-finite numbers; here the saved values are taken as they are.
        if (motion.size() == 3) setDeltaMovement(motion.getDouble(0), motion.getDouble(1), motion.getDouble(2));
        if (pos.size() == 3) setPosRaw(pos.getDouble(0), pos.getDouble(1), pos.getDouble(2));
        setOldPosAndRot();
        if (rotation.size() == 2) {
            setYRot(rotation.getFloat(0));
            setXRot(rotation.getFloat(1));
            setOldPosAndRot();
            setYHeadRot(getYRot());
            setYBodyRot(getYRot());
        }
        fallDistance = tag.getFloat("FallDistance");
        remainingFireTicks = tag.getShort("Fire");
        onGround = tag.getBoolean("OnGround");
        invulnerable = tag.getBoolean("Invulnerable");
        portalCooldown = tag.getInt("PortalCooldown");
        if (tag.hasUUID("UUID")) uuid = tag.getUUID("UUID");
        if (tag.contains("CustomName")) customName = Component.literal(tag.getString("CustomName"));
        silent = tag.getBoolean("Silent");
        noGravity = tag.getBoolean("NoGravity");
        setInvisible(tag.getBoolean("Invisible"));
        ticksFrozen = tag.getInt("TicksFrozen");
        if (tag.contains("Air")) airSupply = tag.getShort("Air");
        if (tag.contains(PERSISTED_NBT_TAG)) persistentData = tag.getCompound(PERSISTED_NBT_TAG).copy();
        tags.clear();
        ListTag list = tag.getList("Tags", Tag.TAG_STRING);
        for (int i = 0; i < list.size(); i++) tags.add(list.getString(i));
        readAdditionalSaveData(tag);
        reapplyPosition();
    }

    @Override
    public String toString() {
        return String.format(java.util.Locale.ROOT, "%s['%s'/%d, l='%s', x=%.2f, y=%.2f, z=%.2f]",
                getClass().getSimpleName(), getName().getString(), id, level == null ? "~NULL~" : level.toString(), x, y, z);
    }

    @FunctionalInterface
    public interface MoveFunction {
        void accept(Entity entity, double x, double y, double z);
    }

    public enum RemovalReason {
        KILLED(true, false),
        DISCARDED(true, false),
        UNLOADED_TO_CHUNK(false, true),
        UNLOADED_WITH_PLAYER(false, false),
        CHANGED_DIMENSION(false, false);

        private final boolean destroy, save;

        RemovalReason(boolean destroy, boolean save) {
            this.destroy = destroy;
            this.save = save;
        }

        public boolean shouldDestroy() { return destroy; }
        public boolean shouldSave() { return save; }
    }
}

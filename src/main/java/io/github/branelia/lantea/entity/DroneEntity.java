package io.github.branelia.lantea.entity;

import io.github.branelia.lantea.block.ControlChairBlock;
import io.github.branelia.lantea.config.LanteaConfig;
import io.github.branelia.lantea.core.chair.DroneFlight;
import io.github.branelia.lantea.core.chair.DronePilot;
import io.github.branelia.lantea.core.chair.DroneProgress;
import io.github.branelia.lantea.core.chair.LaunchPads;
import io.github.branelia.lantea.core.transit.Vector3;
import io.github.branelia.lantea.registry.LanteaItems;

import java.util.Comparator;
import java.util.Objects;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.joml.Vector3f;

/**
 * A drone launched from the control chair. It flies towards a target entity or an aimed point,
 * destroys the entity it strikes, and sticks into the wall at an aimed point. A drone that loses
 * its commander, its target or its way is spent: it falls, lies around for a while and can be
 * picked up as an item.
 */
public class DroneEntity extends Entity {
    public static final ResourceKey<DamageType> DAMAGE = ResourceKey.create(
            Registries.DAMAGE_TYPE, Objects.requireNonNull(ResourceLocation.tryBuild("lantea", "drone")));

    private static final DustParticleOptions TRAIL =
            new DustParticleOptions(new Vector3f(1.0F, 0.72F, 0.25F), 0.7F);

    /**
     * Synced so the client stops the trail and allows pickup once the drone is spent.
     */
    private static final EntityDataAccessor<Boolean> SPENT =
            SynchedEntityData.defineId(DroneEntity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Integer> RISEN =
            SynchedEntityData.defineId(DroneEntity.class, EntityDataSerializers.INT);

    /** Distance from the aim point within which the aim point counts as reached. */
    private static final double AT_AIM = 2.0;
    /** Distance from the aim point within which a wall hit sticks the drone. */
    private static final double AT_BLOCK = 1.5;
    /** Upper bound, in ticks, of how far a moving target is led. */
    private static final double LEAD_TICKS = 12.0;

    /** Client interpolation steps towards a synced position. */
    private static final int SMOOTHING = 2;
    /** Interval, in ticks, at which a resting drone re-checks its support. */
    private static final int REST_CHECK_TICKS = 20;

    private static final double TAIL = 0.66;
    /** Progress key used when flying towards an aim point instead of an entity. */
    private static final int AIM_GOAL = -2;

    private @Nullable UUID commander;
    private int targetId = -1;
    private @Nullable Vec3 aim;
    private int age;

    private int lying;
    private @Nullable BlockPos struck, restsOn;
    private @Nullable Vec3 restsAt;
    private @Nullable BlockState restsOnState;
    private final DroneProgress progress = new DroneProgress();
    private int lerpSteps;
    private double lerpX, lerpY, lerpZ;
    private float lerpYRot, lerpXRot;

    /** Launch direction and extra speed of a timed launch, handed to the pilot. */
    private @Nullable Vec3 leaving;
    private double carried;

    /** The flight controller, created on the first flying tick. */
    private @Nullable DronePilot pilot;

    public DroneEntity(EntityType<? extends DroneEntity> type, Level level) {
        super(type, level);
        // With noPhysics on, setPos moves without collision and the flight code does its own block
        // clipping. spend() and lie() turn physics back on.
        noPhysics = true;
        setNoGravity(true);
    }

    public void launch(Player commander, Vec3 from, @Nullable Entity target, @Nullable Vec3 aim, Vec3 initial) {
        this.commander = commander.getUUID();
        this.targetId = target == null ? -1 : target.getId();
        // locked records that the launch had a target; losing that target then spends the drone
        // instead of letting it hunt.
        locked = target != null;
        this.aim = aim;
        setPos(from);
        setDeltaMovement(initial);
        // A near-zero vector has no direction, so the drone keeps its rotation.
        if (initial.lengthSqr() > 1.0e-9) face(initial);
    }

    /** A timed launch: leaves along {@code ahead} at a base speed plus the carried extra speed. */
    public void launch(Player commander, Vec3 from, @Nullable Entity target, @Nullable Vec3 aim,
                       Vec3 ahead, double carried) {
        // Speed is 0.45 plus carried per tick: carried 0.3 gives 0.75. Negative carried counts as
        // 0.
        this.leaving = ahead.normalize();
        this.carried = Math.max(0.0, carried);
        launch(commander, from, target, aim, leaving.scale(DroneFlight.LAUNCH_SPEED + this.carried));
    }

    /** Ticks into the rise out of a launch shaft, or -1 when not rising. */
    private int rising = -1;
    private @Nullable Vec3 risesFrom;

    /** Starts the drone rising, nose up, out of a launch shaft whose floor is at {@code floor}. */
    public void riseOutOfShaft(Vec3 floor) {
        // The feet sit half a height below, so the body centre starts 0.561 above the floor.
        risesFrom = floor.add(0.0, 0.561 - getBbHeight() / 2.0, 0.0);
        rising = 0;
        entityData.set(RISEN, 0);
        setPos(risesFrom);
        setDeltaMovement(Vec3.ZERO);
        setYRot(0.0F);
        setXRot(-90.0F);
        // Matching the previous rotation keeps a turn from being interpolated on the first
        // rendered frame.
        yRotO = getYRot();
        xRotO = getXRot();
    }

    public int age() {
        return age;
    }

    @Override
    public void tick() {
        super.tick();
        age++;
        Vec3 velocity = getDeltaMovement();
        Vec3 before = position();

        // Flight, striking and resting run only on the server. The client only smooths towards
        // synced positions and draws the trail while the drone is unspent.
        if (level().isClientSide) {
            if (lerpSteps > 0) {
                lerpPositionAndRotationStep(lerpSteps, lerpX, lerpY, lerpZ, lerpYRot, lerpXRot);
                lerpSteps--;
            }
            if (!spent()) level().addParticle(TRAIL, before.x, before.y, before.z, 0, 0, 0);
            return;
        }

        if (spent()) {
            lie();
            return;
        }

        if (rising >= 0 && risesFrom != null) {
            rising++;
            // Resetting age while rising keeps the 400-tick flight budget from starting until the
            // rise ends.
            age = 0;
            Vec3 to = risesFrom.add(0.0, LaunchPads.risen(rising), 0.0);
            // After tick 12 rising becomes -1, and that -1 is also what gets synced as RISEN.
            if (rising >= 12) {
                rising = -1;
            }
            entityData.set(RISEN, rising);
            // Webs are cleared up to 0.3 above the top of the box, so the nose meets none as it
            // rises.
            clearWebs(before, to.add(0.0, getBbHeight() / 2.0 + 0.3, 0.0));
            // Velocity is set to the step actually taken, so the first flying tick starts from it.
            setDeltaMovement(to.subtract(before));
            setPos(to);
            hasImpulse = true;
            return;
        }

        // A commander who is not a player in this level counts as lost.
        Player commander = this.commander == null ? null : level().getPlayerByUUID(this.commander);
        if (commander == null || age > DroneFlight.LIFETIME_TICKS) {
            spend();                                    // reins dropped, or our shot expired
            return;
        }
        // Flight geometry uses the bounding box centre, not the feet.
        Vec3 body = before.add(0.0, getBbHeight() / 2.0, 0.0);
        {
            Entity target = target(commander);
            // The strike test runs before steering, along this tick's velocity from the current
            // centre.
            if (target != null && strikes(target, body, body.add(velocity))) {
                strike(target, commander);
                return;
            }
            // target() spends the drone when a locked target is lost.
            if (spent()) {
                return;
            }
            Vec3 goal = goal(target, body);
            if (goal == null) {
                spend();                                // no target and no aim left
                return;
            }
            // The pilot is created after any rise, so a risen drone leaves nose up unless a timed
            // launch gave it a direction.
            if (pilot == null) {
                pilot = leaving != null
                        ? new DronePilot(random.nextLong(), vector(leaving), carried)
                        : new DronePilot(random.nextLong(), vector(Vec3.directionFromRotation(getXRot(), getYRot())));
            }
            DronePilot.Step step = pilot.fly(vector(body), vector(velocity), vector(goal), world);
            // stalled is given the goal key (AIM_GOAL for an aim point), the age and the pilot's
            // remaining distance.
            if (progress.stalled(target != null ? target.getId() : AIM_GOAL, age,
                    pilot.remaining(vector(body)))) {
                spend();                                // no progress towards the goal
                return;
            }
            Vec3 move = vec(step.velocity());

            // Cobwebs on the way are broken rather than flown around.
            clearWebs(body, body.add(move));
            BlockHitResult hit = clip(body, body.add(move));
            // A wall hit sticks the drone only when it flies at an aim point without a target and
            // the hit is within AT_BLOCK of that point.
            if (hit.getType() != HitResult.Type.MISS && target == null && aim != null
                    && hit.getLocation().distanceTo(aim) < AT_BLOCK) {
                stick(hit, move);                       // aimed stop at the point the commander pointed at
                return;
            }
            if (hit.getType() != HitResult.Type.MISS) {
                // Stop a little short of the wall, or not at all if that point is out of sight.
                Vec3 stop = hit.getLocation().subtract(move.normalize().scale(0.3));
                // A 1-block move hitting a wall at 0.8 stops at 0.5. A stop point not nearer than
                // the full move, or out of sight, gives no move this tick.
                move = stop.subtract(body).lengthSqr() < move.lengthSqr() && sees(body, stop)
                        ? stop.subtract(body) : Vec3.ZERO;
            }

            setDeltaMovement(move);
            // Feet and centre differ by a constant offset, so adding move to the feet moves the
            // centre by move.
            setPos(before.add(move));
            face(vec(step.nose()));
            hasImpulse = true;
        }
    }

    /** Block queries the pilot plans its flight with. */
    private final DronePilot.World world = new DronePilot.World() {
        @Override public boolean at(int x, int y, int z) { return open(x, y, z); }
        @Override public boolean clear(Vector3 a, Vector3 b) { return sees(vec(a), vec(b)); }
    };

    @Override
    public void lerpTo(double x, double y, double z, float yRot, float xRot, int steps) {
        lerpX = x;
        lerpY = y;
        lerpZ = z;
        lerpYRot = yRot;
        lerpXRot = xRot;
        // The server's step count is ignored; every update is reached in SMOOTHING ticks.
        lerpSteps = SMOOTHING;
    }

    /**
     * While interpolating, these return the synced target rather than the current position.
     */
    public double lerpTargetX() { return lerpSteps > 0 ? lerpX : getX(); }
    public double lerpTargetY() { return lerpSteps > 0 ? lerpY : getY(); }
    public double lerpTargetZ() { return lerpSteps > 0 ? lerpZ : getZ(); }
    public float lerpTargetXRot() { return lerpSteps > 0 ? lerpXRot : getXRot(); }
    public float lerpTargetYRot() { return lerpSteps > 0 ? lerpYRot : getYRot(); }

    private static Vector3 vector(Vec3 value) { return new Vector3(value.x, value.y, value.z); }
    private static Vec3 vec(Vector3 value) { return new Vec3(value.x(), value.y(), value.z()); }

    /** Breaks every cobweb along the segment. */
    private void clearWebs(Vec3 from, Vec3 to) {
        Vec3 span = to.subtract(from);
        // Samples every 0.25 blocks, at least one step, both ends included: a 1-block span tests 5
        // points. A cell repeated from the previous sample is skipped.
        int samples = Math.max(1, Mth.ceil(span.length() / 0.25));
        BlockPos last = null;
        for (int i = 0; i <= samples; i++) {
            BlockPos at = BlockPos.containing(from.add(span.scale((double) i / samples)));
            if (!at.equals(last) && level().getBlockState(at).is(Blocks.COBWEB)) {
                level().destroyBlock(at, false, this);
            }
            last = at;
        }
    }

    /** Whether a block cell can be flown through: control chairs always, unloaded or out-of-world
     *  cells never, anything else when its collision shape does not cover the cell's centre. */
    private boolean open(int x, int y, int z) {
        BlockPos at = new BlockPos(x, y, z);
        if (!level().isLoaded(at) || level().isOutsideBuildHeight(at)) return false;
        BlockState state = level().getBlockState(at);
        if (state.getBlock() instanceof ControlChairBlock) return true;
        VoxelShape shape = state.getCollisionShape(level(), at);
        // Only the shape's bounding box is tested, grown by 0.2. A bottom slab reaching y 0.5
        // counts as closed; a shape no higher than 0.25 stays below 0.45 and is open.
        return shape.isEmpty() || !shape.bounds().inflate(0.2).contains(0.5, 0.5, 0.5);
    }

    private boolean locked;

    /** The entity to fly at: the ordered target while it stays lockable, otherwise, with auto
     *  targeting on, the nearest huntable entity. */
    private @Nullable Entity target(Player commander) {
        if (targetId >= 0) {
            Entity entity = level().getEntity(targetId);
            if (entity != null && entity.isAlive() && DroneTargets.lockable(entity, commander)) return entity;
            targetId = -1;
            // Only a drone launched at a target is spent when that target is lost; an auto-picked
            // target is simply searched for again.
            if (locked) {
                spend();                                // our target is gone: lost shot
                return null;
            }
        }
        // Drop an aim point that is reached but no longer lies on a block face.
        Vec3 body = position().add(0.0, getBbHeight() / 2.0, 0.0);
        if (aim != null && body.distanceTo(aim) < AT_AIM && !onBlock(body, aim)) aim = null;
        if (!LanteaConfig.dronesAutoTarget()) return null;
        // The search reaches 32 blocks each way from the feet and the nearest huntable entity
        // wins. While no target is held, it replaces any aim point on every tick.
        Entity nearest = level().getEntities(this, new AABB(position(), position()).inflate(DroneFlight.SEEK_RADIUS),
                entity -> DroneTargets.huntable(entity, commander)).stream()
                .min(Comparator.comparingDouble(entity -> entity.distanceToSqr(this)))
                .orElse(null);
        if (nearest != null) {
            // A target picked here leaves locked false.
            targetId = nearest.getId();
            aim = null;
            return nearest;
        }
        return null;
    }

    /** Where to fly this tick: the target's centre led by its last motion, or the aim point. */
    private @Nullable Vec3 goal(@Nullable Entity target, Vec3 body) {
        if (target != null) {
            Vec3 eye = target.getBoundingBox().getCenter();
            // Per-tick motion is the change of the target's centre since last tick; the quarryId
            // check keeps a previous target's position from being used.
            Vec3 step = quarryId == target.getId() && quarryWas != null
                    ? eye.subtract(quarryWas) : Vec3.ZERO;
            quarryId = target.getId();
            quarryWas = eye;
            // A squared length of 4.0 is 2 blocks per tick.
            if (step.lengthSqr() > 4.0) step = Vec3.ZERO;           // a jump this large is a teleport, not motion
            // Lead ticks are distance over own speed, with speed floored at 0.5 and capped at
            // LEAD_TICKS. At 10 blocks and 2 per tick it leads 5 ticks; at 0.5 per tick it would
            // be 20 and is capped to 12.
            double lead = Math.min(LEAD_TICKS,
                    eye.distanceTo(body) / Math.max(0.5, getDeltaMovement().length()));
            Vec3 point = eye.add(step.scale(lead));
            // A lead point hidden from the target's centre, such as one behind a wall, is not
            // flown at.
            return sees(eye, point) ? point : eye;
        }
        return aim;
    }

    private int quarryId = -1;
    private @Nullable Vec3 quarryWas;

    private boolean sees(Vec3 from, Vec3 to) {
        return clip(from, to).getType() == HitResult.Type.MISS;
    }

    /** Whether the point lies on a block face as seen from {@code body}. */
    private boolean onBlock(Vec3 body, Vec3 point) {
        Vec3 toward = point.subtract(body);
        double reach = toward.length();
        // Probes 0.2 past the point along the line from the body; if that probe is blocked, the
        // point lies on a surface. Distances under 1e-3 count as not on a block.
        return reach > 1.0e-3 && !sees(body, point.add(toward.scale(0.2 / reach)));
    }

    /** Block clip that passes through control chairs. */
    private BlockHitResult clip(Vec3 from, Vec3 to) {
        Vec3 refined = from;
        for (int tests = 0; tests < 4; tests++) {
            BlockHitResult hit = level().clip(new ClipContext(refined, to,
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
            if (hit.getType() == HitResult.Type.MISS
                    || !(level().getBlockState(hit.getBlockPos()).getBlock() instanceof ControlChairBlock)) {
                return hit;
            }
            Vec3 span = to.subtract(refined);
            double length = span.length();
            if (length < 1.0e-3) break;
            // Continue just past where the ray leaves the chair's block.
            AABB box = new AABB(hit.getBlockPos());
            // Clipping the cell from the far end back towards the start gives the point where the
            // ray leaves the chair's cell. Nudging 1e-3 further along makes the next clip start
            // outside it.
            Vec3 exit = box.clip(to, refined).orElse(to);
            refined = exit.add(span.scale(1.0e-3 / length));
            // Stops when the next start would be at least as far from from as to is.
            if (refined.distanceToSqr(from) >= to.distanceToSqr(from)) break;
        }
        // After four chair cells, or when the start no longer advances, the path counts as clear
        // up to to.
        return BlockHitResult.miss(to, Direction.getNearest(to.x - from.x, to.y - from.y, to.z - from.z),
                BlockPos.containing(to));
    }

    /** A hit when the drone is inside the grown box or its path this tick crosses it. */
    private boolean strikes(Entity target, Vec3 from, Vec3 to) {
        // The 0.35 margin makes a near pass count, and contains covers a drone that is already
        // inside the box.
        AABB box = target.getBoundingBox().inflate(0.35);
        return box.contains(from) || box.clip(from, to).isPresent();
    }

    private void strike(Entity target, Player commander) {
        DamageSource source = new DamageSource(
                level().registryAccess().registryOrThrow(Registries.DAMAGE_TYPE).getHolderOrThrow(DAMAGE),
                this, commander);
        // The source names the drone as the direct cause and the commander as the attacker.
        target.hurt(source, 1.0E6F);
        burst(target.getBoundingBox().getCenter());
    }

    public int risen() {
        return entityData.get(RISEN);
    }

    public boolean spent() {
        return entityData.get(SPENT);
    }

    private void spend() {
        // Repeated calls do nothing.
        if (spent()) return;
        entityData.set(SPENT, true);
        targetId = -1;
        aim = null;
        noPhysics = false;
        setNoGravity(false);
        // Keeps a fifth of the flight speed as the drone starts to fall.
        setDeltaMovement(getDeltaMovement().scale(0.2));
        if (level() instanceof ServerLevel server) {
            Vec3 at = position();
            server.sendParticles(TRAIL, at.x, at.y, at.z, 8, 0.2, 0.2, 0.2, 0.02);
        }
    }

    /** Parks the spent drone nose-first in the wall it hit. */
    private void stick(BlockHitResult hit, Vec3 move) {
        Direction face = hit.getDirection();
        Vector3 entry = DroneFlight.entry(
                new Vector3(move.x, move.y, move.z),
                new Vector3(face.getStepX(), face.getStepY(), face.getStepZ()));
        Vec3 axis = new Vec3(entry.x(), entry.y(), entry.z());
        // The centre sits 0.18 back from the hit point along the entry axis, so the nose rests at
        // the surface.
        Vec3 rests = hit.getLocation().subtract(axis.scale(0.18));
        // Sets SPENT directly instead of calling spend(), so noPhysics and no-gravity stay on and
        // the drone hangs in the wall until lie() sees the block go.
        entityData.set(SPENT, true);
        targetId = -1;
        aim = null;
        struck = hit.getBlockPos().immutable();
        setDeltaMovement(Vec3.ZERO);
        setPos(rests.x, rests.y - getBbHeight() / 2.0, rests.z);
        face(axis);
        hasImpulse = true;
        if (level() instanceof ServerLevel server) {
            Vec3 at = hit.getLocation();
            server.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, level().getBlockState(struck)),
                    at.x, at.y, at.z, 12, 0.1, 0.1, 0.1, 0.05);
        }
    }

    /** A spent drone: stays stuck in its wall until the block is gone, otherwise falls and rests,
     *  and disappears after a while. */
    private void lie() {
        // 3600 ticks is three minutes at 20 ticks per second, counted from when the drone was
        // spent or stuck.
        if (++lying >= DroneFlight.SPENT_TICKS) {
            if (level() instanceof ServerLevel server) {
                Vec3 at = position();
                server.sendParticles(ParticleTypes.SMOKE, at.x, at.y, at.z, 6, 0.15, 0.15, 0.15, 0.01);
            }
            discard();
            return;
        }
        if (struck != null) {
            if (!level().getBlockState(struck).getCollisionShape(level(), struck).isEmpty()) return;
            // The block it was stuck in is gone: back off along its own axis until there is room to fall.
            struck = null;
            Vec3 back = Vec3.directionFromRotation(getXRot(), getYRot()).scale(-0.05);
            int i = 0;
            // Backs off at most 8 steps of 0.05, 0.4 blocks in all, until the box extended one
            // block down has no collisions.
            while (i < 8 && !level().noCollision(this, getBoundingBox().expandTowards(0, -1, 0))) {
                setPos(position().add(back));
                i++;
            }
            noPhysics = false;
            setNoGravity(false);
        }
        Vec3 at = position();
        if (restsOn != null) {
            // Stay at rest while unmoved on an unchanged block, re-checking every REST_CHECK_TICKS.
            boolean parked = lying % REST_CHECK_TICKS != 0 && at.equals(restsAt)
                    && level().getBlockState(restsOn) == restsOnState;
            if (parked) return;
            restsAt = null;
            restsOn = null;
            restsOnState = null;
        }
        boolean onGround = onGround();              // updated by the last move
        // A landed drone does not keep sliding along the floor.
        Vec3 motion = onGround ? Vec3.ZERO : getDeltaMovement();
        // Horizontal drag is 0.88 and gravity 0.05 per tick, with falling speed capped at 1.2.
        Vec3 next = new Vec3(motion.x * DroneFlight.FALL_DRAG, Math.max(motion.y - DroneFlight.FALL_PULL, -DroneFlight.FALL_LIMIT), motion.z * DroneFlight.FALL_DRAG);
        move(MoverType.SELF, next);
        setDeltaMovement(onGround() ? Vec3.ZERO : next);
        // Rest is recorded only when the drone is on the ground both before and after the move and
        // a supporting block is known.
        if (onGround && onGround()) {
            if (mainSupportingBlockPos.isPresent()) {
                restsAt = position();
                restsOn = mainSupportingBlockPos.get();
                restsOnState = level().getBlockState(restsOn);
            }
        } else {
            face(next);
        }
    }

    /** Impact particles, then removal. */
    private void burst(@Nullable Vec3 where) {
        if (level() instanceof ServerLevel server) {
            Vec3 at = where == null ? position() : where;
            server.sendParticles(ParticleTypes.FLASH, at.x, at.y, at.z, 1, 0, 0, 0, 0);
            server.sendParticles(TRAIL, at.x, at.y, at.z, 30, 0.35, 0.35, 0.35, 0.2);
            server.sendParticles(ParticleTypes.ELECTRIC_SPARK, at.x, at.y, at.z, 16, 0.3, 0.3, 0.3, 0.4);
        }
        discard();
    }

    /** Turns the drone to point along {@code dir}: yaw and pitch, no roll. */
    private void face(Vec3 dir) {
        if (dir.lengthSqr() < 1.0e-6) return;
        // Yaw 0 faces +z and -90 faces +x. Pitch is negative upwards, so straight up gives -90, as
        // in riseOutOfShaft.
        setYRot((float) Math.toDegrees(Math.atan2(-dir.x, dir.z)));
        setXRot((float) Math.toDegrees(-Math.atan2(dir.y, dir.horizontalDistance())));
    }

    // ---- found in the world ------------------------------------------------------------

    @Override
    public boolean isPickable() {
        return spent();
    }

    @Override
    public InteractionResult interact(Player player, InteractionHand hand) {
        if (!spent()) return InteractionResult.PASS;
        pickUp(player);
        return InteractionResult.sidedSuccess(level().isClientSide);
    }

    @Override
    public boolean skipAttackInteraction(Entity attacker) {
        if (spent() && attacker instanceof Player player) pickUp(player);
        // Always true, so attacks never damage the drone; a spent one is picked up by the
        // attacking player instead.
        return true;
    }

    private void pickUp(Player player) {
        // The isRemoved check keeps a drone from being picked up twice.
        if (level().isClientSide || isRemoved()) return;
        // The stack goes into the inventory, or is dropped when it does not fit.
        player.getInventory().placeItemBackInInventory(new ItemStack(LanteaItems.DRONE.get()));
        level().playSound(null, getX(), getY(), getZ(),
                SoundEvents.ITEM_FRAME_REMOVE_ITEM, SoundSource.NEUTRAL, 1.0F, 0.8F);
        discard();
    }

    @Override
    public boolean shouldRenderAtSqrDistance(double distanceSquared) {
        return distanceSquared < 160.0 * 160.0;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(SPENT, false);
        // -1 means not rising.
        builder.define(RISEN, -1);
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
    }
}

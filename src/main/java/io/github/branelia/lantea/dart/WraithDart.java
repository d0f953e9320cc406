package io.github.branelia.lantea.dart;

import io.github.branelia.lantea.core.dart.DartBattery;
import io.github.branelia.lantea.core.dart.DartFlight;
import io.github.branelia.lantea.core.dart.DartGun;
import io.github.branelia.lantea.core.dart.DartHit;
import io.github.branelia.lantea.core.dart.DartShape;
import io.github.branelia.lantea.core.dart.DartTrail;
import io.github.branelia.lantea.core.jumper.BoltKnock;
import io.github.branelia.lantea.core.jumper.CreativeStrikes;
import io.github.branelia.lantea.core.jumper.DrawMeter;
import io.github.branelia.lantea.core.jumper.JumperAutopilot;
import io.github.branelia.lantea.core.jumper.JumperBody;
import io.github.branelia.lantea.core.jumper.JumperCourse;
import io.github.branelia.lantea.core.jumper.JumperDocking;
import io.github.branelia.lantea.core.jumper.JumperFrame;
import io.github.branelia.lantea.core.jumper.JumperImpact;
import io.github.branelia.lantea.core.jumper.JumperInput;
import io.github.branelia.lantea.core.jumper.JumperSweep;
import io.github.branelia.lantea.core.jumper.JumperTilt;
import io.github.branelia.lantea.core.jumper.JumperWater;
import io.github.branelia.lantea.entity.DroneEntity;
import io.github.branelia.lantea.jumper.Flown;
import io.github.branelia.lantea.jumper.GateCraft;
import io.github.branelia.lantea.jumper.JumperCollision;
import io.github.branelia.lantea.jumper.JumperGate;
import io.github.branelia.lantea.jumper.JumperGateRing;
import io.github.branelia.lantea.jumper.JumperNetwork;
import io.github.branelia.lantea.jumper.PuddleJumper;
import io.github.branelia.lantea.network.packet.BoltKickS2C;
import io.github.branelia.lantea.network.packet.DartFlownC2S;
import io.github.branelia.lantea.network.packet.DartTrailS2C;
import io.github.branelia.lantea.registry.LanteaEntities;
import io.github.branelia.lantea.registry.LanteaItems;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.ObjDoubleConsumer;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.protocol.game.ClientboundAddEntityPacket;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.neoforge.entity.PartEntity;
import net.neoforged.neoforge.network.PacketDistributor;

/** The wraith dart. */
public class WraithDart extends Entity implements Flown, GateCraft {

    private static final EntityDataAccessor<Integer> CHARGE = SynchedEntityData.defineId(WraithDart.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> DRAWN = SynchedEntityData.defineId(WraithDart.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Boolean> POWERED_OFF = SynchedEntityData.defineId(WraithDart.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Boolean> ON_COURSE = SynchedEntityData.defineId(WraithDart.class, EntityDataSerializers.BOOLEAN);

    /** Whether this dart is flying a course, as the server last synced it. */
    public boolean onCourseSeen() { return entityData.get(ON_COURSE); }
    private static final EntityDataAccessor<Boolean> VERTICAL = SynchedEntityData.defineId(WraithDart.class, EntityDataSerializers.BOOLEAN);
    /** Whether a Culling flies this dart. */
    private static final EntityDataAccessor<Boolean> RAIDING = SynchedEntityData.defineId(WraithDart.class, EntityDataSerializers.BOOLEAN);
    /** Whether this dart has been taken in — frozen on the server and not saved. */
    private static final EntityDataAccessor<Boolean> TAKEN_IN = SynchedEntityData.defineId(WraithDart.class, EntityDataSerializers.BOOLEAN);
    /** Whether this dart is crossing a wormhole gate. */
    private static final EntityDataAccessor<Boolean> IN_WORMHOLE = SynchedEntityData.defineId(WraithDart.class, EntityDataSerializers.BOOLEAN);
    /** Whether this dart is down after a drone strike. */
    private static final EntityDataAccessor<Boolean> STUNNED = SynchedEntityData.defineId(WraithDart.class, EntityDataSerializers.BOOLEAN);
    /** Where the strike hit the hull — where the smoke rises. */
    private static final EntityDataAccessor<Float> HIT_SIDE = SynchedEntityData.defineId(WraithDart.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> HIT_ALONG = SynchedEntityData.defineId(WraithDart.class, EntityDataSerializers.FLOAT);
    /** The port the running tendon is plugged into, or -1 when none is. */
    private static final EntityDataAccessor<Integer> PLUGGED = SynchedEntityData.defineId(WraithDart.class, EntityDataSerializers.INT);
    // saved layout version of the battery and tendon tags
    private static final int BATTERY_VERSION = 1;

    /**
     * Degrees of craft turn a look-steering pilot's view keeps to itself.
     */
    private static final int HELD_LOOK = 10;
    /**
     * Blocks per tick below which the dart counts as still.
     */
    private static final double STILL = 0.02;
    private static final String SOLID = "/assets/lantea/wraith_dart/solid.txt";
    private static final double REACH = 6.0;
    private static final double FAR_JUMP = 8.0;
    private static final double BANK_ROOM = 3.0;
    private static final double NOSE_ROOM = 5.0;
    private static final double NOSE_WAY = 0.12;
    private static final double GAINED_EASE = 0.2;
    private static final float SWUNG = 10.0F;
    private static final int GROUND_LOOK = 10;
    private static final double GROUND_FEEL = 0.05;

    /**
     * Hooks set elsewhere; the defaults read no keys and do nothing.
     */
    public static volatile Function<Player, JumperInput> pilotInput = p -> JumperInput.NONE;
    public static volatile Predicate<Player> pilotVertical = p -> false;
    public static volatile Consumer<WraithDart> seenTick = d -> {};
    /** Whether a rider's view runs canopy-high. */
    public static volatile Predicate<Entity> viewsFromCanopy = r -> false;
    /** The client heard the course it was flying end. */
    public static volatile BiConsumer<WraithDart, Boolean> courseLeft = (d, reached) -> {};
    public static volatile Consumer<WraithDart> courseGone = d -> {};
    /** Tell the server how the local pilot flew the dart. */
    public static volatile Consumer<DartFlownC2S> pilotFlew = m -> {};
    /** How often, in ticks, a parked dart repeats its position. */
    private static final long STILL_TOLD = 10L;
    private static final double TOLD_FAR = 32.0;
    private final DartPart[] parts = new DartPart[DartShape.PARTS.length];

    private final DartFlight flight = new DartFlight();
    /**
     * The 80 and 75 degree limits match bankRoom and noseRoom. 1.46 and 2.08 are the seat pivot
     * used by positionRider.
     */
    private final JumperTilt tilt = new JumperTilt(DartFlight.ROLL_MAX, DartFlight.AIM_PITCH_MAX, DartShape.PIVOT_Y, DartShape.PIVOT_Z);

    /** The input the body chased this tick. */
    private JumperInput asked = JumperInput.NONE;
    private boolean settled;
    // whether this side's flight model has been seeded since it took control
    private boolean flownHere;
    private double lastX, lastY, lastZ;
    private float lastYaw, lastBank;

    private double seenTurn;
    /** How fast the dart was seen moving along its nose. */
    private double seenSpeed;
    // the motion seen last tick, per tick, in world axes
    private double seenX, seenClimb, seenZ;
    private double seenAlong;

    /** The client glides to the position the server last told it, over the ticks between. */
    private double lerpX, lerpY, lerpZ;
    private float lerpYaw;
    private int lerpSteps;

    private final DartTrail trail = new DartTrail();
    private boolean trailShown;
    @Nullable private DartTrail.Pose trailWay;
    private double seenGained;
    /** Counter stamped on each flown report sent to the server. */
    private long flownStamp;

    // what the server last told the watchers — a parked dart then stops talking
    private double toldX = Double.NaN, toldY, toldZ;
    private float toldYaw, toldBank;
    private long toldAt = Long.MIN_VALUE;
    /** Whether the last pilot report said driven. */
    private boolean toldDriven;

    private int toldDrivenAt = Integer.MIN_VALUE;

    /** The nose the pilot last reported, clamped to plain pitch. */
    private float toldNose;

    private int toldNoseAt = Integer.MIN_VALUE;
    // the flier the trail counts from — a new one starts a new epoch
    private int trailFlier = Integer.MIN_VALUE;
    private int trailEpoch;

    private final Map<Integer, Float> carriedYaw = new HashMap<>();

    /**
     * Starts with a full cell.
     */
    private double battery = DartBattery.CAPACITY;

    private boolean standsOnGround;
    /** Whether the chargers were last told the dart is still. */
    private boolean chargersToldStill;
    /** Whether the dart is still this tick. */
    private boolean still;
    /** The charger a steered dart is flying home to. */
    @Nullable private BlockPos courseCharger;

    /** The spot a steered dart flies home to. */
    @Nullable private double[] courseEnd;

    /** The charger this dart was just released from. */
    @Nullable private BlockPos releasedFrom;

    /** The charger this dart rides, or null. */
    @Nullable private BlockPos charger;

    /** The charger whose tendon this dart was holding when it saved — re-latched after a load. */
    @Nullable private BlockPos heldBefore;
    /** The port {@link #heldBefore} names. */
    private int heldBeforePort;

    /** The game time the plugged flag last arrived; a far-past stamp until then. */
    private long pluggedSeen = -4611686018427387904L;

    /** The Culling brain flying this dart, server-side; null under a player's hand. */
    @Nullable private Raider raider;
    /** Damage the dart has taken while a Culling flies it. */
    private float raidDamage;
    /** Ticks into the current knockdown. */
    private int stunTicks;
    /** The course being flown, or null. */
    @Nullable private JumperCourse autopilot;

    /** Where a stored dart keeps the Culling's account. */
    @Nullable private CompoundTag culling;

    private final CreativeStrikes strikes = new CreativeStrikes();

    private final DrawMeter drawMeter = new DrawMeter();

    public WraithDart(EntityType<? extends WraithDart> type, Level level) {
        super(type, level);
        setNoGravity(true);
        blocksBuilding = true;
        for (int i = 0; i < parts.length; i++) {
            double[] p = DartShape.PARTS[i];
            parts[i] = new DartPart(this, (float) p[2], (float) p[3]);
        }
        // claim the part ids along with the body's, so the whole block of ids is theirs
        this.setId(ENTITY_COUNTER.getAndAdd(parts.length + 1) + 1);
    }

    public static JumperBody body() {
        return JumperBody.load(SOLID);
    }

    @Override
    public void setId(int id) {
        super.setId(id);
        // Runs even before the parts array exists. Once the parts exist, part i always gets id + i
        // + 1, the block claimed in the constructor.
        if (parts == null) return;
        for (int i = 0; i < parts.length; i++) {
            if (parts[i] != null) parts[i].setId(id + i + 1);
        }
    }

    @Override
    public boolean isMultipartEntity() {
        return true;
    }

    @Override
    public PartEntity<?>[] getParts() {
        return parts;
    }

    @Override
    public JumperFrame frame() {
        return JumperFrame.of(getX(), getY(), getZ(), getYRot());
    }

    @Override
    public double bank(float partialTick) {
        // the tilt plus the lean a bolt strike adds
        return tilt.bank(partialTick) + bolts.leanRoll((double) level().getGameTime() + partialTick);
    }

    @Override
    public double nose(float partialTick) {
        return tilt.nose(partialTick) + bolts.leanNose((double) level().getGameTime() + partialTick);
    }

    /** A bolt struck the hull — take the kick and broadcast it. */
    public void boltHit(Vec3 shooterMouth, Vec3 contact) {
        if (level().isClientSide) return;
        var kick = BoltKnock.of(
                shooterMouth.x, shooterMouth.y, shooterMouth.z,
                contact.x - getX(), contact.y - getY(), contact.z - getZ(),
                getYRot(), DartShape.PIVOT_Y, DartShape.LENGTH);
        boltKicked(kick);
        PacketDistributor.sendToPlayersTrackingEntity(this, new BoltKickS2C(getId(), kick));
    }

    /** Take a kick already broadcast. */
    @Override
    public void boltKicked(BoltKnock.Kick kick) {
        bolts.take(kick, level().getGameTime(),
                isControlledByLocalInstance() && !flight.still());
    }

    private final BoltKnock.Felt bolts = new BoltKnock.Felt();

    /** Speed along the nose, as last seen. */
    public double speedSeen() { return seenSpeed; }

    /** Motion as last seen. */
    public Vec3 motionSeen() { return new Vec3(seenX, seenClimb, seenZ); }

    public boolean stalling() { return flight.stalling(); }
    public boolean driving() { return flight.driving(); }
    public boolean flownVertical() { return flight.vertical(); }
    public double nozzle() { return flight.nozzle(); }
    public boolean groundedFlown() { return flight.grounded(); }

    @Override
    public void tick() {
        super.tick();

        // A dart taken in stays frozen on the server.
        if (takenIn() && !level().isClientSide) return;

        if (!settled) {
            settled = true;
            remember();
            placeParts();
        }

        // A dart loaded with a held tendon re-records it with its charger.
        if (heldBefore != null && !level().isClientSide) DartChargerLinks.takeBack(this);

        if (isControlledByLocalInstance()) {
            lerpSteps = 0;
            this.syncPacketPositionCodec(getX(), getY(), getZ());
            if (!flownHere) {
                // seed the flight model with the motion last seen
                flight.seed(seenX, seenClimb, seenZ, false);
                flownHere = true;
                // A client never keeps a course, so only the server steers one. The server picks
                // its course up again from where the dart now is.
                if (level().isClientSide) autopilot = null; // the server flies courses
                else if (autopilot != null) autopilot.rejoin(getX(), getY(), getZ());
            }
            LivingEntity pilot = getControllingPassenger();
            // A Culling-flown dart does its whole tick here and returns. It never reaches
            // drawBattery, hitTick, the ON_COURSE sync or the gate tick below.
            if (pilot == null && raider != null && !level().isClientSide) {
                // The Culling flies the dart server-side.
                autopilot = null;
                asked = raider.next(this);
                boolean vertical = raider.vertical();
                if (vertical() != vertical) setVertical(vertical);
                fly(asked, true, vertical);
                bolts.tick();
                observe();
                placeParts();
                splashIn();
                crushPlants();
                tellTrail();
                raiderGuns();
                return;
            }
            boolean drives = pilot != null && !powerless() && !stunned();
            // && binds tighter than ||, so a flat battery only ends a course that is not a
            // docking. Being powered off or stunned ends any course.
            if (autopilot != null
                    && (poweredOff() || stunned() || flat()
                    && !(autopilot instanceof JumperDocking))) {
                leaveCourse(false);
            }
            boolean steered = autopilot != null;
            // The keys are read only on the client that rides.
            JumperInput pilotInput = !drives && !steered || !level().isClientSide || !(pilot instanceof Player who)
                    ? JumperInput.NONE : WraithDart.pilotInput.apply(who);
            // Any key breaks off a course.
            if (steered && pilotInput.any()) {
                leaveCourse(false);
                steered = false;
            }
            if (inWormhole()) {
                asked = JumperInput.NONE;
                setDeltaMovement(Vec3.ZERO);
            } else if (steered) {
                asked = JumperInput.NONE;
                steer();
            } else {
                // Input read only to break a course does nothing once the course is gone and the
                // dart cannot be driven.
                if (!drives) pilotInput = JumperInput.NONE;
                asked = pilotInput;
                boolean over = drives && level().isClientSide && pilot instanceof Player who && pilotVertical.test(who);
                // Under a tendon the dart is held unless the input pulls it away.
                boolean tethered = (plugged() >= 0 || heldBefore != null)
                        && pilotInput.lift() == 0
                        && (pilotInput.forward() == 0 || pilotInput.forward() < 0 && !over);
                fly(pilotInput, drives, over, tethered);
                if (tethered) setDeltaMovement(Vec3.ZERO);
            }
        } else {
            // Once the server loses local control to a pilot, its course is dropped. The client
            // cannot run that course.
            if (flownHere && !level().isClientSide) autopilot = null;
            flownHere = false;
            asked = JumperInput.NONE;
            // The client follows the trail it was told; without one it glides between told positions.
            if (level().isClientSide && trail.active()) followTrail();
            else {
                trailWay = null;
                lerp();
            }
        }

        bolts.tick();
        observe();
        placeParts();

        if (level().isClientSide) {
            // Report the local flight to the server.
            if (isControlledByLocalInstance()) {
                // The stamp rises by one per report, so reports can be put in order by it.
                pilotFlew.accept(new DartFlownC2S(getId(), ++flownStamp,
                        getX(), getY(), getZ(), getYRot(), getXRot(),
                        (float) tilt.nose(1.0f), (float) seenX, (float) seenClimb, (float) seenZ, flight.driving()));
            }
            seenTick.accept(this);
            smokeTrail();
        } else {
            // Written only on change, so an unchanged flag sends no data update.
            if (onCourseSeen() != (autopilot != null)) entityData.set(ON_COURSE, autopilot != null);
            if (!inWormhole()) {
                drawBattery();
                splashIn();
                hitTick();
                crushPlants();
                if (!raiding() && !takenIn()) JumperGate.tick(this);
            }
            tellTrail();
        }
    }

    /** Lay the dart at the pose the trail gives this tick — the first pose snaps. */
    private void followTrail() {
        lerpSteps = 0;
        var pose = trail.tick();
        trailWay = pose;
        if (pose == null) return; // told nothing yet
        // The first pose also sets the previous position and rotation, so the first frame shows
        // the dart at the pose and not gliding in from where it spawned.
        if (!trailShown) {
            trailShown = true;
            xo = pose.x();
            yo = pose.y();
            zo = pose.z();
            yRotO = pose.yaw();
            xRotO = pose.bank();
            setPos(pose.x(), pose.y(), pose.z());
            remember();
        }
        setYRot(pose.yaw());
        setXRot(pose.bank());
        setPos(pose.x(), pose.y(), pose.z());
    }

    /** The trail packet's client entry. */
    public void told(DartTrailS2C message) {
        if (!level().isClientSide || isControlledByLocalInstance()) return;
        trail.accept(message.epoch(), message.stamp(), message.x(), message.y(), message.z(),
                message.yaw(), message.bank(), message.nose(), message.vx(), message.vy(), message.vz(),
                new DartTrail.Pose(getX(), getY(), getZ(), getYRot(), getXRot(),
                        0.0, 0.0, 0.0, (float) tilt.nose(1.0f)),
                tickCount > 3);
    }

    /** Whether the dart is shown where it should be yet. */
    public boolean shownYet() {
        return !level().isClientSide || isControlledByLocalInstance() || trailShown || tickCount > 3;
    }

    /** Tell the watchers where an unpiloted dart is. */
    private void tellTrail() {
        if (getControllingPassenger() != null) return;
        long now = level().getGameTime();
        // A NaN told position always counts as moved, so the first call always sends. toldAt is
        // therefore never compared while it still holds Long.MIN_VALUE. Position changes under
        // 1e-6 in total are ignored; rotation must match exactly.
        boolean moved = Double.isNaN(toldX)
                || Math.abs(getX() - toldX) + Math.abs(getY() - toldY) + Math.abs(getZ() - toldZ) > 1e-6
                || getYRot() != toldYaw || getXRot() != toldBank;
        // A parked dart still repeats itself every STILL_TOLD ticks. For example, a dart told at
        // tick 200 that does not move is told again at tick 210.
        if (!moved && now - toldAt < STILL_TOLD) return; // parked and was heard — keep quiet
        toldX = getX();
        toldY = getY();
        toldZ = getZ();
        toldYaw = getYRot();
        toldBank = getXRot();
        toldAt = now;
        PacketDistributor.sendToPlayersTrackingEntity(this, trailNow(now));
    }

    /** Where the dart is right now, as the trail packet sees it. */
    private DartTrailS2C trailNow(long stamp) {
        // -1 stands for the server as the flier, so switching between server flight and a pilot
        // starts a new epoch. A NaN nose means no nose was told.
        return new DartTrailS2C(getId(), epochOf(-1), stamp,
                getX(), getY(), getZ(), getYRot(), getXRot(), Float.NaN,
                (float) seenX, (float) seenClimb, (float) seenZ);
    }

    @Override
    public void startSeenByPlayer(ServerPlayer who) {
        super.startSeenByPlayer(who);
        if (getControllingPassenger() != null) return;
        // A Culling dart seen on its first tick is stamped with the current time. Otherwise the
        // stamp is one tick in the past.
        long stamp = raider != null && tickCount == 0 ? level().getGameTime() : level().getGameTime() - 1;
        PacketDistributor.sendToPlayer(who, trailNow(stamp));
    }

    /** The pilot's report has arrived — validated here and relayed to the watchers. */
    public void flownBy(ServerPlayer who, DartFlownC2S message) {
        // Any non-finite field drops the whole report, with nothing relayed. The nose is checked
        // separately below and may be absent.
        if (!Double.isFinite(message.x()) || !Double.isFinite(message.y()) || !Double.isFinite(message.z())
                || !Float.isFinite(message.yaw()) || !Float.isFinite(message.bank())
                || !Float.isFinite(message.vx()) || !Float.isFinite(message.vy()) || !Float.isFinite(message.vz())) {
            return;
        }
        // reports too far from the dart are ignored
        if (distanceToSqr(message.x(), message.y(), message.z()) > TOLD_FAR * TOLD_FAR) return;
        toldDriven = message.driven();
        toldDrivenAt = tickCount;
        if (Float.isFinite(message.nose())) {
            // A missing nose keeps the last one told, along with its stamp.
            toldNose = (float) Mth.clamp(message.nose(), -90.0, 90.0);
            toldNoseAt = tickCount;
        }
        PacketDistributor.sendToPlayersTrackingEntity(this,
                new DartTrailS2C(getId(), epochOf(who.getId()), message.stamp(), message.x(), message.y(), message.z(),
                        message.yaw(), message.bank(), toldNose, message.vx(), message.vy(), message.vz()));
    }

    /** A new flier starts a new epoch. */
    private int epochOf(int flier) {
        // The same flier keeps its epoch. Each change of flier, including back to an earlier one,
        // bumps it.
        if (flier != trailFlier) {
            trailFlier = flier;
            trailEpoch++;
        }
        return trailEpoch;
    }

    /** Fly the dart along a course, or drop the course with null. */
    public void steerTo(@Nullable JumperCourse course) {
        autopilot = course;
        if (course == null) {
            courseCharger = null;
            courseEnd = null;
        }
        // Flying a course puts the dart in vertical mode, set on the server.
        if (course != null && !level().isClientSide) setVertical(true);
    }

    public boolean onAutopilot() { return autopilot != null; }

    /** Give up on the course; {@code landed} says whether it ended where it should. */
    private void leaveCourse(boolean landed) {
        autopilot = null;
        // On the client, the pilot's hook hears the course end. The server leaves vertical mode
        // only when the course ended where it should.
        if (level().isClientSide && isControlledByLocalInstance()) courseLeft.accept(this, landed);
        else if (!level().isClientSide && landed) setVertical(false);
    }

    /** Fly the next step of the course. */
    private void steer() {
        JumperAutopilot.Step s = autopilot.next(getX(), getY(), getZ(), getYRot());
        if (s.done()) {
            leaveCourse(true);
            return;
        }
        if (!level().isClientSide && !vertical()) setVertical(true);
        var r = sweep(s.dx(), s.dy(), s.dz(), (float) s.turn());
        // The flight model learns the course's actual move, so it carries on from it when the
        // course ends.
        flight.carried(r.x() - getX(), r.y() - getY(), r.z() - getZ());
        setXRot((float) flight.bank());
        setYRot(r.yaw());
        setPos(r.x(), r.y(), r.z());
    }

    /** A far jump drops the course and turns the flight with the new yaw. */
    @Override
    public void absMoveTo(double x, double y, double z, float yRot, float xRot) {
        // 8 blocks, compared squared as 64.
        if (distanceToSqr(x, y, z) > FAR_JUMP * FAR_JUMP) {
            if (autopilot != null) {
                autopilot = null;
                courseCharger = null;
                courseEnd = null;
                if (level().isClientSide && isControlledByLocalInstance()) courseGone.accept(this);
            }
            // The flight's heading turns with the jump.
            if (isControlledByLocalInstance()) flight.turnWay(Mth.wrapDegrees(yRot - getYRot()));
        }
        super.absMoveTo(x, y, z, yRot, xRot);
    }

    @Override
    public double halfLength() {
        return DartShape.GATE_HULL.halfLength();
    }

    @Override
    public double hullHeight() {
        return DartShape.HEIGHT;
    }

    @Override
    public double hullMiddle() {
        return DartShape.GATE_HULL.middle();
    }

    @Override
    public void leaveCourseForGate() {
        steerTo(null);
    }

    @Override
    public void stopDead() {
        flight.seed(0.0, 0.0, 0.0, false);
        setDeltaMovement(Vec3.ZERO);
    }

    @Override
    public void turnedThrough(float degrees) {
        if (isControlledByLocalInstance()) flight.turnWay(degrees);
    }

    /** The gate set a new yaw for this craft. */
    @Override
    public void heardGateTurn(float yawTurn) {
        if (isControlledByLocalInstance()) flight.turnWay(Mth.wrapDegrees(yawTurn - getYRot()));
        setYRot(yawTurn);
        yRotO = yawTurn;
        lerpYaw = yawTurn;
        lastYaw = yawTurn;
        // Every rider's recorded yaw is set to the new yaw, so the gate's turn is not passed on to
        // riders as a sudden swing.
        carriedYaw.replaceAll((id, y) -> yawTurn);
    }

    /** Whether the hull fits among the blocks at the given spot. */
    @Override
    public boolean fitsAt(Level where, double x, double y, double z, float yaw) {
        // The spot is checked against blocks only, not against other craft.
        double[] crowd = blocksAt(where, null, x, y, z, 0, 0, 0);
        JumperFrame f = JumperFrame.of(x, y, z, yaw);
        JumperBody b = body();
        for (int i = 0; i < crowd.length; i += 6) {
            if (b.meets(f, crowd[i], crowd[i + 1], crowd[i + 2], crowd[i + 3], crowd[i + 4], crowd[i + 5])) return false;
        }
        return true;
    }

    @Override
    public int seatOf(Entity rider) { return rider == getControllingPassenger() ? 0 : -1; }

    @Override
    public boolean sit(Player player, int seat) { return seat == 0 && player.startRiding(this, true); }

    @Override
    public boolean inWormhole() {
        return entityData.get(IN_WORMHOLE);
    }

    @Override
    public void setInWormhole(boolean crossing) {
        entityData.set(IN_WORMHOLE, crossing);
    }

    /** Hand the dart to a Culling brain, or take it back with null. */
    public void raid(@Nullable Raider brain) {
        raider = brain;
        entityData.set(RAIDING, brain != null);
    }

    /** Whether a Culling flies this dart. */
    public boolean raiding() { return entityData.get(RAIDING); }

    public void takeIn() {
        entityData.set(TAKEN_IN, true);
        setDeltaMovement(Vec3.ZERO);
    }

    public boolean takenIn() { return entityData.get(TAKEN_IN); }

    /** Start the dart off with the given motion. */
    public void launch(Vec3 way) {
        seenX = way.x;
        seenClimb = way.y;
        seenZ = way.z;
        flownHere = false;
    }

    @Override
    public boolean shouldBeSaved() {
        return !takenIn() && super.shouldBeSaved();
    }

    /** The stored Culling account; cleared once taken. */
    @Nullable
    public CompoundTag takeCulling() {
        CompoundTag c = culling;
        culling = null;
        return c;
    }

    public void raidDamage(float total) { raidDamage = Math.max(0f, total); }

    public double battery() { return battery; }

    public void setBattery(double eu) {
        // Clamped to 0..6.144E06, the full cell and the default charge.
        battery = Math.max(0, Math.min(DartBattery.CAPACITY, eu));
        // Rounding up means any charge left reads at least 1, so flat() is true only when the
        // battery is exactly 0. For example, a share of 0.0004 gives 0.4, which rounds up to 1.
        int value = (int) Math.ceil(DartBattery.share(battery) * 1000); // any charge left reads above empty
        if (entityData.get(CHARGE) != value) entityData.set(CHARGE, value);
    }

    /** The charge share, synced out. */
    public double charge() { return entityData.get(CHARGE) / 1000.0; }

    /**
     * Reads the synced value, so client and server agree on flat.
     */
    public boolean flat() { return entityData.get(CHARGE) <= 0; }

    public boolean poweredOff() { return entityData.get(POWERED_OFF); }

    /**
     * Powering off also drops any course on this side.
     */
    public void setPoweredOff(boolean off) { entityData.set(POWERED_OFF, off); if (off) autopilot = null; }

    /** Whether the dart cannot answer the controls — flat or powered off. */
    public boolean powerless() { return flat() || poweredOff(); }

    /** Draw eu from the cell — false on the client or when powerless. */
    public boolean spend(double eu) {
        if (level().isClientSide || powerless()) return false;
        double before = battery;
        setBattery(DartBattery.drain(battery, eu));
        // Spending while a Culling flies the dart is not counted on the draw meter.
        if (raider == null) drawMeter.use(before - battery);
        return true;
    }

    public double drawn() { return entityData.get(DRAWN); }

    public boolean vertical() { return entityData.get(VERTICAL); }

    public void setVertical(boolean vertical) { entityData.set(VERTICAL, vertical); }

    /** Whether the dart rests on the ground. */
    public boolean standing() { return standsOnGround; }

    /** The charger this dart rides, or null. */
    @Nullable public BlockPos charger() { return charger; }

    /** Whether the dart is still. */
    public boolean still() { return still; }

    /** Set the charger a course flies home to and the spot where it ends. */
    public void setCourseCharger(@Nullable BlockPos pos, @Nullable double[] spot) {
        courseCharger = pos;
        courseEnd = spot;
    }

    /** The charger this dart was just released from. */
    @Nullable public BlockPos releasedFrom() { return releasedFrom; }

    public void setReleasedFrom(@Nullable BlockPos pos) { releasedFrom = pos; }

    public void forgetRelease() { releasedFrom = null; }

    /** The charger whose tendon this dart was holding. */
    @Nullable public BlockPos heldBefore() { return heldBefore; }

    /** The port {@link #heldBefore} leads to. */
    public int heldBeforePort() { return heldBeforePort; }

    /** Name the charger whose tendon is being held. */
    public void heldTill(BlockPos pos, int port) {
        heldBefore = pos;
        // Ports are clamped to 0 or 1.
        heldBeforePort = Math.max(0, Math.min(1, port));
    }

    public void forgetHeldBefore() { heldBefore = null; }

    /** Set the charger this dart rides; null also clears the plugged port. */
    public void setCharger(@Nullable BlockPos pos) {
        charger = pos;
        // Leaving a charger also clears the port, which syncs as -1.
        if (pos == null) entityData.set(PLUGGED, -1);
    }

    public void setPlugged(int port) {
        entityData.set(PLUGGED, port);
    }

    /** The port the running tendon is plugged into, or -1. */
    public int plugged() { return entityData.get(PLUGGED); }

    /** When the plugged flag last arrived, in game ticks. */
    public long pluggedSeen() { return pluggedSeen; }

    /** The power this dart draws this tick, or zero. */
    public double drawNow() {
        // The dart draws nothing unless a pilot or a course flies it and it has power.
        if ((getControllingPassenger() == null && autopilot == null) || powerless()) return 0.0;
        double speed = Math.sqrt(seenX * seenX + seenClimb * seenClimb + seenZ * seenZ);
        // a still dart on the ground or plugged in draws nothing
        if (speed < STILL && (standsOnGround || plugged() >= 0)) return 0.0;
        return DartBattery.draw(speed, vertical(), driven());
    }

    /** Whether anything is driving the dart — a course, the local flight, or a recent pilot report. */
    private boolean driven() {
        if (autopilot != null) return true;
        if (isControlledByLocalInstance()) return flight.driving();
        // A pilot's "driven" counts for 5 ticks after the report. Without fresh reports it lapses.
        return toldDriven && tickCount - toldDrivenAt <= DRIVEN_TOLD_TICKS;
    }

    private static final int DRIVEN_TOLD_TICKS = 5;
    private static final double CRAFT_BOUNCE = 0.2;

    private void drawBattery() {
        double speed = Math.sqrt(seenX * seenX + seenClimb * seenClimb + seenZ * seenZ);
        // A moving dart is never standing. A still one probes 0.05 down only every GROUND_LOOK
        // ticks and keeps the last answer in between.
        if (speed >= STILL) standsOnGround = false;
        else if (tickCount % GROUND_LOOK == 0) {
            standsOnGround = sweep(0, -GROUND_FEEL, 0, 0).climbStopped();
        }
        still = speed < STILL;
        // The chargers hear only when the dart comes to rest.
        if (still != chargersToldStill) {
            chargersToldStill = still;
            if (still) DartChargerLinks.rest(this);
        }
        if (tickCount % 10 == 0) {
            if (charger != null) DartChargerLinks.check(this);
            else if (autopilot != null && courseCharger != null) DartChargerLinks.catchOnCourse(this, courseCharger, courseEnd);
            // forget the release once the dart is clear of that charger
            if (releasedFrom != null && distanceToSqr(releasedFrom.getCenter()) > 10.525 * 10.525) releasedFrom = null;
        }
        double draw = drawNow();
        if (draw > 0) {
            double before = battery;
            setBattery(DartBattery.drain(battery, draw));
            drawMeter.use(before - battery);
        }
        // Nobody flying it: leave vertical mode.
        if (vertical() && getControllingPassenger() == null && autopilot == null && raider == null) setVertical(false);

        drawMeter.tick();
        // The synced draw is the meter's average, rounded to a whole number.
        int shown = (int) Math.round(drawMeter.average());
        if (entityData.get(DRAWN) != shown) entityData.set(DRAWN, shown);
    }

    /** Apply an input (or none) — flight model, swept movement. */
    private void fly(JumperInput input, boolean piloted, boolean over) {
        fly(input, piloted, over, false);
    }

    private void fly(JumperInput input, boolean piloted, boolean over, boolean tethered) {
        flight.struck(stunned(), entityData.get(HIT_SIDE), entityData.get(HIT_ALONG));
        flight.realistic(level().isClientSide && piloted && DartFlight.realisticFlight.getAsBoolean());
        if (tethered) flight.held(input, piloted, over, standsOnGround, bankRoom());
        else flight.steer(input, piloted, over, getYRot(), bankRoom());
        // Water slows the dart by how much of the hull is under.
        waterDrag = JumperWater.drag(waterDrag, wetShare());
        setXRot((float) flight.bank());
        // A still dart sleeps; now and then it checks that the ground is still under it.
        if (flight.still() && !bolts.moving()) {
            if (tickCount % 10 == 0 && !sweep(0, -GROUND_FEEL, 0, 0).climbStopped()) flight.lifted();
            return;
        }

        double wayFull = Math.sqrt(flight.dx() * flight.dx()
                + flight.dy() * flight.dy() + flight.dz() * flight.dz());
        // Water scales the whole step while keeping its direction. A step of zero length is left
        // as it is, to avoid dividing by zero.
        double scale = wayFull > 1e-9 ? JumperWater.slowed(wayFull, waterDrag) / wayFull : 1.0;
        // The bolt push is added after the water scaling, so water does not slow it.
        double dx = flight.dx() * scale + bolts.pushX();
        double dz = flight.dz() * scale + bolts.pushZ();
        double dy = flight.dy() * scale + bolts.pushY();
        var r = sweep(dx, dy, dz, (float) (flight.turn() + bolts.spin()));
        if (r.alongStopped()) bolts.stopAcross();
        if (r.climbStopped()) bolts.stopClimb();
        if (r.turnStopped()) flight.stopTurn();
        double ax = r.x() - getX(), az = r.z() - getZ();
        var landed = r.climbStopped() ? JumperImpact.upright(dy, r.y() - getY()) : null;
        // stops against boxes past craftsFrom are stops against other craft
        boolean meetsCraft = r.alongStopped() && r.stoppedBy() >= craftsFrom;
        var wall = r.alongStopped() && !meetsCraft
                ? JumperImpact.across(getYRot() + flight.turn(), dx, dz, ax, az) : null;
        double plannedAcross = Math.hypot(dx, dz);
        // Against a stop that is not a wall and not a craft, the flight gets the share of the
        // planned horizontal move that happened. For example, planned 0.4 and moved 0.1 gives
        // 0.25. Otherwise it gets 1.
        flight.met(r.climbStopped() && landed == null,
                r.alongStopped() && wall == null && !meetsCraft && plannedAcross > 0
                        ? Math.hypot(ax, az) / plannedAcross : 1.0);
        double strength = 0;
        if (landed != null) {
            // Pitch is taken from the landing only while the input aims.
            flight.knockUp(landed.climb(), input.aiming() ? landed.pitch() : 0.0, 0.7);
            strength = landed.strength();
        }
        double rebound = 0;
        if (meetsCraft) {
            rebound = flight.bounce(CRAFT_BOUNCE);
            strength = Math.max(strength, Math.hypot(dx - ax, dz - az));
        } else if (wall != null) {
            rebound = flight.knock(wall.share(), wall.turn());
            strength = Math.max(strength, wall.strength());
        }
        // The rebound goes back along the nose as a push.
        if (rebound > 0) {
            // Yaw maps to the forward way (-sin, cos), so this push points backward along the
            // nose.
            double heading = Math.toRadians(getYRot());
            bolts.push(Math.sin(heading) * rebound, 0.0, -Math.cos(heading) * rebound);
        }
        setYRot(r.yaw());
        setPos(r.x(), r.y(), r.z());
        // Impacts under 0.3 stay silent.
        if (strength >= 0.3) struck(strength);
    }

    /** The client's hook for a heard knock. */
    public static volatile ObjDoubleConsumer<WraithDart> knocked = (d, s) -> {};

    private static final byte KNOCK_EVENT = 100; // events 100..115 — one per quantized strength step

    private static final int KNOCK_STEPS = 16;

    /**
     * Starting at -10 lets the first knock through on tick 0.
     */
    private int lastStruck = -10, lastKnockTold = -10;

    private void struck(double strength) {
        // At most one knock per 10 ticks on each side. A heard knock also resets this, so the
        // local feel and the echo from the server do not both play.
        if (tickCount - lastStruck < 10) return;
        lastStruck = tickCount;
        if (level().isClientSide) {
            knocked.accept(this, strength);
            // The client feels the knock at once and tells the server, which broadcasts it to the
            // watchers.
            JumperNetwork.sendToServer(new JumperNetwork.ImpactC2S(getId(), (float) strength));
        } else {
            knockedBy(strength);
        }
    }

    /** Broadcast a knock to the watchers. */
    public void knockedBy(double strength) {
        if (level().isClientSide || tickCount - lastKnockTold < 10) return;
        lastKnockTold = tickCount;
        lastStruck = tickCount;
        // the strength is quantized into the event id
        int step = (int) Math.round(Mth.clamp(strength, 0, 4) / 4 * (KNOCK_STEPS - 1));
        level().broadcastEntityEvent(this, (byte) (KNOCK_EVENT + step));
    }

    @Override
    public void handleEntityEvent(byte event) {
        // Events 100 to 115 are taken here; every other event goes to the base class.
        if (event >= KNOCK_EVENT && event < KNOCK_EVENT + KNOCK_STEPS) {
            if (tickCount - lastStruck >= 10) {
                lastStruck = tickCount;
                knocked.accept(this, (event - KNOCK_EVENT) / (double) (KNOCK_STEPS - 1) * 4);
            }
            return;
        }
        super.handleEntityEvent(event);
    }

    // how much of the hull was under water last tick
    private double wetSeen;

    private void splashIn() {
        double nose = wetSeen;
        wetSeen = wetShare();
        double gather = Math.sqrt(seenX * seenX + seenClimb * seenClimb + seenZ * seenZ);
        // Only the tick the hull first gets wet splashes: dry last tick, wet now, moving at least
        // 0.2 blocks a tick, and only on the server.
        if (nose != 0 || wetSeen <= 0 || gather < 0.2 || !(level() instanceof ServerLevel world)) return;
        // The splash rises at the estimated waterline. For example, half the hull under puts it
        // 1.08 above the base.
        double high = getY() + DartShape.HEIGHT * wetSeen;
        world.playSound(null, getX(), high, getZ(), SoundEvents.GENERIC_SPLASH, SoundSource.NEUTRAL, 1f, 0.8f);
        world.sendParticles(ParticleTypes.SPLASH, getX(), high, getZ(),
                80, 2.29, 0.1, 3.6833333333333336, 0.3);
        world.sendParticles(ParticleTypes.BUBBLE, getX(), high - 0.5, getZ(),
                30, 2.29, 0.3, 3.6833333333333336, 0.1);
    }

    private double waterDrag = 1.0;

    /** The stations along the hull where water is sampled. */
    private static final double[] WET_ALONG = {
            -3.6833333333333336,
            0.0,
            3.6833333333333336
    };

    private static final double[] WET_UP = {0.3, 1.08, 1.86};

    // how many boxes in the sweep are blocks — the boxes after them are other craft
    private int craftsFrom;

    /** How many ticks a pilot's reported nose stays fresh. */
    private static final int TOLD_NOSE_FRESH = 10;

    private static final int CRUSH_EVERY = 5;

    /** Turn across one tick worth noticing, in degrees. */
    private static final double TURNED = 0.01;

    /** Sample spacing for the leaning hull's crush pass. */
    private static final double LEAF_SAMPLE = 0.5;

    /** The share of the sample points that are under water. */
    private double wetShare() {
        JumperFrame f = frame();
        int wet = 0, total = 0;
        BlockPos.MutableBlockPos cell = new BlockPos.MutableBlockPos();
        for (double along : WET_ALONG) {
            double ax = f.worldX(0, along);
            double az = f.worldZ(0, along);
            for (double up : WET_UP) {
                double y = getY() + up;
                cell.set(Mth.floor(ax), Mth.floor(y), Mth.floor(az));
                FluidState fluid = level().getFluidState(cell);
                // a point counts only below the water's actual surface
                if (fluid.is(FluidTags.WATER) && y < cell.getY() + fluid.getHeight(level(), cell)) wet++;
                total++;
            }
        }
        // There are always 9 points, so total is never zero. For example, 3 wet points give 0.333.
        return (double) wet / total;
    }

    @Override
    public void move(MoverType type, Vec3 movement) {
        // Outside moves go through the same hull sweep without turning, and they set the collision
        // flags from its stops.
        var r = sweep(movement.x, movement.y, movement.z, 0);
        horizontalCollision = r.alongStopped();
        verticalCollision = r.climbStopped();
        setPos(r.x(), r.y(), r.z());
    }

    /** Sweep the hull through blocks and other craft. */
    private JumperSweep.Result sweep(double dx, double dy, double dz, float turn) {
        // blocksAround must run before craftsFrom is read on the next line, because it rewrites
        // that field for this sweep.
        double[] boxes = blocksAround(dx, dy, dz);
        return JumperSweep.move(body(), boxes, getBbWidth() / 2, getBbHeight(),
                getX(), getY(), getZ(), getYRot(), dx, dy, dz, turn, 0.0, craftsFrom);
    }

    /** Whether the box is free of blocks and entities and inside the world border. */
    public boolean clear(AABB box) {
        // Only blocks are checked against the box, not craft boxes. Entities and the world border
        // are checked separately.
        double[] meets = blocksOnly(0, 0, 0);
        for (int i = 0; i < meets.length; i += 6) {
            if (box.intersects(meets[i], meets[i + 1], meets[i + 2], meets[i + 3], meets[i + 4], meets[i + 5])) return false;
        }
        return level().getEntityCollisions(this, box).isEmpty()
                && level().getWorldBorder().isWithinBounds(box);
    }

    /** Block boxes followed by other craft's boxes. */
    private double[] blocksAround(double dx, double dy, double dz) {
        double[] blocks = blocksOnly(dx, dy, dz);
        // Counts boxes, not doubles. Every box from this index on belongs to another craft, and
        // the sweep and the impact handling both rely on that.
        craftsFrom = blocks.length / 6;
        double[] craft = JumperCollision.craftsAround(level(), this, getX(), getY(), getZ(), dx, dy, dz);
        if (craft.length == 0) return blocks;
        double[] all = Arrays.copyOf(blocks, blocks.length + craft.length);
        System.arraycopy(craft, 0, all, blocks.length, craft.length);
        return all;
    }

    private double[] blocksOnly(double dx, double dy, double dz) {
        return blocksAt(level(), this, getX(), getY(), getZ(), dx, dy, dz);
    }

    /**
     * Block boxes around a hull at the given spot, as flat min/max sextets — shared by the sweeps
     * and {@code fitsAt} so the two never disagree.
     */
    private static double[] blocksAt(Level level, @Nullable Entity collisionSubject, double x, double y, double z,
                                     double dx, double dy, double dz) {
        // Reach plus 0.5 sideways, and 0.5 beyond the 2.16 hull height, stretched along the
        // motion.
        double reach = body().reach() + 0.5;
        AABB near = new AABB(x - reach, y - 0.5, z - reach, x + reach, y + DartShape.HEIGHT + 0.5, z + reach)
                .expandTowards(dx, dy, dz);
        // Room for 16 boxes to start, doubled whenever it fills.
        double[] boxes = new double[96];
        int n = 0;
        for (VoxelShape shape : level.getBlockCollisions(collisionSubject, near)) {
            for (AABB box : shape.toAabbs()) {
                // Each collision box is treated as part of the block that holds its centre.
                var owner = BlockPos.containing((box.minX + box.maxX) / 2, (box.minY + box.maxY) / 2, (box.minZ + box.maxZ) / 2);
                // blocks the hull breaks through don't stop it
                if (PuddleJumper.breaksThrough(level.getBlockState(owner))) continue;
                if (n + 6 > boxes.length) boxes = Arrays.copyOf(boxes, boxes.length * 2);
                boxes[n++] = box.minX;
                boxes[n++] = box.minY;
                boxes[n++] = box.minZ;
                boxes[n++] = box.maxX;
                boxes[n++] = box.maxY;
                boxes[n++] = box.maxZ;
            }
        }
        // The gate ring then adjusts the boxes, so gates are met the same way by the sweeps and by
        // fitsAt.
        return JumperGateRing.met(level, Arrays.copyOf(boxes, n), x, y, z, DartShape.GATE_HULL.halfLength(), DartShape.GATE_HULL.middle(), false);
    }

    /** How far the dart may bank, given the room under its belly. */
    private double bankRoom() {
        // For example, a drop of 1.75 with room 3.0 gives (1.75 - 0.5) / 2.5 = 0.5 of the room, so
        // 40 degrees of bank.
        return DartFlight.ROLL_MAX * roomUnder(BANK_ROOM);
    }

    private double noseRoom() {
        return DartFlight.AIM_PITCH_MAX * roomUnder(NOSE_ROOM);
    }

    /** The free drop under the belly points, as a share of {@code room}. */
    private double roomUnder(double room) {
        JumperFrame f = frame();
        // The ray reaches 0.5 past room, so clear air all the way down gives a full share of 1.
        double drop = room + 0.5;
        for (double[] p : DartShape.BELLY) {
            // Rays start 0.1 above the base, and that 0.1 is taken off again when measuring the
            // drop.
            Vec3 from = new Vec3(f.worldX(p[0], p[1]), getY() + 0.1, f.worldZ(p[0], p[1]));
            var hit = level().clip(new ClipContext(
                    from, from.add(0, -drop - 0.1, 0), ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this) {
                @Override
                public VoxelShape getBlockShape(BlockState state, BlockGetter level, BlockPos pos) {
                    // Blocks the hull breaks through are invisible to the ray.
                    return PuddleJumper.breaksThrough(state) ? Shapes.empty() : super.getBlockShape(state, level, pos);
                }
            });
            if (hit.getType() != HitResult.Type.MISS) drop = Math.min(drop, from.y - 0.1 - hit.getLocation().y);
        }
        // A drop of 0.5 or less gives 0.
        return Mth.clamp((drop - 0.5) / (room - 0.5), 0, 1);
    }

    /**
     * Flatten what the hull passes through — the upright body's cells, and when the dart
     * leans, the cells the tilted body reaches.
     */
    private void crushPlants() {
        double gather = Math.sqrt(seenX * seenX + seenClimb * seenClimb + seenZ * seenZ);
        // This runs while the dart moves or turns. When it is still it runs every CRUSH_EVERY
        // ticks.
        if (gather < STILL && seenTurn < TURNED && tickCount % CRUSH_EVERY != 0) return;
        JumperFrame f = frame();
        double bank = getXRot();
        double way = Math.min(1, Math.abs(seenSpeed) / NOSE_WAY);
        // a pilot's fresh nose stands in for the one derived from the motion
        double settle = getControllingPassenger() != null && (long) tickCount - toldNoseAt <= TOLD_NOSE_FRESH
                ? toldNose
                : vertical() ? 0
                : -Mth.clamp(Math.toDegrees(Math.atan2(seenClimb, Math.max(Math.abs(seenSpeed), 1e-6))) * way, -DartFlight.AIM_PITCH_MAX, DartFlight.AIM_PITCH_MAX);
        boolean tilted = Math.abs(bank) > 1.0 || Math.abs(settle) > 1.0;
        double laid = body().reach() + 1.0;
        // How far a tilted hull can reach above or below its upright box. For example, a reach of
        // 6 at 30 degrees gives 3 extra rows each way.
        int sink = tilted
                ? Mth.ceil(laid * Math.sin(Math.toRadians(Math.min(90, Math.max(Math.abs(bank), Math.abs(settle))))))
                : 0;
        int floor = Mth.floor(getY()) - sink;
        int ceil = Mth.floor(getY() + DartShape.HEIGHT + 0.2) + sink;
        BlockPos.MutableBlockPos at = new BlockPos.MutableBlockPos();
        for (int x = Mth.floor(getX() - laid); x <= Mth.floor(getX() + laid); x++) {
            for (int z = Mth.floor(getZ() - laid); z <= Mth.floor(getZ() + laid); z++) {
                for (int y = floor; y <= ceil; y++) {
                    at.set(x, y, z);
                    Crush how = crushOf(at);
                    if (how == null) continue;
                    if (body().meets(f, x, y, z, x + 1, y + 1, z + 1)
                            || (tilted && inLeaned(f, x, y, z, bank, settle))) crush(at, how);
                }
            }
        }
        // the tilted body's sample points reach cells the box pass above can miss
        if (tilted) {
            double[] cells = body().samples(LEAF_SAMPLE);
            Set<Long> looked = new HashSet<>();
            for (int i = 0; i < cells.length; i += 3) {
                double[] p = JumperTilt.point(cells[i], cells[i + 1], cells[i + 2],
                        bank, settle, DartShape.PIVOT_Y, DartShape.PIVOT_Z);
                int x = Mth.floor(f.worldX(p[0], p[2]));
                int y = Mth.floor(getY() + p[1]);
                int z = Mth.floor(f.worldZ(p[0], p[2]));
                // Each cell is visited once, however many sample points fall in it.
                if (!looked.add(BlockPos.asLong(x, y, z))) continue;
                at.set(x, y, z);
                Crush how = crushOf(at);
                if (how != null) crush(at, how);
            }
        }
    }

    private enum Crush { BREAKS, CRUSHED, DROWNED }

    @Nullable
    private Crush crushOf(BlockPos at) {
        BlockState land = level().getBlockState(at);
        if (PuddleJumper.breaksThrough(land)) return Crush.BREAKS;
        if (PuddleJumper.crushes(land, level(), at)) return Crush.CRUSHED;
        return PuddleJumper.drowns(land, level(), at) ? Crush.DROWNED : null;
    }

    /** Break the block, or replace it with water when it drowns. */
    private void crush(BlockPos at, Crush how) {
        if (how == Crush.DROWNED) level().setBlock(at.immutable(), Blocks.WATER.defaultBlockState(), 3);
        else level().destroyBlock(at.immutable(), how == Crush.BREAKS, this);
    }

    /**
     * Whether the leaning hull fills this cell — eight corner points and the centre, taken back
     * through the tilt into the hull's frame.
     */
    private boolean inLeaned(JumperFrame f, int x, int y, int z, double seenBank, double settleAngle) {
        for (int i = 0; i < 9; i++) {
            // Bits 0, 1 and 2 of i pick the x, y and z of the eight corners, inset to 0.15 and
            // 0.85. i = 8 is the centre.
            double wx = x + (i == 8 ? 0.5 : (i & 1) == 0 ? 0.15 : 0.85);
            double wy = y + (i == 8 ? 0.5 : (i & 2) == 0 ? 0.15 : 0.85);
            double wz = z + (i == 8 ? 0.5 : (i & 4) == 0 ? 0.15 : 0.85);
            double[] local = JumperTilt.unpoint(f.localX(wx, wz), wy - getY(), f.localZ(wx, wz),
                    seenBank, settleAngle, DartShape.PIVOT_Y, DartShape.PIVOT_Z);
            if (body().solid(local[0], local[1], local[2], 0)) return true;
        }
        return false;
    }

    private void observe() {
        double movedX = getX() - lastX;
        double movedY = getY() - lastY;
        double movedZ = getZ() - lastZ;
        double heading = Math.toRadians(getYRot());
        // The motion's part along the nose; yaw 0 points along +z.
        double along = -Math.sin(heading) * movedX + Math.cos(heading) * movedZ;
        if (level().isClientSide) {
            // My own craft reads its flight model; another's reads the trail it was told.
            boolean mine = isControlledByLocalInstance();
            boolean iTold = !mine && trailWay != null && trail.active();
            double liftSeen = iTold ? trailWay.vy() : movedY;
            double alongSeen = iTold ? -Math.sin(heading) * trailWay.vx() + Math.cos(heading) * trailWay.vz() : along;
            double bank = mine ? flight.bank() : getXRot();
            // The nose eases off as the dart slows, so a parked dart settles level.
            double way = Math.min(1, Math.abs(alongSeen) / NOSE_WAY);
            // A climb over 8 blocks in a tick, or vertical mode, gives no pitch from the motion.
            double pitch = mine ? flight.pitch()
                    : !(Math.abs(liftSeen) > 8.0) && !vertical()
                    ? Math.toDegrees(Math.atan2(liftSeen, Math.max(Math.abs(alongSeen), 1e-6))) * way : 0.0;
            double speed = mine ? flight.speed() : alongSeen;
            if (mine) {
                tilt.updateFlown(bank, speed - seenAlong, pitch, noseRoom());
            } else if (iTold && trailWay.noseTold()) {
                tilt.show(bank, trailWay.nose());
            } else {
                // Each tick closes a fifth of the gap to the measured change in speed, which
                // smooths out noisy positions.
                seenGained += (speed - seenAlong - seenGained) * GAINED_EASE;
                tilt.update(bank, seenGained, Mth.clamp(pitch, -75.0, 75.0), noseRoom());
            }
            seenAlong = speed;
        }
        seenSpeed = along;
        seenX = movedX;
        seenClimb = movedY;
        seenZ = movedZ;
        // how much the heading and bank changed since last tick
        seenTurn = Math.abs(Mth.wrapDegrees(getYRot() - lastYaw)) + Math.abs(getXRot() - lastBank);
        remember();
    }

    private void remember() {
        lastX = getX();
        lastY = getY();
        lastZ = getZ();
        lastYaw = getYRot();
        lastBank = getXRot();
    }

    @Override
    public void recreateFromPacket(ClientboundAddEntityPacket packet) {
        super.recreateFromPacket(packet);
        // Old rotation is set equal to the new one, so a freshly spawned dart does not swing in
        // from 0.
        yRotO = getYRot();
        xRotO = getXRot();
    }

    @Override
    public void lerpTo(double x, double y, double z, float yaw, float pitch, int steps) {
        // the trail owns the position while it is active
        if (trail.active()) return;
        setXRot(pitch);
        // a far jump snaps instead of gliding
        if (farJump(x, y, z)) {
            setYRot(yaw);
            yRotO = yaw;
            setPos(x, y, z);
            xo = x;
            yo = y;
            zo = z;
            lerpX = x;
            lerpY = y;
            lerpZ = z;
            lerpYaw = yaw;
            lerpSteps = 0;
            return;
        }
        lerpX = x;
        lerpY = y;
        lerpZ = z;
        lerpYaw = yaw;
        // Always at least one step, so a zero-step packet still arrives next tick.
        lerpSteps = Math.max(1, steps);
    }

    /**
     * Whether the told position is more than 8 blocks both from where the dart is and from where
     * its current glide leads.
     */
    private boolean farJump(double x, double y, double z) {
        double span = FAR_JUMP * FAR_JUMP;
        boolean gliding = lerpSteps > 0;
        double dx = x - (gliding ? lerpX : getX());
        double dy = y - (gliding ? lerpY : getY());
        double dz = z - (gliding ? lerpZ : getZ());
        // A far target counts as a jump only if it is far from both where the dart is and where
        // its glide ends.
        return distanceToSqr(x, y, z) > span && dx * dx + dy * dy + dz * dz > span;
    }

    /** Where the client's glide is headed, or the current position. */
    public double lerpTargetX() { return lerpSteps > 0 ? lerpX : getX(); }

    public double lerpTargetY() { return lerpSteps > 0 ? lerpY : getY(); }

    public double lerpTargetZ() { return lerpSteps > 0 ? lerpZ : getZ(); }

    public float lerpTargetYRot() { return lerpSteps > 0 ? lerpYaw : getYRot(); }

    /** Step toward the last told position, turning the short way. */
    private void lerp() {
        if (lerpSteps <= 0) return;
        // Each step covers 1/steps of what is left. For example, with 3 steps left, a gap of 3
        // closes by 1 each tick.
        double x = getX() + (lerpX - getX()) / lerpSteps;
        double y = getY() + (lerpY - getY()) / lerpSteps;
        double z = getZ() + (lerpZ - getZ()) / lerpSteps;
        setYRot(getYRot() + Mth.wrapDegrees(lerpYaw - getYRot()) / lerpSteps);
        lerpSteps--;
        setPos(x, y, z);
    }

    @Override
    public void setPos(double x, double y, double z) {
        super.setPos(x, y, z);
        placeParts();
    }

    @Override
    public void onAddedToLevel() {
        super.onAddedToLevel();
        placeParts();
        JumperCollision.added(this);
    }

    @Override
    public void onRemovedFromLevel() {
        super.onRemovedFromLevel();
        JumperCollision.removed(this);
        if (!level().isClientSide) DartChargerLinks.gone(this);
    }

    private void placeParts() {
        // Entity's own constructor calls setPos before this class's fields are set. The array
        // fills in order, so a filled last slot means every part exists.
        if (parts == null || parts[parts.length - 1] == null) return;
        JumperFrame frame = frame();
        for (int i = 0; i < parts.length; i++) {
            double[] at = DartShape.PARTS[i];
            double px = frame.worldX(at[0], at[1]), pz = frame.worldZ(at[0], at[1]);
            DartPart part = parts[i];
            part.setPos(px, getY(), pz);
            // The old and current positions are all set alike, so the parts jump with the hull and
            // never glide from where they were.
            part.xo = px;
            part.yo = getY();
            part.zo = pz;
            part.xOld = px;
            part.yOld = getY();
            part.zOld = pz;
        }
    }

    public InteractionResult interact(Player player, InteractionHand hand) {
        return use(player, hand);
    }

    InteractionResult use(Player player, InteractionHand hand) {
        if (hand != InteractionHand.MAIN_HAND) return InteractionResult.PASS;
        if (player.getVehicle() == this || !getPassengers().isEmpty() || raiding()) {
            return InteractionResult.PASS;
        }
        if (!level().isClientSide) player.startRiding(this);
        return InteractionResult.sidedSuccess(level().isClientSide);
    }

    @Override
    public LivingEntity getControllingPassenger() {
        // Only a player in the first seat controls the dart.
        return !getPassengers().isEmpty() && getPassengers().get(0) instanceof Player p ? p : null;
    }

    @Override
    protected boolean canAddPassenger(Entity passenger) {
        // One passenger at most, and only a player.
        return getPassengers().isEmpty() && passenger instanceof Player;
    }

    @Override
    protected void removePassenger(Entity passenger) {
        super.removePassenger(passenger);
        // Drops the rider's recorded yaw so a later remount starts fresh.
        carriedYaw.remove(passenger.getId());
    }

    @Override
    protected void positionRider(Entity passenger, Entity.MoveFunction move) {
        JumperFrame frame = frame();
        double x = 0.0;
        // The seat is 1.46 up and 2.08 along the hull. These are the same pivot figures the tilt
        // takes.
        double z = DartShape.SEAT_Z;
        double eye = passenger.getEyeHeight();
        // the rider's eye sits at the seat height
        double y = DartShape.EYE_Y - eye;
        // on the client the seat follows the tilt
        if (level().isClientSide) {
            // A canopy view raises the eye to 1.9.
            if (viewsFromCanopy.test(passenger)) y = DartShape.VIEW_Y - eye;
            // The seat is swung through the shown bank and nose, so the rider tilts with the hull.
            double[] pt = JumperTilt.point(x, y + eye, z, tilt.bank(1.0f), tilt.nose(1.0f),
                    DartShape.PIVOT_Y, DartShape.PIVOT_Z);
            x = pt[0];
            y = pt[1] - eye;
            z = pt[2];
        }
        move.accept(passenger, frame.worldX(x, z), frame.worldY(y), frame.worldZ(x, z));
        carry(passenger);
    }

    /** Turn the rider with the craft. */
    private void carry(Entity passenger) {
        // The first call only records the yaw, so the rider is not turned on mounting.
        Float mark = carriedYaw.put(passenger.getId(), getYRot());
        if (mark == null) return;
        float turn = Mth.wrapDegrees(getYRot() - mark);
        // a pilot steering by look keeps small turns to their own view
        if (level().isClientSide && passenger == getControllingPassenger()
                && asked.steersByLook() && Math.abs(turn) <= HELD_LOOK) return;
        passenger.setYRot(passenger.getYRot() + turn);
        passenger.setYHeadRot(passenger.getYHeadRot() + turn);
    }

    @Override
    public Vec3 getDismountLocationForPassenger(LivingEntity passenger) {
        // try beside the hull on either side first
        JumperFrame frame = frame();
        // Each side is tried at 2.89 beside the seat before the base rule.
        for (double side : new double[] { 2.89, -2.89 }) {
            double mx = frame.worldX(side, DartShape.SEAT_Z);
            double mz = frame.worldZ(side, DartShape.SEAT_Z);
            Vec3 at = new Vec3(mx, getY(), mz);
            if (level().noCollision(passenger, passenger.getBoundingBox().move(at.subtract(passenger.position())))) {
                return at;
            }
        }
        return super.getDismountLocationForPassenger(passenger);
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        // A drone strike downs the dart.
        if (source.is(DroneEntity.DAMAGE)) {
            if (level() instanceof ServerLevel s) downed(s, source.getDirectEntity());
            return true;
        }
        if (!level().isClientSide && source.getEntity() instanceof Player attacker) {
            // A creative player's second hit picks the dart up.
            if (attacker.getAbilities().instabuild && source.getDirectEntity() == attacker
                    && attacker.getVehicle() != this
                    && strikes.second(attacker.getUUID(), level().getGameTime())) {
                ejectPassengers();
                // The item is dropped at the player when the inventory is full.
                if (!attacker.getInventory().add(new ItemStack(LanteaItems.WRAITH_DART.get())))
                    attacker.drop(new ItemStack(LanteaItems.WRAITH_DART.get()), false);
                discard();
                return true;
            }
        }
        // Only a Culling-flown dart takes damage. Anything else returns false.
        if (level() instanceof ServerLevel server && raider != null && amount > 0 && !isInvulnerableTo(source)) {
            // Explosions in the same tick count only their strongest hit.
            float applied = amount;
            // For example, hits of 10, then 15, then 8 in one tick add 10, then 5, then nothing.
            if (source.is(DamageTypeTags.IS_EXPLOSION)) {
                long now = level().getGameTime();
                if (now == blastAt) {
                    applied = Math.max(0f, amount - blastTaken);
                    blastTaken = Math.max(blastTaken, amount);
                    if (applied <= 0) return true;
                } else {
                    blastAt = now;
                    blastTaken = amount;
                }
            }
            raidDamage += applied;
            server.sendParticles(ParticleTypes.SMOKE, getX(), getY() + 1.08, getZ(),
                    8, 1.0, 0.4, 1.0, 0.02);
            // At 60 damage the Culling loses the dart; the damage total is kept.
            if (raidDamage >= RAID_HEALTH) {
                raid(null); // the Culling loses the dart
                server.sendParticles(ParticleTypes.LARGE_SMOKE, getX(), getY() + 1.08, getZ(),
                        24, 1.5, 0.6, 1.5, 0.03);
            }
            return true;
        }
        return false;
    }

    // the tick of the last explosion taken and the strongest hit in it
    private long blastAt = Long.MIN_VALUE;
    private float blastTaken;
    private static final double HULL_WIDTH = 1.0;

    /** The hull's middle, world space. */
    public Vec3 bulk() {
        JumperFrame f = frame();
        return new Vec3(f.worldX(0, 3.357), getY() + 1.08, f.worldZ(0, 3.357));
    }

    /** The boxes of the hull's wide parts in world space. */
    public List<AABB> hullBoxes() {
        List<AABB> out = new ArrayList<>();
        for (int i = 0; i < parts.length; i++) {
            // Only parts at least 1.0 wide count as hull.
            if (parts[i] != null && DartShape.PARTS[i][2] >= HULL_WIDTH) out.add(parts[i].getBoundingBox());
        }
        return out;
    }

    /** Whether the dart is down after a drone strike. */
    public boolean stunned() { return entityData.get(STUNNED); }

    /** A drone strike: drop any Culling, drain the cell, mark the hit and go down. */
    private void downed(ServerLevel server, @Nullable Entity shooter) {
        // A dart already down ignores further strikes.
        if (stunned()) return;
        if (raider != null) raid(null);
        setBattery(DartHit.left(battery, DartBattery.CAPACITY, random.nextDouble()));
        setVertical(false);
        // The smoke rises from where the strike hit.
        Vec3 hit = shooter == null ? position().add(0, 1.08, 0)
                : shooter.position().add(0, shooter.getBbHeight() / 2, 0);
        // The offset is turned into the hull's own frame before side and along are taken.
        Vec3 side = hit.subtract(position()).yRot((float) Math.toRadians(getYRot()));
        entityData.set(HIT_SIDE, (float) DartHit.side(side.x));
        entityData.set(HIT_ALONG, (float) DartHit.along(side.z));
        entityData.set(STUNNED, true);
        stunTicks = 0;
        for (ServerPlayer p : server.players()) {
            // Sent to every player in the world with long range on, not only to those nearby.
            server.sendParticles(p, ParticleTypes.ELECTRIC_SPARK, true,
                    hit.x, hit.y, hit.z, 30, 0.8, 0.5, 0.8, 0.3);
            server.sendParticles(p, ParticleTypes.LARGE_SMOKE, true,
                    hit.x, hit.y, hit.z, 40, 1.2, 0.5, 1.2, 0.03);
            server.sendParticles(p, ParticleTypes.CAMPFIRE_COSY_SMOKE, true,
                    hit.x, hit.y, hit.z, 10, 0.8, 0.4, 0.8, 0.02);
        }
        server.playSound(null, hit.x, hit.y, hit.z,
                DOWNED, SoundSource.NEUTRAL, 1f, 0.8f);
    }

    private static final SoundEvent DOWNED = SoundEvent.createFixedRangeEvent(
            ResourceLocation.fromNamespaceAndPath("lantea", "dart_downed"), 128);

    /** Where the smoke last rose, so the plume fills the way between ticks. */
    @Nullable private Vec3 smokeFrom;

    /** Smoke rising from the hit while the dart is down. */
    private void smokeTrail() {
        if (!stunned()) { smokeFrom = null; return; }
        Vec3 vent = position().add(new Vec3(
                DartHit.x(entityData.get(HIT_SIDE)), 1.08,
                DartHit.z(entityData.get(HIT_ALONG))).yRot((float) -Math.toRadians(getYRot())));
        Vec3 at = smokeFrom == null ? vent : smokeFrom;
        smokeFrom = vent;
        // puffs fill the span between last tick's vent and this one
        int steps = Math.max(1, Math.min(8, (int) Math.ceil(at.distanceTo(vent) / 0.6)));
        for (int i = 1; i <= steps; i++) {
            Vec3 spot = at.lerp(vent, i / (double) steps);
            level().addAlwaysVisibleParticle(ParticleTypes.LARGE_SMOKE, true,
                    spot.x + spread(), spot.y + spread(), spot.z + spread(), 0, 0.02, 0);
            if (i % 2 == 0 || steps == 1) {
                level().addAlwaysVisibleParticle(ParticleTypes.CAMPFIRE_COSY_SMOKE, true,
                        spot.x + spread(), spot.y + spread(), spot.z + spread(), 0, 0.03, 0);
            }
        }
    }

    private double spread() { return (random.nextDouble() - 0.5) * 0.6; }

    /** Game time of the last bolt loosed, or Long.MIN_VALUE. */
    private long lastBolt = Long.MIN_VALUE;
    /** The last target sighted, and where and when — to estimate its motion. */
    private int sightedId = -1;
    private long sightedAt;
    private Vec3 sighted = Vec3.ZERO;

    public static final SoundEvent SHOOT = SoundEvent.createVariableRangeEvent(
            ResourceLocation.fromNamespaceAndPath("lantea", "dart_shoot"));

    /** Damage that takes a Culling-flown dart away from it. */
    public static final float RAID_HEALTH = 60f;

    /** Whether the gun answers at all. */
    public boolean gunsAnswer() { return !powerless() && !stunned() && !onAutopilot(); }

    /** A trigger pull from the pilot's client. */
    public void fire(ServerPlayer shooter, Vec3 aimFrom, Vec3 aimWay) {
        if (getControllingPassenger() != shooter || stunned() || autopilot != null) return;
        long tick = level().getGameTime();
        // The first shot skips the cooldown, so tick - Long.MIN_VALUE is never computed.
        if (lastBolt != Long.MIN_VALUE && !DartGun.heard(tick - lastBolt)) return;
        // The charge is spent before the aim is checked, and no charge means no shot. spend also
        // refuses on the client.
        if (!spend(DartGun.SHOT_EU)) return;
        lastBolt = tick;
        Vec3 muzzle = gun();
        // the client's aim is believed only near the gun and along the nose
        boolean wayFine = Double.isFinite(aimFrom.x) && Double.isFinite(aimFrom.y) && Double.isFinite(aimFrom.z)
                && aimFrom.distanceToSqr(muzzle) <= REACH * REACH
                && DartGun.wayBelieved(aimWay.x, aimWay.y, aimWay.z, 3.5)
                && DartGun.alongNose(aimWay.x, aimWay.y, aimWay.z, getYRot(), 75.0);
        if (wayFine) loose(shooter, aimFrom, aimWay);
        else loose(shooter, muzzle, boltWay(Vec3.directionFromRotation(0f, getYRot())));
    }

    /** The gun's muzzle now, world space. */
    public Vec3 gun() { return gun(1.0f); }

    /** The gun's muzzle, world space, at the partial tick. */
    public Vec3 gun(float partialTick) {
        double[] m = DartGun.GUN;
        JumperFrame f = JumperFrame.of(
                Mth.lerp(partialTick, xo, getX()), Mth.lerp(partialTick, yo, getY()),
                Mth.lerp(partialTick, zo, getZ()), Mth.rotLerp(partialTick, yRotO, getYRot()));
        return new Vec3(f.worldX(m[0], m[2]), f.worldY(m[1]), f.worldZ(m[0], m[2]));
    }

    /** The way the nose points at the partial tick. */
    public Vec3 noseWay(float partialTick) {
        return Vec3.directionFromRotation((float) nose(partialTick), Mth.rotLerp(partialTick, yRotO, getYRot()));
    }

    /** A bolt's way for the given direction, with the dart's own motion added. */
    public Vec3 boltWay(Vec3 worldWay) {
        double[] w = DartGun.way(worldWay.x, worldWay.y, worldWay.z, seenX, seenClimb, seenZ);
        return new Vec3(w[0], w[1], w[2]);
    }

    /** Spawn a bolt and play the shot. */
    private void loose(@Nullable Entity shooter, Vec3 from, Vec3 way) {
        DartBolt round = LanteaEntities.DART_BOLT.get().create(level());
        if (round == null) return;
        round.shoot(this, shooter, from, way);
        level().addFreshEntity(round);
        // The shooting player is left out of this sound.
        level().playSound(shooter instanceof Player playerShooter ? playerShooter : null, from.x, from.y, from.z, SHOOT, SoundSource.NEUTRAL, 1.0f, shotPitch(random.nextFloat()));
    }

    /** The shot's pitch, within ±4%. */
    public static float shotPitch(float roll) {
        // A roll of 0..1 gives 0.96..1.04.
        return 0.96f + roll * 0.08f;
    }

    /** A Culling-flown dart fires at the nearest visible jumper in its sights, leading it. */
    private void raiderGuns() {
        long tick = level().getGameTime();
        if (stunned() || lastBolt != Long.MIN_VALUE && !DartGun.raiderReady(tick - lastBolt)) return;
        Vec3 toward = new Vec3(seenX, seenClimb, seenZ);
        // A motion under 0.1 blocks a tick in length gives no heading.
        if (toward.lengthSqr() < 0.01) return; // too slow to have a heading
        Vec3 mouth = position().add(0, 1.0, 0);
        PuddleJumper best = null;
        double bestMeasure = Double.MAX_VALUE;
        for (PuddleJumper cruiser : level().getEntitiesOfClass(PuddleJumper.class,
                getBoundingBox().inflate(DartGun.RAIDER_REACH))) {
            Vec3 bearing = cruiser.getBoundingBox().getCenter().subtract(mouth);
            if (cruiser.isAlive() && !cruiser.cloaked() && !cruiser.isInvisible()
                    && bearing.lengthSqr() < bestMeasure
                    && DartGun.inSights(toward.x, toward.y, toward.z, bearing.x, bearing.y, bearing.z)) {
                best = cruiser;
                bestMeasure = bearing.lengthSqr();
            }
        }
        if (best == null) return;
        Vec3 barrel = gun();
        Vec3 cockpit = best.getBoundingBox().getCenter();
        if (level().clip(new ClipContext(barrel, cockpit, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, this)).getType() != HitResult.Type.MISS) {
            // The last shot is set 15 ticks back, so after a blocked sight the next look comes
            // sooner than after a real shot.
            lastBolt = tick - DartGun.RAIDER_EVERY_TICKS + 5L; // blocked — look again shortly
            return;
        }
        lastBolt = tick;
        Vec3 track = Vec3.ZERO;
        // The target's motion per tick is estimated from its last sighting, but only for the same
        // target seen within 40 ticks.
        if (best.getId() == sightedId && tick > sightedAt && tick - sightedAt <= 40) {
            track = cockpit.subtract(sighted).scale(1.0 / (tick - sightedAt));
        }
        sightedId = best.getId();
        sightedAt = tick;
        sighted = cockpit;
        double[] shot = DartGun.lead(
                new double[] { barrel.x, barrel.y, barrel.z },
                new double[] { cockpit.x, cockpit.y, cockpit.z },
                new double[] { track.x, track.y, track.z });
        loose(null, barrel, boltWay(new Vec3(shot[0], shot[1], shot[2]).subtract(barrel)));
    }

    /** A downed dart comes back up once it lands or touches water, or after 600 ticks. */
    private void hitTick() {
        if (!stunned()) return;
        stunTicks++;
        // Water ends the knockdown at once. Ground is probed every other tick, and 600 ticks ends
        // it regardless.
        boolean splash = isInWater()
                || stunTicks % 2 == 0 && sweep(0, -GROUND_FEEL, 0, 0).climbStopped();
        if (splash || stunTicks >= 600) entityData.set(STUNNED, false);
    }

    @Override
    public boolean isPickable() {
        return false;
    }

    @Override
    public boolean isPushable() {
        return false;
    }

    @Override
    public AABB getBoundingBoxForCulling() {
        // The render box is 5 blocks wider each way and 1.5 taller, so the hull is not culled
        // while its box is off screen.
        return getBoundingBox().inflate(5.0, 1.5, 5.0);
    }

    @Override
    public boolean shouldRenderAtSqrDistance(double xd) {
        // Drawn within 256 blocks, and never while crossing a wormhole.
        return xd < 256 * 256 && !inWormhole();
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        // A new dart syncs as full charge, 1000 thousandths.
        builder.define(CHARGE, 1000);
        builder.define(DRAWN, 0);
        builder.define(POWERED_OFF, false);
        builder.define(ON_COURSE, false);
        builder.define(VERTICAL, false);
        builder.define(RAIDING, false);
        builder.define(TAKEN_IN, false);
        builder.define(STUNNED, false);
        builder.define(HIT_SIDE, 0f);
        builder.define(HIT_ALONG, 0f);
        builder.define(PLUGGED, -1);
        builder.define(IN_WORMHOLE, false);
    }

    @Override
    public void onSyncedDataUpdated(EntityDataAccessor<?> key) {
        super.onSyncedDataUpdated(key);
        // the first sync after spawning counts as long settled
        if (PLUGGED.equals(key) && level() != null) pluggedSeen = tickCount <= 1 ? -4611686018427387904L : level().getGameTime();
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        CompoundTag cell = tag.getCompound("Battery");
        // A save without a level loads as a full cell.
        setBattery(cell.contains("Level") ? cell.getDouble("Level") : DartBattery.CAPACITY);
        if (tag.contains("Way", Tag.TAG_LIST)) {
            ListTag way = tag.getList("Way", Tag.TAG_DOUBLE);
            seenX = way.getDouble(0);
            seenClimb = way.getDouble(1);
            seenZ = way.getDouble(2);
            // The saved motion seeds the flight model on the next controlled tick.
            flownHere = false; // re-seed the flight from the saved motion
        }
        entityData.set(POWERED_OFF, tag.getBoolean("PoweredOff"));
        if (tag.contains("Tendon", Tag.TAG_COMPOUND)) {
            CompoundTag held = tag.getCompound("Tendon");
            heldTill(BlockPos.of(held.getLong("Charger")), held.getInt("Port"));
        } else {
            // With no tendon saved, the held charger is cleared, but heldBeforePort keeps its old
            // value.
            heldBefore = null;
        }
        culling = tag.contains("Culling", Tag.TAG_COMPOUND) ? tag.getCompound("Culling") : null;
        // The Culling's damage comes back with its account.
        if (culling != null) raidDamage = culling.getFloat("Damage");
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        CompoundTag cell = new CompoundTag();
        cell.putInt("Version", BATTERY_VERSION);
        cell.putDouble("Level", battery);
        tag.put("Battery", cell);
        ListTag way = new ListTag();
        way.add(DoubleTag.valueOf(seenX));
        way.add(DoubleTag.valueOf(seenClimb));
        way.add(DoubleTag.valueOf(seenZ));
        tag.put("Way", way);
        if (poweredOff()) tag.putBoolean("PoweredOff", true);
        // The charger being held — the plugged one, else the one held before.
        BlockPos held = charger != null && plugged() >= 0 ? charger : heldBefore;
        if (held != null) {
            CompoundTag tendon = new CompoundTag();
            tendon.putInt("Version", BATTERY_VERSION);
            tendon.putLong("Charger", held.asLong());
            tendon.putInt("Port", charger != null && plugged() >= 0 ? plugged() : heldBeforePort);
            tag.put("Tendon", tendon);
        }
        // A live brain's state takes the place of a stored account; either way the current damage
        // goes in.
        var flyingUs = raider != null ? raider.saved() : culling;
        if (flyingUs != null) {
            flyingUs.putFloat("Damage", raidDamage);
            tag.put("Culling", flyingUs);
        }
    }

    /** The Culling brain that flies a dart. */
    public interface Raider {
        /**
         * Called every server tick while the brain flies the dart, and must return the input to
         * fly.
         */
        JumperInput next(WraithDart ship);
        /** Whether the brain flies the dart in vertical mode. */
        default boolean vertical() { return false; }
        /** The brain's state to save with the dart, or null. */
        @Nullable default CompoundTag saved() { return null; }
    }
}

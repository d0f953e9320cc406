/*
 * Runs the puddle jumper as a multipart entity: one hull entity owns twenty-two JumperPart
 * hitboxes (twelve hull pieces, two for the ramp and eight for the pods), and they are placed
 * again each time it moves. Each tick, the side that controls it (the pilot's client, or the
 * server when no gene carrier sits in the pilot's seat) picks one of four paths. It freezes in a
 * wormhole, is held or lifted by a pad, steps along an autopilot course, or flies from pilot input
 * through JumperFlight. Every path that moves it goes through a JumperSweep against block and
 * other-jumper boxes. Other sides glide toward synced positions. Ramp, drives, cloak, bay,
 * crystals, seats, charge and lean reach clients as synced data, while only the server drains the
 * battery, keeps the dock, crushes plants and carries out clicks.
 */
package io.github.branelia.lantea.jumper;

import io.github.branelia.lantea.block.JumperPadBlock;
import io.github.branelia.lantea.config.LanteaConfig;
import io.github.branelia.lantea.core.dart.DartGun;
import io.github.branelia.lantea.core.jumper.BoltKnock;
import io.github.branelia.lantea.core.jumper.CreativeStrikes;
import io.github.branelia.lantea.core.jumper.DrawMeter;
import io.github.branelia.lantea.core.jumper.JumperAutopilot;
import io.github.branelia.lantea.core.jumper.JumperBattery;
import io.github.branelia.lantea.core.jumper.JumperBay;
import io.github.branelia.lantea.core.jumper.JumperBody;
import io.github.branelia.lantea.core.jumper.JumperClamp;
import io.github.branelia.lantea.core.jumper.JumperConsole;
import io.github.branelia.lantea.core.jumper.JumperCourse;
import io.github.branelia.lantea.core.jumper.JumperCrystal;
import io.github.branelia.lantea.core.jumper.JumperDocking;
import io.github.branelia.lantea.core.jumper.JumperDrift;
import io.github.branelia.lantea.core.jumper.JumperDrones;
import io.github.branelia.lantea.core.jumper.JumperFlight;
import io.github.branelia.lantea.core.jumper.JumperFrame;
import io.github.branelia.lantea.core.jumper.JumperImpact;
import io.github.branelia.lantea.core.jumper.JumperInput;
import io.github.branelia.lantea.core.jumper.JumperMotion;
import io.github.branelia.lantea.core.jumper.JumperPods;
import io.github.branelia.lantea.core.jumper.JumperRemote;
import io.github.branelia.lantea.core.jumper.JumperScorch;
import io.github.branelia.lantea.core.jumper.JumperSeats;
import io.github.branelia.lantea.core.jumper.JumperStorage;
import io.github.branelia.lantea.core.jumper.JumperSweep;
import io.github.branelia.lantea.core.jumper.JumperTilt;
import io.github.branelia.lantea.core.jumper.JumperWater;
import io.github.branelia.lantea.dart.DartBolt;
import io.github.branelia.lantea.item.JumperRemoteItem;
import io.github.branelia.lantea.network.packet.BoltKickS2C;
import io.github.branelia.lantea.network.packet.JumperScorchS2C;
import io.github.branelia.lantea.network.packet.NoGeneS2C;
import io.github.branelia.lantea.registry.LanteaItems;
import io.github.branelia.lantea.server.arkhan.ArkhanJumper;
import io.github.branelia.lantea.server.gene.AncientGenes;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.ObjDoubleConsumer;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundAddEntityPacket;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerEntity;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.Containers;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.neoforge.entity.PartEntity;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * The puddle jumper: a piloted multipart vehicle with seats, drives, cloak, a crystal bay, storage and a battery,
 * which can dock on a pad and fly through a gate.
 */
public class PuddleJumper extends Entity implements Flown, GateCraft {
    /**
     * Length in ticks of the ramp's JumperMotion. As cloakProgress shows, a motion moves 1/ticks
     * of its travel each tick, so the ramp takes 60 ticks from end to end.
     */
    public static final int RAMP_TICKS = 60;
    /**
     * Ticks for the drives' motion. launchersOut and the pod hitboxes in placeParts both follow
     * this motion's progress.
     */
    public static final int DRIVE_TICKS = 40;
    /**
     * Ticks for the cloak's motion; cloakProgress divides the partial tick by this to extrapolate
     * between ticks.
     */
    public static final int CLOAK_TICKS = 30;
    /**
     * Ticks for the crystal bay cover to open or close.
     */
    public static final int BAY_TICKS = 20;
    /**
     * Ticks for the lights' motion, which targets !powerless(), so the lights fade out over this
     * time when the power goes.
     */
    public static final int LIGHTS_TICKS = 20;

    /**
     * What an unpowered or driveless hull is flown with: it only sinks.
     */
    private static final JumperInput SINKING = new JumperInput(0, 0, -1);

    /**
     * Reach in blocks for every raycast from a player's eye against the hull, the remote cradle
     * and the pods, in use, looksAtControls and takesDroneBy.
     */
    private static final double REACH = 6.0;

    /**
     * While the hull neither moves nor has just had its lean told, crushPlants still runs on every
     * fifth tick, so plants that appear inside a resting hull are cleared within five ticks.
     */
    private static final int CRUSH_EVERY = 5;

    /**
     * Where the water test samples the hull, front to back.
     */
    private static final double[] WET_ALONG = {-3.3333333333333335, 0.0, 3.3333333333333335};

    /**
     * Sample heights above the hull's floor for the water test.
     */
    private static final double[] WET_UP = {0.3, 1.6672, 3.0344};

    /**
     * How far a seated passenger may look aside from the seat's facing.
     */
    private static final float LOOK_ASIDE = 105.0F;

    /**
     * Seats 0 to 3 are cockpit seats. Only they swivel and keep a synced turn in SEAT_TURNS;
     * seatTurn returns 0 for every other seat.
     */
    public static final int COCKPIT_SEATS = 4;

    /**
     * How far a cockpit seat turns to either side.
     */
    public static final float SWIVEL = 45.0F;

    /**
     * Share of the gap to the wanted swivel closed each tick. With a target of 45 degrees from
     * rest, the seat reaches 9, then 16.2, then about 22.0 degrees, so it eases in.
     */
    private static final float SWIVEL_EASE = 0.2F;

    /**
     * Forward speed, in blocks per tick, at which a pitch guessed from motion gets full weight. A
     * hull moving at a quarter of this gets a quarter of the guessed pitch, so sinking at a
     * standstill does not tip the nose.
     */
    private static final double NOSE_WAY = 0.12;

    /**
     * Distance in blocks past which a position change counts as a jump, not flight. Such a jump
     * ends the course in absMoveTo, snaps in lerpTo, zeroes the guessed pitch in observe and
     * leaves the moved flag off.
     */
    private static final double FAR_JUMP = 6.0;

    /**
     * Probe depth for resting(). The hull rests when a 0.05 downward sweep cannot take it more
     * than half of that.
     */
    private static final double REST = 0.05;

    /**
     * Largest forward speed or climb per tick that still counts as standing still when observe
     * decides grounded.
     */
    private static final double GROUND_STILL = 0.02;

    /**
     * Slack that lets the cradle win a click even when the hull ray hits a surface up to 0.05
     * nearer than the cradle.
     */
    private static final double CRADLE_GRACE = 0.05;

    static final double OTHER_CELL = 0.5;

    /**
     * Bounce factor handed to both flight and drift when the sweep is stopped by another jumper's
     * box.
     */
    private static final double BOUNCE = 0.2;

    /**
     * Clearance under the belly needed for full bank. bankRoom scales 60 degrees by the share of
     * these 3.5 blocks that is free.
     */
    private static final double BANK_ROOM = 3.5;

    /**
     * Clearance needed for full nose pitch, scaled the same way onto JumperTilt.NOSE_MAX by
     * noseRoom.
     */
    private static final double NOSE_ROOM = 5.2;

    /**
     * Points under the hull, across and along, where the ground clearance is probed.
     */
    private static final double[][] BELLY = {{-1.9, -4.0}, {1.9, -4.0}, {0.0, 0.0}, {-1.9, 4.0}, {1.9, 4.0}};

    /**
     * Largest hull turn, in degrees, in one carry that a client pilot steering by look is not
     * turned along with. Bigger turns are applied to the pilot as well.
     */
    private static final float SWUNG = 10.0F;

    /**
     * Seat index of the pilot. The gene-carrying player here is the controlling passenger, and
     * addPassenger fills this seat last.
     */
    public static final int PILOT = 0;

    /**
     * Hull hitboxes, laid out as six rings of two side-by-side parts along the cabin.
     */
    private static final int HULL_PARTS = 12;

    /**
     * Ramp hitboxes: two parts 1.25 wide, side by side at ±0.625 across, at one fixed along
     * offset.
     */
    private static final int RAMP_PARTS = 2;

    /**
     * Pod parts on each side.
     */
    private static final int POD_PARTS = 4;

    /**
     * Synced state: values set on the server reach every client tracking the hull, and the
     * defaults are in defineSynchedData.
     */
    private static final EntityDataAccessor<Boolean> RAMP_DOWN =
            SynchedEntityData.defineId(PuddleJumper.class, EntityDataSerializers.BOOLEAN);

    private static final EntityDataAccessor<Boolean> DRIVES_OUT =
            SynchedEntityData.defineId(PuddleJumper.class, EntityDataSerializers.BOOLEAN);

    /**
     * Throttle notch. It is clamped to 0 through JumperFlight.NOTCHES - 1 both when written and
     * when read.
     */
    private static final EntityDataAccessor<Integer> THROTTLE =
            SynchedEntityData.defineId(PuddleJumper.class, EntityDataSerializers.INT);

    /**
     * Seat-to-passenger map: keys are seat numbers as strings and values are entity ids. It is
     * always replaced with an edited copy, never changed in place.
     */
    private static final EntityDataAccessor<CompoundTag> SEATED =
            SynchedEntityData.defineId(PuddleJumper.class, EntityDataSerializers.COMPOUND_TAG);

    /**
     * Whether the player in the pilot's seat carries the gene. answerPilot works this out on the
     * server so clients can decide control without gene data.
     */
    private static final EntityDataAccessor<Boolean> ANSWERS =
            SynchedEntityData.defineId(PuddleJumper.class, EntityDataSerializers.BOOLEAN);

    private static final EntityDataAccessor<Boolean> CLOAKED =
            SynchedEntityData.defineId(PuddleJumper.class, EntityDataSerializers.BOOLEAN);

    /**
     * Installed crystals as bits, masked to JumperCrystal.ALL by setCrystals.
     */
    private static final EntityDataAccessor<Byte> CRYSTALS =
            SynchedEntityData.defineId(PuddleJumper.class, EntityDataSerializers.BYTE);

    private static final EntityDataAccessor<Boolean> BAY_OPEN =
            SynchedEntityData.defineId(PuddleJumper.class, EntityDataSerializers.BOOLEAN);

    /**
     * Current swivel of each cockpit seat in degrees, keyed by seat number as a string and clamped
     * to ±SWIVEL on load.
     */
    private static final EntityDataAccessor<CompoundTag> SEAT_TURNS =
            SynchedEntityData.defineId(PuddleJumper.class, EntityDataSerializers.COMPOUND_TAG);

    private static final EntityDataAccessor<Boolean> REMOTE_IN =
            SynchedEntityData.defineId(PuddleJumper.class, EntityDataSerializers.BOOLEAN);

    /**
     * Drone count shown to clients; showDrones writes it only when it differs.
     */
    private static final EntityDataAccessor<Byte> DRONES =
            SynchedEntityData.defineId(PuddleJumper.class, EntityDataSerializers.BYTE);

    /**
     * Number from JumperSightings, set on the server in onAddedToLevel.
     */
    private static final EntityDataAccessor<Integer> NUMBER =
            SynchedEntityData.defineId(PuddleJumper.class, EntityDataSerializers.INT);

    private static final EntityDataAccessor<String> NAME =
            SynchedEntityData.defineId(PuddleJumper.class, EntityDataSerializers.STRING);

    /**
     * Position of the pad block the hull is docked on; empty when undocked.
     */
    private static final EntityDataAccessor<Optional<BlockPos>> DOCK =
            SynchedEntityData.defineId(PuddleJumper.class, EntityDataSerializers.OPTIONAL_BLOCK_POS);

    /**
     * Heading the pad holds the hull to, squared off by JumperDocking.square when docking.
     */
    private static final EntityDataAccessor<Float> DOCK_HEADING =
            SynchedEntityData.defineId(PuddleJumper.class, EntityDataSerializers.FLOAT);

    /**
     * What the pad reports it gives, written through padSays (never below 0) and reset to 0 by
     * undock.
     */
    private static final EntityDataAccessor<Integer> PAD_GIVES =
            SynchedEntityData.defineId(PuddleJumper.class, EntityDataSerializers.INT);

    private static final EntityDataAccessor<Integer> PAD_HOLDS =
            SynchedEntityData.defineId(PuddleJumper.class, EntityDataSerializers.INT);

    /**
     * While set, the hull neither flies nor takes gate ticks, storage cannot be opened and the
     * hull is not rendered.
     */
    private static final EntityDataAccessor<Boolean> IN_WORMHOLE =
            SynchedEntityData.defineId(PuddleJumper.class, EntityDataSerializers.BOOLEAN);

    /**
     * Battery share shown to clients, in thousandths.
     */
    private static final EntityDataAccessor<Integer> CHARGE =
            SynchedEntityData.defineId(PuddleJumper.class, EntityDataSerializers.INT);

    /**
     * Averaged draw shown to clients.
     */
    private static final EntityDataAccessor<Integer> DRAWN =
            SynchedEntityData.defineId(PuddleJumper.class, EntityDataSerializers.INT);

    /**
     * Switched off by hand, unlike a flat battery; either one makes the hull powerless.
     */
    private static final EntityDataAccessor<Boolean> POWERED_OFF =
            SynchedEntityData.defineId(PuddleJumper.class, EntityDataSerializers.BOOLEAN);

    /**
     * Server's autopilot state mirrored for clients, which drop their own course on taking
     * control.
     */
    private static final EntityDataAccessor<Boolean> ON_COURSE =
            SynchedEntityData.defineId(PuddleJumper.class, EntityDataSerializers.BOOLEAN);

    /**
     * True while the server has the hull on autopilot.
     */
    public boolean onCourseSeen() {
        return entityData.get(ON_COURSE);
    }

    /**
     * The lean the pilot's client last reported, for everyone else to show.
     */
    private static final EntityDataAccessor<Float> TOLD_BANK =
            SynchedEntityData.defineId(PuddleJumper.class, EntityDataSerializers.FLOAT);

    /**
     * Nose pitch counterpart of TOLD_BANK, clamped to ±90 by leanTold.
     */
    private static final EntityDataAccessor<Float> TOLD_NOSE =
            SynchedEntityData.defineId(PuddleJumper.class, EntityDataSerializers.FLOAT);

    /**
     * Whether the told lean is current; cleared when the hull has no pilot.
     */
    private static final EntityDataAccessor<Boolean> TOLD = SynchedEntityData.defineId(PuddleJumper.class,
            EntityDataSerializers.BOOLEAN);

    /**
     * Battery levels saved under a lower Version are passed through JumperBattery.grown on load;
     * new saves write this version.
     */
    private static final int BATTERY_VERSION = 2;

    /**
     * Ticks between JumperSightings reports while the hull is loaded.
     */
    private static final int SIGHTED_EVERY = 20;

    /**
     * Distance in blocks within which a gene carrier who is not spectating wakes a dormant hull.
     */
    public static final double WAKE_RADIUS = 5.0;

    /**
     * Ticks between wake checks for a dormant hull.
     */
    private static final int WAKE_EVERY = 10;

    /**
     * Ticks after the pilot's seat changes hands before a pilot without the gene is told. The test
     * is an exact match, so the message goes out once per sitting.
     */
    private static final int TELL_PILOT_AFTER = 10;

    /**
     * Ramp animation; each tick it is aimed at rampDown() and then stepped.
     */
    private final JumperMotion ramp = new JumperMotion(RAMP_TICKS);

    private final JumperMotion drives = new JumperMotion(DRIVE_TICKS);

    private final JumperMotion cloak = new JumperMotion(CLOAK_TICKS);

    private final JumperMotion bay = new JumperMotion(BAY_TICKS);

    private final JumperMotion lights = new JumperMotion(LIGHTS_TICKS);

    /**
     * Drone launchers, which hold and send drones and load or save them with the hull.
     */
    private final JumperLaunchers launchers = new JumperLaunchers(this);

    /**
     * Records creative strikes so hurt removes the hull only on a second one.
     */
    private final CreativeStrikes strikes = new CreativeStrikes();

    /**
     * Nine-slot storage shown as a one-row chest menu. stillValid closes the menu once the hull is
     * removed, enters a wormhole or the player is more than 8 blocks away (64 squared).
     */
    private final SimpleContainer storage = new SimpleContainer(9) {
        @Override
        public boolean stillValid(Player player) {
            return !isRemoved() && !inWormhole() && player.distanceToSqr(PuddleJumper.this) <= STORAGE_REACH;
        }
    };

    /**
     * Squared distance within which the storage stays open.
     */
    private static final double STORAGE_REACH = 64.0;

    /**
     * Twelve hull, two ramp and eight pod parts, 22 in all, in that order. The first four pod
     * parts sit on the positive across side and the last four mirror them.
     */
    private final JumperPart[] parts = new JumperPart[HULL_PARTS + RAMP_PARTS + POD_PARTS * 2];

    /**
     * Each part's offset from the hull's centre, across and along.
     */
    private final double[][] partAt = new double[parts.length][];

    /**
     * Seats of passengers loaded from a save, given back when they are added again.
     */
    private final Map<UUID, Integer> savedSeats = new HashMap<>();

    /**
     * Dormant hulls stay cloaked, draw nothing in drawNow and wake only through wakeForBlood; the
     * flag is saved only when set.
     */
    private boolean dormant;

    /**
     * Set once a life signs detector has been handed out, so findDetector gives at most one.
     */
    private boolean detectorFound;

    /**
     * The server's battery charge, kept between 0 and JumperBattery.CAPACITY by setBattery.
     * Clients see only the rounded share in CHARGE.
     */
    private double battery = JumperBattery.CAPACITY;

    /**
     * Game time of the last chargeOnce that returned true. It starts at Long.MIN_VALUE so the
     * first call always passes.
     */
    private long chargedAt = Long.MIN_VALUE;

    /**
     * Passenger id to the seat it just left, for its dismount spot.
     */
    private final Map<Integer, Integer> leftSeat = new HashMap<>();

    /**
     * Set after the first tick has snapped the animations to the synced state.
     */
    private boolean settled;

    /**
     * Replaceable hooks. The defaults give no input and do nothing, and they are volatile so a
     * hook set from another thread is seen by the game thread. pilotInput is read only on the
     * client for a local pilot.
     */
    public static volatile Function<Player, JumperInput> pilotInput = player -> JumperInput.NONE;

    /**
     * Called every client tick after the hull has moved and its parts are placed.
     */
    public static volatile Consumer<PuddleJumper> seenTick = jumper -> {
    };

    /**
     * Called on the client when the locally controlled hull leaves its course through leaveCourse.
     */
    public static volatile Consumer<PuddleJumper> courseLeft = jumper -> {
    };

    /**
     * Called on the client with a knock strength from 0 to 4, after a local impact or a knock
     * entity event.
     */
    public static volatile ObjDoubleConsumer<PuddleJumper> knocked = (jumper, strength) -> {
    };

    /**
     * Knocks are sent as entity events KNOCK_EVENT to KNOCK_EVENT + KNOCK_STEPS - 1, graded by strength.
     */
    private static final byte KNOCK_EVENT = 100;

    /**
     * Strengths 0 to 4 are graded into 16 steps, events 100 to 115.
     */
    private static final int KNOCK_STEPS = 16;

    /**
     * Last lean sent to the server (client) or received from the pilot (server), in degrees.
     */
    private double toldBank;

    private double toldNose;

    /**
     * Tick of the last told lean. Starting at Integer.MIN_VALUE / 2 keeps tickCount - toldAt from
     * overflowing, so "told recently" is false until a lean arrives.
     */
    private int toldAt = Integer.MIN_VALUE / 2;

    /**
     * Degrees the lean must change, or exceed, before tellLean sends it.
     */
    private static final double LEAN_TOLD_STEP = 0.5;

    /**
     * Ticks between repeats of an unchanged lean while the hull leans.
     */
    private static final int LEAN_TOLD_EVERY = 20;

    /**
     * Ticks for which crushPlants trusts a told lean over one guessed from motion.
     */
    private static final int LEAN_TOLD_FOR = 40;

    /**
     * Tick of the last knock felt. Starting at -10 lets a knock on tick 0 pass the 10-tick
     * cooldown.
     */
    private int lastStruck = -10;

    /**
     * Tick of the last knock broadcast by the server, for its own 10-tick cooldown.
     */
    private int lastKnockTold = -10;

    /**
     * Flight model: speed, climb, turn and bank, driven by input and corrected by sweep results.
     */
    private final JumperFlight flight = new JumperFlight();

    /**
     * Smoothed motion used instead of the flight's direct motion while drifting is on.
     */
    private final JumperDrift drift = new JumperDrift();

    /**
     * Tick of the last fly call. A gap of more than one tick resets the drift.
     */
    private int driftTick = Integer.MIN_VALUE;

    private boolean drifting;

    /**
     * Current course, or null when none. It is cleared by pilot input, by power off, by far jumps
     * and on the client when it takes control.
     */
    private JumperCourse autopilot;

    /**
     * Ticks left of lifting off the pad after release; while above 0, clamped lifts the hull each
     * tick.
     */
    private int undocking;

    /**
     * Index of the first box in the collision list that belongs to another jumper rather than a block.
     */
    private int jumpersFrom = Integer.MAX_VALUE;

    /**
     * Input applied this tick, or NONE when not flying by hand; carry checks it for look steering.
     */
    private JumperInput asked = JumperInput.NONE;

    private final JumperTilt tilt = new JumperTilt();

    /**
     * Whether this side controlled the hull last tick, to seed the flight on taking over and drop
     * the course on losing control.
     */
    private boolean flownHere;

    /**
     * Share of the hull's water sample points under water, 0 to 1, from wetShare; wetBefore holds
     * last tick's value.
     */
    private double wet;

    private double wetBefore;

    /**
     * Water drag carried from tick to tick through JumperWater.drag; it starts at 1.0.
     */
    private double waterDrag = 1.0;

    /**
     * Pose at the end of the last tick, written by remember and read by observe.
     */
    private double lastX;

    private double lastY;

    private double lastZ;

    private float lastYaw;

    /**
     * Motion measured by observe: forward speed, climb and turn per tick.
     */
    private double seenSpeed;

    private double seenClimb;

    private boolean grounded;

    private double seenTurn;

    private boolean moved;

    /**
     * Forward speed used last tick for the tilt, so observe can pass the change in speed.
     */
    private double seenAlong;

    /**
     * Target of the glide toward the last position packet; lerpSteps counts the ticks left.
     */
    private double lerpX;

    private double lerpY;

    private double lerpZ;

    private float lerpYaw;

    private int lerpSteps;

    /**
     * Id of whoever sat in the pilot's seat at the last answerPilot, or -1 for nobody.
     */
    private int toldPilot = -1;

    /**
     * Tick at which the pilot's seat last changed hands.
     */
    private int pilotSince;

    /**
     * The hull's yaw when each passenger was last carried along.
     */
    private final Map<Integer, Float> carriedYaw = new HashMap<>();

    /**
     * Previous and current swivel of each seated passenger's seat.
     */
    private final Map<Integer, float[]> swivel = new HashMap<>();

    /**
     * Builds the hitboxes. The twelve hull parts are laid along the cabin from JumperBody's front
     * to back, the ramp parts at a fixed spot, and the pod parts sized once for fully deployed
     * drives. It then reserves a run of entity ids for them.
     */
    public PuddleJumper(EntityType<? extends PuddleJumper> type, Level level) {
        super(type, level);
        // Gravity is off because the hull moves only through its own code; an unpowered hull sinks
        // through the SINKING input instead.
        setNoGravity(true);
        // Marks the hull as blocking block placement where it stands.
        blocksBuilding = true;
        // Cabin parts sit at ±rail across the centre line and are each 2·rail+0.05 wide. The pair
        // overlaps in the middle and together spans about ±2·rail, which matches the 2.17085 cabin
        // half-width used in crushPlants and splash.
        double rail = 1.085425;
        double hatch = JumperBody.get().front();
        // Length of each of the six rings. Part centres sit at the middle of each ring, so ring 0
        // is at front + cabin/2.
        double cabin = (JumperBody.get().back() - hatch) / (HULL_PARTS / 2);
        for (int ring = 0; ring < HULL_PARTS / 2; ring++) {
            partAt[ring * 2] = new double[] {-rail, hatch + cabin * (ring + 0.5)};
            partAt[ring * 2 + 1] = new double[] {rail, hatch + cabin * (ring + 0.5)};
            float width = (float) (2.0 * rail) + 0.05F;
            parts[ring * 2] = new JumperPart(this, width, 3.3844F, JumperPart.Kind.HULL);
            parts[ring * 2 + 1] = new JumperPart(this, width, 3.3844F, JumperPart.Kind.HULL);
        }
        double rampMiddle = 6.2326999999999995;
        for (int leg = 0; leg < RAMP_PARTS; leg++) {
            partAt[HULL_PARTS + leg] = new double[] {(leg == 0 ? -0.5 : 0.5) * 1.25, rampMiddle};
            parts[HULL_PARTS + leg] = new JumperPart(this, 1.25F, 1.0F, JumperPart.Kind.RAMP);
        }
        // Pod parts are sized for fully deployed drives; placeParts moves them as the drives extend.
        double[] pod = JumperPods.extent(1.0);
        // Each pod part is as wide as the pod's across span plus 0.3, or a quarter of its along
        // span plus 0.2, whichever is larger, so one size covers both the across and along extent.
        float width = (float) Math.max(pod[1] - pod[0] + 0.3, (pod[5] - pod[4]) / POD_PARTS + 0.2);
        float height = (float) (pod[3] - pod[2] + 0.3);
        for (int i = HULL_PARTS + RAMP_PARTS; i < parts.length; i++) {
            partAt[i] = new double[2];
            parts[i] = new JumperPart(this, width, height, JumperPart.Kind.POD);
        }
        // Reserve a run of ids so the parts follow the hull's own.
        setId(ENTITY_COUNTER.getAndAdd(parts.length + 1) + 1);
    }

    @Override
    public void setId(int id) {
        // Each part takes the id after the hull's, from id+1 to id+22, matching the run reserved
        // in the constructor. The null checks skip parts that are not built yet.
        super.setId(id);
        // Called from Entity's constructor before the parts exist.
        if (parts == null) {
            return;
        }
        for (int i = 0; i < parts.length; i++) {
            if (parts[i] != null) {
                parts[i].setId(id + i + 1);
            }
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
        // Hull-local frame at the current position and yaw. Local x is across and z is along; most
        // geometry here is converted through it.
        return JumperFrame.of(getX(), getY(), getZ(), getYRot());
    }

    public boolean rampDown() {
        return entityData.get(RAMP_DOWN);
    }

    public void setRampDown(boolean down) {
        entityData.set(RAMP_DOWN, down);
    }

    @Override
    public boolean drivesOut() {
        return entityData.get(DRIVES_OUT);
    }

    public void setDrivesOut(boolean out) {
        entityData.set(DRIVES_OUT, out);
    }

    public int throttle() {
        // Clamped on read as well, so a value out of range in synced data still gives a valid
        // notch.
        return Mth.clamp(entityData.get(THROTTLE), 0, JumperFlight.NOTCHES - 1);
    }

    public void setThrottle(int notch) {
        entityData.set(THROTTLE, Mth.clamp(notch, 0, JumperFlight.NOTCHES - 1));
    }

    /**
     * Only the current controlling pilot may change the throttle, so requests from anyone else are
     * ignored.
     */
    void pilotSetsThrottle(ServerPlayer player, int notch) {
        if (getControllingPassenger() == player) {
            setThrottle(notch);
        }
    }

    public boolean cloaked() {
        return entityData.get(CLOAKED);
    }

    public void setCloaked(boolean cloaked) {
        entityData.set(CLOAKED, cloaked);
    }

    @Override
    public boolean inWormhole() {
        return entityData.get(IN_WORMHOLE);
    }

    public double battery() {
        return battery;
    }

    public void setBattery(double level) {
        // Clamps to 0 through CAPACITY and refreshes the synced share.
        battery = Math.max(0.0, Math.min(JumperBattery.CAPACITY, level));
        showCharge();
    }

    /**
     * Records what the battery actually lost, not what was asked. Spending 8 with 5 left leaves 0
     * and puts 5 on the meter.
     */
    public void spend(double eu) {
        double before = battery;
        setBattery(battery - eu);
        drawMeter.use(before - battery);
    }

    private void showCharge() {
        // Shown full when the battery is switched off in the config.
        int shown = LanteaConfig.jumperBattery() ? (int) Math.ceil(JumperBattery.share(battery) * 1000.0) : 1000;
        if (entityData.get(CHARGE) != shown) {
            entityData.set(CHARGE, shown);
        }
    }

    /**
     * True the first time it is called for a given game time.
     */
    public boolean chargeOnce(long now) {
        // Lets callers charge the hull at most once per game tick, whichever of them asks first.
        if (chargedAt == now) {
            return false;
        }
        chargedAt = now;
        return true;
    }

    public double charge() {
        return entityData.get(CHARGE) / 1000.0;
    }

    public boolean flat() {
        // Since the shown share is rounded up, this holds only when the share itself is zero or
        // below.
        return entityData.get(CHARGE) <= 0;
    }

    public boolean poweredOff() {
        return entityData.get(POWERED_OFF);
    }

    public void setPoweredOff(boolean off) {
        // Turning off also drops the cloak and the course; turning back on restores neither.
        entityData.set(POWERED_OFF, off);
        if (off) {
            setCloaked(false);
            autopilot = null;
        }
    }

    public boolean powerless() {
        return flat() || poweredOff();
    }

    /**
     * The battery draw this tick: only the cloak while idle or grounded, flight draw otherwise.
     */
    public double drawNow() {
        // With the battery config off, or while dormant, in a wormhole or switched off, nothing is
        // drawn. When nobody steers and no course runs, or when grounded, only the cloak costs.
        // Otherwise the draw grows with the combined forward and vertical speed.
        if (LanteaConfig.jumperBattery() && !dormant && !inWormhole() && !poweredOff()) {
            if (getControllingPassenger() == null && autopilot == null || grounded) {
                return cloaked() ? JumperBattery.CLOAK : 0.0;
            }
            return JumperBattery.draw(Math.hypot(seenSpeed, seenClimb), cloaked());
        }
        return 0.0;
    }

    public boolean grounded() {
        return grounded;
    }

    public void padSays(int gives, int holds) {
        // Negative reports are stored as 0.
        entityData.set(PAD_GIVES, Math.max(0, gives));
        entityData.set(PAD_HOLDS, Math.max(0, holds));
    }

    public int padGives() {
        return entityData.get(PAD_GIVES);
    }

    public int padHolds() {
        return entityData.get(PAD_HOLDS);
    }

    private void drawBattery() {
        // Runs once per server tick. It refreshes the shown share even when the config turns the
        // battery off, so a config change takes effect at once.
        showCharge();
        if (LanteaConfig.jumperBattery()) {
            double draw = drawNow();
            if (draw > 0.0) {
                double before = battery;
                setBattery(JumperBattery.drain(battery, draw));
                drawMeter.use(before - battery);
            }
            // The cloak drops by itself once the battery is empty.
            if (cloaked() && JumperBattery.empty(battery)) {
                setCloaked(false);
            }
        }
        // The meter ticks whether or not anything was drawn. The rounded average is written to
        // DRAWN only when it changes.
        drawMeter.tick();
        int shown = (int) Math.round(drawMeter.average());
        if (entityData.get(DRAWN) != shown) {
            entityData.set(DRAWN, shown);
        }
    }

    /**
     * Gathers both the per-tick drain and one-off costs from spend.
     */
    private final DrawMeter drawMeter = new DrawMeter();

    public double drawn() {
        return entityData.get(DRAWN);
    }

    @Override
    public void setInWormhole(boolean inside) {
        entityData.set(IN_WORMHOLE, inside);
    }

    @Override
    public void heardGateTurn(float yaw) {
        // Sets every stored yaw to the new heading so that nothing glides toward the old one.
        // Carried passengers then see no turn on their next carry, and the drift restarts.
        setYRot(yaw);
        yRotO = yaw;
        lerpYaw = yaw;
        lastYaw = yaw;
        carriedYaw.replaceAll((passenger, carried) -> yaw);
        drift.reset();
    }

    @Override
    public double halfLength() {
        // Fixed hull half-length in blocks, given to gate code through GateCraft.
        return 5.0;
    }

    @Override
    public double hullHeight() {
        // Hull height in blocks. The same 3.3344 appears as a literal in crushPlants, splash and
        // blocksAround.
        return 3.3344;
    }

    @Override
    public double hullMiddle() {
        return JumperAutopilot.HULL_MIDDLE;
    }

    @Override
    public void leaveCourseForGate() {
        // Drops the course through steerTo, which does not call the courseLeft hook the way
        // leaveCourse does.
        steerTo(null);
    }

    @Override
    public void stopDead() {
        // Zeroes the flight model's speed, climb and turn.
        flight().seed(0.0, 0.0, 0.0);
    }

    @Override
    public boolean fitsAt(Level level, double x, double y, double z, float yaw) {
        // Uses the static roomAt, which tests only the hull body with drives retracted against
        // blocks, not other jumpers.
        return roomAt(level, x, y, z, yaw);
    }

    @Override
    public boolean standsAboard(Entity entity) {
        // A player counts as aboard when standing on this hull; any other entity when being
        // carried by it.
        return (entity instanceof Player ? JumperCarry.standsOn(entity) : JumperCarry.carrying(entity)) == this;
    }

    @Override
    public void carryAboard(Entity rider) {
        JumperCarry.aboard(rider, this);
    }

    public boolean dormant() {
        return dormant;
    }

    /**
     * Makes the hull a dormant, cloaked find that wakes for a gene carrier nearby.
     */
    public void sleep() {
        // Turns on the cloak directly, without the power check that pilotCloaks makes.
        dormant = true;
        setCloaked(true);
    }

    private void wakeForBlood() {
        // Looks only for non-spectating players carrying the gene within WAKE_RADIUS. Waking also
        // drops the cloak.
        Player near = level().getNearestPlayer(getX(), getY(), getZ(), WAKE_RADIUS, entity -> entity instanceof Player one
                && !one.isSpectator() && AncientGenes.carries(one));
        if (near != null) {
            dormant = false;
            setCloaked(false);
        }
    }

    /**
     * The crystals installed, one bit each (see JumperCrystal).
     */
    public int crystals() {
        return entityData.get(CRYSTALS);
    }

    public void setCrystals(int crystals) {
        // Bits outside JumperCrystal.ALL are dropped before storing.
        entityData.set(CRYSTALS, (byte) (crystals & JumperCrystal.ALL));
    }

    public boolean has(JumperCrystal crystal) {
        return crystal.in(crystals());
    }

    public boolean bayOpen() {
        return entityData.get(BAY_OPEN);
    }

    public void setBayOpen(boolean open) {
        entityData.set(BAY_OPEN, open);
    }

    public boolean remoteIn() {
        return entityData.get(REMOTE_IN);
    }

    public void setRemoteIn(boolean in) {
        entityData.set(REMOTE_IN, in);
    }

    public int number() {
        return entityData.get(NUMBER);
    }

    public String name() {
        return entityData.get(NAME);
    }

    void setName(String name) {
        entityData.set(NAME, name);
    }

    public int drones() {
        return entityData.get(DRONES);
    }

    void showDrones(int held) {
        // Writes only when the count differs from the synced one.
        if (held != drones()) {
            entityData.set(DRONES, (byte) held);
        }
    }

    JumperLaunchers launchers() {
        return launchers;
    }

    public boolean launchersOut() {
        // The launchers count as out only once the drives are set out and their motion has
        // stopped, so not while extending or retracting.
        return drivesOut() && drives.target() && !drives.moving();
    }

    public boolean mayMark(Entity entity, Player pilot) {
        return JumperLaunchers.mayMark(this, entity, pilot);
    }

    public boolean pilotSendsDrone(Player player, int marked, Vec3 aim) {
        return launchers.send(player, marked, aim);
    }

    public float bayProgress(float partialTick) {
        return bay.progress(partialTick);
    }

    public float cloakProgress(float partialTick) {
        // Steps the cloak's linear progress by the partial tick's share of one step, toward its
        // target. With 0.5 done, moving toward cloaked and a partial tick of 0.5, it returns 0.5 +
        // 0.5/30 ≈ 0.517.
        float at = cloak.linear();
        if (cloak.moving()) {
            at += (cloak.target() ? 1.0F : -1.0F) * Math.max(0.0F, Math.min(1.0F, partialTick)) / CLOAK_TICKS;
        }
        return Math.max(0.0F, Math.min(1.0F, at));
    }

    public float rampProgress(float partialTick) {
        return ramp.progress(partialTick);
    }

    public float lightsProgress(float partialTick) {
        return lights.progress(partialTick);
    }

    public float drivesProgress(float partialTick) {
        return drives.progress(partialTick);
    }

    @Override
    public double bank(float partialTick) {
        // Roll from the tilt plus the lean of recent bolt hits, sampled at fractional game time so
        // it moves smoothly between ticks.
        return tilt.bank(partialTick) + bolts.leanRoll((double) level().getGameTime() + partialTick);
    }

    @Override
    public double nose(float partialTick) {
        return tilt.nose(partialTick) + bolts.leanNose((double) level().getGameTime() + partialTick);
    }

    JumperFlight flight() {
        return flight;
    }

    @Override
    public void tick() {
        // Vanilla tick first, then server housekeeping, then the animations, then this side's
        // movement, then measuring, then server-only upkeep.
        super.tick();
        if (!level().isClientSide) {
            // Passengers without a seat are put off.
            for (Entity orphan : List.copyOf(getPassengers())) {
                if (seatOf(orphan) < 0) {
                    orphan.stopRiding();
                }
            }
            if (tickCount % SIGHTED_EVERY == 0) {
                JumperSightings.saw(this);
            }
            // A dormant hull checks for a gene carrier every WAKE_EVERY ticks.
            if (dormant && tickCount % WAKE_EVERY == 0) {
                wakeForBlood();
            }
            if (tickCount % 10 == 0) {
                JumperShelter.loseHunters(this);
            }
            // Clients stop showing a told lean as soon as the hull has no controlling pilot.
            if (entityData.get(TOLD) && getControllingPassenger() == null) {
                entityData.set(TOLD, false);
            }
        }
        // On the first tick the animations jump to their synced state instead of playing from
        // rest. The tick ends there, so the hull does not move until the next one.
        if (!settled) {
            ramp.snap(rampDown());
            drives.snap(drivesOut());
            cloak.snap(cloaked());
            bay.snap(bayOpen());
            // Lights are on whenever the hull has power.
            lights.snap(!powerless());
            settled = true;
            remember();
            placeParts();
            return;
        }
        // Each motion is aimed at its synced state and stepped once. Parts are placed right after
        // the drives step so the pod hitboxes follow the drives this same tick.
        ramp.target(rampDown());
        drives.target(drivesOut());
        cloak.target(cloaked());
        bay.target(bayOpen());
        lights.target(!powerless());
        ramp.tick();
        drives.tick();
        placeParts();
        cloak.tick();
        bay.tick();
        lights.tick();
        // Keeps last tick's wetness so a splash fires only on the tick the hull first touches
        // water.
        wetBefore = wet;
        wet = wetShare();
        // True on the pilot's client, or on the server when no gene carrier pilots; only that side
        // moves the hull.
        if (isControlledByLocalInstance()) {
            // Drops any glide toward a packet position, and keeps the base used for relative
            // position packets in step with the position this side sets.
            lerpSteps = 0;
            syncPacketPositionCodec(getX(), getY(), getZ());
            if (!flownHere) {
                // Taking over: start the flight model from the motion seen so far.
                flight.seed(seenSpeed, seenClimb, seenTurn);
                flownHere = true;
                // A client taking control drops its course; the server rejoins its course from the
                // current position instead.
                if (level().isClientSide) {
                    autopilot = null;
                } else if (autopilot != null) {
                    autopilot.rejoin(getX(), getY(), getZ());
                }
            }
            LivingEntity pilot = getControllingPassenger();
            // Only the local pilot's client reads input; the server flies with no input, so on the
            // server the hull moves only by course, pad or sinking.
            JumperInput input = level().isClientSide && pilot instanceof Player player ? pilotInput.apply(player) : JumperInput.NONE;
            // Any pilot input, or losing the means to fly, ends the course.
            if (autopilot != null && (input.any() || !courseFlies())) {
                leaveCourse();
            }
            // A hull in a wormhole is frozen. A hull the pad holds or lifts ignores input and bolt
            // pushes. A hull on a course steps along it. Otherwise the pilot's input flies it.
            if (inWormhole()) {
                asked = JumperInput.NONE;
                setDeltaMovement(Vec3.ZERO);
            } else if (clamped(input)) {
                asked = JumperInput.NONE;
                bolts.hold();
            } else if (autopilot != null) {
                asked = JumperInput.NONE;
                steer();
            } else {
                asked = input;
                fly(input);
            }
        } else {
            // A server that was controlling hands control to a client pilot, so it drops its own
            // course.
            if (flownHere && !level().isClientSide) {
                autopilot = null;
            }
            flownHere = false;
            asked = JumperInput.NONE;
            lerp();
        }
        // Bolt knocks decay after the move. observe measures the tick's motion, and parts are
        // placed again at the final pose.
        bolts.tick();
        observe();
        placeParts();
        if (level().isClientSide) {
            seenTick.accept(this);
        } else {
            // Server upkeep: pilot gene state, the course flag for clients, battery, dock hold,
            // gate checks outside wormholes, plant crushing and splashes.
            answerPilot();
            if (onCourseSeen() != (autopilot != null)) {
                entityData.set(ON_COURSE, autopilot != null);
            }
            drawBattery();
            keepDock();
            if (!inWormhole()) {
                JumperGate.tick(this);
            }
            // Plants are crushed when the hull moved, when a lean arrived within the last tick, or
            // every CRUSH_EVERY ticks.
            if (moved || tickCount - toldAt <= 1 || tickCount % CRUSH_EVERY == 0) {
                crushPlants();
            }
            // Splashes only on the tick the hull goes from fully dry to wet, at a combined speed
            // of at least 0.2 blocks per tick.
            if (wetBefore == 0.0 && wet > 0.0 && Math.hypot(seenSpeed, seenClimb) >= 0.2) {
                splash();
            }
        }
    }

    public double speedSeen() {
        return seenSpeed;
    }

    public double climbSeen() {
        return seenClimb;
    }

    /**
     * Flies one tick by hand. It steers the flight model, turns its speed, climb and turn into a
     * world move with water drag, optional drift and bolt pushes, sweeps that move against blocks
     * and other jumpers, and reports what stopped it back to the flight, the drift and the bolts.
     */
    void fly(JumperInput input) {
        // Without the drive crystal or power, any input is replaced by a steady sink.
        if (!has(JumperCrystal.DRIVE) || powerless()) {
            input = SINKING;
        }
        // Bank room is probed only while banking, turning or aiming; level straight flight passes
        // 0 and skips the five ground raycasts.
        flight.steer(input, drivesOut(), getYRot(), flight.bank() == 0.0 && input.turn() == 0 && !input.aiming() ? 0.0 : bankRoom());
        setXRot((float) flight.bank());
        waterDrag = JumperWater.drag(waterDrag, wet);
        // Drift is client-only and follows the JumperDrift.on switch. A skipped tick resets it so
        // it never resumes from stale motion.
        drifting = level().isClientSide && JumperDrift.on.getAsBoolean();
        if (!drifting || driftTick != tickCount - 1) {
            drift.reset();
        }
        driftTick = tickCount;
        // Nothing to move: the flight is still, no bolt push is active and no drift is carrying
        // on.
        if (flight.still() && !bolts.moving() && !(drifting && drift.moving())) {
            return;
        }
        double yaw = getYRot() + flight.turn();
        // Yaw 0 faces +Z, so forward is (-sin, cos). At yaw 90 all forward motion goes to -X.
        double rad = Math.toRadians(yaw);
        double ahead = JumperWater.slowed(flight.ahead(), waterDrag);
        double dx = -Math.sin(rad) * ahead;
        double dz = Math.cos(rad) * ahead;
        double dy = JumperWater.slowed(flight.climb(), waterDrag);
        if (drifting) {
            drift.toward(dx, dy, dz);
            dx = drift.x();
            dy = drift.y();
            dz = drift.z();
        }
        // Bolt pushes are added here and taken out again when judging what the walls did to the flight itself.
        double pushX = bolts.pushX();
        double pushY = bolts.pushY();
        double pushZ = bolts.pushZ();
        dx += pushX;
        dz += pushZ;
        dy += pushY;
        // The turn includes the bolt spin, so a hit can twist the hull even without steering.
        JumperSweep.Result swept = sweep(dx, dy, dz, (float) (flight.turn() + bolts.spin()));
        // Where a wall stops the hull, the bolt push in that direction ends too.
        if (swept.alongStopped()) {
            bolts.stopAcross();
        }
        if (swept.climbStopped()) {
            bolts.stopClimb();
        }
        // Horizontal motion actually made, including any bolt push.
        double movedX = swept.x() - getX();
        double movedZ = swept.z() - getZ();
        double struck = 0.0;
        if (swept.turnStopped()) {
            flight.stopTurn();
        }
        if (swept.climbStopped()) {
            // upright returns null for a plain stop. When it gives a result, the climb is turned
            // into an upward knock and a strike of its strength; its pitch kick applies only while
            // aiming.
            JumperImpact.Upright onTop = JumperImpact.upright(dy, swept.y() - getY());
            if (onTop == null) {
                flight.stopClimb();
                // The drift learns the climb actually made, without the bolt push.
                drift.climbs(swept.y() - getY() - pushY);
            } else {
                flight.knockUp(onTop.climb(), input.aiming() ? onTop.pitch() : 0.0, 0.7);
                drift.climbs(onTop.climb());
                struck = onTop.strength();
            }
        }
        // Stopped by another jumper: bounce off it.
        if (swept.alongStopped() && swept.stoppedBy() >= jumpersFrom) {
            flight.bounce(BOUNCE);
            drift.bounce(BOUNCE);
            // The strike is the horizontal motion the other jumper stopped.
            struck = Math.max(struck, Math.hypot(dx - movedX, dz - movedZ));
        } else if (swept.alongStopped()) {
            // Against blocks, the drift learns the horizontal move it made without the push.
            // across then decides between a slide and a knock.
            drift.wentAcross(movedX - pushX, movedZ - pushZ);
            JumperImpact.Across hit = JumperImpact.across(yaw, dx, dz, movedX, movedZ);
            if (hit == null) {
                // A slide keeps the share the sweep let through. Asking for 0.4 and moving 0.1
                // passes 0.25.
                flight.slow(Math.hypot(movedX, movedZ) / Math.hypot(dx, dz));
            } else {
                flight.knock(hit.share(), hit.turn());
                struck = Math.max(struck, hit.strength());
            }
        }
        setYRot(swept.yaw());
        setPos(swept.x(), swept.y(), swept.z());
        // Bumps under 0.3 are not felt.
        if (struck >= 0.3) {
            struck(struck);
        }
    }

    /**
     * Felt at most once every 10 ticks. A client pilot feels it locally and sends it to the
     * server; a server that flies the hull broadcasts it itself.
     */
    private void struck(double strength) {
        if (tickCount - lastStruck < 10) {
            return;
        }
        lastStruck = tickCount;
        if (level().isClientSide) {
            knocked.accept(this, strength);
            JumperNetwork.sendToServer(new JumperNetwork.ImpactC2S(getId(), (float) strength));
        } else {
            knockedBy(strength);
        }
    }

    void knockedBy(double strength) {
        // The server's own 10-tick cooldown also covers impacts sent by clients. Setting
        // lastStruck as well keeps a server-flown hull from repeating through struck.
        if (level().isClientSide || tickCount - lastKnockTold < 10) {
            return;
        }
        lastKnockTold = tickCount;
        lastStruck = tickCount;
        // Strength is clamped to 0 through 4 and graded into 16 steps. A strength of 2.0 gives
        // 7.5, rounded to 8, sent as event 108.
        int step = (int) Math.round(Mth.clamp(strength, 0.0, 4.0) / 4.0 * (KNOCK_STEPS - 1));
        level().broadcastEntityEvent(this, (byte) (KNOCK_EVENT + step));
    }

    public void boltHit(Vec3 way, Vec3 at) {
        if (level().isClientSide) {
            return;
        }
        // Server only: the hit drains battery, plays the hit sound, kicks the hull, and sends the
        // kick and a scorch mark to every tracking client.
        setBattery(battery - DartGun.jumperLoss(JumperBattery.CAPACITY, random.nextDouble()));
        level().playSound(null, getX(), getY() + 1.0, getZ(), DartBolt.HIT, SoundSource.NEUTRAL, 1.4F, 0.8F);
        // The kick is worked out from the bolt's direction and the hit point relative to the hull,
        // about the tilt pivot.
        BoltKnock.Kick kick = BoltKnock.of(way.x, way.y, way.z, at.x - getX(), at.y - getY(), at.z - getZ(), getYRot(), JumperTilt.PIVOT_Y, 10.0);
        boltKicked(kick);
        PacketDistributor.sendToPlayersTrackingEntity(this, new BoltKickS2C(getId(), kick));
        JumperFrame frame = frame();
        // The scorch is sent in hull-local coordinates, with a random int, so clients can place it
        // on the hull whichever way it faces.
        PacketDistributor.sendToPlayersTrackingEntity(this, new JumperScorchS2C(getId(), (float) frame.localX(at.x, at.z), (float) frame.localY(at.y), (float) frame.localZ(at.x, at.z), (float) frame.localDirX(way.x, way.z), (float) way.y, (float) frame.localDirZ(way.x,
                way.z), random.nextInt()));
    }

    private final List<JumperScorch> scorches = new ArrayList<>();

    /**
     * Keeps the newest eight scorch marks.
     */
    public void scorched(JumperScorch mark) {
        // Drops the oldest marks first.
        scorches.add(mark);
        while (scorches.size() > 8) {
            scorches.remove(0);
        }
    }

    public List<JumperScorch> scorches(long now) {
        // Prunes expired marks and returns the live list itself, not a copy.
        scorches.removeIf(mark -> mark.gone(now));
        return scorches;
    }

    @Override
    public void boltKicked(BoltKnock.Kick kick) {
        // The kick moves the hull only on the side that controls it, and never while docked; other
        // sides just record it for the lean.
        bolts.take(kick, level().getGameTime(), isControlledByLocalInstance() && !docked());
    }

    private final BoltKnock.Felt bolts = new BoltKnock.Felt();

    @Override
    public void handleEntityEvent(byte id) {
        // Knock events decode back to a strength: event 108 gives 8/15·4 ≈ 2.13. The same 10-tick
        // cooldown guards against doubling a knock already felt locally.
        if (id >= KNOCK_EVENT && id < KNOCK_EVENT + KNOCK_STEPS) {
            if (tickCount - lastStruck >= 10) {
                lastStruck = tickCount;
                knocked.accept(this, (id - KNOCK_EVENT) / (double) (KNOCK_STEPS - 1) * 4.0);
            }
            return;
        }
        super.handleEntityEvent(id);
    }

    public Optional<BlockPos> dock() {
        return entityData.get(DOCK);
    }

    public boolean docked() {
        return dock().isPresent();
    }

    public boolean undocking() {
        return undocking > 0;
    }

    public void dockOn(BlockPos heart) {
        // The heading is squared off when docking so the pad turns the hull to it.
        entityData.set(DOCK_HEADING, (float) JumperDocking.square(getYRot()));
        entityData.set(DOCK, Optional.of(heart.immutable()));
    }

    public void undock() {
        entityData.set(DOCK, Optional.empty());
        padSays(0, 0);
    }

    /**
     * The top centre of the pad it is docked on, or null when it has none.
     */
    @Nullable
    private Vec3 dockTop() {
        // Null when there is no dock or the block at the dock position is no longer a pad.
        // Otherwise the top is the block's centre across plus the pad's own top height.
        return dock().filter(pos -> level().getBlockState(pos).getBlock() instanceof JumperPadBlock).map(pos -> new Vec3(pos.getX() + 0.5, pos.getY() + ((JumperPadBlock) level().getBlockState(pos).getBlock()).top(), pos.getZ()
                + 0.5)).orElse(null);
    }

    /**
     * Holds the hull on its pad, or lifts it off; true when the pad has the hull this tick.
     */
    private boolean clamped(JumperInput input) {
        Vec3 top = dockTop();
        // Without a pad the lift-off countdown is cleared.
        if (top == null) {
            undocking = 0;
            return false;
        }
        double over = getY() - top.y;
        double across = Math.hypot(getX() - top.x, getZ() - top.z);
        // Lift-off: for 25 ticks the flight is zeroed, the hull levelled and swept up by
        // JumperClamp.rise each tick.
        if (undocking > 0) {
            undocking--;
            flight.seed(0.0, 0.0, 0.0);
            setXRot(0.0F);
            JumperSweep.Result rising = sweep(0.0, JumperClamp.rise(), 0.0, 0.0F);
            setPos(rising.x(), rising.y(), rising.z());
            return true;
        }
        // Outside the pad's hold range the pad does nothing and the hull flies normally.
        if (!JumperClamp.held(over, across)) {
            return false;
        }
        // On a course, the course's rules decide whether it can leave (a flat battery still allows
        // docking); by hand it needs the drive crystal and power.
        boolean flies = autopilot != null ? courseFlies() : has(JumperCrystal.DRIVE) && !powerless();
        // A release input, or any course, starts the 25-tick lift. This tick returns true without
        // moving.
        if (flies && (JumperClamp.releases(input) || autopilot != null)) {
            undocking = 25;
            return true;
        }
        // Held: flight and tilt zeroed, vanilla motion cleared, and the hull eased toward the pad
        // top and DOCK_HEADING through a sweep.
        flight.seed(0.0, 0.0, 0.0);
        setXRot(0.0F);
        setDeltaMovement(Vec3.ZERO);
        JumperAutopilot.Step set = JumperClamp.hold(getX(), getY(), getZ(), getYRot(), top.x, top.y, top.z, entityData.get(DOCK_HEADING));
        // The sweep is skipped when the hull already sits exactly in place.
        if (set.dx() != 0.0 || set.dy() != 0.0 || set.dz() != 0.0 || set.turn() != 0.0) {
            JumperSweep.Result eased = sweep(set.dx(), set.dy(), set.dz(), (float) set.turn());
            setYRot(eased.yaw());
            setPos(eased.x(), eased.y(), eased.z());
        }
        return true;
    }

    private void keepDock() {
        if (!docked()) {
            return;
        }
        Vec3 top = dockTop();
        // The dock ends when the pad is gone, the hull has moved free of it, or it enters a
        // wormhole.
        if (top == null || JumperClamp.free(getY() - top.y, Math.hypot(getX() - top.x, getZ() - top.z)) || inWormhole()) {
            undock();
        }
    }

    public void steerTo(JumperCourse route) {
        autopilot = route;
    }

    public boolean onAutopilot() {
        return autopilot != null;
    }

    /**
     * Whether a course can be flown; a flat battery still allows docking.
     */
    private boolean courseFlies() {
        // A flat battery still lets a docking course land, but no other course. A switched-off
        // hull or one without a drive crystal flies none.
        return has(JumperCrystal.DRIVE) && !poweredOff() && (!flat() || autopilot instanceof JumperDocking);
    }

    private void leaveCourse() {
        autopilot = null;
        if (level().isClientSide && isControlledByLocalInstance()) {
            courseLeft.accept(this);
        }
    }

    private void steer() {
        // The course gives each tick's move; done ends it and calls the hook.
        JumperAutopilot.Step step = autopilot.next(getX(), getY(), getZ(), getYRot());
        if (step.done()) {
            leaveCourse();
            return;
        }
        // Steering with no input and no bank room lets the bank settle to level. The flight is
        // then zeroed, because the course moves the hull directly.
        flight.steer(JumperInput.NONE, drivesOut(), getYRot(), 0.0);
        setXRot((float) flight.bank());
        flight.seed(0.0, 0.0, 0.0);
        JumperSweep.Result moved = sweep(step.dx(), step.dy(), step.dz(), (float) step.turn());
        setYRot(moved.yaw());
        setPos(moved.x(), moved.y(), moved.z());
    }

    @Override
    public void absMoveTo(double x, double y, double z, float yRot, float xRot) {
        // A far teleport ends the course.
        if (distanceToSqr(x, y, z) > FAR_JUMP * FAR_JUMP && autopilot != null) {
            leaveCourse();
        }
        super.absMoveTo(x, y, z, yRot, xRot);
    }

    @Override
    public void move(MoverType type, Vec3 delta) {
        // Moves from outside the flight code are swept like flight but never turn the hull. The
        // sweep's stops are set as the vanilla collision flags.
        JumperSweep.Result terrain = sweep(delta.x, delta.y, delta.z, 0.0F);
        horizontalCollision = terrain.alongStopped();
        verticalCollision = terrain.climbStopped();
        setPos(terrain.x(), terrain.y(), terrain.z());
    }

    private JumperSweep.Result sweep(double dx, double dy, double dz, float turn) {
        // blocksAround must run first: it sets jumpersFrom, which the sweep uses to tell other
        // jumpers' boxes from blocks.
        double[] blocks = blocksAround(dx, dy, dz);
        return JumperSweep.move(JumperBody.get(), blocks, getBbWidth() / 2.0, getBbHeight(), getX(), getY(), getZ(), getYRot(), dx, dy, dz, turn, drivesProgress(1.0F), jumpersFrom);
    }

    private boolean roomForDrives(Player asking) {
        // Tests fully deployed pods against every nearby box, other jumpers included, at the
        // current pose.
        double[] blocks = blocksAround(0.0, 0.0, 0.0);
        JumperFrame frame = frame();
        for (int i = 0; i < blocks.length; i += 6) {
            // The first clash fails the check and tells the asking player, if any, on the action
            // bar.
            if (JumperPods.meets(frame, 1.0, blocks[i], blocks[i + 1], blocks[i + 2], blocks[i + 3], blocks[i + 4], blocks[i + 5])) {
                if (asking != null) {
                    asking.displayClientMessage(Component.translatable("lantea.jumper.drives_blocked"), true);
                }
                return false;
            }
        }
        return true;
    }

    private void moveDrives(Player asking) {
        // Retracting is always allowed; extending needs room.
        if (drivesOut() || roomForDrives(asking)) {
            setDrivesOut(!drivesOut());
        }
    }

    public boolean pilotMovesDrives(Player pilot) {
        // Returns true for the pilot with a drive crystal even when the drives are blocked from
        // extending.
        if (getControllingPassenger() == pilot && has(JumperCrystal.DRIVE)) {
            moveDrives(pilot);
            return true;
        }
        return false;
    }

    public boolean pilotCloaks(Player pilot) {
        // Uncloaking always works; cloaking needs power as well as the crystal.
        if (getControllingPassenger() == pilot && has(JumperCrystal.CLOAK) && (cloaked() || !powerless())) {
            setCloaked(!cloaked());
            return true;
        }
        return false;
    }

    /**
     * Opens or closes the bay, or takes out or puts in the crystal at the slot clicked.
     */
    void workBay(Player player, double lx, double ly, double lz) {
        // A click on a closed bay opens it. A click outside the slots closes it. A click on a slot
        // takes out or puts in that slot's crystal.
        if (!bayOpen()) {
            setBayOpen(true);
        } else if (!JumperBay.at(lx, ly, lz)) {
            setBayOpen(false);
        } else {
            int slot = JumperBay.slotAt(lz);
            // A click between slots does nothing.
            if (slot < 0) {
                return;
            }
            JumperCrystal crystal = JumperCrystal.ofSlot(slot);
            ItemStack hand = player.getMainHandItem();
            // Taking a crystal clears its bit; taking the cloak crystal also drops the cloak. The
            // crystal goes to an empty hand, else the inventory, else it is dropped at the player.
            if (has(crystal)) {
                setCrystals(crystals() & ~crystal.bit());
                if (crystal == JumperCrystal.CLOAK) {
                    setCloaked(false);
                }
                ItemStack back = new ItemStack(LanteaItems.jumperCrystal(crystal));
                if (hand.isEmpty()) {
                    player.setItemInHand(InteractionHand.MAIN_HAND, back);
                } else if (!player.getInventory().add(back)) {
                    player.drop(back, false);
                }
            } else if (hand.is(LanteaItems.jumperCrystal(crystal))) {
                setCrystals(crystals() | crystal.bit());
                // Creative players keep the crystal they put in.
                if (!player.getAbilities().instabuild) {
                    hand.shrink(1);
                }
            } else {
                // Holding a crystal meant for another slot gets a hint naming the right crystal;
                // any other item does nothing.
                for (JumperCrystal other : JumperCrystal.values()) {
                    if (hand.is(LanteaItems.jumperCrystal(other))) {
                        player.displayClientMessage(Component.translatable("lantea.jumper.bay.wrong_slot", LanteaItems.jumperCrystal(crystal).getDescription()), true);
                        return;
                    }
                }
            }
        }
    }

    /**
     * Takes the remote out of its cradle, or puts this jumper's remote back.
     */
    void workCradle(Player player) {
        // Taking the remote out makes a new remote item bound to this hull's UUID, number and
        // name, given to the hand, the inventory or dropped.
        if (remoteIn()) {
            setRemoteIn(false);
            ItemStack out = JumperRemoteItem.of(LanteaItems.JUMPER_REMOTE.get(), getUUID(), number(), name());
            ItemStack hand = player.getMainHandItem();
            if (hand.isEmpty()) {
                player.setItemInHand(InteractionHand.MAIN_HAND, out);
            } else if (!player.getInventory().add(out)) {
                player.drop(out, false);
            }
            return;
        }
        ItemStack held = player.getMainHandItem();
        if (!(held.getItem() instanceof JumperRemoteItem)) {
            return;
        }
        // Only this hull's own remote goes back in, and the player's main hand is emptied.
        if (JumperRemote.belongs(getUUID(), JumperRemoteItem.jumper(held))) {
            player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
            setRemoteIn(true);
        } else {
            player.displayClientMessage(Component.translatable("lantea.jumper.remote.other").withStyle(ChatFormatting.GOLD), true);
        }
    }

    private double bankRoom() {
        // With 2.0 of the 3.5 blocks free under the belly, roomUnder gives (2.0-0.5)/3.0 = 0.5 and
        // the bank limit is 30 degrees.
        return 60.0 * roomUnder(BANK_ROOM);
    }

    private double noseRoom() {
        return JumperTilt.NOSE_MAX * roomUnder(NOSE_ROOM);
    }

    /**
     * How much of the given clearance is free under the belly, from 0 to 1.
     */
    private double roomUnder(double room) {
        JumperFrame frame = frame();
        // Each of the five belly points casts from just above the floor down through the clearance
        // plus half a block. The nearest hit sets how much room there is.
        double drop = room + 0.5;
        for (double[] at : BELLY) {
            Vec3 from = new Vec3(frame.worldX(at[0], at[1]), getY() + 0.1, frame.worldZ(at[0], at[1]));
            // Blocks the hull breaks through are given an empty shape, so leaves, lily pads and
            // bamboo do not count as ground.
            BlockHitResult hit = level().clip(new ClipContext(from, from.add(0.0, -drop - 0.1, 0.0), ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this) {
                @Override
                public VoxelShape getBlockShape(BlockState state, BlockGetter block, BlockPos pos) {
                    return breaksThrough(state) ? Shapes.empty() : super.getBlockShape(state, block, pos);
                }
            });
            if (hit.getType() != HitResult.Type.MISS) {
                drop = Math.min(drop, from.y - 0.1 - hit.getLocation().y);
            }
        }
        // The first half block of gap counts as no room. With no hits, drop stays room + 0.5 and
        // the result clamps to 1.
        return Mth.clamp((drop - 0.5) / (room - 0.5), 0.0, 1.0);
    }

    /**
     * Blocks the hull flies through, breaking them.
     */
    public static boolean breaksThrough(BlockState state) {
        return state.is(Blocks.LILY_PAD) || state.is(BlockTags.LEAVES) || state.is(Blocks.BAMBOO);
    }

    /**
     * Plants the cabin crushes without drops.
     */
    public static boolean crushes(BlockState state, BlockGetter level, BlockPos pos) {
        // Crushed only if it gives way, holds no fluid, and is replaceable or a small flower.
        return givesWay(state, level, pos) && state.getFluidState().isEmpty() && (state.canBeReplaced() || state.is(BlockTags.SMALL_FLOWERS));
    }

    /**
     * Waterlogged plants the cabin turns into plain water.
     */
    public static boolean drowns(BlockState state, BlockGetter level, BlockPos pos) {
        // Only a water source held inside another block is changed. Plain water and bubble columns
        // are left as they are.
        return givesWay(state, level, pos) && state.getFluidState().is(FluidTags.WATER) && state.getFluidState().isSource() && !state.is(Blocks.WATER) && !state.is(Blocks.BUBBLE_COLUMN);
    }

    private static boolean givesWay(BlockState state, BlockGetter level, BlockPos pos) {
        // Gives way: not air, no block entity, no collision shape and breakable (unbreakable
        // blocks have negative destroy speed).
        return !state.isAir() && !state.hasBlockEntity() && state.getCollisionShape(level, pos).isEmpty() && state.getDestroySpeed(level, pos) >= 0.0F;
    }

    /**
     * Server only. Scans every block column within the hull's reach. Leaves, bamboo and lily pads
     * the body, pods or leaned shape touch are broken with drops. Other plants inside the level
     * cabin box are crushed without drops or, if waterlogged, turned to water.
     */
    private void crushPlants() {
        JumperFrame frame = frame();
        double out = drivesProgress(1.0F);
        boolean pods = JumperPods.solid(out);
        // The scan reaches past the body's or deployed pods' reach by one block.
        double reach = Math.max(JumperBody.get().reach(), pods ? JumperPods.reach(out) : 0.0) + 1.0;
        double bank;
        double nose;
        // Use the pilot's recently told lean, otherwise guess it from the motion seen.
        if (getControllingPassenger() != null && tickCount - toldAt <= LEAN_TOLD_FOR) {
            bank = toldBank;
            nose = toldNose;
        } else {
            bank = getXRot();
            double moving = Math.min(1.0, Math.abs(seenSpeed) / NOSE_WAY);
            // With no recent told lean, the bank is the synced roll and the nose is guessed from
            // climb over speed. The nose is weighted by how fast the hull moves forward and
            // clamped to the nose limit.
            nose = -Mth.clamp(Math.toDegrees(Math.atan2(seenClimb, Math.max(Math.abs(seenSpeed), 1.0E-6))) * moving, -JumperTilt.NOSE_MAX, JumperTilt.NOSE_MAX);
        }
        // Leaning more than a degree widens the scan three blocks up and down; deployed pods add
        // two below the floor.
        boolean leaned = Math.abs(bank) > 1.0 || Math.abs(nose) > 1.0;
        int floor = Mth.floor(getY());
        int roof = Mth.floor(getY() + 3.3344);
        int y0 = floor - (pods ? 2 : 0) - (leaned ? 3 : 0);
        int y1 = Mth.floor(getY() + 3.3344 + 0.2) + (leaned ? 3 : 0);
        BlockPos.MutableBlockPos mutable = new BlockPos.MutableBlockPos();
        for (int bx = Mth.floor(getX() - reach); bx <= Mth.floor(getX() + reach); bx++) {
            for (int bz = Mth.floor(getZ() - reach); bz <= Mth.floor(getZ() + reach); bz++) {
                double lx = frame.localX(bx + 0.5, bz + 0.5);
                double lz = frame.localZ(bx + 0.5, bz + 0.5);
                // Level cabin box: within ±2.17085 across and from -5.0 to 4.5423 along, between
                // floor and roof.
                boolean cabin = Math.abs(lx) < 2.17085 && lz > -5.0 && lz < 4.5423;
                for (int by = y0; by <= y1; by++) {
                    mutable.set(bx, by, bz);
                    BlockState state = level().getBlockState(mutable);
                    if (breaksThrough(state)) {
                        // Breakable blocks are tested against the cabin box, the exact body, the
                        // deployed pods, and, when leaned, the tilted shape.
                        if (cabin && by >= floor && by <= roof || JumperBody.get()
                                .meets(frame, bx, by, bz, bx + 1, by + 1, bz + 1) || pods && JumperPods.meets(frame, out, bx, by, bz, bx + 1, by + 1, bz + 1) || leaned && inLeaned(frame, out, pods, bx, by, bz, bank, nose)) {
                            level().destroyBlock(mutable.immutable(), true, this);
                        }
                    } else if (cabin && by >= floor && by <= roof) {
                        if (crushes(state, level(), mutable)) {
                            level().destroyBlock(mutable, false, this);
                        } else if (drowns(state, level(), mutable)) {
                            // Flag 3 updates neighbours and sends the change to clients.
                            level().setBlock(mutable, Blocks.WATER.defaultBlockState(), 3);
                        }
                    }
                }
            }
        }
    }

    /**
     * Sends the pilot's lean to the server when it changes, and now and then while leaning.
     */
    private void tellLean() {
        // Client side. A lean of 3.0 after 0.0 is sent at once; a steady lean of 3.0 is sent again
        // every 20 ticks; a steady lean under 0.5 is not sent again.
        double bank = tilt.bank(1.0F);
        double nose = tilt.nose(1.0F);
        boolean changed = Math.abs(bank - toldBank) > LEAN_TOLD_STEP || Math.abs(nose - toldNose) > LEAN_TOLD_STEP;
        boolean leans = Math.abs(bank) > LEAN_TOLD_STEP || Math.abs(nose) > LEAN_TOLD_STEP;
        if (changed || leans && tickCount - toldAt >= LEAN_TOLD_EVERY) {
            toldBank = bank;
            toldNose = nose;
            toldAt = tickCount;
            JumperNetwork.sendToServer(new JumperNetwork.LeanC2S(getId(), (float) bank, (float) nose));
        }
    }

    void leanTold(double bank, double nose) {
        // Server side. It clamps the pilot's report to ±90 degrees, syncs it for other clients,
        // and stamps toldAt so crushPlants uses it for the next 40 ticks.
        toldBank = Mth.clamp(bank, -90.0, 90.0);
        toldNose = Mth.clamp(nose, -90.0, 90.0);
        toldAt = tickCount;
        entityData.set(TOLD_BANK, (float) toldBank);
        entityData.set(TOLD_NOSE, (float) toldNose);
        entityData.set(TOLD, true);
    }

    /**
     * Whether the leaned hull or pods touch the block, sampled at its corners and centre.
     */
    private boolean inLeaned(JumperFrame frame, double out, boolean pods, int bx, int by, int bz, double bank, double nose) {
        for (int i = 0; i < 9; i++) {
            // Samples eight points near the block's corners (bits 1, 2 and 4 of i pick 0.15 or
            // 0.85 for x, y and z) and its centre at i = 8. For i = 5 the point is (0.85, 0.15,
            // 0.85).
            double x = bx + (i == 8 ? 0.5 : ((i & 1) == 0 ? 0.15 : 0.85));
            double y = by + (i == 8 ? 0.5 : ((i & 2) == 0 ? 0.15 : 0.85));
            double z = bz + (i == 8 ? 0.5 : ((i & 4) == 0 ? 0.15 : 0.85));
            // Each point is turned back by the lean into the unleaned hull frame, where the body
            // and pod shapes are defined.
            double[] at = JumperTilt.unpoint(frame.localX(x, z), y - getY(), frame.localZ(x, z), bank, nose);
            if (JumperBody.get().solid(at[0], at[1], at[2], 0.0)) {
                return true;
            }
            if (pods) {
                // spans returns pairs of heights occupied by pods at that across and along
                // position; a point in any pair touches.
                double[] spans = JumperPods.spans(at[0], at[2], out);
                for (int k = 0; k + 1 < spans.length; k += 2) {
                    if (spans[k] <= at[1] && at[1] <= spans[k + 1]) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * The share of sample points along the hull that are under water.
     */
    private double wetShare() {
        JumperFrame frame = frame();
        int wetPoints = 0;
        int points = 0;
        BlockPos.MutableBlockPos reused = new BlockPos.MutableBlockPos();
        for (double along : WET_ALONG) {
            double x = frame.worldX(0.0, along);
            double z = frame.worldZ(0.0, along);
            for (double up : WET_UP) {
                double y = getY() + up;
                reused.set(Mth.floor(x), Mth.floor(y), Mth.floor(z));
                FluidState fluid = level().getFluidState(reused);
                // A point counts only below the water's surface in its block, so partly filled
                // blocks are handled.
                if (fluid.is(FluidTags.WATER) && y < reused.getY() + fluid.getHeight(level(), reused)) {
                    wetPoints++;
                }
                points++;
            }
        }
        // Nine points: with the three lowest under water the share is 3/9 ≈ 0.33.
        return wetPoints / (double) points;
    }

    private void splash() {
        if (level() instanceof ServerLevel server) {
            // Guesses the water surface from how much of the hull is wet. A share of 1/3 puts it
            // about 1.11 above the floor.
            double surface = getY() + 3.3344 * wet;
            server.playSound(null, getX(), surface, getZ(), SoundEvents.GENERIC_SPLASH, SoundSource.NEUTRAL, 1.0F, 0.8F);
            server.sendParticles(ParticleTypes.SPLASH, getX(), surface, getZ(), 80, 2.17085, 0.1, 3.3333333333333335, 0.3);
            server.sendParticles(ParticleTypes.BUBBLE, getX(), surface - 0.5, getZ(), 30, 2.17085, 0.3, 3.3333333333333335, 0.1);
        }
    }

    /**
     * Whether the hull sits on something: it cannot sink a little further.
     */
    public boolean resting() {
        // From y = 64, sweeping down 0.05 must leave it above 63.975 to count as resting.
        return sweep(0.0, -REST, 0.0, 0.0F).y() > getY() - REST / 2;
    }

    boolean inBlocks() {
        double[] blocks = blocksAround(0.0, 0.0, 0.0);
        // Only the blocks, not other jumpers.
        blocks = Arrays.copyOf(blocks, Math.min(blocks.length, jumpersFrom * 6));
        JumperFrame frame = frame();
        // Tests only the body, without pods, against blocks only.
        for (int i = 0; i < blocks.length; i += 6) {
            if (JumperBody.get().meets(frame, blocks[i], blocks[i + 1], blocks[i + 2], blocks[i + 3], blocks[i + 4], blocks[i + 5])) {
                return true;
            }
        }
        return false;
    }

    /**
     * Block boxes around the hull followed by other jumpers' boxes, six numbers per box.
     */
    private double[] blocksAround(double dx, double dy, double dz) {
        // Block boxes first, then other jumpers' boxes. jumpersFrom is set to the index of the
        // first jumper box so callers can split the two.
        double[] blocks = blocksAround(level(), this, getX(), getY(), getZ(), dx, dy, dz, drivesProgress(1.0F));
        double[] others = otherJumpers(dx, dy, dz);
        jumpersFrom = blocks.length / 6;
        if (others.length == 0) {
            return blocks;
        }
        double[] all = Arrays.copyOf(blocks, blocks.length + others.length);
        System.arraycopy(others, 0, all, blocks.length, others.length);
        return all;
    }

    private double[] otherJumpers(double dx, double dy, double dz) {
        return JumperCollision.craftsAround(level(), this, getX(), getY(), getZ(), dx, dy, dz);
    }

    static boolean roomAt(Level level, double x, double y, double z, float yaw) {
        // No asking entity, no motion and retracted drives: a bare placement test.
        double[] blocks = blocksAround(level, null, x, y, z, 0.0, 0.0, 0.0, 0.0);
        JumperFrame frame = JumperFrame.of(x, y, z, yaw);
        for (int i = 0; i < blocks.length; i += 6) {
            if (JumperBody.get().meets(frame, blocks[i], blocks[i + 1], blocks[i + 2], blocks[i + 3], blocks[i + 4], blocks[i + 5])) {
                return false;
            }
        }
        return true;
    }

    public boolean clear(AABB box) {
        double[] blocks = blocksAround(level(), this, getX(), getY(), getZ(), 0.0, 0.0, 0.0, 0.0);
        for (int i = 0; i < blocks.length; i += 6) {
            if (box.intersects(blocks[i], blocks[i + 1], blocks[i + 2], blocks[i + 3], blocks[i + 4], blocks[i + 5])) {
                return false;
            }
        }
        // Also fails for colliding entities or any part of the box outside the world border.
        return level().getEntityCollisions(this, box).isEmpty() && level().getWorldBorder().isWithinBounds(box);
    }

    /**
     * Collects block collision boxes in the space the hull, with pods at progress out, could cover
     * while moving by dx, dy, dz. Each box is six doubles: min x, y, z then max x, y, z.
     */
    private static double[] blocksAround(Level level, Entity asking, double x, double y, double z, double dx, double dy, double dz, double out) {
        double reach = Math.max(JumperBody.get().reach(), JumperPods.reach(out)) + 0.5;
        // Half a block of margin on every side; the hull height sets the top.
        AABB region =
                new AABB(x - reach, y - 0.5, z - reach, x + reach, y + 3.3344 + 0.5, z + reach).expandTowards(dx, dy, dz);
        // Room for 16 boxes to start, doubled whenever the next six doubles would not fit.
        double[] boxes = new double[96];
        int n = 0;
        for (VoxelShape shape : level.getBlockCollisions(asking, region)) {
            for (AABB box : shape.toAabbs()) {
                // Boxes of blocks the hull breaks through are skipped, judged by the block at each
                // box's centre.
                if (breaksThrough(level.getBlockState(BlockPos.containing((box.minX + box.maxX) / 2.0, (box.minY + box.maxY) / 2.0, (box.minZ + box.maxZ) / 2.0)))) {
                    continue;
                }
                if (n + 6 > boxes.length) {
                    boxes = Arrays.copyOf(boxes, boxes.length * 2);
                }
                boxes[n++] = box.minX;
                boxes[n++] = box.minY;
                boxes[n++] = box.minZ;
                boxes[n++] = box.maxX;
                boxes[n++] = box.maxY;
                boxes[n++] = box.maxZ;
            }
        }
        // The trimmed list is passed through JumperGateRing.met before it is returned.
        return JumperGateRing.met(level, Arrays.copyOf(boxes, n), x, y, z);
    }

    /**
     * Measures the motion since the last tick, drives the tilt and the grounded and moved flags from it.
     */
    private void observe() {
        // Runs on every side each tick after moving, so what is seen matches what was done even
        // when the hull was only gliding to packets.
        double dx = getX() - lastX;
        double dy = getY() - lastY;
        double dz = getZ() - lastZ;
        double turned = Mth.wrapDegrees(getYRot() - lastYaw);
        double heading = Math.toRadians(getYRot());
        // Forward speed is the move projected on the heading. At yaw 0, a move of 0.3 along +Z
        // gives 0.3; at yaw 90, a move along -X does.
        double speed = -Math.sin(heading) * dx + Math.cos(heading) * dz;
        if (level().isClientSide) {
            boolean flown = isControlledByLocalInstance();
            double bank = flown ? flight.bank() : getXRot();
            double way = Math.min(1.0, Math.abs(speed) / NOSE_WAY);
            // The flying client uses the flight's own bank and pitch. Others use the synced roll
            // and a pitch guessed from climb over speed, ignoring jumps over FAR_JUMP.
            double pitch = flown ? flight.pitch() : Math.abs(dy) > FAR_JUMP ? 0.0 : Math.toDegrees(Math.atan2(dy, Math.max(Math.abs(speed), 1.0E-6))) * way;
            boolean byHand = flown && autopilot == null;
            double along = byHand ? flight.speed() : speed;
            // Watchers with a told lean from the pilot show it directly.
            if (!flown && entityData.get(TOLD) && getControllingPassenger() != null) {
                tilt.show(entityData.get(TOLD_BANK), entityData.get(TOLD_NOSE));
            } else if (byHand) {
                boolean drifted = drifting && driftTick == tickCount;
                tilt.updateFlown(bank, drifted ? 0.0 : along - seenAlong, pitch, noseRoom());
            } else {
                tilt.update(bank, along - seenAlong, Mth.clamp(pitch, -70.0, 70.0), noseRoom());
            }
            seenAlong = along;
            if (flown) {
                tellLean();
            }
        } else if (rampDown() && getControllingPassenger() != null && (dx * dx + dy * dy + dz * dz > 1.0E-6 || Math.abs(turned) > 0.01)) {
            // A piloted hull that moves raises its ramp.
            setRampDown(false);
        }
        seenSpeed = speed;
        seenClimb = dy;
        seenTurn = turned;
        // Grounded needs a pilot or course, almost no speed, climb or turn, and the hull resting;
        // only then does drawNow draw the idle rate.
        grounded = (getControllingPassenger() != null || autopilot != null) && Math.abs(speed) < GROUND_STILL && Math.abs(dy) < GROUND_STILL && Math.abs(turned) < 0.01 && resting();
        double went = dx * dx + dy * dy + dz * dz;
        // Jumps over FAR_JUMP do not count as moving, so a teleport does not set off plant
        // crushing.
        moved = went < FAR_JUMP * FAR_JUMP && (went > 1.0E-6 || Math.abs(turned) > 0.01);
        remember();
    }

    public boolean moving() {
        return moved;
    }

    private void remember() {
        lastX = getX();
        lastY = getY();
        lastZ = getZ();
        lastYaw = getYRot();
    }

    /**
     * The player in the pilot's seat, if the hull answers to them.
     */
    @Override
    public LivingEntity getControllingPassenger() {
        if (sitter(PILOT) instanceof Player pilot) {
            // Clients use the synced ANSWERS; the server checks the gene itself. A pilot without
            // the gene is never the controlling passenger, so the server keeps control.
            boolean answers = level().isClientSide ? entityData.get(ANSWERS) : AncientGenes.carries(pilot);
            return answers ? pilot : null;
        }
        return null;
    }

    private void answerPilot() {
        Entity sitter = sitter(PILOT);
        boolean answers = sitter instanceof Player pilot && AncientGenes.carries(pilot);
        if (answers != entityData.get(ANSWERS)) {
            entityData.set(ANSWERS, answers);
        }
        // Any change of who sits in the pilot's seat, including leaving it empty, restarts the
        // count toward telling a gene-less pilot.
        int id = sitter == null ? -1 : sitter.getId();
        if (id != toldPilot) {
            toldPilot = id;
            pilotSince = tickCount;
        }
        // Tell a pilot without the gene once, shortly after they sit down.
        if (tickCount - pilotSince == TELL_PILOT_AFTER && sitter instanceof ServerPlayer player && !answers) {
            NoGeneS2C.tell(player, NoGeneS2C.JUMPER);
        }
    }

    @Override
    public void recreateFromPacket(ClientboundAddEntityPacket packet) {
        super.recreateFromPacket(packet);
        // Lines up the previous rotations with those from the packet so the first frame does not
        // interpolate from zero.
        yRotO = getYRot();
        xRotO = getXRot();
    }

    @Override
    public void lerpTo(double x, double y, double z, float yRot, float xRot, int steps) {
        // Roll is applied at once; only position and yaw glide.
        setXRot(xRot);
        // Far jumps snap position, previous position, yaw and the glide target, and drop any
        // client course.
        if (farJump(x, y, z)) {
            // Snap straight there instead of gliding.
            autopilot = null;
            setYRot(yRot);
            yRotO = yRot;
            setPos(x, y, z);
            xo = x;
            yo = y;
            zo = z;
            lerpX = x;
            lerpY = y;
            lerpZ = z;
            lerpYaw = yRot;
            lerpSteps = 0;
            return;
        }
        lerpX = x;
        lerpY = y;
        lerpZ = z;
        lerpYaw = yRot;
        lerpSteps = Math.max(1, steps);
    }

    private boolean farJump(double x, double y, double z) {
        double far = FAR_JUMP * FAR_JUMP;
        boolean gliding = lerpSteps > 0;
        double dx = x - (gliding ? lerpX : getX());
        double dy = y - (gliding ? lerpY : getY());
        double dz = z - (gliding ? lerpZ : getZ());
        // A jump is far only when the new position is over 6 blocks from both the current position
        // and the current glide target, so a target refreshed mid-glide does not snap.
        return distanceToSqr(x, y, z) > far && dx * dx + dy * dy + dz * dz > far;
    }

    public double lerpTargetX() {
        return lerpSteps > 0 ? lerpX : getX();
    }

    public double lerpTargetY() {
        return lerpSteps > 0 ? lerpY : getY();
    }

    public double lerpTargetZ() {
        return lerpSteps > 0 ? lerpZ : getZ();
    }

    public float lerpTargetYRot() {
        return lerpSteps > 0 ? lerpYaw : getYRot();
    }

    private void lerp() {
        if (lerpSteps <= 0) {
            return;
        }
        // Covers 1/steps of the remaining gap each tick. With three steps that is a third, then
        // half of the rest, then all of it.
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
        // Every position change also moves the parts.
        placeParts();
    }

    /**
     * Moves the parts to the hull, with the pod parts following the drives.
     */
    private void placeParts() {
        // setPos can run before the parts array or its last part exists. The last slot is the
        // final one the constructor fills, so a non-null last slot means every part is built.
        if (parts == null || parts[parts.length - 1] == null) {
            return;
        }
        JumperFrame frame = frame();
        double[] pod = JumperPods.extent(drivesProgress(1.0F));
        double podFloor = getY() + pod[2] - 0.15;
        for (int i = HULL_PARTS + RAMP_PARTS; i < parts.length; i++) {
            int k = i - HULL_PARTS - RAMP_PARTS;
            // Pod parts are centred across on the pod's span, mirrored for the second four. Along
            // the pod's length they are evenly spread: for along -2 to 2, the centres fall at
            // -1.5, -0.5, 0.5 and 1.5.
            double across = (pod[0] + pod[1]) / 2.0 * (k < POD_PARTS ? 1.0 : -1.0);
            partAt[i][0] = across;
            partAt[i][1] = pod[4] + (pod[5] - pod[4]) * ((k % POD_PARTS) + 0.5) / POD_PARTS;
        }
        for (int i = 0; i < parts.length; i++) {
            double x = frame.worldX(partAt[i][0], partAt[i][1]);
            double z = frame.worldZ(partAt[i][0], partAt[i][1]);
            // Hull and ramp parts stand on the hull's floor; pod parts stand just below the pod's
            // lowest point.
            double y = i < HULL_PARTS + RAMP_PARTS ? getY() : podFloor;
            JumperPart part = parts[i];
            part.setPos(x, y, z);
            // Previous positions are set to the new one too, so parts never interpolate from where
            // they were.
            part.xo = x;
            part.yo = y;
            part.zo = z;
            part.xOld = x;
            part.yOld = y;
            part.zOld = z;
        }
    }

    @Override
    public void onAddedToLevel() {
        super.onAddedToLevel();
        placeParts();
        // Registers with JumperCollision so other jumpers' sweeps can find it.
        JumperCollision.added(this);
        if (!level().isClientSide) {
            JumperSightings.saw(this);
            // Only the server assigns the number and name, from the hull's UUID.
            entityData.set(NUMBER, JumperSightings.number(getServer(), getUUID()));
            setName(JumperSightings.name(getServer(), getUUID()));
        }
    }

    @Override
    public void onRemovedFromLevel() {
        super.onRemovedFromLevel();
        JumperCollision.removed(this);
        if (!level().isClientSide) {
            Entity.RemovalReason reason = getRemovalReason();
            // Only a removal that destroys the hull is reported as lost; unloading just records it
            // as seen.
            if (reason != null && reason.shouldDestroy()) {
                JumperSightings.lost(this);
            } else {
                JumperSightings.saw(this);
            }
        }
    }

    @Override
    public void onSyncedDataUpdated(EntityDataAccessor<?> key) {
        super.onSyncedDataUpdated(key);
        // Before the first tick, synced values arriving from the server jump the animations
        // straight to their state.
        if (!settled) {
            ramp.snap(rampDown());
            drives.snap(drivesOut());
            cloak.snap(cloaked());
            bay.snap(bayOpen());
        }
    }

    public InteractionResult interact(Player player, InteractionHand hand) {
        // Public entry that hands clicks to use.
        return use(player, hand);
    }

    /**
     * Whether the player, from outside, is pointing at a place where a drone can be loaded.
     */
    public boolean takesDroneBy(Player player) {
        JumperFrame frame = frame();
        Vec3 eye = player.getEyePosition();
        Vec3 look = player.getViewVector(1.0F);
        JumperBody.Hit hit = JumperBody.get().raycast(frame.localX(eye.x, eye.z), frame.localY(eye.y), frame.localZ(eye.x, eye.z), frame.localDirX(look.x, look.z), look.y, frame.localDirZ(look.x, look.z), REACH, rampProgress(0.0F));
        return takesDroneBy(player, frame, eye, look, hit);
    }

    private boolean takesDroneBy(Player player, JumperFrame frame, Vec3 eye, Vec3 look, @Nullable JumperBody.Hit hit) {
        // Drones load only from outside. A pod hit counts when it is nearer than any hull hit.
        // Otherwise a hull hit off the hatch counts when it is low (up to 0.3) or, with pods not
        // fully solid, where drones are laid in.
        if (player.getVehicle() != this && !isInside(player)) {
            double out = drivesProgress(1.0F);
            double pod = JumperPods.met(frame.localX(eye.x, eye.z), frame.localY(eye.y), frame.localZ(eye.x, eye.z), frame.localDirX(look.x, look.z), look.y, frame.localDirZ(look.x, look.z), REACH, out);
            if (pod >= 0.0 && (hit == null || pod <= hit.distance())) {
                return true;
            }
            return hit != null && !hit.hatch()
                    && (hit.y() <= 0.3 || !JumperPods.solid(out) && JumperDrones.laidInAt(hit.x(), hit.y(), hit.z()));
        }
        return false;
    }

    /**
     * Handles a click on the hull: cradle, drones, console, bay, storage, seats, drives and ramp.
     */
    InteractionResult use(Player player, InteractionHand hand) {
        // Off-hand clicks are ignored. The checks below run in priority order, and the first match
        // takes the click.
        if (hand != InteractionHand.MAIN_HAND) {
            return InteractionResult.PASS;
        }
        JumperFrame frame = frame();
        Vec3 eye = player.getEyePosition();
        Vec3 look = player.getViewVector(1.0F);
        JumperBody.Hit hit = JumperBody.get().raycast(frame.localX(eye.x, eye.z), frame.localY(eye.y), frame.localZ(eye.x, eye.z), frame.localDirX(look.x, look.z), look.y, frame.localDirZ(look.x, look.z), REACH, rampProgress(0.0F));
        double cradle = JumperRemote.meets(frame.localX(eye.x, eye.z), frame.localY(eye.y), frame.localZ(eye.x, eye.z), frame.localDirX(look.x, look.z), look.y, frame.localDirZ(look.x, look.z), REACH);
        // The cradle wins when hit before the hull surface, or within CRADLE_GRACE behind it.
        if (cradle >= 0.0 && (hit == null || cradle <= hit.distance() + CRADLE_GRACE)) {
            if (!level().isClientSide) {
                workCradle(player);
            }
            return InteractionResult.sidedSuccess(level().isClientSide);
        }
        ItemStack drone = player.getMainHandItem();
        // A drone in hand at a loading spot is handed to the launchers.
        if (drone.is(LanteaItems.DRONE.get()) && takesDroneBy(player, frame, eye, look, hit)) {
            if (!level().isClientSide) {
                launchers.bring(player, drone);
            }
            return InteractionResult.sidedSuccess(level().isClientSide);
        }
        // From here on, a surface of the hull must have been hit.
        if (hit == null) {
            return InteractionResult.PASS;
        }
        // Console, bay or open bay cover, and storage answer to hits that are not on the hatch;
        // each succeeds on both sides but acts only on the server.
        if (!hit.hatch() && JumperConsole.at(hit.x(), hit.y(), hit.z())) {
            if (player instanceof ServerPlayer server) {
                JumperDial.open(server, this);
            }
            return InteractionResult.sidedSuccess(level().isClientSide);
        }
        if (!hit.hatch() && (JumperBay.at(hit.x(), hit.y(), hit.z())
                || bayOpen() && JumperBay.onOpenCover(hit.x(), hit.y(), hit.z()))) {
            if (!level().isClientSide) {
                workBay(player, hit.x(), hit.y(), hit.z());
            }
            return InteractionResult.sidedSuccess(level().isClientSide);
        }
        if (!hit.hatch() && JumperStorage.at(hit.x(), hit.y(), hit.z())) {
            if (!level().isClientSide && !inWormhole()) {
                openStorage(player);
            }
            return InteractionResult.sidedSuccess(level().isClientSide);
        }
        // A passenger aboard the hull gets no seat, drives or ramp from a click.
        if (player.getVehicle() == this) {
            return InteractionResult.PASS;
        }
        // Seats are offered only when the eye is close enough for JumperBody.seatsInReach, which
        // also takes the ramp's state.
        int seat = !hit.hatch() && JumperBody.seatsInReach(frame.localX(eye.x, eye.z), frame.localY(eye.y),
                frame.localZ(eye.x, eye.z), rampDown()) ? JumperSeats.at(hit.x(), hit.y(), hit.z()) : -1;
        if (seat >= 0) {
            if (sitter(seat) != null) {
                return InteractionResult.PASS;
            }
            if (!level().isClientSide) {
                sit(player, seat);
            }
            return InteractionResult.sidedSuccess(level().isClientSide);
        }
        // Inside the hull, only the hatch works the ramp. Outside, a sneaking click works the
        // drives and any other click works the ramp.
        boolean inside = isInside(player);
        if (inside && !hit.hatch()) {
            return InteractionResult.PASS;
        }
        if (!level().isClientSide) {
            if (player.isShiftKeyDown() && !inside) {
                moveDrives(player);
            } else {
                setRampDown(!rampDown());
            }
        }
        return InteractionResult.sidedSuccess(level().isClientSide);
    }

    /**
     * Uses the same ray tests as use, for the cradle, console, bay, open cover and storage only.
     */
    public boolean looksAtControls(Player player) {
        JumperFrame frame = frame();
        Vec3 eye = player.getEyePosition();
        Vec3 look = player.getViewVector(1.0F);
        JumperBody.Hit hit = JumperBody.get().raycast(frame.localX(eye.x, eye.z), frame.localY(eye.y), frame.localZ(eye.x, eye.z), frame.localDirX(look.x, look.z), look.y, frame.localDirZ(look.x, look.z), REACH, rampProgress(0.0F));
        double cradle = JumperRemote.meets(frame.localX(eye.x, eye.z), frame.localY(eye.y), frame.localZ(eye.x, eye.z), frame.localDirX(look.x, look.z), look.y, frame.localDirZ(look.x, look.z), REACH);
        if (cradle >= 0.0 && (hit == null || cradle <= hit.distance() + CRADLE_GRACE)) {
            return true;
        }
        return hit != null && !hit.hatch() && (JumperConsole.at(hit.x(), hit.y(), hit.z())
                || JumperBay.at(hit.x(), hit.y(), hit.z())
                || bayOpen() && JumperBay.onOpenCover(hit.x(), hit.y(), hit.z())
                || JumperStorage.at(hit.x(), hit.y(), hit.z()));
    }

    void openStorage(Player player) {
        // The first opening of a hull that ArkhanJumper lists as laid hands out the detector.
        if (!detectorFound && !level().isClientSide && ArkhanJumper.isLaid(getServer(), getUUID())) {
            findDetector(player);
        }
        // One row of nine slots backed by the hull's own storage.
        player.openMenu(new SimpleMenuProvider((id, inventory, who) -> new ChestMenu(MenuType.GENERIC_9x1, id,
                inventory, storage, 1), Component.translatable("lantea.jumper.storage")));
    }

    /**
     * Puts a life signs detector in the storage once, or in the opener's inventory when it is full.
     */
    boolean findDetector(Player opener) {
        if (detectorFound) {
            return false;
        }
        detectorFound = true;
        ItemStack detector = new ItemStack(LanteaItems.LIFE_SIGNS_DETECTOR.get());
        for (int slot = 0; slot < storage.getContainerSize(); slot++) {
            if (storage.getItem(slot).isEmpty()) {
                storage.setItem(slot, detector);
                return true;
            }
        }
        // With the storage full, the detector goes to the opener's inventory.
        opener.getInventory().placeItemBackInInventory(detector);
        return true;
    }

    SimpleContainer storage() {
        return storage;
    }

    public boolean isInside(Entity entity) {
        // Converts the entity's feet position into the hull frame and asks JumperBody.
        JumperFrame frame = frame();
        return JumperBody.inside(frame.localX(entity.getX(), entity.getZ()), frame.localY(entity.getY()),
                frame.localZ(entity.getX(), entity.getZ()));
    }

    @Override
    public boolean sit(Player player, int seat) {
        // The seat is claimed in SEATED before riding starts, so canAddPassenger lets the player
        // in. If riding is refused, the claim is taken back.
        if (seat >= 0 && seat < JumperSeats.count() && sitter(seat) == null) {
            CompoundTag seated = entityData.get(SEATED).copy();
            seated.putInt(Integer.toString(seat), player.getId());
            entityData.set(SEATED, seated);
            if (!player.startRiding(this)) {
                CompoundTag back = seated.copy();
                back.remove(Integer.toString(seat));
                entityData.set(SEATED, back);
                return false;
            }
            return true;
        }
        return false;
    }

    public Entity sitter(int seat) {
        CompoundTag seated = entityData.get(SEATED);
        String key = Integer.toString(seat);
        // Returns null for an empty seat, or when the id stored there is not among the current
        // passengers.
        if (!seated.contains(key)) {
            return null;
        }
        int id = seated.getInt(key);
        for (Entity passenger : getPassengers()) {
            if (passenger.getId() == id) {
                return passenger;
            }
        }
        return null;
    }

    @Override
    public int seatOf(Entity passenger) {
        CompoundTag seated = entityData.get(SEATED);
        // Scans every seat for the passenger's id; -1 when it holds none.
        for (String key : seated.getAllKeys()) {
            if (seated.getInt(key) == passenger.getId()) {
                return Integer.parseInt(key);
            }
        }
        return -1;
    }

    public float seatTurn(int seat) {
        return seat < COCKPIT_SEATS ? entityData.get(SEAT_TURNS).getFloat(Integer.toString(seat)) : 0.0F;
    }

    public float seatYaw(int seat) {
        // World yaw of a seat: the hull's yaw plus the seat's facing, wrapped to ±180.
        return Mth.wrapDegrees(getYRot() + (float) JumperSeats.facing(seat));
    }

    protected boolean canAddPassenger(Entity passenger) {
        // Only an entity that already holds a seat may board, and only while seats remain.
        return getPassengers().size() < JumperSeats.count() && seatOf(passenger) >= 0;
    }

    @Override
    protected void addPassenger(Entity passenger) {
        super.addPassenger(passenger);
        if (!level().isClientSide && seatOf(passenger) < 0) {
            // A passenger added without a seat gets its saved seat, or the first free one after the pilot's.
            Integer saved = savedSeats.remove(passenger.getUUID());
            int seat = saved != null && saved >= 0 && saved < JumperSeats.count()
                    && sitter(saved) == null ? saved : -1;
            for (int i = 1; seat < 0 && i <= JumperSeats.count(); i++) {
                int next = (PILOT + i) % JumperSeats.count();
                if (sitter(next) == null) {
                    seat = next;
                }
            }
            if (seat >= 0) {
                CompoundTag seated = entityData.get(SEATED).copy();
                seated.putInt(Integer.toString(seat), passenger.getId());
                entityData.set(SEATED, seated);
            }
        }
    }

    @Override
    protected void removePassenger(Entity passenger) {
        super.removePassenger(passenger);
        // Its yaw and swivel history are forgotten whether or not it held a seat.
        carriedYaw.remove(passenger.getId());
        swivel.remove(passenger.getId());
        int seat = seatOf(passenger);
        if (seat < 0) {
            return;
        }
        // Clients only pass the local player's departure to JumperCarry. The server remembers the
        // seat for the dismount spot and frees it.
        if (level().isClientSide) {
            if (passenger instanceof Player player && player.isLocalPlayer()) {
                JumperCarry.leftSeat(passenger, this, seat);
            }
            return;
        }
        leftSeat.put(passenger.getId(), seat);
        CompoundTag seated = entityData.get(SEATED).copy();
        seated.remove(Integer.toString(seat));
        entityData.set(SEATED, seated);
    }

    protected void positionRider(Entity passenger, Entity.MoveFunction move) {
        int seat = seatOf(passenger);
        if (seat < 0) {
            return;
        }
        JumperFrame frame = frame();
        double x = JumperSeats.x(seat);
        double z = JumperSeats.z(seat);
        // Seat top plus the rider's offset, lowered by 0.25.
        double y = JumperSeats.top(seat) + ridingOffset(passenger) - 0.25;
        if (level().isClientSide) {
            // Lean the seat with the hull, pivoting about the rider's eyes.
            double eye = passenger.getEyeHeight();
            // On clients the seat leans with the hull, pivoting about the rider's eyes so the view
            // stays steady.
            double[] at = JumperTilt.point(x, y + eye, z, tilt.bank(1.0F), tilt.nose(1.0F));
            x = at[0];
            y = at[1] - eye;
            z = at[2];
        }
        // After being moved, the rider is turned with the hull and then kept within its seat's
        // view.
        move.accept(passenger, frame.worldX(x, z), frame.worldY(y), frame.worldZ(x, z));
        carry(passenger);
        keepFacing(passenger, seat, true);
    }

    private static double ridingOffset(Entity passenger) {
        // Players sit 0.35 lower than other riders.
        return passenger instanceof Player ? -0.35 : 0.0;
    }

    /**
     * Turns the passenger with the hull.
     */
    private void carry(Entity passenger) {
        // Turns the passenger by however much the hull turned since the last carry. A turn from 10
        // to 15 degrees adds 5. The first carry only records the yaw.
        Float carried = carriedYaw.put(passenger.getId(), getYRot());
        if (carried != null) {
            float turned = Mth.wrapDegrees(getYRot() - carried);
            if (level().isClientSide && passenger == getControllingPassenger() && asked.steersByLook()
                    && Math.abs(turned) <= SWUNG) {
                return;
            }
            passenger.setYRot(passenger.getYRot() + turned);
            passenger.setYHeadRot(passenger.getYHeadRot() + turned);
        }
    }

    /**
     * Called when a passenger turns their own view, to keep it in range without stepping the
     * swivel.
     */
    public void onPassengerTurned(Entity passenger) {
        int seat = seatOf(passenger);
        if (seat >= 0) {
            keepFacing(passenger, seat, false);
        }
    }

    /**
     * Keeps the passenger's look within reach of the seat's facing and swivels cockpit seats after it.
     */
    private void keepFacing(Entity passenger, int seat, boolean ticked) {
        // Clamps the look to ±105 degrees of the seat's facing. With the seat at 0 and a look of
        // 120, the look is pulled back by 15 to 105. Previous yaw moves by the same amount so no
        // snap is drawn.
        float yaw = seatYaw(seat);
        float aside = Mth.wrapDegrees(passenger.getYRot() - yaw);
        float kept = Mth.clamp(aside, -LOOK_ASIDE, LOOK_ASIDE);
        passenger.yRotO += kept - aside;
        passenger.setYRot(passenger.getYRot() + kept - aside);
        passenger.setYHeadRot(passenger.getYRot());
        float[] was = swivel.get(passenger.getId());
        passenger.setYBodyRot(yaw + (was != null ? was[1] : seatTurn(seat)));
        // On ticks, cockpit seats swivel toward the look, capped at ±45. The server syncs the
        // swivel only when it has moved over 0.05 degrees from the synced value.
        if (ticked && seat < COCKPIT_SEATS) {
            float[] turned = swivel.computeIfAbsent(passenger.getId(),
                    id -> new float[] {seatTurn(seat), seatTurn(seat)});
            turned[0] = turned[1];
            turned[1] += (Mth.clamp(kept, -SWIVEL, SWIVEL) - turned[1]) * SWIVEL_EASE;
            if (!level().isClientSide && Math.abs(turned[1] - seatTurn(seat)) > 0.05F) {
                CompoundTag turns = entityData.get(SEAT_TURNS).copy();
                turns.putFloat(Integer.toString(seat), turned[1]);
                entityData.set(SEAT_TURNS, turns);
            }
            passenger.setYBodyRot(yaw + turned[1]);
        }
    }

    public float seatSwivel(int seat, float partialTick) {
        Entity sitter = sitter(seat);
        float[] turned = sitter == null ? null : swivel.get(sitter.getId());
        // Interpolates the local swivel between ticks; with no local history it falls back to the
        // synced turn.
        return turned == null ? seatTurn(seat) : Mth.lerp(partialTick, turned[0], turned[1]);
    }

    @Override
    public Vec3 getDismountLocationForPassenger(LivingEntity passenger) {
        // Uses the seat the passenger just left, once, to pick a standing spot beside it;
        // otherwise vanilla's spot.
        Integer seat = leftSeat.remove(passenger.getId());
        Vec3 beside = seat == null ? null : besideSeat(seat);
        return beside != null ? beside : super.getDismountLocationForPassenger(passenger);
    }

    Vec3 besideSeat(int seat) {
        // Null when JumperBody finds no standing spot near the seat for the ramp's position; the
        // spot is then lifted 0.01 above the floor.
        double[] stand = JumperBody.get().standNear(JumperSeats.x(seat), JumperSeats.z(seat), rampProgress(0.0F));
        if (stand == null) {
            return null;
        }
        JumperFrame frame = frame();
        return new Vec3(frame.worldX(stand[0], stand[2]), frame.worldY(stand[1]) + 0.01,
                frame.worldZ(stand[0], stand[2]));
    }

    /**
     * Only a creative player striking twice from outside removes the hull, dropping its storage.
     */
    @Override
    public boolean hurt(DamageSource source, float amount) {
        // Every other hit is ignored and returns false, so the hull takes no damage. A creative
        // player striking directly from outside removes it on a second strike, first ejecting
        // passengers and dropping the storage.
        if (!level().isClientSide && source.getEntity() instanceof Player player && (player.getAbilities().instabuild
                && source.getDirectEntity() == player && player.getVehicle() != this && !isInside(player)
                && strikes.second(player.getUUID(), level().getGameTime()))) {
            ejectPassengers();
            Containers.dropContents(level(), this, storage);
            discard();
            return true;
        }
        return false;
    }

    public boolean isPickable() {
        // The hull entity itself is never a pick target.
        return false;
    }

    public boolean isPushable() {
        // Cannot be pushed by other entities.
        return false;
    }

    @Override
    public AABB getBoundingBoxForCulling() {
        // Widened by 6.4 across and 2.1 up and down so parts of the model outside the box are not
        // culled early.
        return getBoundingBox().inflate(6.4, 2.1, 6.4);
    }

    public boolean shouldRenderAtSqrDistance(double distance) {
        // Rendered within 192 blocks (36864 is 192 squared), except while in a wormhole.
        return distance < 36864.0 && !inWormhole();
    }

    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        // A new hull starts with every crystal, the remote in its cradle, 12 drones, throttle
        // notch 2, a full shown charge and nothing seated.
        builder.define(RAMP_DOWN, false);
        builder.define(DRIVES_OUT, false);
        builder.define(THROTTLE, 2);
        builder.define(SEATED, new CompoundTag());
        builder.define(ANSWERS, false);
        builder.define(CLOAKED, false);
        builder.define(CRYSTALS, (byte) JumperCrystal.ALL);
        builder.define(BAY_OPEN, false);
        builder.define(SEAT_TURNS, new CompoundTag());
        builder.define(REMOTE_IN, true);
        builder.define(DRONES, (byte) 12);
        builder.define(NUMBER, 0);
        builder.define(NAME, "");
        builder.define(IN_WORMHOLE, false);
        builder.define(CHARGE, 1000);
        builder.define(DRAWN, 0);
        builder.define(DOCK, Optional.empty());
        builder.define(DOCK_HEADING, 0.0F);
        builder.define(PAD_GIVES, 0);
        builder.define(PAD_HOLDS, 0);
        builder.define(POWERED_OFF, false);
        builder.define(ON_COURSE, false);
        builder.define(TOLD_BANK, 0.0F);
        builder.define(TOLD_NOSE, 0.0F);
        builder.define(TOLD, false);
    }

    protected void readAdditionalSaveData(CompoundTag tag) {
        // Fields missing from the tag read as false or zero, except those checked below.
        setRampDown(tag.getBoolean("RampDown"));
        setDrivesOut(tag.getBoolean("DrivesOut"));
        // Saved throttles are stored as speeds and turned back into notches; with none saved,
        // notch 2.
        setThrottle(tag.contains("Throttle") ? JumperFlight.notchOfSaved(tag.getInt("Throttle")) : 2);
        setCloaked(tag.getBoolean("Cloaked"));
        // Written straight to the synced data, not through setPoweredOff, so a saved cloak is not
        // dropped.
        entityData.set(POWERED_OFF, tag.getBoolean("PoweredOff"));
        dormant = tag.getBoolean("Dormant");
        detectorFound = tag.getBoolean("DetectorFound");
        CompoundTag cell = tag.getCompound("Battery");
        double held = cell.getDouble("Level");
        // No saved level: a dormant find gets a random charge, anything else a full one; older saves are scaled.
        setBattery(!cell.contains("Level") ? dormant ? JumperBattery.found(random.nextDouble()) : JumperBattery.CAPACITY
                : cell.getInt("Version") < BATTERY_VERSION ? JumperBattery.grown(held) : held);
        setCrystals(tag.contains("Crystals") ? tag.getByte("Crystals") : JumperCrystal.ALL);
        setBayOpen(tag.getBoolean("BayOpen"));
        // A missing RemoteIn counts as in the cradle.
        setRemoteIn(!tag.contains("RemoteIn") || tag.getBoolean("RemoteIn"));
        launchers.load(tag);
        // Storage is cleared before loading so slots missing from the tag end up empty.
        storage.clearContent();
        if (tag.contains("Storage")) {
            ContainerHelper.loadAllItems(tag.getCompound("Storage"), storage.getItems(), registryAccess());
        }
        CompoundTag turns = new CompoundTag();
        CompoundTag saved = tag.getCompound("SeatTurns");
        // Only cockpit seats are read, each clamped to ±SWIVEL.
        for (int seat = 0; seat < COCKPIT_SEATS; seat++) {
            String key = Integer.toString(seat);
            if (saved.contains(key)) {
                turns.putFloat(key, Mth.clamp(saved.getFloat(key), -SWIVEL, SWIVEL));
            }
        }
        entityData.set(SEAT_TURNS, turns);
        savedSeats.clear();
        CompoundTag seats = tag.getCompound("Seats");
        // Passengers are matched back to seats by UUID when they are added again.
        for (int seat = 0; seat < JumperSeats.count(); seat++) {
            if (seats.hasUUID(Integer.toString(seat))) {
                savedSeats.put(seats.getUUID(Integer.toString(seat)), seat);
            }
        }
    }

    /**
     * Dormant, PoweredOff and DetectorFound are written only when true; on load, missing flags
     * read as false.
     */
    protected void addAdditionalSaveData(CompoundTag tag) {
        tag.putBoolean("RampDown", rampDown());
        tag.putBoolean("DrivesOut", drivesOut());
        tag.putInt("Throttle", JumperFlight.savedSpeed(throttle()));
        tag.putBoolean("Cloaked", cloaked());
        if (dormant) {
            tag.putBoolean("Dormant", true);
        }
        if (poweredOff()) {
            tag.putBoolean("PoweredOff", true);
        }
        if (detectorFound) {
            tag.putBoolean("DetectorFound", true);
        }
        tag.putByte("Crystals", (byte) crystals());
        CompoundTag cell = new CompoundTag();
        cell.putInt("Version", BATTERY_VERSION);
        // The battery is saved with the current version, so loading does not scale it again.
        cell.putDouble("Level", battery);
        tag.put("Battery", cell);
        tag.putBoolean("BayOpen", bayOpen());
        tag.putBoolean("RemoteIn", remoteIn());
        launchers.save(tag);
        // Empty storage is not written; on load, the cleared storage then stays empty.
        if (!storage.isEmpty()) {
            CompoundTag kept = ContainerHelper.saveAllItems(new CompoundTag(), storage.getItems(), registryAccess());
            kept.putInt("Version", 1);
            tag.put("Storage", kept);
        }
        tag.put("SeatTurns", entityData.get(SEAT_TURNS).copy());
        CompoundTag seats = new CompoundTag();
        // Seats are saved by passenger UUID because entity ids change between loads.
        for (Entity passenger : getPassengers()) {
            int seat = seatOf(passenger);
            if (seat >= 0) {
                seats.putUUID(Integer.toString(seat), passenger.getUUID());
            }
        }
        tag.put("Seats", seats);
    }

    public Packet<ClientGamePacketListener> getAddEntityPacket(ServerEntity entity) {
        // Spawns the hull on clients with the vanilla add-entity packet.
        return new ClientboundAddEntityPacket(this, entity);
    }
}

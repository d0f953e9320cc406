package io.github.branelia.lantea.entity;

import io.github.branelia.lantea.block.ControlChairBlock;
import io.github.branelia.lantea.blockentity.ControlChairBlockEntity;
import io.github.branelia.lantea.client.LanteaClient;
import io.github.branelia.lantea.core.chair.ChairPose;
import io.github.branelia.lantea.network.packet.NoGeneS2C;
import io.github.branelia.lantea.server.gene.AncientGenes;

import java.util.Optional;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.FMLEnvironment;

/**
 * The invisible anchor that holds a player in a chair. Client-side it runs the recline tween and starts the chair loop sound
 * for whoever is riding; server-side it tells the rider why the chair won't work, and ejects them if the chair is broken.
 */
public class ControlChairSeat extends Entity {

    /**
     * Each client tick closes 30% of the gap to the wanted recline; easing from 0 towards 20 gives
     * 6, then 10.2, then 13.14.
     */
    private static final float EASE = 0.3f;
    /**
     * The greeting fires only on the tick where tickCount equals this, so each seat greets its
     * rider at most once.
     */
    private static final int GREETING_DELAY = 10;

    /** How far out from the seat the first standing spot is tried, and how far each further try steps out. */
    private static final double STAND_NEAR    = 0.5;
    /**
     * With a start of 0.5, steps of 0.1 and 15 steps, the distances tried are 0.5, 0.6 … 2.0,
     * which is 16 in all.
     */
    private static final double STAND_STEP    = 0.1;
    private static final int    STAND_STEPS   = 15;

    /** Heights above the floor tried for a standing spot, and how deep below it a floor is looked for. */
    private static final double STAND_UP[]   = {0.0, 0.125, 0.25, 0.5};
    /**
     * The floor check looks 0.6 below the body's feet.
     */
    private static final double STAND_DROP    = 0.6;

    /** A last resort: heights tried on top of the chair, and the height used if none of them is free. */
    private static final double ON_TOP[]     = {1.0, 1.125, 1.25, 1.375, 1.5, 1.75, 2.0};
    /**
     * Returned even if that spot is blocked.
     */
    private static final double ON_TOP_LAST   = 1.5;

    /** The chair this seat is anchored to (null until sitOn, and after a reload since it isn't saved). */
    @Nullable
    private BlockPos chair;

    /** Client: the eased recline; reclineO is the previous tick's value for partial-tick lerp. */
    private float recline;
    private float reclineO;

    /** Client only: whether we've started the looping sound for the current rider. */
    private boolean sounding;

    public ControlChairSeat(EntityType<? extends ControlChairSeat> type, Level level) {
        super(type, level);
        // The seat stays exactly where sitOn put it.
        this.noPhysics = true;
        this.setNoGravity(true);
    }

    /** Places the seat on the chair's axis. */
    public void sitOn(BlockPos chairBlock, Vec3 seatTop, float yaw) {
        this.chair = chairBlock;
        this.moveTo(seatTop.x, seatTop.y, seatTop.z, yaw, 0.0f);
    }

    /** The chair block entity under this seat, if there is one. */
    public Optional<ControlChairBlockEntity> chair() {
        // The lookup goes by the seat's own position rather than the chair field, so it still
        // works after a reload when that field is null.
        if (this.level().getBlockEntity(BlockPos.containing(this.getX(), this.getY() + 0.1, this.getZ()))
                instanceof ControlChairBlockEntity found)
            return Optional.of(found);

        // The seat may sit on a block corner, so check the neighbouring blocks too.
        for (final double dx : new double[] {-0.5, 0.5}) for (final double dz : new double[] {-0.5, 0.5}) {
            // The first chair found in this order wins.
            final BlockPos pos = BlockPos.containing(this.getX() + dx, this.getY() + 0.1, this.getZ() + dz);

            if (this.level().getBlockEntity(pos) instanceof ControlChairBlockEntity other)
                return Optional.of(other);
        }

        return Optional.empty();
    }

    /** How far the view is reclined at the given partial tick. */
    public float recline(float partialTick) {
        return Mth.lerp(partialTick, this.reclineO, this.recline);
    }

    /** For sounds: whether the chair this seat stands on is awake. */
    public boolean chairAwake() {
        return this.chair().map(ControlChairBlockEntity::awake).orElse(false);
    }

    /**
     * Clearing the flag lets tick start the loop again on the next tick that has a rider in an
     * awake chair.
     */
    public void soundStopped() {
        this.sounding = false;
    }

    @Override
    public void tick() {
        super.tick();

        final Entity rider = this.getFirstPassenger();

        if (this.level().isClientSide) {
            // Start the loop once for a rider in an awake chair.
            if (!this.sounding && rider != null && this.chairAwake()) {
                // The flag is set before starting, so later ticks never start a second loop until
                // soundStopped clears it.
                this.sounding = true;

                if (FMLEnvironment.dist == Dist.CLIENT) LanteaClient.startChairLoop(this);
            }

            // Keep last tick's value before easing, so recline(partialTick) can lerp between the
            // two.
            this.reclineO = this.recline;

            // An open map, atoms view or show holds the recline at a fixed angle.
            final boolean menu = this.chair().map(found -> found.mapOpen() || found.atomsOpen() || found.showPlaying()).orElse(false);
            // With no rider the view eases back to 0. An open menu holds it at 20. Otherwise it
            // follows the rider's pitch.
            final float want = rider == null ? 0.0f : menu ? 20.0f : (float) ChairPose.recline(rider.getXRot());
            this.recline += (want - this.recline) * EASE;

            return;
        }

        // The chair field isn't saved, so a seat loaded from disk lands here and removes itself.
        if (rider == null || this.chair == null || !(this.level().getBlockState(this.chair).getBlock() instanceof ControlChairBlock)) {
            // Lost its anchor or lost its rider, remove itself.
            this.ejectPassengers();
            this.discard();

            return;
        }

        // Shortly after sitting down, tell them why the chair won't work (server-side, once).
        if (this.tickCount != GREETING_DELAY || !(rider instanceof ServerPlayer player)) return;

        // If refusal returns null, Optional.map yields empty and no message is shown.
        if (!AncientGenes.carries(player))
            NoGeneS2C.tell(player, NoGeneS2C.CHAIR);
        else this.chair().map(ControlChairSeat::refusal).ifPresent(key -> player.displayClientMessage(Component.translatable(key).withStyle(ChatFormatting.GRAY), true));
    }

    /**
     * The translation key for why the chair has no power, or null if it has.
     */
    @Nullable
    private static String refusal(ControlChairBlockEntity chair) {
        // Stored capacitor power is enough on its own. Without a module, a cable below is enough.
        // With a module, it must be charged or there must be a cable below.
        if (chair.capacitorStored() > 0)
            return null;
        if (!chair.hasModule())
            return chair.cableBelow() ? null : "lantea.control_chair.no_module";
        return chair.moduleCharged() || chair.cableBelow() ? null : "lantea.control_chair.power_lost";
    }

    /** Stands the player up if they are riding a seat. */
    public static void standUpOnLeaving(Player player) {
        // Only a ControlChairSeat is left; other vehicles are untouched.
        if (player.getVehicle() instanceof ControlChairSeat) player.stopRiding();
    }

    /**
     * If a player who isn't riding is stuck inside a chair's collision shape, move them to a standing spot beside the chair.
     */
    public static void freeFromChair(ServerPlayer player) {
        // Riders are skipped, since the seat positions them itself.
        if (player.isPassenger()) return;

        final Level level = player.level();
        // The slight shrink keeps a box that only touches a chair's face from counting as stuck.
        final AABB box = player.getBoundingBox().deflate(1.0E-4);

        for (final BlockPos pos : BlockPos.betweenClosed(
                Mth.floor(box.minX), Mth.floor(box.minY), Mth.floor(box.minZ),
                Mth.floor(box.maxX), Mth.floor(box.maxY), Mth.floor(box.maxZ))) {
            final BlockState state = level.getBlockState(pos);

            if (!(state.getBlock() instanceof ControlChairBlock)) continue;
            // Collision shapes are block-local, so they are moved to world coordinates before the
            // intersection test.
            if (state.getCollisionShape(level, pos).move(pos.getX(), pos.getY(), pos.getZ()).toAabbs().stream().noneMatch(box::intersects)) continue;

            // The block entity is looked up at ControlChairBlock.origin, not at the hit position.
            // Blocks that resolve to no chair block entity are skipped.
            if (!(level.getBlockEntity(ControlChairBlock.origin(pos, state)) instanceof ControlChairBlockEntity chair)) continue;

            final Vec3 dismount = standingSpot(level, player, chair, player.getYRot());
            player.teleportTo(dismount.x, dismount.y, dismount.z);
            // Only the first chair found that the player is stuck in is handled.
            return;
        }
    }

    /**
     * Where to set an entity leaving the chair: in front first, then the sides, then opposite the look direction, and behind
     * the chair last. Spots with floor below are preferred; failing all, on top of the chair.
     */
    public static Vec3 standingSpot(Level level, LivingEntity who, ControlChairBlockEntity chair, float lookYaw) {
        final Vec3 seat = chair.axis();
        final Direction forward = chair.getBlockState().getValue(ControlChairBlock.FACING);
        final Direction side = forward.getClockWise();
        final double[] back = ChairPose.back(lookYaw);
        // Try the side the entity is looking towards first.
        final int right = -back[0] * side.getStepX() - back[1] * side.getStepZ() >= 0.0 ? 1 : -1;

        // The first free spot wins, so this order is the preference order.
        final double[][] directions = {
                {forward.getStepX(), forward.getStepZ()},
                {side.getStepX() * right, side.getStepZ() * right},
                {-side.getStepX() * right, -side.getStepZ() * right},
                {-back[0], -back[1]},
                {-forward.getStepX(), -forward.getStepZ()},
        };

        // Standing dimensions are used even while the entity is still seated.
        final EntityDimensions size = who.getDimensions(Pose.STANDING);

        // First pass needs a floor below the spot, the second doesn't.
        for (final boolean floor : new boolean[]{true, false}) {
            for (final double[] direction : directions) {
                for (int i = 0; i <= STAND_STEPS; i++) {
                    // A worked number: i = 3 gives 0.5 + 0.3 = 0.8 blocks out.
                    final double out = STAND_NEAR + STAND_STEP * i;
                    final Vec3 spot = roomAt(level, who, size, seat.add(direction[0] * out, 0.0, direction[1] * out), STAND_UP, floor);

                    if (spot != null) return spot;
                }
            }
        }

        // Last resort: on top of the chair.
        final Vec3 top = roomAt(level, who, size, seat, ON_TOP, false);

        // ON_TOP_LAST is not checked for room.
        return top != null ? top : seat.add(0.0, ON_TOP_LAST, 0.0);
    }

    @Nullable
    private static Vec3 roomAt(Level level, LivingEntity who, EntityDimensions size, Vec3 floor, double[] lifts, boolean needsFloor) {
        for (final double lift : lifts) {
            final Vec3 spot = floor.add(0.0, lift, 0.0);
            final AABB body = size.makeBoundingBox(spot);

            // The body must be free of collisions, not counting the entity itself.
            if (!level.noCollision(who, body)) continue;

            // With needsFloor, the first free lift decides. No floor within STAND_DROP rejects the
            // whole spot rather than trying higher lifts.
            return needsFloor && level.noBlockCollision(who, new AABB(body.minX, body.minY - STAND_DROP, body.minZ, body.maxX, body.minY, body.maxZ))
                    ? null : spot;
        }

        return null;
    }

    @Override
    protected void positionRider(Entity passenger, Entity.MoveFunction move) {
        if (!this.hasPassenger(passenger)) return;

        final double[] back = ChairPose.back(passenger.getYRot());
        // The rider sits 0.28 above the seat and 0.08 along ChairPose.back of its own yaw.
        final double x = this.getX() + back[0] * ChairPose.DAIS_RIDER_BACK;
        final double y = this.getY() + ChairPose.DAIS_RIDER_UP;
        final double z = this.getZ() + back[1] * ChairPose.DAIS_RIDER_BACK;

        move.accept(passenger, x, y, z);
    }

    @Override
    protected void removePassenger(Entity passenger) {
        // Tell the chair which way the rider faced on leaving.
        if (!this.level().isClientSide && this.hasPassenger(passenger)) this.chair().ifPresent(chair -> chair.leftAt(passenger.getYRot()));

        super.removePassenger(passenger);
    }

    @Override
    protected void addPassenger(Entity passenger) {
        super.addPassenger(passenger);

        // Turn the rider to face the way the seat faces.
        final float yaw = this.getYRot();
        passenger.setYRot(yaw);
        // Setting the previous-tick rotations too stops the rider from visibly swinging round from
        // its old facing on the first frame.
        passenger.yRotO = yaw;
        passenger.setYHeadRot(yaw);

        if (passenger instanceof LivingEntity living) {
            living.setYBodyRot(yaw);
            living.yBodyRotO = yaw;
            living.yHeadRotO = yaw;
        }
    }

    /**
     * Keeps a living passenger's body turned with its yaw.
     */
    public void onPassengerTurned(Entity passenger) {
        if (passenger instanceof LivingEntity living) living.setYBodyRot(passenger.getYRot());
    }

    /** Dismount to a standing spot beside the chair. */
    @Override
    public Vec3 getDismountLocationForPassenger(LivingEntity passenger) {
        // Without a chair block entity, the default dismount location is used.
        return this.chair()
                .map(chair -> standingSpot(this.level(), passenger, chair, passenger.getYRot()))
                .orElseGet(() -> super.getDismountLocationForPassenger(passenger));
    }

    @Override
    protected boolean canAddPassenger(Entity passenger) {
        // One rider at a time.
        return this.getPassengers().isEmpty();
    }

    @Override
    public boolean isPickable() {
        // The seat can't be targeted or clicked.
        return false;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {}

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {}

    /**
     * Nothing is saved, which is why the chair field is null after a reload.
     */
    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {}
}

package io.github.branelia.lantea.entity.spirits;

import io.github.branelia.lantea.server.pxy887.Sight;
import io.github.branelia.lantea.server.pxy887.Spirits;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/** A spirit raven that watches one traveller: it comes to a perch, passes over, or circles above
 *  them, then flies off and is discarded once no one sees it. Invulnerable and never saved. */
public class RavenEntity extends Mob {

    /**
     * Starts true (see defineSynchedData), so a new raven is airborne until it perches.
     */
    private static final EntityDataAccessor<Boolean> FLYING =
            SynchedEntityData.defineId(RavenEntity.class, EntityDataSerializers.BOOLEAN);

    private enum Phase { COMING, PERCHED, PASSING, CIRCLING, LEAVING }
    /**
     * With no landFor, passOver or circle call, watched stays null. The first server tick then
     * finds no traveller outside LEAVING or PASSING and sends the raven away.
     */
    private Phase phase = Phase.COMING;

    private Vec3 target = Vec3.ZERO;
    private Vec3 heading = new Vec3(0, 1, 0);
    private int phaseTicks;
    private int stay;
    private int unseen;
    private boolean quiet;

    /**
     * Speeds are blocks per tick. UNSEEN_FOR is 1 second and LONGEST is 2 minutes, both in ticks.
     */
    private static final double COMING_SPEED = 0.55;
    private static final double LEAVING_SPEED = 0.7;
    private static final double TOO_CLOSE = 7.0;
    private static final int UNSEEN_FOR = 20;
    private static final int LONGEST = 2400;

    @Nullable private UUID watched;

    public RavenEntity(EntityType<? extends RavenEntity> type, Level level) {
        super(type, level);
        setNoGravity(true);
        setInvulnerable(true);
        // Keeps it from despawning by distance. shouldBeSaved still keeps it out of saved chunks.
        setPersistenceRequired();
    }

    public static AttributeSupplier.Builder attributes() {
        return Mob.createMobAttributes().add(Attributes.MAX_HEALTH, 8).add(Attributes.MOVEMENT_SPEED, 0.3);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(FLYING, true);
    }

    /** Whether the raven is airborne, synced to clients. */
    public boolean flying() {
        return entityData.get(FLYING);
    }

    /**
     * Fly to {@code perch} and sit there for 18 to 28 seconds, watching the traveller. Unless
     * {@code quiet}, it speaks on landing.
     */
    public void landFor(ServerPlayer traveller, Vec3 perch, boolean quiet) {
        this.quiet = quiet;
        watched = traveller.getUUID();
        target = perch;
        phase = Phase.COMING;
        phaseTicks = 0;
        // 20 × (18..28) gives 360 to 560 ticks.
        stay = 20 * (18 + random.nextInt(11));
    }

    /** Fly straight toward {@code past} and on, until out of sight. */
    public void passOver(ServerPlayer traveller, Vec3 past) {
        watched = traveller.getUUID();
        target = past;
        // The heading is fixed here from the current position. PASSING never reads target again.
        heading = past.subtract(position()).normalize();
        phase = Phase.PASSING;
        phaseTicks = 0;
    }

    /**
     * Circle above the traveller's eyes at {@code radius} and {@code height} for {@code stay} ticks,
     * climbing over blocks in the way (up to {@link #HIGHEST_CLIMB}); {@code clockwise} fixes the
     * direction. Always quiet.
     */
    public void circle(ServerPlayer traveller, double radius, double height, int stay, boolean clockwise) {
        watched = traveller.getUUID();
        quiet = true;
        ringRadius = radius;
        ringHeight = height;
        ringWay = clockwise ? 1 : -1;
        // Start from the raven's own bearing around the traveller, so it joins the ring at the
        // nearest point.
        ringAngle = Math.atan2(getZ() - traveller.getZ(), getX() - traveller.getX());
        this.stay = stay;
        phase = Phase.CIRCLING;
        phaseTicks = 0;
    }

    /**
     * Starts at 1 to match FLYING's initial true.
     */
    private float flight = 1, flightO = 1;

    /** The eased flight factor for rendering: 0 when perched, 1 in flight. */
    public float flight(float partialTick) {
        return Mth.lerp(partialTick, flightO, flight);
    }

    @Override
    public void tick() {
        // Only a perched raven collides; in flight it passes through blocks.
        this.noPhysics = phase != Phase.PERCHED;
        super.tick();
        // Clients only ease the render factor. All behaviour runs on the server.
        if (!(level() instanceof ServerLevel level)) {
            // Ease the flight factor so takeoff and landing read as motion.
            flightO = flight;
            // A step of 0.2 turns a full takeoff or landing into 5 ticks.
            flight = Mth.approach(flight, flying() ? 1 : 0, 0.2f);
            return;
        }

        phaseTicks++;
        ServerPlayer traveller = watched == null ? null : level.getServer().getPlayerList().getPlayer(watched);
        // A traveller in another dimension counts as gone.
        if (traveller != null && traveller.level() != level) traveller = null;

        switch (phase) {
            case COMING -> {
                come(traveller);
            }
            case PERCHED -> {
                sit(level, traveller);
            }
            case PASSING -> {
                pass(traveller);
            }
            case CIRCLING -> {
                ring(level, traveller);
            }
            case LEAVING -> {
                fly(heading, LEAVING_SPEED);
            }
        }

        // LEAVING and PASSING never check the traveller. The raven counts as seen only if
        // Sight.seen holds and some player is within 48 blocks. Past LONGEST, a single unseen tick
        // removes it.
        if (phase == Phase.LEAVING || phase == Phase.PASSING) {
            unseen = Sight.seen(level, this) && level.getNearestPlayer(this, 48) != null ? 0 : unseen + 1;
            if (unseen >= UNSEEN_FOR || (tickCount > LONGEST && unseen > 0)) discard();
        } else if (traveller == null) {
            leave(level, null); // the traveller is gone: lift off and go
        }
    }

    /**
     * Speed is distance × 0.2, clamped to 0.2..0.55. For example, 2 blocks out gives 0.4, and
     * anything beyond 2.75 blocks flies at full speed.
     */
    private void come(@Nullable ServerPlayer traveller) {
        Vec3 to = target.subtract(position());
        // Snap onto the perch once within one step, so it never overshoots.
        if (to.length() <= COMING_SPEED) {
            setPos(target);
            setDeltaMovement(Vec3.ZERO);
            entityData.set(FLYING, false);
            phase = Phase.PERCHED;
            phaseTicks = 0;
            if (traveller != null && !quiet) {
                traveller.displayClientMessage(Component.translatable("lantea.spirits.raven.1"), true);
            }
            return;
        }
        // Slow down on the approach so it lands rather than dives.
        double speed = Math.max(0.2, Math.min(COMING_SPEED, to.length() * 0.2));
        fly(to.normalize(), speed);
    }

    private void sit(ServerLevel level, @Nullable ServerPlayer traveller) {
        setDeltaMovement(Vec3.ZERO);
        if (traveller != null) {
            getLookControl().setLookAt(traveller, 30, 30);
            // Turn the whole body toward the traveller, rate-limited so it wheels round.
            double dx = traveller.getX() - getX(), dz = traveller.getZ() - getZ();
            // atan2 gives 0 along +X, while yaw 0 faces +Z; subtracting 90 converts between them.
            float facing = (float) (Mth.atan2(dz, dx) * Mth.RAD_TO_DEG) - 90;
            // At most 6 degrees a tick, so a half turn takes 30 ticks.
            setYBodyRot(Mth.approachDegrees(yBodyRot, facing, 6));
            setYRot(yBodyRot);

            // Halfway through the stay, a stare, at most once a day.
            if (phaseTicks == stay / 2 && !quiet && distanceTo(traveller) < 24
                    && Spirits.firstToday(traveller, "stare")) {
                traveller.displayClientMessage(Component.translatable("lantea.spirits.raven.3"), true);
            }
        }
        // Checked even on the first perched tick. A close traveller sends it off away from them.
        boolean close = traveller != null && distanceTo(traveller) < TOO_CLOSE;
        if (phaseTicks >= stay || close) leave(level, traveller);
    }

    private void pass(@Nullable ServerPlayer traveller) {
        fly(heading, LEAVING_SPEED);
    }

    private double ringRadius, ringHeight, ringClimb, ringAngle;
    private int ringWay = 1;
    private boolean ringed;
    private static final double CIRCLING_SPEED = 0.45;
    private static final double HIGHEST_CLIMB = 20.0;

    private void ring(ServerLevel level, @Nullable ServerPlayer traveller) {
        if (traveller == null || phaseTicks >= stay) {
            leave(level, traveller);
            return;
        }
        // Above the traveller's eyes, climbing while the ring runs through blocks.
        Vec3 center = traveller.getEyePosition().add(0, ringHeight + ringClimb, 0);
        Vec3 onRing = center.add(Math.cos(ringAngle) * ringRadius, 0, Math.sin(ringAngle) * ringRadius);
        // Rises 0.15 a tick while the ring point is inside a block, up to 20 (about 134 ticks).
        // The climb never comes back down.
        if (!level.getBlockState(BlockPos.containing(onRing)).isAir() && ringClimb < HIGHEST_CLIMB) ringClimb += 0.15;
        Vec3 to = onRing.subtract(position());
        // Latches: once within 2 blocks, it keeps circling even if pushed off the ring.
        if (!ringed && to.length() < 2) ringed = true;
        if (ringed) { // once on the ring, circle steadily
            // Advance the angle by the arc one step covers
            ringAngle += ringWay * CIRCLING_SPEED / ringRadius;
            // Aim a bit ahead on the ring
            double ahead = ringAngle + ringWay * 0.35;
            Vec3 next = center.add(Math.cos(ahead) * ringRadius, 0, Math.sin(ahead) * ringRadius);
            Vec3 way = next.subtract(position());
            // Normalising a near-zero vector gives zero, so keep the old heading instead.
            fly(way.lengthSqr() < 1.0E-4 ? heading : way.normalize(), CIRCLING_SPEED);
        } else { // not there yet: fly onto the ring first
            fly(to.lengthSqr() < 1.0E-4 ? heading : to.normalize(), COMING_SPEED);
        }
    }

    /** Lift off away from {@code from} (or any way without one), preferring a climbing direction with
     *  a clear view ahead, then fly that way with {@link #fly} until gone. */
    private void leave(ServerLevel level, @Nullable ServerPlayer from) {
        Vec3 away = from == null ? new Vec3(random.nextDouble() - 0.5, 0, random.nextDouble() - 0.5)
                : position().subtract(from.position()).multiply(1, 0, 1); // horizontal, away
        if (away.lengthSqr() < 1.0E-4) away = new Vec3(1, 0, 0); // standing on it: any way is away
        away = away.normalize();
        Vec3 chosen = null;
        // First 12 tries stay within ±72° of straight away, the next 12 within ±144°. The vertical
        // part is 0.45..0.85 before normalising.
        for (int i = 0; i < 24 && chosen == null; i++) { // a narrow cone first, then a wide one
            double turn = (random.nextDouble() - 0.5) * Math.PI * (i < 12 ? 0.8 : 1.6);
            Vec3 flat = away.yRot((float) turn);
            Vec3 way = new Vec3(flat.x, 0.45 + random.nextDouble() * 0.4, flat.z).normalize();
            if (Sight.open(level, this.position().add(0, 0.3, 0), this.position().add(way.scale(48.0)), this)) chosen = way;
        }
        // No clear way found: climb steeply.
        heading = chosen != null ? chosen : new Vec3(away.x * 0.3, 1, away.z * 0.3).normalize();
        phase = Phase.LEAVING;
        phaseTicks = 0;
        entityData.set(FLYING, true);
    }

    /** Move along {@code way} at {@code speed}, facing and pitching the way it flies. */
    private void fly(Vec3 way, double speed) {
        // Looks 6 blocks ahead. Storing the upward heading keeps LEAVING and PASSING rising too.
        if (level() instanceof ServerLevel level && !level.isPositionEntityTicking(BlockPos.containing(position().add(way.scale(6))))) {
            // Heading into chunks that aren't entity-ticking: rise instead of freezing there.
            way = new Vec3(0, 1, 0);
            heading = way;
        }
        setDeltaMovement(way.scale(speed));
        float yaw = (float) (Mth.atan2(way.z, way.x) * Mth.RAD_TO_DEG) - 90;
        setYRot(yaw);
        setYBodyRot(yaw);
        setYHeadRot(yaw);
        // Pitch is negative for up, and only half the true climb angle is shown.
        setXRot((float) (-Mth.atan2(way.y, Math.sqrt(way.x * way.x + way.z * way.z)) * Mth.RAD_TO_DEG) * 0.5f);
    }

    @Override
    public void travel(Vec3 input) {
        // Motion is set by hand each tick; no AI input or gravity.
        this.move(MoverType.SELF, getDeltaMovement());
    }

    @Override
    public boolean isInvulnerableTo(DamageSource source) {
        // Only damage tagged to bypass invulnerability can hurt it.
        return !source.is(DamageTypeTags.BYPASSES_INVULNERABILITY);
    }

    @Override
    protected InteractionResult mobInteract(Player player, InteractionHand hand) {
        return InteractionResult.PASS;
    }

    @Override
    public boolean isPushable() {
        return false;
    }

    @Override
    protected void doPush(Entity other) { }

    @Override
    public boolean causeFallDamage(float distance, float multiplier, DamageSource source) {
        return false;
    }

    @Override
    public boolean removeWhenFarAway(double distance) {
        return false;
    }

    @Override
    public boolean shouldBeSaved() {
        return false;
    }

    @Override
    public boolean canBeLeashed() {
        return false;
    }

    // silent raven
    @Override
    protected SoundEvent getAmbientSound() {
        return null;
    }
}

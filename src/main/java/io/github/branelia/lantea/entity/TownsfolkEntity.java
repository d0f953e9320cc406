package io.github.branelia.lantea.entity;

import io.github.branelia.lantea.core.people.Encounter;
import io.github.branelia.lantea.core.people.Gift;
import io.github.branelia.lantea.core.people.Part;
import io.github.branelia.lantea.core.people.Role;
import io.github.branelia.lantea.entity.people.FearGoal;
import io.github.branelia.lantea.entity.people.Folk;
import io.github.branelia.lantea.entity.people.GatherGiftGoal;
import io.github.branelia.lantea.entity.people.ListenGoal;
import io.github.branelia.lantea.entity.people.PlayGoal;
import io.github.branelia.lantea.entity.people.RaidFleeGoal;
import io.github.branelia.lantea.entity.people.RoundsGoal;
import io.github.branelia.lantea.entity.people.ShareGoal;
import io.github.branelia.lantea.entity.people.SleepGoal;
import io.github.branelia.lantea.entity.people.TalkGoal;
import io.github.branelia.lantea.server.people.Arrivals;
import io.github.branelia.lantea.server.people.Hearing;
import io.github.branelia.lantea.server.people.Town;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ItemParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.behavior.BehaviorUtils;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.MoveTowardsRestrictionGoal;
import net.minecraft.world.entity.ai.goal.PanicGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.pathfinder.PathType;
import net.minecraft.world.phys.Vec3;

/** A townsperson of some folk: a role and variant from the folk's synced role list, a home and range,
 *  the settlement's daily rhythm, greetings, gifts, treats and bows. */
public abstract class TownsfolkEntity extends PathfinderMob {

    public static final int TOWN_RANGE = 45;
    private static final int VERSION = 1;
    /**
     * Health regrows by 1 on every 100th tick once 200 ticks have passed since the last hurt.
     * lastHurt starts at -200, so a fresh folk can heal right away.
     */
    private static final int HEAL_AFTER = 200, HEAL_EVERY = 100;

    private static final EntityDataAccessor<Integer> ROLE = SynchedEntityData.defineId(TownsfolkEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> VARIANT = SynchedEntityData.defineId(TownsfolkEntity.class, EntityDataSerializers.INT);
    /** Bed head data value while asleep, -1 otherwise. */
    private static final EntityDataAccessor<Integer> LYING = SynchedEntityData.defineId(TownsfolkEntity.class, EntityDataSerializers.INT);
    /** What they last said, shown as a floating line. Empty when silent. */
    private static final EntityDataAccessor<String> SPEECH = SynchedEntityData.defineId(TownsfolkEntity.class, EntityDataSerializers.STRING);
    /** Bumps whenever they speak, so a held line counts from its latest word even when one repeats. */
    private static final EntityDataAccessor<Integer> SPEECH_COUNT = SynchedEntityData.defineId(TownsfolkEntity.class, EntityDataSerializers.INT);

    /** How close a newcomer must be for the folk to greet them, blocks. */
    private static final double GREET = 4;
    /** A pause between breaths of speech so lines don't stack. */
    private static final int SPEAK_EVERY = 30;
    /** How long a spoken line lingers in the air, ticks. */
    private static final int SPOKEN_FOR = 240;
    /** Roughly one in this many newcomers noticed earns a greeting. */
    private static final int GREETS_ONE_IN = 3;

    /** How close a player must be for the folk to remark on what they carry, blocks. */
    private static final double REMARK = 6;

    /** How long a gift is visibly held out, ticks. */
    private static final int HOLD = 60;

    /** How close a bowing player must be to be bowed back to, blocks, and how long the bow lasts, ticks. */
    private static final double BOW_SEEN = 4;
    private static final int BOW_TICKS = 14;

    /** How long after a gift the folk counts as gifted lately, ticks. */
    private static final int GIFTED_LATELY = 600;
    /** Answers a folk gives a player before going quiet toward them for a while. */
    private static final int ANSWERS = 2;
    /** Ticks of quiet once the answers have run out. */
    private static final int QUIET = 3000;
    /** How far off a giver may be and still be thanked, blocks. */
    private static final double THANKED_FROM = 16;
    /** How long a folk lingers attentive after speaking to you, ticks. */
    private static final int LISTEN = 120;

    /** How often being stuck is checked, ticks. */
    private static final int STUCK_CHECK = 100;
    /** How long a folk must be caught away before being sent back, ticks. */
    private static final int STUCK_FOR = 600;
    /** No player may be this near when a stuck folk is sent back, blocks. */
    private static final double UNSEEN = 24;
    /** How many faces a folk remembers before the oldest fade. */
    private static final int REMEMBERED = 64;

    /** The spot a folk keeps around. Serialized. */
    @Nullable private BlockPos home;
    /** How far from home they keep, blocks. */
    private int homeRange = TOWN_RANGE;
    /**
     * Not saved itself. Loading a Role tag sets it again through become.
     */
    private boolean chosen;

    /** What the folk's day has them doing right now: where to stand, what to look at, the part of the day
     *  and which way to face. */
    public record Errand(BlockPos stand, @Nullable Vec3 look, Part part, Direction facing) {}
    /** This folk's place in the settlement's days; {@code -1} for one that belongs to no settlement. Serialized. */
    private int place = -1;

    /** The tick they were last hurt. */
    private int lastHurt = -HEAL_AFTER;

    // — social ——————————————————————————————————————————————————————————————————————————
    /** Whom this folk is currently talking with; they stand and face each other until {@link #talkUntil}. */
    @Nullable private TownsfolkEntity talkingWith;
    private long talkUntil;
    /** Faces already met, so a stranger's greeting is said once. Bounded, oldest out. */
    private final Set<UUID> met = new LinkedHashSet<>();
    /** Faces already noticed nearby, so each newcomer is weighed for a greeting once. */
    private final Set<UUID> noticed = new HashSet<>();
    /** The player they're attending to. */
    @Nullable private Player listeningTo;
    private int listenUntil;
    /** How long this folk has been caught away, ticks, counted in {@link #STUCK_CHECK}s. */
    private int stuck;

    // — gifts: received, held, shared ——————————————————————————————————————————————————
    /** Whoever gave them something, most recent last. Serialized. Bounded, oldest out. */
    private final Set<UUID> friends = new LinkedHashSet<>();
    /** Until when a gift is visibly held out. */
    private int holdUntil;
    /** A food gift being eaten (eating sounds and item particles at the mouth) rather than merely shown off. */
    private boolean eating;
    /** A food gift kept to share with a companion rather than eaten. */
    private boolean sharing;
    /** When this folk last took a gift. */
    private int lastGift;

    // — bows ————————————————————————————————————————————————————————————————————————————
    /** Whether the player was bowing to us on the last look-around — to notice the bow when it begins rather
     *  than answer it every check. */
    private boolean sawBow;
    /** Until when to keep the returned bow going, ticks. */
    private int bowUntil;
    /** The earliest next bow of your own. */
    private int nextBow;
    /** Players bowed to, and the game day it was on. */
    private final Map<UUID, Long> bowed = new HashMap<>();

    // — treats ——————————————————————————————————————————————————————————————————————————
    /** Players handed a treat, and the game day it was handed on — once a day. */
    private final Map<UUID, Long> treated = new HashMap<>();

    // — asking: answered once or twice, then held off for a spell ——————————————————————
    /** How often each player has asked since the last quiet. */
    private final Map<UUID, Integer> askedBy = new HashMap<>();
    /** Until which tick the folk stays quiet toward each player. */
    private final Map<UUID, Integer> quietFor = new HashMap<>();

    /** Where this folk lost its way to, if anywhere; a stuck folk is sent there. */
    @Nullable private BlockPos lostWay;
    /** The tick of their last spoken line. */
    private int lastSpoke = -SPEAK_EVERY;
    /** The tick the latest word arrived, so a repeated line still reads as fresh. */
    private int speechSince;

    protected TownsfolkEntity(EntityType<? extends TownsfolkEntity> type, Level level) {
        super(type, level);
        setPersistenceRequired();
        getNavigation().setMaxVisitedNodesMultiplier(4); // afoot, they will take the long way around a wall rather than lose it
        setPathfindingMalus(PathType.WATER, -1f); // and they don't willingly step into water
        setDropChance(EquipmentSlot.MAINHAND, 0f); // never drop a held gift
    }

    public static AttributeSupplier.Builder attributes() {
        return PathfinderMob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, 20.0)
                .add(Attributes.MOVEMENT_SPEED, 0.5)
                .add(Attributes.FOLLOW_RANGE, 64.0);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        // Starts on the fallback's index. If the fallback is not in the list this is -1, and
        // role() still yields the fallback.
        builder.define(ROLE, folk().roles().indexOf(folk().fallback()));
        builder.define(VARIANT, 0);
        builder.define(LYING, -1);
        builder.define(SPEECH, "");
        builder.define(SPEECH_COUNT, 0);
    }

    /** The base behavior in priority order: stay afloat → panic or flee a raid → sleep or listen → fear, gather and share
     *  gifts, keep to the restriction → rounds → talk or play → stroll → gaze. */
    @Override
    protected void registerGoals() {
        // Lower numbers come first. Goals with equal priority compete for the same control flags.
        goalSelector.addGoal(0, new FloatGoal(this));
        goalSelector.addGoal(1, new PanicGoal(this, 0.9));
        goalSelector.addGoal(1, new RaidFleeGoal(this));
        goalSelector.addGoal(2, new SleepGoal(this));
        goalSelector.addGoal(2, new ListenGoal(this));
        goalSelector.addGoal(3, new FearGoal(this));
        goalSelector.addGoal(3, new GatherGiftGoal(this));
        goalSelector.addGoal(3, new ShareGoal(this));
        goalSelector.addGoal(3, new MoveTowardsRestrictionGoal(this, 0.5));
        goalSelector.addGoal(4, new RoundsGoal(this));
        goalSelector.addGoal(5, new TalkGoal(this));
        goalSelector.addGoal(5, new PlayGoal(this));
        goalSelector.addGoal(6, new WaterAvoidingRandomStrollGoal(this, 0.45));
        // Up close, within 5 blocks, they always look at the player. Farther out, up to 12 blocks,
        // the lower goal looks only now and then.
        goalSelector.addGoal(7, new LookAtPlayerGoal(this, Player.class, 5f, 1f));
        goalSelector.addGoal(8, new LookAtPlayerGoal(this, Player.class, 12f));
        goalSelector.addGoal(9, new RandomLookAroundGoal(this));
    }

    // — folk surface ———————————————————————————————————————————————————————————————————

    public abstract Folk folk();

    /** The role this citizen is, read from the synced index into the folk's roles; the folk's fallback when
     *  the index is out of range. */
    public Role role() {
        List<? extends Role> roles = folk().roles();
        int index = entityData.get(ROLE);
        // Covers a role index of -1, which indexOf gives for a role not in the list, as well as a
        // list that has shrunk.
        return index >= 0 && index < roles.size() ? roles.get(index) : folk().fallback();
    }

    /** Whether raids and beams must leave this one be; no one is, unless a folk says so. */
    public boolean untakeable() {
        return false;
    }

    /** Same folk, not self. */
    public boolean kin(TownsfolkEntity other) {
        return other != this && other.folk() == folk();
    }

    /** The role-scoped visual sub-skin, validated against that role's variant count. */
    public int variant() {
        return role().variant(entityData.get(VARIANT));
    }

    /** Fix this citizen's role, its visual sub-skin, and (if unnamed) its name.
     *  @param seed mixed into the name's choice. */
    public void become(Role role, int variant, long seed) {
        // Only the index is synced, so both sides must have the same role list in the same order.
        // The save stores the role id instead.
        entityData.set(ROLE, folk().roles().indexOf(role));
        entityData.set(VARIANT, role.variant(variant));
        if (!hasCustomName()) setCustomName(Component.literal(folk().name(role, seed)));
        chosen = true;
        refreshDimensions(); // a child role rides a smaller hitbox
    }

    /** Anchor this folk's home and the range they keep around it. */
    public void settle(BlockPos home, int range) {
        this.home = home.immutable();
        this.homeRange = range;
        restrictTo(this.home, range);
    }

    /** Belong to a place in the settlement's days. */
    public void belong(int place) {
        this.place = place;
    }

    /** The place this folk belongs to, or {@code -1} for none. */
    public int place() {
        return place;
    }

    /** Keeps to the range; one belonging to a settlement also keeps to town ground. */
    @Override
    public boolean isWithinRestriction(BlockPos pos) {
        if (!super.isWithinRestriction(pos)) return false;
        // On the client, or for folk in no settlement, only the home range applies. A missing town
        // also allows the position.
        if (place < 0 || !(level() instanceof ServerLevel level)) return true;
        return folk().town(level)
                .map(t -> t.onTownGround(pos))
                .orElse(true);
    }

    // — settlement: the day's parts ————————————————————————————————————————————————————

    /** The part of the day this folk is in, offset by their settlement day, or by their own UUID when they
     *  have none. */
    public Part part() {
        // Settled folk share their settlement day's offset. Unsettled ones take a fixed offset
        // from their UUID, so each keeps its own steady schedule.
        int offset = rounds()
                .map(Town.Day::offset)
                .orElseGet(() -> folk().rhythm().offset(getUUID().getMostSignificantBits()));
        return folk().rhythm().part(level().getDayTime(), offset);
    }

    /** Where the day sends this folk now, or {@code null} when it sends them nowhere. */
    @Nullable
    public Errand errand() {
        if (!(level() instanceof ServerLevel level)) return null;
        Optional<Town.Day> rounds = rounds();
        if (rounds.isEmpty()) return null;
        Town.Day ground = rounds.get();
        Part part = folk().rhythm().part(level.getDayTime(), ground.offset());
        return switch (part) {
            case NIGHT -> new Errand(ground.bed(), null, part, ground.bedHead());
            case SHADE -> new Errand(ground.shade(), null, part, Direction.NORTH);
            // A work post is optional. With none, or during the rhythm's break, WORK sends them
            // nowhere.
            case WORK -> ground.work() == null || folk().rhythm().onBreak(level.getGameTime(), ground.offset()) ? null : errand(ground.work(), part); // no work errand during a break
            case DUSK -> ground.dusk() == null ? null : errand(ground.dusk(), part);
            default -> null;
        };
    }

    private static Errand errand(Town.Post post, Part part) {
        return new Errand(post.stand(), post.look(), part, Direction.NORTH);
    }

    /** This folk's day in their settlement; empty for one that belongs to none. */
    private Optional<Town.Day> rounds() {
        if (!(level() instanceof ServerLevel level)) return Optional.empty();
        if (place < 0) return Optional.empty();
        return folk().town(level).flatMap(t -> t.day(place));
    }

    /** Whether this folk stands at the given spot. */
    public boolean arrivedAt(BlockPos stand) {
        return within(stand, 0.8);
    }

    /** {@link #arrivedAt} for an errand: tight for a bed at night, looser otherwise. */
    public boolean arrivedAt(Errand errand) {
        // The night target is a bed, so it needs the tight 0.8 reach. Other posts accept 1.5.
        return within(errand.stand(), errand.part() == Part.NIGHT ? 0.8 : 1.5);
    }

    private boolean within(BlockPos stand, double reach) {
        double dx = getX() - (stand.getX() + 0.5);
        double dz = getZ() - (stand.getZ() + 0.5);
        // Measured to the block's center horizontally against the squared reach, so 0.8 means
        // 0.64. The height must be within 1.5 of the block's floor.
        return dx * dx + dz * dz < reach * reach && Math.abs(getY() - stand.getY()) < 1.5;
    }

    /** Look at another entity. A target very close horizontally is looked at as if at least two blocks out,
     *  so the look doesn't thrash. */
    public void face(Entity other) {
        Vec3 eye = getEyePosition();
        Vec3 to = other.getEyePosition().subtract(eye);
        double flat = Math.sqrt(to.x * to.x + to.z * to.z);
        // Returning here when the target is almost straight above or below avoids dividing by a
        // near-zero distance.
        if (flat < 0.001) return;
        // Stretches only the horizontal part of the look to at least two blocks and leaves the
        // height alone. With a flat distance of 0.5 the factor is 2.0 / 0.5 = 4, so the look point
        // sits 2 blocks out at the same rise.
        double out = Math.max(flat, 2.0) / flat;
        getLookControl().setLookAt(eye.x + to.x * out, eye.y + to.y, eye.z + to.z * out, 30.0F, 30.0F);
    }

    /** The nearest non-spectating player within five blocks, or null. */
    @Nullable
    public Player playerNear() {
        Player near = level().getNearestPlayer(this, 5.0);
        return near == null || near.isSpectator() ? null : near;
    }

    /** Children walk a little faster. */
    public double walkingSpeed() {
        // The stroll goal itself moves at 0.45. This value is for goals that ask for a walking
        // speed.
        return role().child() ? 0.5 : 0.45;
    }

    // — bedtime ————————————————————————————————————————————————————————————————————————

    /** Lie down, head toward the given direction. */
    public void lieDown(Direction head) {
        entityData.set(LYING, head.get2DDataValue());
        setPose(Pose.SLEEPING);
    }

    /** Stand back up if lying down. */
    public void standUp() {
        if (lyingDown()) {
            entityData.set(LYING, -1);
            setPose(Pose.STANDING);
        }
    }

    public boolean lyingDown() {
        return entityData.get(LYING) >= 0;
    }

    /** The visual scale for the body and hitbox: children are smaller. */
    public float getScale() {
        return role().child() ? 0.72F : 1.0F;
    }

    @Override
    public @Nullable Direction getBedOrientation() {
        int lying = entityData.get(LYING);
        return lying >= 0 ? Direction.from2DDataValue(lying) : super.getBedOrientation();
    }

    /** Sleeping folk aren't shoved about. */
    @Override
    public boolean isPushable() {
        return !lyingDown() && super.isPushable();
    }

    // — talking with a neighbor ————————————————————————————————————————————————————————

    @Nullable
    public TownsfolkEntity talkingWith() {
        // Lapses by game time without clearing the field. talkUntil is on the world clock, while
        // listenUntil and the gift timers use this entity's tickCount.
        return talkingWith != null && level().getGameTime() < talkUntil ? talkingWith : null;
    }

    public void talkTo(TownsfolkEntity other, int ticks) {
        this.talkingWith = other;
        this.talkUntil = level().getGameTime() + ticks;
    }

    public void stopTalking() {
        // Clears the partner's link only if it still points back here, so a partner already
        // talking to someone else keeps that conversation.
        if (talkingWith != null && talkingWith.talkingWith == this) talkingWith.talkingWith = null;
        talkingWith = null;
    }

    @Override
    public SpawnGroupData finalizeSpawn(ServerLevelAccessor level, DifficultyInstance difficulty, MobSpawnType reason, @Nullable SpawnGroupData data) {
        SpawnGroupData result = super.finalizeSpawn(level, difficulty, reason, data);
        chooseIfUnchosen();
        return result;
    }

    @Override
    public void tick() {
        // All behavior state below is server-side. The client sees only the synced role, pose, bed
        // and speech.
        if (!level().isClientSide) {
            chooseIfUnchosen();

            // heal slowly once a while has passed since the last hurt.
            if (isAlive() && getHealth() < getMaxHealth() && tickCount - lastHurt > HEAL_AFTER && tickCount % HEAL_EVERY == 0) heal(1f);

            if (tickCount % 10 == 0 && !lyingDown() && present()) greetNewcomer();
            if (tickCount % 20 == 0 && !lyingDown() && present()) remarkOnWhatIsCarried();
            if (tickCount % 5 == 0 && !lyingDown() && present()) bowBackIfBowedTo();
            // the returned bow ends on its own clock.
            if (bowUntil > 0 && tickCount >= bowUntil) {
                bowUntil = 0;
                if (hasPose(Pose.CROUCHING)) setPose(Pose.STANDING);
            }
            if (holdUntil > 0) holdGift();
            if (tickCount % STUCK_CHECK == 0) comeHomeIfStuck();
            // the floating line clears once its lingering has elapsed.
            if (tickCount - lastSpoke > SPOKEN_FOR && !entityData.get(SPEECH).isEmpty()) entityData.set(SPEECH, "");
        }
        super.tick();
    }

    /** Being hurt stops any listening; a player who struck them is spoken to. */
    @Override
    public boolean hurt(DamageSource source, float amount) {
        boolean hurt = super.hurt(source, amount);
        if (hurt) {
            lastHurt = tickCount;
            listeningTo = null;
            // Only on the server, only if they survived, and only for player strikers.
            if (!level().isClientSide && isAlive() && source.getEntity() instanceof Player striker) {
                speakTo(striker, true, null);
            }
        }
        return hurt;
    }

    private void chooseIfUnchosen() {
        if (!chosen) {
            // seeded from the UUID, so the same folk always rolls the same role
            Random random = new Random(getUUID().getLeastSignificantBits() ^ getUUID().getMostSignificantBits());
            Role role = folk().anyone(random);
            become(role, random.nextInt(role.variants()), random.nextLong());
        }
        // Without a stored home, they settle where they stand, with a 45-block range.
        if (home == null) settle(blockPosition(), TOWN_RANGE);
    }

    /** Where this folk failed to find its way to, or null once it has. */
    public void lostWayTo(@Nullable BlockPos there) {
        this.lostWay = there;
    }

    /** A settled folk caught in water, out of its restriction or lost for long enough is moved back — to
     *  where it lost its way to, else to its day's shade — while no player is near to see it. */
    private void comeHomeIfStuck() {
        // Only settled folk (place >= 0) are ever counted as stuck.
        boolean caught = place >= 0 && (isInWater() || !isWithinRestriction() || lostWay != null);
        // Each check that finds them caught adds 100 ticks, and any check that does not resets the
        // count to 0. It takes six caught checks in a row to reach STUCK_FOR (600). While a player
        // is near, the count stays at or above 600, so the move happens at the first check with
        // nobody around.
        stuck = caught ? stuck + STUCK_CHECK : 0;
        if (stuck < STUCK_FOR) return;
        if (!(level() instanceof ServerLevel level)) return;
        // Sent back only with no living player within UNSEEN (24) blocks, so the move is never
        // watched.
        if (level.hasNearbyAlivePlayer(getX(), getY(), getZ(), UNSEEN)) return;
        Optional<Town.Day> day = rounds();
        if (day.isEmpty()) return;
        BlockPos there = lostWay != null ? lostWay : day.get().shade();
        // Stopping the path first keeps the old route from pulling them away from the arrival
        // point.
        getNavigation().stop();
        teleportTo(there.getX() + 0.5, there.getY(), there.getZ() + 0.5);
        lostWay = null;
        stuck = 0;
    }

    /** A folk returns a player's bow: when a nearby player starts crouching while looking at them, once a
     *  day per player. */
    private void bowBackIfBowedTo() {
        Player near = level().getNearestPlayer(this, BOW_SEEN);
        boolean bowing = near != null && !near.isSpectator() && near.isCrouching() && looksAtMe(near);
        // The bow is answered only on the check where crouching begins, because sawBow holds the
        // previous check's state. It also needs the cooldown to have passed and no bow to this
        // player earlier in the same day.
        if (bowing && !sawBow && tickCount >= nextBow && !bowedToday(near)) bow(near);
        sawBow = bowing;
    }

    /** Whether the player looks our way. */
    private boolean looksAtMe(Player player) {
        Vec3 toMe = getEyePosition().subtract(player.getEyePosition()).normalize();
        return player.getViewVector(1f).dot(toMe) > 0.9; // ~25° cone
    }

    /** Attend to a player for {@code ticks}: turn to them and keep listening. */
    protected void attendTo(Player player, int ticks) {
        listeningTo = player;
        listenUntil = Math.max(listenUntil, tickCount + ticks);
    }

    /** Greet a player as an asking is answered: a line for them, or a bow. */
    protected void greet(Player player) {
        speakTo(player, false, null);
    }

    /** Say the line {@code key} to a player. */
    protected void say(Player player, String key) {
        attendTo(player, 20);
        lastSpoke = tickCount;
        entityData.set(SPEECH, key);
        entityData.set(SPEECH_COUNT, entityData.get(SPEECH_COUNT) + 1);
    }

    /** Bow to a player: crouch for a beat, attend to them a moment, and note the day. */
    protected void bow(Player player) {
        listeningTo = player;
        // max keeps a longer listening spell that is already running from being cut short to 20
        // ticks.
        listenUntil = Math.max(listenUntil, tickCount + 20);
        setPose(Pose.CROUCHING);
        bowUntil = tickCount + BOW_TICKS;
        // A bow occupies 14 ticks, and no new bow comes until 40 ticks after it began, which is 26
        // ticks after it ends.
        nextBow = tickCount + BOW_TICKS + 26;
        bowed.put(player.getUUID(), day());
    }

    /** Whether this player was bowed to today. */
    private boolean bowedToday(Player player) {
        Long day = bowed.get(player.getUUID());
        return day != null && day == day();
    }

    private long day() {
        // floorDiv rounds toward negative infinity, so day times below zero still fall into whole,
        // distinct days. This index keys the once-a-day bow and treat.
        return Math.floorDiv(level().getDayTime(), (long) folk().rhythm().length());
    }

    /** Hold the gift in view until {@link #holdUntil}, then put it away — and for food being eaten, an eat
     *  sound and item particles at the mouth every few ticks. */
    private void holdGift() {
        ItemStack held = getMainHandItem();
        // Runs on the server only, every sixth tick, and only while something is actually in hand.
        if (eating && tickCount % 6 == 0 && !held.isEmpty() && level() instanceof ServerLevel level) {
            playSound(SoundEvents.GENERIC_EAT, 0.5f, 0.9f + random.nextFloat() * 0.2f);
            Vec3 mouth = getEyePosition().add(getLookAngle().scale(0.3)).subtract(0, 0.15, 0);
            level.sendParticles(new ItemParticleOption(ParticleTypes.ITEM, held),
                    mouth.x, mouth.y, mouth.z, 4, 0.05, 0.05, 0.05, 0.05);
        }
        // Food kept for sharing stays in hand after HOLD runs out. Only putAway, or takeShare on
        // the receiver, ends it.
        if (tickCount >= holdUntil && !sharing) putAway();
    }

    public void putAway() {
        setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        holdUntil = 0;
        eating = false;
        sharing = false;
    }

    /** Food kept to share, once it has been held out its time. */
    public boolean sharing() {
        // Reads true only after the 60-tick showing is over, so a share never starts while the
        // gift is still being displayed.
        return sharing && tickCount >= holdUntil;
    }

    /** Receive food shared by another folk and eat it, facing them. */
    public void takeShare(ItemStack food, TownsfolkEntity from) {
        setItemInHand(InteractionHand.MAIN_HAND, food);
        holdUntil = tickCount + HOLD;
        eating = true;
        sharing = false;
        face(from);
    }

    /** Whether a gift was taken lately. */
    public boolean giftedLately() {
        // Counts only within 600 ticks of the last gift. A lastGift of 0 means never gifted.
        return lastGift > 0 && tickCount - lastGift < GIFTED_LATELY;
    }

    /** Hook for a folk that should only greet, remark, bow and answer under some condition; always by default. */
    protected boolean present() {
        return true;
    }

    /** Right-click: offer the held item as a gift if the folk takes it, else ask them. */
    @Override
    protected InteractionResult mobInteract(Player player, InteractionHand hand) {
        // Only the main hand acts, so one click is never handled twice.
        if (hand != InteractionHand.MAIN_HAND || !present()) return InteractionResult.PASS;
        // Only the server decides, and only once SPEAK_EVERY ticks have passed since the last
        // line. The client still reports success so the click is consumed.
        if (!level().isClientSide && tickCount - lastSpoke >= SPEAK_EVERY) {
            // lying down or already holding a gift, they take nothing and just answer
            Gift offer = lyingDown() || holdingGift() ? null : folk().gift(player.getMainHandItem());
            if (offer == null) answer(player); else receive(player, player.getMainHandItem(), offer);
        }
        // sidedSuccess gives SUCCESS on the client, which swings the arm, and CONSUME on the
        // server.
        return InteractionResult.sidedSuccess(level().isClientSide);
    }

    // — asking ——————————————————————————————————————————————————————————————————————————

    /** Answer a player's asking, with a treat once a day; after {@link #ANSWERS} answers go quiet toward
     *  them for a spell. */
    private void answer(Player player) {
        Integer asked = askedBy.get(player.getUUID());
        Integer quiet = quietFor.get(player.getUUID());
        // During the quiet spell they attend to the player for a moment but say nothing and hand
        // over no treat.
        if (quiet != null && tickCount < quiet) {
            listeningTo = player;
            listenUntil = Math.max(listenUntil, tickCount + 20);
            return;
        }
        // An expired quiet entry means the answers start over from zero. Otherwise the count
        // carries on from earlier asks.
        int times = quiet != null ? 0 : asked == null ? 0 : asked;
        quietFor.remove(player.getUUID());
        speakTo(player, false, null);
        treat(player);
        times++;
        askedBy.put(player.getUUID(), times);
        // With ANSWERS at 2, the second answer starts QUIET, which is 3000 ticks. Until then,
        // asking only earns a 20-tick glance and no line.
        if (times >= ANSWERS) {
            askedBy.remove(player.getUUID());
            quietFor.put(player.getUUID(), tickCount + QUIET);
        }
    }

    /** Take one of the offered item from the player's hand, unless it is spoiled. */
    private void receive(Player player, ItemStack offered, Gift gift) {
        if (gift == Gift.SPOILED) {
            speakTo(player, false, gift); // declined, with its own line
            return;
        }
        ItemStack taken = offered.copyWithCount(1);
        // The single taken item is copied before the hand is replaced. A stack of 1 leaves the
        // hand with a count-0 copy, which counts as empty.
        player.setItemInHand(InteractionHand.MAIN_HAND, offered.copyWithCount(offered.getCount() - 1));
        pickUpGift(taken, gift, player, true);
    }

    /** Take a gift into the hand and answer it: holding it out, remembering the giver, and a line and bow
     *  when the gift was handed over or the giver is near enough. Shared by direct receipt and the
     *  {@link GatherGiftGoal}. */
    public void pickUpGift(ItemStack gift, @Nullable Gift kind, @Nullable Player giver, boolean handed) {
        // nextInt(4) != 0 is true three times in four, so an adult keeps about 75% of food gifts
        // to share. Children always eat theirs.
        if (kind == Gift.FOOD && !role().child() && random.nextInt(4) != 0) kind = Gift.FOOD_KEPT; // adults mostly keep food to share
        setItemInHand(InteractionHand.MAIN_HAND, gift);
        holdUntil = tickCount + HOLD;
        eating = kind == Gift.FOOD;
        sharing = kind == Gift.FOOD_KEPT;
        lastGift = tickCount;
        if (giver == null) return;
        // Same move-to-end as for met, so the oldest giver is the one dropped once there are more
        // than 64.
        friends.remove(giver.getUUID());
        friends.add(giver.getUUID()); // most recent giver to the end, so the oldest falls out when it fills
        if (friends.size() > REMEMBERED) friends.remove(friends.iterator().next());
        // A gift found lying about (handed false) is thanked only if the giver is within 16
        // blocks. A gift handed over directly is always thanked.
        if (handed || distanceTo(giver) < THANKED_FROM) {
            speakTo(giver, false, kind);
            bow(giver);
        }
    }

    // — the day's treat ————————————————————————————————————————————————————————————————

    /** Hand the player a treat once a day, if the folk has one for this role. */
    private void treat(Player player) {
        Long day = treated.get(player.getUUID());
        // A day already stamped for this player means no second treat until day() moves on.
        if (day != null && day.longValue() == day()) return;
        // A fresh Random seeded from the entity's own random keeps the treat choice apart from the
        // entity's ongoing rolls.
        ItemStack treat = folk().treat(role(), new Random(random.nextLong()));
        if (treat.isEmpty()) return; // nothing to give: the day isn't stamped
        // The day is stamped before the item is thrown, so a second ask the same day finds it set.
        treated.put(player.getUUID(), day());
        handOver(player, treat);
    }

    protected void handOver(Player player, ItemStack treat) {
        BehaviorUtils.throwItem(this, treat, player.position().add(0, 1, 0));
        bow(player);
    }

    /** Whether a gift is in hand right now. */
    public boolean holdingGift() {
        return holdUntil > 0 || sharing;
    }

    /** Notice a player not yet met drawing near, and now and then greet them. */
    private void greetNewcomer() {
        Player near = level().getNearestPlayer(this, GREET);
        // noticed.add runs before the met check, so every nearby face, met or not, is weighed at
        // most once. A face already noticed never gets another greeting roll.
        if (near == null || near.isSpectator() || !noticed.add(near.getUUID()) || met.contains(near.getUUID())) return;
        // About one newcomer in GREETS_ONE_IN (3) is greeted, and only in sight and when Hearing
        // allows it at this game time.
        if (random.nextInt(GREETS_ONE_IN) == 0 && hasLineOfSight(near)
                && Hearing.mayGreet(near.getUUID(), level().getGameTime())) {
            speakTo(near, false, null);
        }
    }

    private void speakTo(Player player, boolean struck, @Nullable Gift given) {
        Encounter encounter = new Encounter(
                role(),
                part(),
                !met.contains(player.getUUID()),                          // a face not yet met
                Arrivals.cameLately(player, folk()),
                level().canSeeSky(blockPosition().above()),            // outdoors
                lyingDown(),
                struck,
                given,                                                 // the gift, if any
                friends.contains(player.getUUID())                     // a past giver
        );
        String line = folk().line(player, encounter, new Random(random.nextLong()),
                Hearing.heard(player.getUUID()));
        if (line.isEmpty()) {
            // no line: a bow instead
            if (!struck && !lyingDown() && tickCount >= nextBow) bow(player);
        } else {
            Hearing.hears(player.getUUID(), line);
            entityData.set(SPEECH, line);
            // Raising the counter is what resets the age of the line, on both sides through
            // onSyncedDataUpdated. An identical line spoken twice still reads as new.
            entityData.set(SPEECH_COUNT, entityData.get(SPEECH_COUNT) + 1); // a fresh word, even an echo
        }
        // Set even when no line was produced. Any encounter therefore blocks another right-click
        // answer for SPEAK_EVERY (30) ticks.
        lastSpoke = tickCount;
        // Count this encounter whether or not a line was shown. Bounded, oldest out.
        met.remove(player.getUUID());
        met.add(player.getUUID());
        // This keeps at most REMEMBERED (64) faces. The first element in iteration order is the
        // oldest.
        if (met.size() > REMEMBERED) met.remove(met.iterator().next());
        // Being struck, or asked while lying down, gives a line but no attentive spell afterward.
        if (!struck && !lyingDown()) { // attentive for a while
            listeningTo = player;
            listenUntil = tickCount + LISTEN;
        }
    }

    public boolean removeWhenFarAway(double distanceToClosestPlayer) {
        return false; // a folk never despawns
    }

    @Override
    public boolean canBeLeashed() {
        return false;
    }

    @Override
    protected int getBaseExperienceReward() {
        return 0;
    }

    /** Now and then remark on a nearby player the folk finds remarkable. */
    private void remarkOnWhatIsCarried() {
        Player near = level().getNearestPlayer(this, REMARK);
        if (near == null || near.isSpectator() || !folk().remarkable(near)) return;
        // About one in three checks that find a remarkable player lead to a remark, with the same
        // sight and Hearing limits as greetings.
        if (random.nextInt(3) == 0 && hasLineOfSight(near)
                && Hearing.mayRemark(near.getUUID(), level().getGameTime())) {
            speakTo(near, false, null);
        }
    }

    /** The player they are listening to, or null once that has lapsed, the player died or moved off. */
    @Nullable
    public Player listeningTo() {
        // Attention lapses after listenUntil, on death, or beyond 8 blocks. The field is cleared
        // here, so callers see null from then on.
        if (listeningTo == null || tickCount > listenUntil || !listeningTo.isAlive()
                || distanceTo(listeningTo) > 8f) {
            listeningTo = null;
        }
        return listeningTo;
    }

    public String speech() {
        return entityData.get(SPEECH);
    }

    public int speechAge() {
        return tickCount - speechSince;
    }

    // — persistence ———————————————————————————————————————————————————————————————————

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putInt("AbydonianVersion", VERSION);
        // The role and variant are written only once chosen. A save without Role rolls the seeded
        // choice again on the next tick.
        if (chosen) {
            tag.putString("Role", role().id());
            tag.putInt("Variant", variant());
        }
        if (home != null) {
            CompoundTag post = new CompoundTag();
            post.putInt("X", home.getX());
            post.putInt("Y", home.getY());
            post.putInt("Z", home.getZ());
            tag.put("Home", post);
            tag.putInt("HomeRange", homeRange);
        }
        if (place >= 0) tag.putInt("Place", place);
        ListTag metList = new ListTag();
        met.forEach(id -> metList.add(NbtUtils.createUUID(id)));
        tag.put("Met", metList);
        ListTag keptKin = new ListTag();
        friends.forEach(id -> keptKin.add(NbtUtils.createUUID(id)));
        tag.put("Friends", keptKin);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        // become also marks the folk as chosen. A missing variant is drawn at random within the
        // role's count.
        if (tag.contains("Role")) {
            Role role = folk().byId(tag.getString("Role"));
            int variant = tag.contains("Variant") ? tag.getInt("Variant") : random.nextInt(role.variants());
            become(role, variant, random.nextLong());
        }
        if (tag.contains("Home")) {
            CompoundTag home = tag.getCompound("Home");
            settle(new BlockPos(home.getInt("X"), home.getInt("Y"), home.getInt("Z")),
                    tag.contains("HomeRange") ? tag.getInt("HomeRange") : TOWN_RANGE);
        }
        // No Place tag means no settlement, so the -1 is set explicitly instead of keeping any
        // earlier value.
        place = tag.contains("Place") ? tag.getInt("Place") : -1;
        met.clear();
        // createUUID writes int-array tags, so only entries of that type are read back. Any other
        // type is skipped.
        for (Tag id : tag.getList("Met", Tag.TAG_INT_ARRAY)) met.add(NbtUtils.loadUUID(id));
        friends.clear();
        for (Tag id : tag.getList("Friends", Tag.TAG_INT_ARRAY)) friends.add(NbtUtils.loadUUID(id));
        // A held gift isn't carried across a reload.
        setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
    }

    // — synched-data watchers ————————————————————————————————————————————————————————

    @Override
    public void onSyncedDataUpdated(EntityDataAccessor<?> key) {
        super.onSyncedDataUpdated(key);
        // The role decides the child scale, so the client refreshes the hitbox when the index
        // arrives.
        if (ROLE.equals(key)) refreshDimensions();
        else if (SPEECH_COUNT.equals(key)) speechSince = tickCount;
    }
}

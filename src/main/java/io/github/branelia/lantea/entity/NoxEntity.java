package io.github.branelia.lantea.entity;

import io.github.branelia.lantea.core.nox.Veil;
import io.github.branelia.lantea.entity.nox.Noxes;
import io.github.branelia.lantea.server.nox.NoxCamp;
import io.github.branelia.lantea.server.nox.NoxGuides;
import io.github.branelia.lantea.server.people.Town;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.pathfinder.PathType;
import net.minecraft.world.phys.Vec3;

/**
 * A Nox of the forest camp: can vanish beyond the Veil and walk back out when the area is quiet. The
 * veil state is synced to the client, but she stays real and pathfinding the whole time, so she can
 * come back to wherever she is.
 */
public class NoxEntity extends TownsfolkEntity {

    /**
     * Stores the ordinal of Veil.State, as does the save at "Veil", so reordering that enum
     * changes what clients and old saves read.
     */
    private static final EntityDataAccessor<Integer> VEIL = SynchedEntityData.defineId(NoxEntity.class, EntityDataSerializers.INT);
    /**
     * Game time when the current state began; both sides derive transition progress from it.
     */
    private static final EntityDataAccessor<Long> VEIL_SINCE = SynchedEntityData.defineId(NoxEntity.class, EntityDataSerializers.LONG);

    /** Server tick rate of the state machine below. */
    private static final int LOOK_EVERY = 5;

    /**
     * Compared as a square: a player within 12 blocks (144 squared) holding a weapon is a threat.
     */
    private static final double WEAPON_NEAR = 12.0;
    /**
     * Also squared: a sprint only counts as a rush inside 6 blocks (36 squared).
     */
    private static final double RUSH_NEAR = 6.0;
    /** Range in which a player counts as a nearby traveller. */
    private static final double TRAVELLER_NEAR = 24.0;
    /** How long she stays under the Veil after a threat, in ticks. */
    private static final int QUIET_AFTER_THREAT = 30 * 20;
    /** The same while she is leading a traveller. */
    private static final int LEADER_QUIET_AFTER_THREAT = 10 * 20;
    /** Chance, one in this per look, that she vanishes on a whim. */
    private static final int WHIM_ONE_IN = 16 * 60;
    /** Shortest absence for a whim, in ticks (10s). */
    private static final int WHIM_LEAST = 10 * 20;
    /** Longest absence for a whim, in ticks (40s). */
    private static final int WHIM_MOST = 40 * 20;

    /** How far from a traveller she comes back. */
    private static final double BACK_NEAREST = 3.0;
    /**
     * Returns beside a traveller land 3 to 6 blocks from them.
     */
    private static final double BACK_FARTHEST = 6.0;
    /** How far off she steps when not brought back to a specific spot. */
    private static final double STEP_NEAREST = 6.0;
    /**
     * Capped by the distance left to the destination, so a step never overshoots it.
     */
    private static final double STEP_FARTHEST = 11.0;

    /** How long conjuring a treat takes, in ticks; it appears in her hand halfway. */
    private static final int CONJURE = 24;

    /** How near the traveller must be to be handed a conjured treat. */
    private static final double HANDED_WITHIN = 16.0;

    /** Ticks spent quiet under the Veil so far. */
    private int quiet;
    /** Quiet ticks this disappearance needs. Negative until the first server tick. */
    private int quietNeeded = -1;
    /** A player laid a hand on her since the last look. Acted on and cleared. */
    private boolean struck;

    /** The traveller she guides, while she does. {@code null} when not guiding. */
    @Nullable private UUID guiding;
    /**
     * Non-null exactly while she leads; leading() tests this, not the traveller's UUID.
     */
    @Nullable private BlockPos guidingTo;
    /** The player she comes back beside next, if any. */
    @Nullable private UUID besideNext;
    /** Set when she steps off for a moment rather than fleeing. */
    private boolean stepping;
    /** Where she reappears after stepping off, if given. */
    @Nullable private BlockPos stepSpot;
    /** The player she is attending, if any. */
    @Nullable private UUID attending;
    /** The treat she is conjuring, or {@code null}. */
    @Nullable private ItemStack conjured;
    /** Who it is for. {@code null} means nobody, and she just lets it fall. */
    @Nullable private UUID conjuredFor;
    /** Tick at which the treat is handed over. */
    private int conjuredAt;
    /** Where they are sleeping, so she can keep turning to them. */
    @Nullable private Vec3 attendingLying;
    /** When they rise, and when she stops attending. */
    private long attendingRises;
    /**
     * Both are game times; attending ends when the player is gone or this time passes.
     */
    private long attendingUntil;

    public NoxEntity(EntityType<? extends NoxEntity> type, Level level) {
        super(type, level);
        // Damaging and dangerous blocks cost her nothing to path through.
        setPathfindingMalus(PathType.DAMAGE_OTHER, 0f);
        setPathfindingMalus(PathType.DANGER_OTHER, 0f);
    }

    /** Walks with forest-aware navigation. */
    @Override
    protected net.minecraft.world.entity.ai.navigation.PathNavigation createNavigation(Level level) {
        return new io.github.branelia.lantea.entity.nox.ForestPaths(this, level);
    }

    @Override
    protected void registerGoals() {
        super.registerGoals();
        goalSelector.addGoal(0, new io.github.branelia.lantea.entity.nox.AttendGoal(this));
        goalSelector.addGoal(1, new io.github.branelia.lantea.entity.nox.GuideGoal(this));
    }

    @Override
    public Noxes folk() {
        return Noxes.FOLK;
    }

    @Override
    public io.github.branelia.lantea.core.nox.NoxRole role() {
        return (io.github.branelia.lantea.core.nox.NoxRole) super.role();
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        // A fresh Nox starts hidden and first appears once her quiet time has passed.
        builder.define(VEIL, Veil.State.GONE.ordinal());
        builder.define(VEIL_SINCE, 0L);
    }

    // Only damage that bypasses invulnerability hurts her; a hit from a player just counts as a threat.

    @Override
    public boolean hurt(DamageSource source, float amount) {
        // Only such damage reaches her health; everything else is refused by returning false.
        if (source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) {
            return super.hurt(source, amount);
        }
        // Only a player's hit marks her struck; other attackers are simply ignored.
        if (source.getEntity() instanceof Player) {
            struck = true;
        }
        return false;
    }

    @Override
    public boolean fireImmune() {
        return true;
    }

    @Override
    public void makeStuckInBlock(BlockState state, net.minecraft.world.phys.Vec3 slowing) {
        // Berry bushes neither slow nor trap her; other blocks behave as usual.
        if (!state.is(net.minecraft.world.level.block.Blocks.SWEET_BERRY_BUSH)) {
            super.makeStuckInBlock(state, slowing);
        }
    }

    // ---- veil ----------------------------------------------------------------------------------------

    /** Her current veil state; synced to the client. */
    public Veil.State veil() {
        return Veil.State.of(entityData.get(VEIL));
    }

    /** Progress of the current veil transition. */
    public double veilProgress(float partialTick) {
        // The partial tick smooths the fade on the client; the server passes 0.
        return Veil.progress(level().getGameTime() - entityData.get(VEIL_SINCE) + partialTick);
    }

    /** Solid only when she is fully shown. */
    @Override
    protected boolean present() {
        // GOING, COMING and GONE all count as absent, so she cannot be clicked, pushed or bumped
        // into.
        return veil() == Veil.State.SHOWN;
    }

    @Override
    public boolean isPickable() {
        return present() && super.isPickable();
    }

    @Override
    public boolean isPushable() {
        return present() && super.isPushable();
    }

    @Override
    public boolean canBeCollidedWith() {
        return present() && super.canBeCollidedWith();
    }

    private void become(Veil.State state) {
        entityData.set(VEIL, state.ordinal());
        // Stamps the time on every change, so progress restarts at zero for the new state.
        entityData.set(VEIL_SINCE, level().getGameTime());
        // COMING is invisible too; only the client's motes show her fading in.
        setInvisible(state != Veil.State.SHOWN);
    }

    @Override
    public void tick() {
        super.tick();
        // The client only draws motes; all veil decisions are the server's.
        if (level().isClientSide) {
            motes();
            return;
        }

        // First server tick: set the quiet time for her role and sync visibility.
        if (quietNeeded < 0) {
            // Worked numbers: a Nafrayu needs 200 ticks; other roles need 400 plus 120 per role
            // ordinal, so ordinal 2 needs 640.
            quietNeeded = role() == io.github.branelia.lantea.core.nox.NoxRole.NAFRAYU ? 10 * 20 : 20 * 20 + role().ordinal() * 6 * 20;
            // The invisible flag is rederived from the synced state, since become() has not run
            // yet.
            setInvisible(veil() != Veil.State.SHOWN);
        }

        Veil.State state = veil();
        // Finishing a fade is checked every tick, before the attending and look-rate early
        // returns.
        boolean done = veilProgress(0f) >= 1.0;
        if (state == Veil.State.GOING && done) {
            become(Veil.State.GONE);
        } else if (state == Veil.State.COMING && done) {
            become(Veil.State.SHOWN);
        }

        // Advance or finish a treat being conjured.
        if (conjured != null) {
            conjuring();
        }

        // Every two seconds, tend to her town's surroundings unless she is leading.
        if (!leading() && tickCount % 40 == 0 && level() instanceof ServerLevel s) {
            io.github.branelia.lantea.entity.nox.Tending.around(this, s, folk().town(s));
        }

        // A Lya mends the camp's ritual place every three seconds unless she is leading.
        if (role() == io.github.branelia.lantea.core.nox.NoxRole.LYA
                && !leading() && tickCount % 60 == 0 && level() instanceof ServerLevel s) {
            NoxCamp.of(s).ifPresent(camp -> io.github.branelia.lantea.server.nox.RitualPlace.mend(s, camp));
        }

        // While attending a player she stays put until the time is up or the player is gone.
        if (attending != null) {
            // An offline player or a passed end time ends the attendance at once.
            if (attending() == null || level().getGameTime() >= attendingUntil) {
                attending = null;
                attendingLying = null;
            } else {
                // After their rise time she stops turning to where they lay but still stays.
                if (level().getGameTime() >= attendingRises) {
                    attendingLying = null;
                }
                // Hits while attending are forgotten, and the return skips the state machine, so
                // she cannot vanish then.
                struck = false;
                return;
            }
        }

        // The state machine runs every 5th tick; struck stays set until this look consumes it.
        if (tickCount % LOOK_EVERY != 0) {
            return;
        }

        boolean threat = threatened();
        state = veil();
        // A whim is one chance in 960 per look, about once in four minutes at four looks a second,
        // for 200 to 799 ticks.
        if (state == Veil.State.SHOWN) {
            if (threat) {
                // Vanish; while leading, come back beside the traveller.
                go(leading() ? LEADER_QUIET_AFTER_THREAT : QUIET_AFTER_THREAT);
                // Set after go(), which leaves besideNext alone; when not leading this drops any
                // pending return beside a player.
                besideNext = leading() ? guiding : null;
            } else if (!leading() && !lyingDown() && listeningTo() == null && travellerNear() != null && random.nextInt(WHIM_ONE_IN) == 0) {
                // Now and then vanish on a whim while someone is near.
                go(WHIM_LEAST + random.nextInt(WHIM_MOST - WHIM_LEAST));
            }
        } else if (state == Veil.State.GONE) {
            if (threat) {
                // A threat resets the quiet count and extends the wait.
                quiet = 0;
                // Max keeps a longer pending wait from being cut short, though the count still
                // restarts.
                quietNeeded = Math.max(quietNeeded, leading() ? LEADER_QUIET_AFTER_THREAT : QUIET_AFTER_THREAT);
            } else {
                // Quiet grows in steps of 5 because only every 5th tick gets here.
                quiet += LOOK_EVERY;
            }
            // A held-back Nafrayu stays gone however long she has been quiet.
            if (quiet >= quietNeeded && !heldBack()) {
                comeBack();
            }
        }
        struck = false;
    }

    // ---- leading -------------------------------------------------------------------------------------

    /** Takes {@code traveller} toward {@code camp}; the guide goal keeps her on the way. */
    public void lead(Player traveller, BlockPos camp) {
        guiding = traveller.getUUID();
        guidingTo = camp.immutable();
        settle(camp, 32 * 32);
        // Water costs her little, so she does not walk around every pond.
        setPathfindingMalus(PathType.WATER, 1.0F);
        setPathfindingMalus(PathType.WATER_BORDER, 0f);
        quiet = 0;
        // 20 ticks is four quiet looks, so a vanished guide is back within about a second.
        quietNeeded = 20;
        setInvisible(true);
    }

    /** The traveller she is guiding, or {@code null} if none or offline. */
    @Nullable
    public Player guiding() {
        // Null also when the player is not in this level.
        return guiding == null ? null : level().getPlayerByUUID(guiding);
    }

    @Nullable
    public BlockPos guidingTo() {
        return guidingTo;
    }

    /** Whether she is leading a traveller to a camp. */
    public boolean leading() {
        return guidingTo != null;
    }

    /** Vanishes briefly and comes back beside {@code traveller}. */
    public void turnUpBeside(Player traveller) {
        besideNext = traveller.getUUID();
        // 10 ticks is two quiet looks before she reappears beside them.
        go(10);
    }

    /** Steps off for a moment and comes back somewhere on the way. */
    public void stepPast() {
        stepTo(null);
    }

    /**
     * Steps off for a moment and, while leading, comes back at {@code spot} if she can stand there,
     * otherwise somewhere on the way to where she is leading.
     */
    public void stepTo(@Nullable BlockPos spot) {
        // Clearing besideNext sends comeBack() down the stepping branch rather than beside a
        // player.
        besideNext = null;
        stepping = true;
        stepSpot = spot == null ? null : spot.immutable();
        // 5 ticks is a single quiet look.
        go(5);
    }

    /** Conjures the treat in her hand before giving it, when on the server and not already conjuring. */
    @Override
    protected void handOver(Player player, ItemStack treat) {
        // A treat given while another is being conjured, or on the client, is handed over
        // directly.
        if (conjured != null || !(level() instanceof ServerLevel)) {
            super.handOver(player, treat);
            return;
        }
        conjured = treat;
        conjuredFor = player.getUUID();
        // Worked numbers: handed at tickCount + 24, shown in her hand at age 12.
        conjuredAt = tickCount + CONJURE;
        getNavigation().stop();
        face(player);
    }

    /**
     * Motes gather at her hand, the treat appears there halfway, and at the end it is handed over or
     * dropped.
     */
    private void conjuring() {
        ServerLevel level = (ServerLevel) level();
        // Age counts up from 0 as the remaining ticks count down from 24.
        int age = CONJURE - (conjuredAt - tickCount);
        Vec3 hand = hand();
        // Motes on even ticks during the first half only.
        if (age < CONJURE / 2 && age % 2 == 0) {
            level.sendParticles(io.github.branelia.lantea.registry.LanteaParticles.MOTE.get(), hand.x, hand.y, hand.z, 4, 0.22, 0.22, 0.22, 0);
        } else if (age == CONJURE / 2) {
            // The hand shows a copy, so the stack given away is not the one she holds.
            setItemInHand(net.minecraft.world.InteractionHand.MAIN_HAND, conjured.copy());
            level.sendParticles(io.github.branelia.lantea.registry.LanteaParticles.MOTE.get(), hand.x, hand.y, hand.z, 10, 0.12, 0.12, 0.12, 0);
        }

        // If she starts vanishing, the treat is given at once.
        if (veil() != Veil.State.SHOWN || tickCount >= conjuredAt) {
            setItemInHand(net.minecraft.world.InteractionHand.MAIN_HAND, ItemStack.EMPTY);
            Player handed = conjuredFor == null ? null : level.getPlayerByUUID(conjuredFor);
            ItemStack out = conjured;
            conjured = null;
            conjuredFor = null;
            // Squared distance, 256, for 16 blocks; farther or offline players get the treat
            // dropped where she stands.
            if (handed != null && handed.distanceToSqr(this) < HANDED_WITHIN * HANDED_WITHIN) {
                super.handOver(handed, out);
            } else {
                spawnAtLocation(out);
            }
        }
    }

    /** Roughly where her main hand is. */
    private Vec3 hand() {
        double yaw = Math.toRadians(yBodyRot);
        // 0.35 forward along her body yaw, 0.3 to the side, at 55% of her height.
        return position().add(-Math.sin(yaw) * 0.35 - Math.cos(yaw) * 0.3, getBbHeight() * 0.55, Math.cos(yaw) * 0.35 - Math.sin(yaw) * 0.3);
    }

    /** Appears at {@code spot} beside the sleeping {@code woken} and faces where they lie. */
    public void attend(Player woken, BlockPos spot, net.minecraft.world.phys.Vec3 lying, long rises, long until) {
        attending = woken.getUUID();
        attendingLying = lying;
        attendingRises = rises;
        attendingUntil = until;
        stopTalking();
        standUp();
        getNavigation().stop();
        teleportTo(spot.getX() + 0.5, spot.getY(), spot.getZ() + 0.5);
        // Face them straight away.
        float yaw = (float) (Math.toDegrees(Math.atan2(lying.z - getZ(), lying.x - getX())) - 90.0);
        // Minecraft yaw 0 faces +Z, hence the -90: someone lying due +Z gives atan2 90 degrees and
        // yaw 0.
        setYRot(yaw);
        setYBodyRot(yaw);
        setYHeadRot(yaw);
        getLookControl().setLookAt(lying.x, lying.y, lying.z, 30.0F, 30.0F);
        quiet = 0;
        // Straight to SHOWN, with no fade in.
        become(Veil.State.SHOWN);
    }

    /** The player she is attending, or {@code null} if none or offline. */
    @Nullable
    public Player attending() {
        return attending == null ? null : level().getPlayerByUUID(attending);
    }

    /** Where they are lying. {@code null} once they have risen. */
    @Nullable
    public net.minecraft.world.phys.Vec3 attendingLying() {
        return attendingLying;
    }

    /** Appears exactly at the given position. */
    public void showAt(double x, double y, double z) {
        getNavigation().stop();
        teleportTo(x, y, z);
        quiet = 0;
        become(Veil.State.SHOWN);
    }

    /** Not saved while leading a traveller. */
    @Override
    public boolean shouldBeSaved() {
        // While leading she is not written to disk with her chunk.
        return !leading() && super.shouldBeSaved();
    }

    private void go(int quietFor) {
        quiet = 0;
        quietNeeded = quietFor;
        // Quiet only counts while GONE, so the fade out comes on top of quietFor.
        become(Veil.State.GOING);
    }

    /** A Nafrayu waits while any guide is leading. */
    private boolean heldBack() {
        // Only a Nafrayu who is not leading herself waits on other guides.
        return !leading() && role() == io.github.branelia.lantea.core.nox.NoxRole.NAFRAYU && level() instanceof ServerLevel level && NoxGuides.anyLeading(level);
    }

    private void comeBack() {
        Player beside = besideNext == null ? null : level().getPlayerByUUID(besideNext);
        // besideNext is consumed once, whether or not that player is still online.
        besideNext = null;

        // Stepped off while leading: come back at the chosen spot or somewhere on the way.
        if (stepping && beside == null && guidingTo != null) {
            stepping = false;
            BlockPos chosen = stepSpot;
            stepSpot = null;
            // A chosen spot is used only if standable; if nothing is found she fades back in where
            // she stands.
            java.util.Optional<net.minecraft.core.BlockPos> there = chosen != null && level() instanceof ServerLevel l && standable(l, chosen)
                    ? java.util.Optional.of(chosen) : onTheWay(guidingTo);
            there.ifPresent(spot -> {
                getNavigation().stop();
                teleportTo(spot.getX() + 0.5, spot.getY(), spot.getZ() + 0.5);
            });
            become(Veil.State.COMING);
            return;
        }

        // Otherwise come back by a traveller, if there is one.
        stepping = false;
        stepSpot = null;
        // A requested player wins; while leading without one she returns in place, otherwise by
        // the nearest traveller.
        Player traveller = beside != null ? beside : leading() ? null : travellerNear();
        if (traveller != null) {
            // Returning beside someone unasked puts her behind them, on town ground.
            spotBy(traveller, beside == null).ifPresent(spot -> {
                getNavigation().stop();
                teleportTo(spot.getX() + 0.5, spot.getY(), spot.getZ() + 0.5);
                face(traveller);
            });
        }
        become(Veil.State.COMING);
    }

    /**
     * A standable spot near {@code traveller}: behind them and on town ground when {@code unseen},
     * otherwise in front of them.
     */
    private java.util.Optional<BlockPos> spotBy(Player traveller, boolean unseen) {
        if (!(level() instanceof ServerLevel level)) {
            return java.util.Optional.empty();
        }
        java.util.Optional<Town> town = unseen ? folk().town(level) : java.util.Optional.<Town>empty();

        Vec3 look = traveller.getViewVector(1f).multiply(1, 0, 1).normalize();
        // Unseen uses the opposite of their view direction, so she appears behind them.
        double facing = unseen ? Math.atan2(-look.z, -look.x) : Math.atan2(look.z, look.x);
        // A narrow arc is tried first, then a wider one.
        for (int attempt = 0; attempt < 24; attempt++) {
            // Worked numbers: 0.9 radians either side is about 52 degrees, 1.6 about 92.
            double spread = attempt < 12 ? 0.9 : 1.6;
            double angle = facing + (random.nextDouble() - 0.5) * 2.0 * spread;
            double reach = BACK_NEAREST + random.nextDouble() * (BACK_FARTHEST - BACK_NEAREST);
            BlockPos column = BlockPos.containing(
                    traveller.getX() + Math.cos(angle) * reach, traveller.getY(), traveller.getZ() + Math.sin(angle) * reach);
            // Tries two above to two below, highest first.
            for (int dy = 2; dy >= -2; dy--) {
                BlockPos spot = column.above(dy);
                // With no town, only standability is checked.
                if (standable(level, spot) && town.map(t -> t.onTownGround(spot)).orElse(true)) {
                    return java.util.Optional.of(spot);
                }
            }
        }
        return java.util.Optional.empty();
    }

    /** A standable spot a few blocks toward {@code place}, never past it. */
    private java.util.Optional<BlockPos> onTheWay(BlockPos place) {
        if (!(level() instanceof ServerLevel level)) {
            return java.util.Optional.empty();
        }
        double toward = Math.atan2(place.getZ() - getZ(), place.getX() - getX());
        double left = Math.hypot(place.getX() - getX(), place.getZ() - getZ());
        for (int attempt = 0; attempt < 24; attempt++) {
            double spread = attempt < 12 ? 0.4 : 1.0;
            double angle = toward + (random.nextDouble() - 0.5) * 2.0 * spread;
            // Worked example: with 4 blocks left, reach is 4 whatever the roll.
            double reach = Math.min(left, STEP_NEAREST + random.nextDouble() * (STEP_FARTHEST - STEP_NEAREST));
            int x = (int) Math.floor(getX() + Math.cos(angle) * reach);
            int z = (int) Math.floor(getZ() + Math.sin(angle) * reach);
            // Skip columns that are not loaded.
            if (!level.isLoaded(new BlockPos(x, 0, z))) {
                continue;
            }
            BlockPos spot = io.github.branelia.lantea.entity.nox.GuideGoal.floor(level, x, z);
            if (standable(level, spot)) {
                return java.util.Optional.of(spot);
            }
        }
        return java.util.Optional.empty();
    }

    /** Two free blocks over a sturdy floor, with no fluid. */
    public static boolean standable(ServerLevel level, BlockPos spot) {
        // Fluid is checked only in the feet block.
        return level.getBlockState(spot).getCollisionShape(level, spot).isEmpty()
                && level.getBlockState(spot.above()).getCollisionShape(level, spot.above()).isEmpty()
                && level.getBlockState(spot.below()).isFaceSturdy(level, spot.below(), net.minecraft.core.Direction.UP)
                && level.getFluidState(spot).isEmpty();
    }

    private Player travellerNear() {
        Player near = level().getNearestPlayer(this, TRAVELLER_NEAR);
        return near != null && !near.isSpectator() ? near : null;
    }

    private boolean threatened() {
        if (struck) {
            return true;
        }
        for (Player player : level().players()) {
            // Spectators and anyone beyond 12 blocks are never a threat.
            if (player.isSpectator() || player.distanceToSqr(this) > WEAPON_NEAR * WEAPON_NEAR) {
                continue;
            }
            if (weapon(player.getMainHandItem()) || weapon(player.getOffhandItem())) {
                return true;
            }
            if (player.isSprinting() && player.distanceToSqr(this) < RUSH_NEAR * RUSH_NEAR) {
                // Horizontal only, so falling or jumping does not change the heading.
                Vec3 toMe = position().subtract(player.position()).multiply(1, 0, 1).normalize();
                // A dot above 0.7 means heading within about 45 degrees of straight at her.
                if (player.getDeltaMovement().multiply(1, 0, 1).normalize().dot(toMe) > 0.7) {
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean weapon(ItemStack stack) {
        return stack.is(ItemTags.SWORDS)
                || stack.is(ItemTags.AXES)
                || stack.getItem() instanceof net.minecraft.world.item.BowItem
                || stack.getItem() instanceof net.minecraft.world.item.CrossbowItem
                || stack.getItem() instanceof net.minecraft.world.item.TridentItem;
    }

    // ---- motes ---------------------------------------------------------------------------------------

    private void motes() {
        Veil.State state = veil();
        if (state != Veil.State.GOING && state != Veil.State.COMING) {
            return;
        }
        // 0 is solid body, 1 is gone. While going, the motes start at her feet and rise.
        double gone = state == Veil.State.GOING ? veilProgress(0f) : 1.0 - veilProgress(0f);
        // Worked example: going at progress 0.5, motes reach 70% of her height; coming, they span
        // all of it.
        double top = state == Veil.State.GOING ? Math.min(1.0, gone * 1.4) : 1.0;
        // Two motes per tick, then one once 95% gone.
        int count = gone < 0.95 ? 2 : 1; // thins towards the end
        for (int i = 0; i < count; i++) {
            double y = getY() + random.nextDouble() * getBbHeight() * top;
            level().addParticle(io.github.branelia.lantea.registry.LanteaParticles.MOTE.get(),
                    getX() + (random.nextDouble() - 0.5) * getBbWidth(), y, getZ() + (random.nextDouble() - 0.5) * getBbWidth(),
                    0, 0, 0);
        }
    }

    // ---- persistence ---------------------------------------------------------------------------------

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putInt("Veil", veil().ordinal());
        tag.putInt("VeilQuiet", quiet);
        tag.putInt("VeilQuietNeeded", quietNeeded);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        // Clear any held item; a treat being conjured is not saved.
        setItemInHand(net.minecraft.world.InteractionHand.MAIN_HAND, ItemStack.EMPTY);

        // Old saves without the key keep quietNeeded at -1, so the first tick gives the role
        // default.
        if (tag.contains("Veil")) {
            Veil.State state = Veil.State.of(tag.getInt("Veil"));
            // She never keeps a transitional state across a save mid-fade; she resumes where she stands.
            state = state == Veil.State.GOING ? Veil.State.GONE : state == Veil.State.COMING ? Veil.State.SHOWN : state;
            // Set directly rather than via become(), so the timestamp stays as it was.
            entityData.set(VEIL, state.ordinal());
            setInvisible(state != Veil.State.SHOWN);
            quiet = tag.getInt("VeilQuiet");
            quietNeeded = tag.getInt("VeilQuietNeeded");
        }
    }
}

package io.github.branelia.lantea.server.nox;

import io.github.branelia.lantea.core.galaxy.Planet;
import io.github.branelia.lantea.core.nox.CampLayout;
import io.github.branelia.lantea.core.nox.NoxRole;
import io.github.branelia.lantea.entity.NoxEntity;
import io.github.branelia.lantea.network.LanteaNetwork;
import io.github.branelia.lantea.network.packet.NoxWakingS2C;
import io.github.branelia.lantea.server.people.Census;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.entity.living.LivingChangeTargetEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Saves a traveller from death in the Nox: they are carried to the camp bed, restored, and a lya watches over them while they wake.
 */
public final class RitualOfLife {

    /** Ticks after the fall before the traveller is carried to the camp. */
    private static final int CARRY_AFTER = 30;

    /** Ticks after the fall until which a lya is sought; the watch begins here. */
    private static final int LIE_AFTER = 150;

    /** Ticks after the fall when the waking ends. */
    private static final int WAKE_AFTER = 200;

    /** How far from the camp centre a lya is sought. */
    private static final double CAMP_REACH = 64.0D;

    /** Mobs within this range hunting the traveller lose their target. */
    private static final double HUNTERS_REACH = 48.0D;

    /** How often, in ticks, a lya is sought. */
    private static final int ATTEND_EVERY = 5;

    /** How far, sideways, a spot beside the bed is sought. */
    private static final int BESIDE = 6;

    /** Travellers currently waking, with their fall. */
    private static final Map<UUID, Fall> WAKING = new HashMap<>();

    private RitualOfLife() {
    }

    /** True while the traveller is waking from a fall. */
    public static boolean waking(ServerPlayer traveller) {
        return WAKING.containsKey(traveller.getUUID());
    }

    /** Cancels a death in the Nox while a camp exists and starts the waking. */
    public static void onDeath(LivingDeathEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer traveller)) {
            return;
        }
        if (traveller.isSpectator() || !traveller.level().dimension().equals(NoxSites.NOX)) {
            return;
        }
        if (event.getSource().is(DamageTypeTags.BYPASSES_INVULNERABILITY) || NoxSites.camp(traveller.getServer()).isEmpty()) {
            return;
        }
        // The death is cancelled even for a traveller already waking, so a second fall keeps the
        // first fall's timing instead of restarting it.
        event.setCanceled(true);
        traveller.setHealth(1.0F);
        if (WAKING.containsKey(traveller.getUUID())) {
            return;
        }
        // The fall time comes from the traveller's level, and step measures against the same
        // clock.
        WAKING.put(traveller.getUUID(), new Fall(traveller.level().getGameTime()));
        traveller.stopRiding();
        traveller.clearFire();
        // Hunters stop targeting the fallen traveller
        for (Mob hunter : traveller.serverLevel().getEntitiesOfClass(Mob.class, traveller.getBoundingBox().inflate(HUNTERS_REACH),
                mob -> mob.getTarget() == traveller)) {
            hunter.setTarget(null);
        }
        // Tells the client the waking has begun
        LanteaNetwork.sendTo(traveller, new NoxWakingS2C(-90.0F));
    }

    /** A waking traveller takes no damage, except what bypasses invulnerability. */
    public static void onAttack(LivingIncomingDamageEvent event) {
        if (event.getEntity() instanceof ServerPlayer traveller && waking(traveller)
                && !event.getSource().is(DamageTypeTags.BYPASSES_INVULNERABILITY)) {
            event.setCanceled(true);
        }
    }

    /** Nothing may target a waking traveller. */
    public static void onChangeTarget(LivingChangeTargetEvent event) {
        if (event.getNewAboutToBeSetTarget() instanceof ServerPlayer traveller && waking(traveller)) {
            event.setCanceled(true);
        }
    }

    /** Advances every waking by one tick. */
    public static void onServerTick(ServerTickEvent.Post event) {
        if (WAKING.isEmpty()) {
            return;
        }
        // Iterates over a copy because step removes finished entries, which would break iteration
        // over the map itself.
        for (Map.Entry<UUID, Fall> waking : new ArrayList<>(WAKING.entrySet())) {
            ServerPlayer traveller = event.getServer().getPlayerList().getPlayer(waking.getKey());
            if (traveller == null) {
                WAKING.remove(waking.getKey()); // the traveller is offline
                continue;
            }
            step(traveller, waking.getValue());
        }
    }

    /**
     * One tick of a traveller's waking: carried after {@code CARRY_AFTER}, a lya sought until {@code LIE_AFTER}, done at
     * {@code WAKE_AFTER} or once they leave the Nox.
     */
    private static void step(ServerPlayer traveller, Fall fall) {
        // Elapsed is measured against the game time stored at the fall, so one Fall keeps its own
        // clock even when several travellers wake at once.
        long elapsed = traveller.level().getGameTime() - fall.at;
        // Cleared every tick so distance gathered while waking does not turn into fall damage once
        // the waking ends.
        traveller.fallDistance = 0.0F;
        if (!fall.carried && elapsed >= CARRY_AFTER) {
            carry(traveller, fall);
        }
        // Tries run every fifth tick from the carry to LIE_AFTER, so elapsed 30, 35 … 145 gives 24
        // tries at most.
        if (fall.carried && !fall.attended && elapsed < LIE_AFTER && elapsed % ATTEND_EVERY == 0) {
            // Refresh the census before looking for a lya
            Census.now(traveller.serverLevel());
            // attend also returns true when no watch cell is standable, which stops the retries as
            // well.
            fall.attended = attend(traveller, fall);
        }
        // 200 ticks is ten seconds at the usual 20 ticks per second.
        if (elapsed >= WAKE_AFTER || !traveller.level().dimension().equals(NoxSites.NOX)) {
            WAKING.remove(traveller.getUUID());
        }
    }

    /** A traveller logging out before being carried is carried at once. */
    public static void onLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer traveller) {
            // Removed at logout so the entry does not outlive the player; anyone not yet carried
            // is restored and moved before leaving.
            Fall fall = WAKING.remove(traveller.getUUID());
            if (fall != null && !fall.carried) {
                carry(traveller, fall);
            }
        }
    }

    /** A stopping server carries everyone not yet carried. */
    public static void onServerStopping(ServerStoppingEvent event) {
        for (Map.Entry<UUID, Fall> waking : new ArrayList<>(WAKING.entrySet())) {
            ServerPlayer traveller = event.getServer().getPlayerList().getPlayer(waking.getKey());
            if (traveller != null && !waking.getValue().carried) {
                carry(traveller, waking.getValue());
            }
        }
        WAKING.clear();
    }

    /**
     * Restores the traveller and moves them to the camp bed, or to the nearest standable spot beside it.
     *
     * Once only.
     */
    private static void carry(ServerPlayer traveller, Fall fall) {
        // Set before any early return, so carry runs once per fall even when no camp or spot is
        // found.
        fall.carried = true;
        // The traveller is restored even when they cannot be moved.
        restore(traveller);
        ServerLevel level = traveller.serverLevel();
        Optional<NoxCamp> camp = campOf(level);
        if (camp.isEmpty()) {
            // No camp: the traveller stays where they fell
            return;
        }
        BlockPos bed = camp.get().world(CampLayout.LIE);
        // Loads the bed's chunk so its blocks can be checked
        level.getChunk(bed);
        // The bed is used only while its lying column matches the layout; otherwise the nearest
        // standable spot nearby is used.
        Optional<BlockPos> spot = RitualPlace.free(level, camp.get()) ? Optional.of(bed) : beside(level, bed);
        if (spot.isEmpty()) {
            return;
        }
        BlockPos lie = spot.get();
        traveller.stopRiding();
        // Centred on the block, with yaw -90 to match the waking packet and the facing used for
        // the lya.
        traveller.teleportTo(level, lie.getX() + 0.5D, lie.getY(), lie.getZ() + 0.5D, -90.0F, 0.0F);
        traveller.setDeltaMovement(Vec3.ZERO);
        NoxGuides.carriedToCamp(level, traveller);
    }

    /**
     * Sends a free lya near the camp to watch over the traveller from the first standable watch cell.
     *
     * False while no camp or no lya is found.
     */
    private static boolean attend(ServerPlayer traveller, Fall fall) {
        ServerLevel level = traveller.serverLevel();
        Optional<NoxCamp> camp = NoxCamp.of(level);
        if (camp.isEmpty()) {
            return false;
        }
        BlockPos centre = camp.get().centre();
        // The first match from the box is taken, not the nearest; lyas that are leading are
        // skipped.
        Optional<NoxEntity> lya = level.getEntitiesOfClass(NoxEntity.class, new AABB(centre).inflate(CAMP_REACH),
                nox -> nox.role() == NoxRole.LYA && !nox.leading() && nox.isAlive()).stream().findFirst();
        if (lya.isEmpty()) {
            return false;
        }
        for (CampLayout.Cell cell : CampLayout.WATCH) {
            BlockPos spot = camp.get().world(cell);
            if (NoxEntity.standable(level, spot)) {
                BlockPos lie = camp.get().world(CampLayout.LIE);
                // The lying point sits 0.7 blocks back from the facing. With facing (1, 0) it is
                // (x - 0.2, y + 0.25, z + 0.5) for bed cell (x, y, z).
                Vec3 lying = new Vec3(lie.getX() + 0.5D - 0.7D * facingX(), lie.getY() + 0.25D,
                        lie.getZ() + 0.5D - 0.7D * facingZ());
                // The watch lasts from fall + 150 to fall + 260 ticks, so it runs 60 ticks past
                // the end of the waking.
                lya.get().attend(traveller, spot, lying, fall.at + LIE_AFTER, fall.at + WAKE_AFTER + 60L);
                return true;
            }
        }
        // No standable watch cell: give up on attending
        return true;
    }

    /** The standable position nearest the bed, up to {@code BESIDE} blocks sideways and two up or down. */
    private static Optional<BlockPos> beside(ServerLevel level, BlockPos bed) {
        BlockPos best = null;
        double nearest = Double.MAX_VALUE;
        // 13 by 5 by 13 cells, 845 in all. betweenClosed reuses one mutable position, so the best
        // one is copied with immutable(). The strict less-than keeps the first found among equal
        // distances.
        for (BlockPos pos : BlockPos.betweenClosed(bed.offset(-BESIDE, -2, -BESIDE), bed.offset(BESIDE, 2, BESIDE))) {
            double d = pos.distSqr(bed);
            if (d < nearest && NoxEntity.standable(level, pos)) {
                best = pos.immutable();
                nearest = d;
            }
        }
        return Optional.ofNullable(best);
    }

    /** The Nox camp, after loading the chunk at its centre. */
    private static Optional<NoxCamp> campOf(ServerLevel level) {
        Optional<Planet.Column> centre = NoxSites.camp(level.getServer());
        if (centre.isEmpty()) {
            return Optional.empty();
        }
        // Block to chunk coordinate, for example 37 gives 2 and -1 gives -1.
        level.getChunk(SectionPos.blockToSectionCoord(centre.get().x()), SectionPos.blockToSectionCoord(centre.get().z()));
        return NoxCamp.of(level);
    }

    /** Heals and feeds the traveller, and removes fire, freezing, lost air and harmful effects. */
    private static void restore(ServerPlayer traveller) {
        traveller.setHealth(traveller.getMaxHealth());
        traveller.getFoodData().setFoodLevel(20);
        traveller.getFoodData().setSaturation(5.0F);
        traveller.clearFire();
        traveller.setAirSupply(traveller.getMaxAirSupply());
        traveller.setTicksFrozen(0);
        traveller.fallDistance = 0.0F;
        // Collected first because removing effects while streaming the active ones would change
        // the collection being read.
        List<MobEffectInstance> harmful = traveller.getActiveEffects().stream()
                .filter(effect -> effect.getEffect().value().getCategory() == MobEffectCategory.HARMFUL)
                .toList();
        for (MobEffectInstance effect : harmful) {
            traveller.removeEffect(effect.getEffect());
        }
    }

    /** Facing of the -90 degree yaw the traveller is laid down with. */
    private static double facingX() {
        // -sin(-90°) is 1 and cos(-90°) is 0, so the traveller faces +X.
        return -Math.sin(Math.toRadians(-90.0F));
    }

    private static double facingZ() {
        return Math.cos(Math.toRadians(-90.0F));
    }

    /** A traveller's fall: when it happened, and whether they were carried and attended. */
    private static final class Fall {
        final long at;
        boolean carried;
        boolean attended;

        Fall(long at) {
            this.at = at;
        }
    }
}

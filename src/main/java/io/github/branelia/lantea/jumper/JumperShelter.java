package io.github.branelia.lantea.jumper;

import io.github.branelia.lantea.core.jumper.JumperBody;
import io.github.branelia.lantea.core.jumper.JumperFrame;

import java.util.Set;

import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingChangeTargetEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.living.MobSpawnEvent;
import net.neoforged.neoforge.event.level.ExplosionEvent;

/** Shelters what stands in a puddle jumper's cabin from outside damage, blasts, targeting, weather and spawns. */
@EventBusSubscriber(modid = "lantea")
public final class JumperShelter {

    /** How far around the jumper hunting mobs are looked for, in blocks. */
    private static final double HUNTERS_REACH = 64.0;

    /** How often hunting mobs are checked against a sheltered jumper. */
    static final int HUNTERS_EVERY = 10;

    /** How far below a cabin's floor a spawn is still refused, in blocks. */
    private static final double SPAWN_UNDER = 2.5;

    /** Extra room kept clear around a cabin when refusing to spawn a mob, in blocks. */
    private static final double SPAWN_ROUND = 0.5;

    private JumperShelter() {}

    /**
     * The Puddle Jumper that {@code entity} rides or whose cabin holds its centre, or {@code null}.
     */
    static PuddleJumper around(Entity entity) {
        // Riding is checked first, so a rider belongs to its jumper even when its centre is
        // outside the cabin.
        if (entity.getVehicle() instanceof PuddleJumper jumper) {
            return jumper;
        }
        // With no jumper set for this level, nothing can shelter the entity.
        Set<PuddleJumper> jumpers = JumperCollision.live(entity.level());
        if (jumpers == null) {
            return null;
        }
        // The first matching jumper wins. 144 is 12 squared, so only jumpers within 12 blocks are
        // tested against their cabin.
        for (PuddleJumper jumper : jumpers) {
            // Removed jumpers are skipped; only nearby ones are measured.
            if (!jumper.isRemoved() && entity.distanceToSqr(jumper) <= 144.0 && inCabin(jumper, entity)) {
                return jumper;
            }
        }
        return null;
    }

    /** Whether {@code entity}'s centre lies inside {@code jumper}'s cabin. */
    private static boolean inCabin(PuddleJumper jumper, Entity entity) {
        // The test point is at half the entity's height, not at its feet.
        return inCabin(jumper, entity.getX(), entity.getY() + entity.getBbHeight() / 2, entity.getZ());
    }

    /** Whether a point lies inside a jumper's cabin, measured in the jumper's own frame. */
    private static boolean inCabin(PuddleJumper jumper, double x, double y, double z) {
        JumperFrame frame = jumper.frame();
        // Local coordinates keep the cabin shape fixed while the jumper moves and turns, since x
        // and z are converted together.
        return JumperBody.get().cabin(frame.localX(x, z), frame.localY(y), frame.localZ(x, z));
    }

    /**
     * Whether {@code entity} belongs inside {@code jumper}: riding it, or standing in its cabin as
     * a player, a non-living entity, or a living one that {@link JumperCarry} carries in it.
     */
    private static boolean with(PuddleJumper jumper, Entity entity) {
        if (entity.getVehicle() == jumper) {
            return true;
        }
        // Only an entity in the jumper's own level can be inside its cabin.
        if (entity.level() != jumper.level() || !inCabin(jumper, entity)) {
            return false;
        }
        // A living non-player in the cabin belongs only when JumperCarry carries it in this very
        // jumper, so a mob that just walks in is not sheltered.
        return entity instanceof Player || !(entity instanceof LivingEntity)
                || JumperCarry.carrying(entity) == jumper;
    }
    
    /**
     * Whether entity is in a jumper whose ramp is up and belongs there; the hull itself never is.
     */
    public static boolean dry(Entity entity) {
        // The jumper and its parts are the hull, not sheltered by it.
        if (entity instanceof PuddleJumper || entity instanceof JumperPart) {
            return false;
        }
        PuddleJumper jumper = around(entity);
        // A lowered ramp leaves the cabin open.
        return jumper != null && !jumper.rampDown() && with(jumper, entity);
    }

    /**
     * Whether a point lies in the cabin of a nearby jumper whose ramp is up.
     */
    public static boolean dryAt(Level level, double x, double y, double z) {
        // Only a bare point is tested, so riding and carrying play no part here.
        Set<PuddleJumper> jumpers = JumperCollision.live(level);
        if (jumpers == null) {
            return false;
        }
        for (PuddleJumper jumper : jumpers) {
            if (!jumper.isRemoved() && !jumper.rampDown()
                    && jumper.distanceToSqr(x, y, z) <= 144.0
                    && inCabin(jumper, x, y, z)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The cloaked jumper {@code entity} belongs in, or {@code null} when there is none or it is
     * not cloaked.
     */
    public static PuddleJumper cloaking(Entity entity) {
        PuddleJumper jumper = around(entity);
        // The ramp doesn't matter here; only the cloak and belonging do.
        return jumper != null && jumper.cloaked() && with(jumper, entity) ? jumper : null;
    }

    /**
     * Whether {@code jumper} hides its cabin from mobs outside: cloaked, or with its ramp up.
     */
    private static boolean hides(PuddleJumper jumper) {
        // Either one is enough, so a cloaked jumper hides even with its ramp down.
        return jumper.cloaked() || !jumper.rampDown();
    }

    /** Damage from outside the cabin doesn't reach those in it, unless it bypasses invulnerability. */
    @SubscribeEvent
    public static void onDamage(LivingIncomingDamageEvent event) {
        LivingEntity hurt = event.getEntity();
        // Server only.
        if (hurt.level().isClientSide || event.getSource().is(DamageTypeTags.BYPASSES_INVULNERABILITY)) {
            return;
        }
        // Neither the ramp nor the cloak matters: outside damage is stopped whenever the hurt
        // entity rides a jumper or is in its cabin.
        PuddleJumper jumper = around(hurt);
        if (jumper != null && fromOutside(jumper, event.getSource())) {
            event.setCanceled(true);
        }
    }

    /** Whether the damage came from beyond the cabin, by its entities or by its position. */
    private static boolean fromOutside(PuddleJumper jumper, DamageSource source) {
        Entity direct = source.getDirectEntity();
        Entity cause = source.getEntity();
        // Damage with no entity is judged by its position. With no position either, it goes
        // through.
        if (direct == null && cause == null) {
            Vec3 at = source.sourcePositionRaw();
            return at != null && !inCabin(jumper, at.x, at.y, at.z);
        }
        // Either entity not belonging inside marks the damage as from outside.
        return (direct != null && !with(jumper, direct))
                || (cause != null && !with(jumper, cause));
    }

    /** A blast outside the cabin doesn't affect living entities sheltered in it. */
    @SubscribeEvent
    public static void onDetonate(ExplosionEvent.Detonate event) {
        // This runs on both sides and removes only living entities. A blast centred inside the
        // same cabin still reaches them.
        Vec3 at = event.getExplosion().center();
        event.getAffectedEntities().removeIf(entity -> {
            PuddleJumper jumper = entity instanceof LivingEntity ? around(entity) : null;
            return jumper != null && !inCabin(jumper, at.x, at.y, at.z);
        });
    }

    /** Mobs outside a hiding jumper can't target those sheltered in it. */
    @SubscribeEvent
    public static void onChangeTarget(LivingChangeTargetEvent event) {
        // A null target clears targeting and is never refused.
        LivingEntity target = event.getNewAboutToBeSetTarget();
        if (target != null && !target.level().isClientSide) {
            PuddleJumper jumper = around(target);
            // A mob that itself belongs in the jumper may still target those in it.
            if (jumper != null && hides(jumper) && !with(jumper, event.getEntity())) {
                event.setCanceled(true);
            }
        }
    }

    /**
     * Makes mobs outside a hiding, crewed jumper drop targets sheltered in it.
     */
    static void loseHunters(PuddleJumper jumper) {
        // Unlike onChangeTarget, this does nothing for a jumper without a player in or on it.
        if (!hides(jumper) || !crewed(jumper)) {
            return;
        }
        // Only mobs that have a target at all are checked further.
        for (Mob hunter : jumper.level().getEntitiesOfClass(Mob.class,
                jumper.getBoundingBox().inflate(HUNTERS_REACH),
                mob -> mob.getTarget() != null)) {
            // Both the mob's target and its brain's attack memory are cleared, as a mob can hold a
            // target in either.
            if (around(hunter.getTarget()) == jumper && !with(jumper, hunter)) {
                hunter.setTarget(null);
                hunter.getBrain().eraseMemory(MemoryModuleType.ATTACK_TARGET);
            }
        }
    }

    /**
     * Whether a player rides {@code jumper} or stands in its cabin.
     */
    private static boolean crewed(PuddleJumper jumper) {
        for (Entity sitter : jumper.getPassengers()) {
            if (sitter instanceof net.minecraft.world.entity.player.Player) {
                return true;
            }
        }
        // Every player in the level goes through around, so the cost grows with the player count.
        for (net.minecraft.world.entity.player.Player player : jumper.level().players()) {
            if (around(player) == jumper) {
                return true;
            }
        }
        return false;
    }

    /**
     * Refuses spawns inside a jumper's outline, with some room around it. World generation
     * spawns are left alone.
     */
    @SubscribeEvent
    public static void onSpawnCheck(MobSpawnEvent.PositionCheck event) {
        Mob mob = event.getEntity();
        Set<PuddleJumper> jumpers = JumperCollision.live(mob.level());
        // Chunk-generation spawns are never refused.
        if (jumpers == null || event.getSpawnType() == MobSpawnType.CHUNK_GENERATION) {
            return;
        }
        // This widens the side and end bounds by half the mob's width plus SPAWN_ROUND. A mob 0.6
        // wide gets 0.8.
        double round = mob.getBbWidth() / 2 + SPAWN_ROUND;
        for (PuddleJumper jumper : jumpers) {
            if (jumper.isRemoved()) {
                continue;
            }
            JumperFrame frame = jumper.frame();
            double x = frame.localX(mob.getX(), mob.getZ());
            double y = frame.localY(mob.getY());
            double z = frame.localZ(mob.getX(), mob.getZ());
            // The mob's feet are tested in the jumper's frame: across both sides, front to back,
            // and from SPAWN_UNDER below the floor up to a fixed top. One jumper is enough to fail
            // the spawn.
            if (Math.abs(x) < 2.17085 + round
                    && z > JumperBody.get().front() - round
                    && z < JumperBody.get().back() + round
                    && y > -SPAWN_UNDER
                    && y < 3.3344) {
                event.setResult(MobSpawnEvent.PositionCheck.Result.FAIL);
                return;
            }
        }
    }
    
}

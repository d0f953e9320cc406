package io.github.branelia.lantea.entity.nox;

import io.github.branelia.lantea.core.nox.Veil;
import io.github.branelia.lantea.entity.NoxEntity;

import java.util.EnumSet;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.AzaleaBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.pathfinder.Node;
import net.minecraft.world.level.pathfinder.Path;

/**
 * A Nox leads a player toward its camp, stopping to wait and wave when they fall behind, and working
 * round trees and across water on the way.
 */
public final class GuideGoal extends Goal {

    /** Further than this, the guide waits once it has nowhere left to walk. */
    private static final double NEAR = 10.0D;
    /** Further than this, the guide stops and waits for the player. */
    private static final double FALLEN_BEHIND = 18.0D;
    /** Further than this, the player counts as having wandered off. */
    private static final double WANDERED = 40.0D;
    /** Ticks wandered off before the guide turns up beside the player. */
    private static final int FETCH_AFTER = 20 * 20;

    /**
     * Length of each leg walkOn aims for, capped at the distance still left.
     */
    private static final double STRETCH = 16.0D;
    /**
     * Length of a turn-aside leg.
     */
    private static final double ASIDE = 8.0D;
    private static final double SPEED = 0.55D;

    /** Bearings tried off the straight line to the camp, straight first. */
    private static final double[] TURNS = {0.0D, 0.35D, -0.35D, 0.7D, -0.7D, 1.1D, -1.1D, 1.5D, -1.5D};
    /** Progress is judged once a second rather than every tick. */
    private static final int CHECK_EVERY = 20;
    /** Nearer than the best so far by this much counts as getting there. */
    private static final double GAINED = 1.0D;
    /** Held up this long without gaining ground, the guide turns aside to try another way. */
    private static final int TURN_ASIDE_AFTER = 3 * 20;
    /** Held up this long, the guide steps past whatever is in the way. */
    private static final int STEP_PAST_AFTER = 8 * 20;

    /** Water must begin within this many steps to be crossed, and a crossing is looked for this far. */
    private static final int WATER_AHEAD = 4;
    /**
     * Most one-block steps sampled along a bearing; no bank within this many steps means no
     * crossing.
     */
    private static final int WATER_WIDEST = 40;

    /** Water narrower than this is not worth wading from dry land. */
    private static final int WATER_NARROWEST = 2;

    /** Ticks before another crossing is tried. */
    private static final int CROSS_AGAIN_AFTER = 5 * 20;
    /** Dry samples past the water searched for ground to stand on. */
    private static final int BANK_DEPTH = 4;
    /** Bearings tried for a far bank while swimming. */
    private static final double[] SHORE_TURNS = {0.0D, 0.5D, -0.5D, 1.0D, -1.0D};

    /** How much nearer the camp a far bank must be to be worth crossing to. */
    private static final double SHORE_GAIN = 4.0D;

    private static final int TRUNK_WIDTH = 2;

    private final NoxEntity nafrayu;
    private int wandered;
    private int nextWave;
    private int nextLookBack;
    /**
     * Starts at MAX_VALUE so the first measurement always counts as progress.
     */
    private double nearest = Double.MAX_VALUE;
    /** Ticks spent no nearer the camp. */
    private int held;
    private int nextCheck;
    /** When the guide last crossed water. */
    private int crossedAt = -CROSS_AGAIN_AFTER;
    /** Which way the last turn aside went; flipped each time. */
    private int side = 1;

    public GuideGoal(NoxEntity nafrayu) {
        this.nafrayu = nafrayu;
        setFlags(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
    }

    @Override
    public boolean canUse() {
        // Guiding only while the veil is SHOWN. canContinueToUse repeats this test, so the goal
        // ends as soon as the Nox is hidden or has no one to guide.
        return nafrayu.guiding() != null && nafrayu.veil() == Veil.State.SHOWN;
    }

    @Override
    public boolean canContinueToUse() {
        return canUse();
    }

    @Override
    public boolean requiresUpdateEveryTick() {
        return true;
    }

    @Override
    public void start() {
        // Clears any stall left over from an earlier run.
        nearest = Double.MAX_VALUE;
        held = 0;
    }

    @Override
    public void stop() {
        nafrayu.getNavigation().stop();
    }

    @Override
    public void tick() {
        Player traveller = nafrayu.guiding();
        BlockPos camp = nafrayu.guidingTo();
        if (traveller == null || camp == null) {
            return;
        }

        double apart = nafrayu.distanceTo(traveller);
        // Counts ticks spent beyond 40 blocks. After 400 of them in a row (20 seconds) the guide
        // turns up beside the player, and the count resets to 0 whenever they come back in range.
        if (apart > WANDERED) {
            if (++wandered > FETCH_AFTER) {
                wandered = 0;
                nafrayu.turnUpBeside(traveller);
            }
        } else {
            wandered = 0;
        }

        // Waits when the player is beyond 18 blocks, or beyond 10 with no path left. Between 10
        // and 18 a path already under way is kept.
        if (apart > FALLEN_BEHIND || (apart > NEAR && nafrayu.getNavigation().isDone())) {
            nafrayu.getNavigation().stop();
            nafrayu.getLookControl().setLookAt(traveller, 30.0F, 30.0F);
            if (--nextWave <= 0) {
                nafrayu.swing(InteractionHand.MAIN_HAND);
                // Waves again after 30 to 69 ticks.
                nextWave = 30 + nafrayu.getRandom().nextInt(40);
            }
            // Time spent waiting must not count as being held up.
            nearest = Double.MAX_VALUE;
            held = 0;
            return;
        }

        // nextCheck starts at 0, so the first tick checks.
        if (--nextCheck <= 0) {
            nextCheck = CHECK_EVERY;
            double left = Math.hypot(camp.getX() - nafrayu.getX(), camp.getZ() - nafrayu.getZ());
            // Progress must beat the best by more than 1 block. With a best of 20.0, a distance of
            // 19.5 adds 20 ticks to held.
            if (left < nearest - GAINED) {
                nearest = left;
                held = 0;
            } else {
                held += CHECK_EVERY;
            }

            // A crossing is looked for only once 100 ticks have passed since the last one.
            BlockPos farBank = nafrayu.tickCount - crossedAt >= CROSS_AGAIN_AFTER ? acrossWater(camp) : null;
            if (farBank != null) {
                // Water in the way: wade across to the far bank.
                crossedAt = nafrayu.tickCount;
                held = 0;
                nearest = Double.MAX_VALUE;
                nafrayu.stepTo(farBank);
                return;
            }
            // held grows in steps of 20. That gives turns aside at 60 and 120, and a step past at
            // 160, which resets held before a third turn could come.
            if (held >= STEP_PAST_AFTER) {
                held = 0;
                nearest = Double.MAX_VALUE;
                nafrayu.stepPast();
                return;
            }
            if (held > 0 && held % TURN_ASIDE_AFTER == 0) {
                turnAside();
                return;
            }
        }

        // A new leg starts only when the current path is done, so a turn-aside path is walked out
        // first.
        if (nafrayu.getNavigation().isDone()) {
            walkOn(camp);
        }
        if (--nextLookBack <= 0) {
            nafrayu.getLookControl().setLookAt(traveller, 30.0F, 30.0F);
            // Looks back again after 50 to 89 ticks.
            nextLookBack = 50 + nafrayu.getRandom().nextInt(40);
        }
    }

    /** Walks on toward the camp: the first bearing that reaches, else the one that ends nearest. */
    private void walkOn(BlockPos camp) {
        double toward = Math.atan2(camp.getZ() - nafrayu.getZ(), camp.getX() - nafrayu.getX());
        double left = Math.hypot(camp.getX() - nafrayu.getX(), camp.getZ() - nafrayu.getZ());
        double reach = Math.min(STRETCH, left);

        Path best = null;
        // Without a reaching path, a leg is taken only if it ends at least 2 blocks nearer. If
        // none does, nothing moves and the next tick tries again.
        double bestLeft = left - 2.0D;
        // Bearings go in TURNS order, so the straightest reaching path wins.
        for (double turn : TURNS) {
            Path way = wayTo(toward + turn, reach);
            if (way == null) {
                continue;
            }
            if (way.canReach()) {
                nafrayu.getNavigation().moveTo(way, SPEED);
                return;
            }
            Node end = way.getEndNode();
            // A path with no end node is scored as no gain.
            double endLeft = end == null ? left : Math.hypot(camp.getX() - end.x, camp.getZ() - end.z);
            if (endLeft < bestLeft) {
                best = way;
                bestLeft = endLeft;
            }
        }
        if (best != null) {
            nafrayu.getNavigation().moveTo(best, SPEED);
        }
    }

    /** Tries a short way off to one side of the camp's bearing, then the other. */
    private void turnAside() {
        BlockPos camp = nafrayu.guidingTo();
        if (camp == null) {
            return;
        }
        double toward = Math.atan2(camp.getZ() - nafrayu.getZ(), camp.getX() - nafrayu.getX());
        // Flipped first so successive turns aside alternate sides; the second pass tries the
        // opposite side.
        side = -side;
        for (int tried = 0; tried < 2; tried++) {
            // Radians off the camp's bearing, from just under a right angle to well past it.
            for (double turn : new double[]{1.2D, 1.6D, 2.0D}) {
                Path way = wayTo(toward + side * turn, ASIDE);
                Node end = way == null ? null : way.getEndNode();
                // Only a way that actually leads somewhere off the current spot.
                if (end == null || Math.hypot(end.x + 0.5D - nafrayu.getX(), end.z + 0.5D - nafrayu.getZ()) <= 3.0D) {
                    continue;
                }
                nafrayu.getNavigation().moveTo(way, SPEED);
                return;
            }
            side = -side;
        }
    }

    /** The far bank of the water ahead, if crossing to it brings the camp nearer. */
    @Nullable
    private BlockPos acrossWater(BlockPos camp) {
        if (!(nafrayu.level() instanceof ServerLevel world)) {
            return null;
        }
        double toward = Math.atan2(camp.getZ() - nafrayu.getZ(), camp.getX() - nafrayu.getX());
        boolean swimming = nafrayu.isInWater();
        double left = Math.hypot(camp.getX() - nafrayu.getX(), camp.getZ() - nafrayu.getZ());
        // Swimming tries five bearings for a shore; on land, only straight ahead.
        for (double turn : swimming ? SHORE_TURNS : new double[]{0.0D}) {
            BlockPos bank = bankAlong(world, toward + turn, swimming);
            // The bank must be more than 4 blocks nearer the camp, measured flat.
            if (bank != null && Math.hypot(camp.getX() - bank.getX(), camp.getZ() - bank.getZ()) < left - SHORE_GAIN) {
                return bank;
            }
        }
        return null;
    }

    /** The first ground a Nox can stand on past the water along this bearing, or {@code null}. */
    @Nullable
    private BlockPos bankAlong(ServerLevel world, double toward, boolean swimming) {
        // Already swimming, the water counts as starting here.
        int wet = swimming ? 0 : -1;
        // wet is the step where water began (-1 for none yet); dry counts unstandable dry samples
        // past it.
        int dry = 0;
        for (int step = 1; step <= WATER_WIDEST; step++) {
            int x = (int) Math.floor(nafrayu.getX() + Math.cos(toward) * step);
            int z = (int) Math.floor(nafrayu.getZ() + Math.sin(toward) * step);
            // Stops at unloaded ground so the search never reaches into unloaded chunks.
            if (!world.isLoaded(new BlockPos(x, 0, z))) {
                return null;
            }
            BlockPos top = world.getHeightmapPos(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, new BlockPos(x, 0, z));
            // Either of the two blocks under the surface holding fluid counts as water.
            boolean water = !world.getFluidState(top.below()).isEmpty()
                    || !world.getFluidState(top.below(2)).isEmpty();
            if (water) {
                if (wet < 0) {
                    if (step > WATER_AHEAD) {
                        return null;
                    }
                    wet = step;
                }
            } else if (wet < 0) {
                // Dry land that runs past WATER_AHEAD steps means no water lies close ahead.
                if (step > WATER_AHEAD) {
                    return null;
                }
            } else {
                // From dry land the water must span at least 2 steps. Water at step 1 and dry land
                // at step 2 gives 2 - 1 = 1, too narrow.
                if (!swimming && dry == 0 && step - wet < WATER_NARROWEST) {
                    return null;
                }
                BlockPos spot = floor(world, x, z);
                if (NoxEntity.standable(world, spot)) {
                    return spot;
                }
                if (++dry > BANK_DEPTH) {
                    return null;
                }
            }
        }
        return null;
    }

    /** A path toward the ground this far along the bearing, if that ground is loaded. */
    @Nullable
    private Path wayTo(double angle, double reach) {
        int x = (int) Math.floor(nafrayu.getX() + Math.cos(angle) * reach);
        int z = (int) Math.floor(nafrayu.getZ() + Math.sin(angle) * reach);
        // Unloaded ground yields no path rather than loading it.
        if (!(nafrayu.level() instanceof ServerLevel level) || !level.isLoaded(new BlockPos(x, 0, z))) {
            return null;
        }
        // Accuracy 1: the path counts as reaching if it ends within a block of the target.
        return nafrayu.getNavigation().createPath(floor(level, x, z), 1);
    }

    /** The surface at (x, z), or the nearest one around it that does not stand on a log or an azalea. */
    public static BlockPos floor(ServerLevel world, int x, int z) {
        // Rings by Chebyshev distance 0 to 2, nearest first, visiting only each ring's border: 1 +
        // 8 + 16 = 25 columns at most.
        for (int ring = 0; ring <= 2; ring++) {
            for (int dx = -ring; dx <= ring; dx++) {
                for (int dz = -ring; dz <= ring; dz++) {
                    if (Math.max(Math.abs(dx), Math.abs(dz)) != ring) {
                        continue;
                    }
                    BlockPos top = world.getHeightmapPos(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                            new BlockPos(x + dx, 0, z + dz));
                    BlockState over = world.getBlockState(top.below());
                    // Skips columns topped by a log or an azalea, so a target never sits on a tree
                    // or a bush that ForestPaths treats as a wall.
                    if (!over.is(BlockTags.LOGS) && !(over.getBlock() instanceof AzaleaBlock)) {
                        return top;
                    }
                }
            }
        }
        // Nothing clear in the ring: the plain surface column.
        return world.getHeightmapPos(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, new BlockPos(x, 0, z));
    }
}

/*
 * Runs once per call of tick with the current time, over every gate the supplier returns at that
 * moment. Only a connected gate whose host is a HorizonSite with a kawoosh profile and a level
 * counts, and only while the profile is active at the ticks elapsed since the kawoosh began. Gates
 * closed over by their controller are skipped. The two settings are read on each pass, so a change
 * applies on the next tick. Entities are tested against a box around the horizon and then against
 * the profile's shape; blocks come from the profile's own list of cells.
 */
package io.github.branelia.lantea.server.transit;

import io.github.branelia.lantea.block.AtlantisConsoleBlock;
import io.github.branelia.lantea.block.DhdBlock;
import io.github.branelia.lantea.block.GateShieldBlock;
import io.github.branelia.lantea.block.StargateControllerBlock;
import io.github.branelia.lantea.block.StargatePartBlock;
import io.github.branelia.lantea.blockentity.StargateControllerBlockEntity;
import io.github.branelia.lantea.core.state.GatePhase;
import io.github.branelia.lantea.core.transit.GateFrame;
import io.github.branelia.lantea.core.transit.HorizonShape;
import io.github.branelia.lantea.core.transit.KawooshProfile;
import io.github.branelia.lantea.core.transit.Vector3;
import io.github.branelia.lantea.server.gate.GateController;

import java.util.Collection;
import java.util.Objects;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

/**
 * Kills entities and destroys blocks caught in the kawoosh of a connected gate, each only
 * when its setting allows it.
 */
public final class KawooshHazard {

    /**
     * Queried again on each tick, so gates that are added or removed are picked up without
     * rebuilding this object.
     */
    private final Supplier<Collection<GateController>> gates;
    private final BooleanSupplier destroysBlocks;
    private final BooleanSupplier killsEntities;

    public KawooshHazard(Supplier<Collection<GateController>> gates,
                         BooleanSupplier destroysBlocks, BooleanSupplier killsEntities) {
        this.gates = Objects.requireNonNull(gates, "gates");
        this.destroysBlocks = Objects.requireNonNull(destroysBlocks, "destroysBlocks");
        this.killsEntities = Objects.requireNonNull(killsEntities, "killsEntities");
    }

    public void tick(long now) {
        for (GateController gate : gates.get()) {
            if (!(gate.phase() instanceof GatePhase.Connected)
                    || !(gate.host() instanceof HorizonSite site)) continue;
            KawooshProfile profile = site.kawooshProfile();
            ServerLevel level = site.horizonLevel();
            if (profile == null || level == null) continue;
            // Elapsed time as a double, for example now 120 and kawooshStart 100 give 20.0 ticks.
            double ticks = now - site.kawooshStart();
            if (!profile.active(ticks)) continue;
            // A closed-over gate (e.g. behind an iris) has no kawoosh.
            if (site instanceof StargateControllerBlockEntity controller && controller.closedOver()) continue;
            GateFrame frame = site.horizonFrame();
            if (killsEntities.getAsBoolean()) killInside(level, frame, profile, ticks);
            if (destroysBlocks.getAsBoolean()) destroyInside(level, frame, profile, ticks);
        }
    }

    private static void killInside(ServerLevel level, GateFrame frame, KawooshProfile profile, double ticks) {
        double centreUp = HorizonShape.MILKY_WAY.centreUp();
        // The box reaches one block past the rim on each side and from half a block behind the
        // horizon to one block past the longest reach; a rimRadius of 2.5 gives an across range of
        // -3.5 to 3.5.
        double reach = profile.rimRadius() + 1.0;
        Vector3 first = frame.toWorld(new Vector3(-reach, centreUp - reach, -0.5));
        Vector3 second = frame.toWorld(new Vector3(reach, centreUp + reach, profile.longestReach() + 1.0));
        // The AABB constructor sorts each pair of coordinates, so corners swapped by the frame's
        // rotation still give a valid box.
        AABB box = new AABB(first.x(), first.y(), first.z(), second.x(), second.y(), second.z());
        for (Entity entity : level.getEntities((Entity) null, box, KawooshHazard::vulnerable)) {
            AABB bounds = entity.getBoundingBox();
            Vector3 centre = frame.toLocal(new Vector3(bounds.getCenter().x, bounds.getCenter().y, bounds.getCenter().z));
            // Distances are measured to the nearest edge of the body, not to its centre.
            double half = entity.getBbWidth() / 2.0;
            // Take an entity 0.6 wide at local across 1.0, at centre height, 2.0 deep: half is
            // 0.3, fromAxis is 0.7 and depth is 1.7.
            double fromAxis = Math.max(0, Math.hypot(centre.x(), centre.y() - centreUp) - half);
            double depth = Math.max(0, centre.z() - half);
            if (centre.z() + half < 0) continue; // entirely behind the horizon plane
            if (!profile.contains(fromAxis, depth, ticks)) continue;
            // Living entities die through the kawoosh damage type; other entities, such as items,
            // are removed outright.
            if (entity instanceof LivingEntity) {
                GateDeath.die(entity, GateDeath.KAWOOSH);
            } else {
                entity.discard();
            }
        }
    }

    /** Alive, and not a spectating player. */
    private static boolean vulnerable(Entity entity) {
        return entity.isAlive() && !(entity instanceof Player player && player.isSpectator());
    }

    private static void destroyInside(ServerLevel level, GateFrame frame, KawooshProfile profile, double ticks) {
        // The profile's cells are in local gate coordinates, and the added 0.5 samples each cell
        // at its vertical middle.
        for (KawooshProfile.Cell cell : profile.cellsInside(ticks, HorizonShape.MILKY_WAY.centreUp())) {
            Vector3 point = frame.toWorld(new Vector3(cell.across(), cell.up() + 0.5, cell.depth()));
            BlockPos pos = BlockPos.containing(point.x(), point.y(), point.z());
            // Unloaded cells are skipped, so the kawoosh never loads chunks.
            if (!level.isLoaded(pos)) continue;
            BlockState state = level.getBlockState(pos);
            // A negative destroy speed marks an unbreakable block, which is left alone, as are air
            // and gate hardware.
            if (state.isAir() || state.getDestroySpeed(level, pos) < 0 || isGateHardware(state)) continue;
            // The block is broken without drops; if anything other than air remains, the cell is
            // forced to air.
            level.destroyBlock(pos, false);
            if (!level.getBlockState(pos).isAir()) {
                level.setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
            }
        }
    }

    /** Blocks the kawoosh never destroys: gate controllers, DHDs, consoles, shields and assembled gate parts. */
    private static boolean isGateHardware(BlockState state) {
        Block block = state.getBlock();
        return block instanceof StargateControllerBlock
                || block instanceof DhdBlock
                || block instanceof AtlantisConsoleBlock
                || block instanceof GateShieldBlock
                // Only parts that belong to an assembled gate are protected.
                || (block instanceof StargatePartBlock && state.getValue(StargatePartBlock.ASSEMBLED));
    }
}

package io.github.branelia.lantea.worldgen.planet;

import io.github.branelia.lantea.block.DhdBlock;
import io.github.branelia.lantea.blockentity.DhdBlockEntity;
import io.github.branelia.lantea.config.LanteaConfig;
import io.github.branelia.lantea.core.dial.ConnectionLog;
import io.github.branelia.lantea.core.energy.PowerCrystal;
import io.github.branelia.lantea.core.galaxy.PlanetAddresses;
import io.github.branelia.lantea.core.id.GateAddress;
import io.github.branelia.lantea.core.structure.GateKind;
import io.github.branelia.lantea.item.DhdCrystalItem;
import io.github.branelia.lantea.registry.LanteaBlocks;
import io.github.branelia.lantea.registry.LanteaItems;
import io.github.branelia.lantea.server.galaxy.PlanetLoader;

import java.util.List;
import java.util.Optional;
import java.util.Random;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

/**
 * Stands a planet's DHD with its crystals set: master, a power crystal charged
 * from the roll, a memory crystal remembering the listed planets' addresses,
 * and optionally a range crystal.
 */
public final class PlanetDhd {

    private PlanetDhd() {}

    /** Stands a Milky Way DHD whose power crystal is charged as found elsewhere. */
    public static void stand(WorldGenLevel level, BoundingBox box, BlockPos dhd, Direction facing,
                             long seed, List<String> remembers) {
        // Each overload fills in one default: charged as found elsewhere, then Milky Way, then no
        // range crystal.
        stand(level, box, dhd, facing, seed, remembers, PowerCrystal.Found.ELSEWHERE);
    }

    /** Stands a Milky Way DHD whose power crystal is charged as {@code found}. */
    public static void stand(WorldGenLevel level, BoundingBox box, BlockPos dhd, Direction facing,
                             long seed, List<String> remembers, PowerCrystal.Found found) {
        stand(level, box, dhd, facing, seed, remembers, found, GateKind.MILKY_WAY);
    }

    /** Stands a DHD of the given kind without a range crystal. */
    public static void stand(WorldGenLevel level, BoundingBox box, BlockPos dhd, Direction facing,
                             long seed, List<String> remembers, PowerCrystal.Found found,
                             GateKind kind) {
        stand(level, box, dhd, facing, seed, remembers, found, kind, false);
    }

    /** Stands a DHD of the given kind; {@code range} adds a range crystal.
     *  Nothing happens outside the box. */
    public static void stand(WorldGenLevel level, BoundingBox box, BlockPos dhd, Direction facing,
                             long seed, List<String> remembers, PowerCrystal.Found found,
                             GateKind kind, boolean range) {
        // The check comes before any write, so a DHD outside the box leaves the world untouched.
        if (!box.isInside(dhd)) return;

        // Only UPDATE_CLIENTS is passed, so neighbours are not updated during generation.
        level.setBlock(dhd, (kind == GateKind.PEGASUS ? LanteaBlocks.PEGASUS_DHD : LanteaBlocks.DHD)
            .get().defaultBlockState().setValue(DhdBlock.FACING, facing), Block.UPDATE_CLIENTS);
        // If no DHD block entity is present after placing, no crystals are set.
        if (!(level.getBlockEntity(dhd) instanceof DhdBlockEntity device)) return;
        // A device that already has its master crystal is left as it is.
        if (device.hasMasterCrystal()) return;

        device.masterSlot().setStackInSlot(0, new ItemStack(LanteaItems.DHD_MASTER_CRYSTAL.get()));

        ItemStack power = new ItemStack(LanteaItems.DHD_POWER_CRYSTAL.get());
        // The same seed always gives the same charge; this seed is the caller's own, not the level
        // seed used for addresses below.
        DhdCrystalItem.setCharge(power, found
            .charge(new Random(seed).nextDouble()));
        device.powerCrystalSlot().setStackInSlot(0, power);

        ConnectionLog remembered = ConnectionLog.empty();
        // Planets that are unknown or have no address are skipped, and the others are recorded in
        // list order.
        for (String mentioned : remembers) {
            Optional<GateAddress> address = PlanetLoader.current().byId(mentioned)
                .flatMap(planet -> PlanetAddresses.of(planet, level.getSeed(), LanteaConfig.planetAddressesRandom()));
            if (address.isPresent()) remembered = remembered.record(
                new ConnectionLog.Entry(address.get(), true, 0));
        }
        ItemStack memory = new ItemStack(LanteaItems.DHD_MEMORY_CRYSTAL.get());
        // With nothing to remember, the memory crystal is still placed but carries no log.
        if (!remembered.isEmpty()) DhdCrystalItem.setLog(memory, remembered);
        // The memory crystal sits in auxiliary slot 1, leaving slot 0 for the range crystal.
        device.auxiliarySlots().setStackInSlot(1, memory);

        // Without range, auxiliary slot 0 is left as it was.
        if (range) device.auxiliarySlots().setStackInSlot(0,
            new ItemStack(LanteaItems.DHD_RANGE_CRYSTAL.get()));
    }
}

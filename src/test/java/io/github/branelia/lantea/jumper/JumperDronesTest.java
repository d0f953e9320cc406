/*
 * Spawns a puddle jumper facing yaw 180 and seats a FakePlayer with gene strength 100 as its
 * pilot. DroneC2S requests are then sent as the pilot through the NetworkRegistry client
 * suppliers. With the drives in, a request launches nothing. After the drives go out and
 * DRIVE_TICKS + 5 ticks pass, one request takes one drone from the count and puts one DroneEntity
 * near the jumper. A loader at the side then hands over a drone item through interact, which
 * brings the count back and empties his hand.
 */
package io.github.branelia.lantea.jumper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.branelia.lantea.TestStart;
import io.github.branelia.lantea.entity.DroneEntity;
import io.github.branelia.lantea.registry.LanteaEntities;
import io.github.branelia.lantea.registry.LanteaItems;
import io.github.branelia.lantea.server.gene.AncientGenes;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

import org.junit.jupiter.api.Test;

/** J66: the pilot launches a drone from the jumper's launchers, and one is loaded again from outside. */
class JumperDronesTest {

    @Test
    void aDroneIsLaunchedWithTheDrivesOutAndLoadedAgainFromOutside() {
        ServerLevel level = CraftTesting.overworld();
        PuddleJumper jumper = LanteaEntities.PUDDLE_JUMPER.get().create(level);
        jumper.moveTo(31800.5, 100, 10.5, 180, 0);
        level.addFreshEntity(jumper);
        FakePlayer pilot = CraftTesting.player(31800.5, 100, 10.5, 180, 0);
        AncientGenes.setStrength(pilot, 100);
        // The pilot takes the PILOT seat, from which the drone requests below are sent.
        jumper.sit(pilot, PuddleJumper.PILOT);
        // Standing off its side, eye level with the bottom of the hull.
        FakePlayer loader = CraftTesting.player(31806.5, 100.2 - 1.62, 12.5, 90, 0);
        // The loaded count before any launch, which both later checks compare against.
        int full = jumper.drones();
        NetworkRegistry.setClient(() -> null, () -> pilot);
        try {
            // With the drives in the launchers are shut.
            PacketDistributor.sendToServer(new JumperNetwork.DroneC2S(-1, new Vec3(31800.5, 100, -20)));
            assertEquals(full, jumper.drones());

            jumper.setDrivesOut(true);
            // Five ticks beyond DRIVE_TICKS, so the drives have finished coming out before the
            // launchers are checked.
            TestStart.server().tick(PuddleJumper.DRIVE_TICKS + 5);
            assertTrue(jumper.launchersOut());
            PacketDistributor.sendToServer(new JumperNetwork.DroneC2S(-1, new Vec3(31800.5, 100, -20)));
            assertEquals(full - 1, jumper.drones());
            // The point at the jumper inflated by 16 gives a 32-block cube, and exactly one drone
            // must be in it.
            assertEquals(1, level.getEntitiesOfClass(DroneEntity.class, new AABB(31800.5, 100, 10.5, 31800.5, 100, 10.5).inflate(16)).size());

            loader.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(LanteaItems.DRONE.get()));
            jumper.interact(loader, InteractionHand.MAIN_HAND);
            assertEquals(full, jumper.drones());
            assertTrue(loader.getMainHandItem().isEmpty());
        } finally {
            NetworkRegistry.setClient(() -> null, () -> null);
            // Sweeps a 400-block cube for drones, wider than the check above, so one that flew off
            // is still removed.
            level.getEntitiesOfClass(DroneEntity.class, new AABB(31800, 100, 10, 31800, 100, 10).inflate(200)).forEach(DroneEntity::discard);
            // The pilot leaves the seat before the jumper and both players are discarded.
            pilot.stopRiding();
            jumper.discard();
            pilot.discard();
            loader.discard();
        }
    }
}

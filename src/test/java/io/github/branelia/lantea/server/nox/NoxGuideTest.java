/*
 * Joins a player beside the Nox gate and waits up to 400 ticks for a Nox guide whose guiding
 * target is that player. It records the guide's horizontal distance to the camp, then moves the
 * client player near the guide once a second. It waits up to 1200 ticks for that distance to
 * shrink by more than 32 blocks. At the end the player must still be on Nox, within 18 blocks of
 * the guide.
 */
package io.github.branelia.lantea.server.nox;

import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.branelia.lantea.Gates;
import io.github.branelia.lantea.TestStart;
import io.github.branelia.lantea.WorldsCommands;
import io.github.branelia.lantea.core.galaxy.Planet;
import io.github.branelia.lantea.entity.NoxEntity;
import io.github.branelia.lantea.registry.LanteaEntities;
import io.github.branelia.lantea.server.galaxy.PlanetSites;

import net.minecraft.client.Minecraft;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.levelgen.Heightmap;

import org.junit.jupiter.api.Test;

/** J95: a player who arrives at the Nox gate and stays there is met by a guide, who leads him toward the camp. */
class NoxGuideTest {

    @Test
    void aGuideLeadsAPlayerFromTheGateTowardTheCamp() {
        ServerLevel nox = WorldsCommands.level("nox");
        Planet.Column gate = PlanetSites.of(nox).gate().orElseThrow();
        Planet.Column camp = NoxSites.camp(nox.getServer()).orElseThrow();
        // The player stands two blocks east and eight south of the gate column, on the top motion
        // blocking block, facing north with yaw 180.
        int x = gate.x() + 2, z = gate.z() + 8;
        ServerPlayer player = TestStart.joined(nox, x + 0.5, nox.getHeight(Heightmap.Types.MOTION_BLOCKING, x, z), z + 0.5, 180);
        // A one-element array lets the lambda below store the guide it finds while keeping it in
        // reach of the finally block.
        NoxEntity[] guide = new NoxEntity[1];
        try {
            assertTrue(Gates.tickUntil(() -> (guide[0] = nox.getEntities(LanteaEntities.NOX.get(), boy -> boy.guiding() == player).stream()
                    .findFirst().orElse(null)) != null, 400), "a guide meets the player at the gate");
            double from = Math.hypot(camp.x() - guide[0].getX(), camp.z() - guide[0].getZ());
            // The player follows: each second his client steps to the ground a few blocks behind the guide.
            assertTrue(Gates.tickUntil(() -> {
                // Game time divisible by 20 means one follow step per second, whatever tick the
                // loop starts on.
                if (nox.getGameTime() % 20 == 0) follow(nox, guide[0]);
                return Math.hypot(camp.x() - guide[0].getX(), camp.z() - guide[0].getZ()) < from - 32;
            }, 1200), "the guide walks toward the camp with the player behind");
            assertTrue(player.level() == nox && player.distanceTo(guide[0]) < 18, "the player is with his guide on Nox");
        } finally {
            if (guide[0] != null) guide[0].discard();
            TestStart.joined(84500.5, 100, 80500.5, 0);
        }
    }

    private static void follow(ServerLevel nox, NoxEntity guide) {
        var client = Minecraft.getInstance().player;
        // This is the horizontal distance from client to guide, at least 1 so the division below
        // never uses zero. The new spot is 4 blocks from the guide along that line: a client 10
        // blocks east at the same z moves to 4 blocks east of the guide.
        double away = Math.max(1, Math.hypot(client.getX() - guide.getX(), client.getZ() - guide.getZ()));
        int x = (int) Math.floor(guide.getX() + (client.getX() - guide.getX()) / away * 4);
        int z = (int) Math.floor(guide.getZ() + (client.getZ() - guide.getZ()) / away * 4);
        client.setPos(x + 0.5, nox.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z), z + 0.5);
    }
}

package io.github.branelia.lantea.server.pxy887;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.branelia.lantea.TestStart;
import io.github.branelia.lantea.WorldsCommands;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

/** J96: a shower called on PXY-887 rains there, at full strength once it has eased in, on the client of a player there too. */
class Pxy887ShowersTest {

    @Test
    void aCalledShowerRainsOnTheValley() {
        ServerLevel pxy = WorldsCommands.level("pxy887");
        TestStart.joined(82500.5, 100, 80500.5, 0).teleportTo(pxy, 82500.5, 200, 80500.5, 0, 0);
        assertEquals(List.of("PXY-887: a shower for two minutes"),
                WorldsCommands.run(pxy, new Vec3(-47300.5, 100, 2850.5), "/lantea pxy887 shower"));
        try {
            TestStart.server().tick(220);
            assertTrue(pxy.isRaining());
            assertEquals(1.0F, pxy.getRainLevel(1.0F), 0.005F);
            // A player in the valley has the shower on his client too.
            ClientLevel seen = Minecraft.getInstance().level;
            assertEquals(pxy.dimension(), seen.dimension());
            assertTrue(seen.isRaining());
            assertEquals(1.0F, seen.getRainLevel(1.0F), 0.005F);
        } finally {
            Pxy887Showers.force(pxy, 0);
            TestStart.joined(82500.5, 100, 80500.5, 0);
        }
    }
}

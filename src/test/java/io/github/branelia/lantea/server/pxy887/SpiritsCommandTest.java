/*
 * Adds a fake player on PXY-887 and runs the spirits command as him. Setting anger 120 is echoed
 * and stored in the server's spirits standings under his UUID. An unknown omen is answered with
 * the list of the omens it accepts, and anger 0 sets the standing back.
 */
package io.github.branelia.lantea.server.pxy887;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.mojang.authlib.GameProfile;

import io.github.branelia.lantea.TestStart;
import io.github.branelia.lantea.WorldsCommands;

import java.util.List;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.neoforged.neoforge.common.util.FakePlayer;

import org.junit.jupiter.api.Test;

/** J97: an op sets a traveller's standing with the PXY-887 spirits; an unknown omen is refused. */
class SpiritsCommandTest {

    @Test
    void theAngerCommandSetsTheTravellersStanding() {
        MinecraftServer server = TestStart.server().server();
        ServerLevel pxy = WorldsCommands.level("pxy887");
        FakePlayer traveller = new FakePlayer(pxy, new GameProfile(UUID.randomUUID(), "spirits"));
        traveller.setPos(40000.5, 100, 1000.5);
        pxy.addFreshEntity(traveller);

        // Each reply is compared as a whole list of lines, so an extra or missing line fails.
        assertEquals(List.of("PXY-887 spirits: anger 120"), WorldsCommands.run(traveller, "/lantea spirits anger 120"));
        assertEquals(120, SpiritsStandings.of(server).of(server, traveller.getUUID()).anger());
        assertEquals(List.of("raven, wolf, mist, taken or expelled"), WorldsCommands.run(traveller, "/lantea spirits omen owl"));
        // Anger is set back to 0 and read again, showing that the stored standing follows each
        // command, not only the first.
        WorldsCommands.run(traveller, "/lantea spirits anger 0");
        assertEquals(0, SpiritsStandings.of(server).of(server, traveller.getUUID()).anger());
    }
}

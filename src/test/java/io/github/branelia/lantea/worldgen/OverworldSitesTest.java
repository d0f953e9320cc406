/*
 * Checks two overworld structures against the commands that report them. For each structure key it
 * first asks SingleSites.locate for the site, then compares the first line the command returns
 * with that site's block coordinates. Afterwards it loads the chunks around the same site and
 * scans their block entities for the expected blocks. The site is looked up again in each helper,
 * so both checks rely on locate giving the same site for the same level and key.
 */
package io.github.branelia.lantea.worldgen;

import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.branelia.lantea.TestStart;
import io.github.branelia.lantea.blockentity.ControlChairBlockEntity;
import io.github.branelia.lantea.blockentity.DhdBlockEntity;
import io.github.branelia.lantea.blockentity.StargateControllerBlockEntity;
import io.github.branelia.lantea.core.site.SiteSearch;
import io.github.branelia.lantea.registry.LanteaStructures;
import io.github.branelia.lantea.worldgen.site.SingleSites;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.levelgen.structure.Structure;

import org.junit.jupiter.api.Test;

/** J84, J91, J92: /lantea outpost and /lantea gate find their sites in the overworld, and the sites' chunks hold the outpost and the gate room. */
class OverworldSitesTest {

    @Test
    void theOutpostAndTheGateRoomAreFoundAndBuiltWhereTheirChunksLoad() {
        // The command's answer is checked before any chunk near the site is read; built() then
        // loads a 5 by 5 chunk square around each site.
        assertFound("/lantea outpost", "outpost", LanteaStructures.OUTPOST_KEY);
        assertFound("/lantea gate", "gate_room", LanteaStructures.GATE_ROOM_KEY);

        List<BlockEntity> outpost = built(LanteaStructures.OUTPOST_KEY);
        assertTrue(outpost.stream().anyMatch(ControlChairBlockEntity.class::isInstance), "the outpost's chair");
        List<BlockEntity> room = built(LanteaStructures.GATE_ROOM_KEY);
        // A controller alone does not pass: the gate must also report its structure as assembled.
        assertTrue(room.stream().anyMatch(entity -> entity instanceof StargateControllerBlockEntity gate && gate.structureAssembled()), "the room's gate");
        assertTrue(room.stream().anyMatch(DhdBlockEntity.class::isInstance), "the room's DHD");
    }

    /** The command tells the site's place, as the chat prints coordinates. */
    private static void assertFound(String command, String name, ResourceKey<Structure> structure) {
        // The expected place comes from locate on the server's overworld; orElseThrow fails the
        // test if no site is found.
        SiteSearch.Site site = SingleSites.locate(TestStart.server().server().overworld(), structure).orElseThrow();
        // Only the first line the command returns is compared.
        String said = TestStart.server().command(command).get(0);
        // The y coordinate is printed as ~, so only x and z are compared, and the trailing ", "
        // leaves the rest of the message free. For a site at block x 160, z -48 the line must
        // begin lantea.command.outpost.found[chat.square_brackets[chat.coordinates[160, ~, -48]],
        // .
        assertTrue(said.startsWith("lantea.command." + name + ".found[chat.square_brackets[chat.coordinates[" + site.blockX() + ", ~, " + site.blockZ() + "]], "), said);
    }

    /** The block entities of the chunks around the structure's site, once loaded. */
    private static List<BlockEntity> built(ResourceKey<Structure> structure) {
        ServerLevel overworld = TestStart.server().server().overworld();
        SiteSearch.Site site = SingleSites.locate(overworld, structure).orElseThrow();
        List<BlockEntity> found = new ArrayList<>();
        // Chunks from two below to two above the site's chunk on each axis make 5 x 5 = 25 chunks,
        // and getChunk loads each one, so structure pieces within two chunks of the site are
        // present when the block entities are read.
        for (int x = site.chunkX() - 2; x <= site.chunkX() + 2; x++) {
            for (int z = site.chunkZ() - 2; z <= site.chunkZ() + 2; z++) found.addAll(overworld.getChunk(x, z).getBlockEntities().values());
        }
        return found;
    }
}

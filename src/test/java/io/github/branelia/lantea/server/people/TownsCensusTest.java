/*
 * Keeps the chunks around each people's town loaded on Abydos, Athos, Nox, PXY-887 and Sudaria,
 * then ticks up to 200 times until townsfolk of every level's people appear. Each level's
 * townsfolk positions are recorded by place number in the first tick any are found. Each town's
 * settler list must then match them: one townsfolk per settler, less than 2 blocks from the
 * settler's position.
 */
package io.github.branelia.lantea.server.people;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.branelia.lantea.Gates;
import io.github.branelia.lantea.TestStart;
import io.github.branelia.lantea.WorldsCommands;
import io.github.branelia.lantea.core.sudaria.SettlementPlan;
import io.github.branelia.lantea.entity.TownsfolkEntity;
import io.github.branelia.lantea.entity.people.Folk;
import io.github.branelia.lantea.server.abydos.AbydosSites;
import io.github.branelia.lantea.server.nox.NoxSites;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.level.ChunkPos;

import org.junit.jupiter.api.Test;

/**
 * J89, J98: each people's town is generated where its structure (or, on Sudaria, the settlement's land) is placed, and
 * the census seats its townsfolk at their places once the town's chunks are kept loaded.
 */
class TownsCensusTest {

    @Test
    void theCensusSeatsEachPeoplesTownsfolkInTheirGeneratedTown() {
        MinecraftServer server = TestStart.server().server();
        Map<ServerLevel, ChunkPos> towns = new LinkedHashMap<>();
        towns.put(WorldsCommands.level("abydos"), chunk(AbydosSites.nagada(server).orElseThrow().x(), AbydosSites.nagada(server).orElseThrow().z()));
        // Block column (600, 8) falls in chunk (37, 0), since 600 >> 4 is 37 and 8 >> 4 is 0.
        towns.put(WorldsCommands.level("athos"), chunk(600, 8));
        towns.put(WorldsCommands.level("nox"), chunk(NoxSites.camp(server).orElseThrow().x(), NoxSites.camp(server).orElseThrow().z()));
        // Block column (50, -95) lies in chunk (3, -6): 50 >> 4 is 3, and -95 >> 4 rounds down to
        // -6.
        towns.put(WorldsCommands.level("pxy887"), chunk(50, -95));
        towns.put(WorldsCommands.level("sudaria"), chunk(SettlementPlan.SQUARE_X, SettlementPlan.SQUARE_Z));
        // A forced ticket of distance 3 around each chunk loads the town's land; removing it below
        // needs the same type, position, distance and value.
        towns.forEach((level, at) -> level.getChunkSource().addRegionTicket(TicketType.FORCED, at, 3, at));
        try {
            // The tickets load the towns' land; the settlement marks what stands, then the census counts each town. Each
            // town is looked at in the tick its folk are seated, before they go about their day.
            Map<ServerLevel, Map<Integer, BlockPos>> seatedAt = new LinkedHashMap<>();
            assertTrue(Gates.tickUntil(() -> {
                // A level already recorded is skipped, so its positions are those from its first
                // tick with townsfolk, before they move.
                towns.keySet().stream().filter(level -> !seatedAt.containsKey(level) && !seated(level).isEmpty()).forEach(level -> {
                    Map<Integer, BlockPos> places = new LinkedHashMap<>();
                    seated(level).forEach(one -> places.put(one.place(), one.blockPosition()));
                    seatedAt.put(level, places);
                });
                return seatedAt.size() == towns.size();
            }, 200), "townsfolk in every town");
            seatedAt.forEach((level, places) -> {
                Folk folk = Peoples.of(level.dimension()).orElseThrow();
                Town town = folk.town(level).orElseThrow();
                assertEquals(town.settlers().size(), places.size(), level.dimension().location().toString());
                for (Town.Settler settler : town.settlers()) {
                    // closerThan is strict, so a townsfolk exactly 2 blocks from its settler's
                    // position fails.
                    assertTrue(places.containsKey(settler.slot()) && places.get(settler.slot()).closerThan(settler.at(), 2),
                            level.dimension().location() + " slot " + settler.slot());
                }
            });
        } finally {
            towns.forEach((level, at) -> {
                level.getChunkSource().removeRegionTicket(TicketType.FORCED, at, 3, at);
                seated(level).forEach(TownsfolkEntity::discard);
            });
        }
    }

    private static ChunkPos chunk(int x, int z) { return new ChunkPos(new BlockPos(x, 0, z)); }

    /**
     * Every entity of the level's people's type counts, with no filter; a level with no people
     * throws from orElseThrow.
     */
    private static List<? extends TownsfolkEntity> seated(ServerLevel level) {
        return level.getEntities(Peoples.of(level.dimension()).orElseThrow().type(), one -> true);
    }
}

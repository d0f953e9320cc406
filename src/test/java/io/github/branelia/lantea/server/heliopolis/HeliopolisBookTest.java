/*
 * Builds the Heliopolis fortress structure into the chunk that holds BookC2S.DEVICE, then checks
 * that a touch packet sent as a player opens the device's book. The structure is started in each
 * nearby chunk that its placements select and written only into the book's chunk. A fake player is
 * then made the client for NeoForge's packet sending, so the touch arrives on the server as his.
 */
package io.github.branelia.lantea.server.heliopolis;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;

import io.github.branelia.lantea.TestStart;
import io.github.branelia.lantea.WorldsCommands;
import io.github.branelia.lantea.blockentity.HeliopolisDeviceBlockEntity;
import io.github.branelia.lantea.network.packet.BookC2S;

import java.util.UUID;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

import org.junit.jupiter.api.Test;

/** J101: the fortress that Heliopolis's data builds holds its book device where the book's packets look, so a touch opens it. */
class HeliopolisBookTest {

    @Test
    void aTouchInTheChamberOpensTheFortressBook() {
        var start = TestStart.server();
        ServerLevel heliopolis = WorldsCommands.level("heliopolis");
        var holder = heliopolis.registryAccess().registryOrThrow(Registries.STRUCTURE).getHolderOrThrow(
                ResourceKey.create(Registries.STRUCTURE, ResourceLocation.fromNamespaceAndPath("lantea", "heliopolis_fortress")));
        Structure fortress = holder.value();
        var chunks = heliopolis.getChunkSource();
        // The chunk holding the position the book's packets act on.
        ChunkPos book = new ChunkPos(BookC2S.DEVICE);
        // Full build height within that single chunk, so placeInChunk writes into the book's chunk
        // alone.
        BoundingBox inBook = new BoundingBox(book.getMinBlockX(), heliopolis.getMinBuildHeight(), book.getMinBlockZ(),
                book.getMaxBlockX(), heliopolis.getMaxBuildHeight() - 1, book.getMaxBlockZ());
        // The fortress started as its structure set places it, written into the book's chunk.
        for (int x = book.x - 4; x <= book.x + 4; x++) {
            for (int z = book.z - 4; z <= book.z + 4; z++) {
                // Effectively final copies of the loop variables, for use inside the lambdas.
                int cx = x, cz = z;
                // Only chunks chosen by the structure's placements start the fortress; it is
                // generated with reference count 0, and invalid starts are dropped. A fixed random
                // of seed 0 is used for placement.
                chunks.getGeneratorState().getPlacementsForStructure(holder).stream()
                        .filter(placement -> placement.isStructureChunk(chunks.getGeneratorState(), cx, cz))
                        .map(placement -> fortress.generate(heliopolis.registryAccess(), chunks.getGenerator(),
                                chunks.getGenerator().getBiomeSource(), chunks.randomState(), heliopolis.getSeed(),
                                new ChunkPos(cx, cz), 0, heliopolis))
                        .filter(built -> built.isValid())
                        .forEach(built -> built.placeInChunk(heliopolis, heliopolis.structureManager(), chunks.getGenerator(),
                                RandomSource.create(0), inBook, book));
            }
        }
        HeliopolisDeviceBlockEntity device = assertInstanceOf(HeliopolisDeviceBlockEntity.class, heliopolis.getBlockEntity(BookC2S.DEVICE));
        // Closed before the touch, so the final check shows the packet opened it.
        assertFalse(device.book().open());

        FakePlayer reader = new FakePlayer(heliopolis, new GameProfile(UUID.randomUUID(), "reader"));
        // Two blocks east of the device.
        reader.setPos(BookC2S.DEVICE.getX() + 2.5, BookC2S.DEVICE.getY() + 0.5, BookC2S.DEVICE.getZ() + 0.5);
        start.server().getPlayerList().placeNewPlayer(reader);
        // Routes client-side sending through this fake player, so sendToServer delivers the packet
        // as his.
        NetworkRegistry.setClient(() -> reader, () -> reader);
        try {
            PacketDistributor.sendToServer(new BookC2S(BookC2S.Action.TOUCH));
        } finally {
            // Resets the client even if sending threw, and removes the reader.
            NetworkRegistry.setClient(() -> null, () -> null);
            reader.discard();
        }
        assertTrue(device.book().open());
    }
}

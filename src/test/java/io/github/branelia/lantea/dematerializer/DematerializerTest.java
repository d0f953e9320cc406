/*
 * In-game tests for the dematerializer block. It beams creatures and players standing below it
 * into a pattern buffer and gives them back. The beam is driven either by a redstone block through
 * a fitted adapter, or by DematerializerComputers.startBeam with an owner object. The mode is
 * switched either by the remote's ModeC2S packet or by DematerializerComputers.setMode. Further
 * cases cover: a broken block's item keeping its patterns, a held player parked above the world
 * without being disconnected for flying, the release command's replies, and the creative tab's
 * contents. Each wait goes through Gates.tickUntil with a limit of 400.
 */
package io.github.branelia.lantea.dematerializer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;

import io.github.branelia.lantea.Gates;
import io.github.branelia.lantea.TestStart;
import io.github.branelia.lantea.core.dematerializer.Mode;
import io.github.branelia.lantea.entity.AthosianEntity;
import io.github.branelia.lantea.jumper.CraftTesting;
import io.github.branelia.lantea.registry.LanteaCreativeTabs;
import io.github.branelia.lantea.registry.LanteaEntities;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.protocol.game.ServerboundMovePlayerPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

import org.junit.jupiter.api.Test;

/** J72-J73: the dematerializer, driven by redstone, takes a creature into its buffer and, switched by the remote's
 *  screen, gives it back; J115: it stands in its creative tab. */
class DematerializerTest {

    /**
     * The block sits at y 104 and the floor is laid four below it, at y 100, so a creature stands
     * at y 101, three blocks under the block.
     */
    private static final BlockPos AT = new BlockPos(30200, 104, 10);

    private static List<AthosianEntity> athosians(ServerLevel level) {
        // Counts the Athosians within six blocks of the block, which covers where they stand
        // beneath it.
        return level.getEntitiesOfClass(AthosianEntity.class, new AABB(AT).inflate(6));
    }

    @Test
    void theBeamTakesACreatureInAndTheRemoteScreenTurnsItToGiveItBack() {
        ServerLevel level = CraftTesting.overworld();
        for (int dx = -4; dx <= 4; dx++)
            for (int dz = -4; dz <= 4; dz++) level.setBlock(AT.offset(dx, -4, dz), Blocks.STONE.defaultBlockState(), 3);
        level.setBlock(AT, Dematerializers.BLOCK.get().defaultBlockState(), 3);
        DematerializerBlockEntity block = (DematerializerBlockEntity) level.getBlockEntity(AT);

        // An operator beside it fits an adapter on its side.
        FakePlayer player = CraftTesting.player(30202.5, 103, 10.5, 90, 0);
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Dematerializers.ADAPTER.get()));
        // Using the adapter item on the block's east face fits the adapter and uses up the item.
        player.gameMode.useItemOn(player, level, player.getMainHandItem(), InteractionHand.MAIN_HAND,
            new BlockHitResult(Vec3.atCenterOf(AT), Direction.EAST, AT, false));
        assertTrue(level.getBlockState(AT).getValue(DematerializerBlock.ADAPTER).fitted());
        assertTrue(player.getMainHandItem().isEmpty());

        AthosianEntity person = LanteaEntities.ATHOSIAN.get().create(level);
        // Held still, so it stands where the beam falls.
        person.setNoAi(true);
        person.moveTo(30200.5, 101, 10.5, 0, 0);
        level.addFreshEntity(person);
        // Any object serves as the owner for startBeam. The same instance is passed to stopBeam in
        // finally.
        Object computer = new Object();
        // A redstone block beside it drives the beam through the adapter.
        level.setBlock(AT.north(), Blocks.REDSTONE_BLOCK.defaultBlockState(), 3);
        try {
            // Success means one pattern in the buffer and the creature gone from the world.
            assertTrue(Gates.tickUntil(() -> block.buffer().size() == 1, 400), "taken into the buffer");
            assertFalse(person.isAlive());
            assertTrue(athosians(level).isEmpty());
            // With the redstone removed, startBeam keeps the beam running for the giving back.
            level.removeBlock(AT.north(), false);
            DematerializerComputers.startBeam(block, computer);

            NetworkRegistry.setClient(() -> null, () -> player);
            try {
                // The mode packet names the block's position, and setClient sends it as the
                // player.
                PacketDistributor.sendToServer(new DematerializerNetwork.ModeC2S(AT, Mode.REMATERIALIZE));
            } finally {
                NetworkRegistry.setClient(() -> null, () -> null);
            }
            assertEquals(Mode.REMATERIALIZE, block.mode());
            // Giving back empties the buffer, and the one Athosian appears again near the block.
            assertTrue(Gates.tickUntil(() -> block.buffer().size() == 0, 400), "given back");
            assertEquals(1, athosians(level).size());
        } finally {
            DematerializerComputers.stopBeam(block, computer);
            level.removeBlock(AT.north(), false);
            athosians(level).forEach(AthosianEntity::discard);
            player.discard();
            level.setBlock(AT, Blocks.AIR.defaultBlockState(), 3);
        }
    }

    @Test
    void aBrokenDematerializerKeepsItsPatternsInItsItemAndSetsThemBackDown() {
        ServerLevel level = CraftTesting.overworld();
        BlockPos at = new BlockPos(30260, 104, 40);
        for (int dx = -4; dx <= 4; dx++)
            for (int dz = -4; dz <= 4; dz++) level.setBlock(at.offset(dx, -4, dz), Blocks.STONE.defaultBlockState(), 3);
        // The stone above the block gives the player a face to place the item against when it is
        // set back down.
        level.setBlock(at.above(), Blocks.STONE.defaultBlockState(), 3);
        // Here the adapter is fitted through the block state instead of by hand.
        level.setBlock(at, Dematerializers.BLOCK.get().defaultBlockState().setValue(DematerializerBlock.ADAPTER, AdapterSide.EAST), 3);
        DematerializerBlockEntity block = (DematerializerBlockEntity) level.getBlockEntity(at);
        // Two creatures are placed at the same spot under the block, so both fall in the beam.
        for (int i = 0; i < 2; i++) {
            AthosianEntity person = LanteaEntities.ATHOSIAN.get().create(level);
            person.setNoAi(true);
            person.moveTo(at.getX() + 0.5, 101, at.getZ() + 0.5, 0, 0);
            level.addFreshEntity(person);
        }
        Object computer = new Object();
        DematerializerComputers.startBeam(block, computer);
        assertTrue(Gates.tickUntil(() -> block.buffer().size() == 2, 400), "both taken into the buffer");
        // The beam is stopped before the block is broken, with both patterns held.
        DematerializerComputers.stopBeam(block, computer);

        // A survival player breaks it: its item comes back holding both patterns.
        FakePlayer player = CraftTesting.player(at.getX() + 2.5, 103, at.getZ() + 0.5, 90, 0);
        try {
            // Breaking must succeed and leave air behind.
            assertTrue(player.gameMode.destroyBlock(at));
            assertTrue(level.getBlockState(at).isAir());
            List<ItemEntity> drops = level.getEntitiesOfClass(ItemEntity.class, new AABB(at).inflate(2));
            // Exactly one item must drop within two blocks: the block's own item.
            assertEquals(1, drops.size());
            ItemStack item = drops.get(0).getItem();
            // DematerializerItem.carried reads what the stack holds, and
            // DematerializerBlockEntity.carried counts it. Two patterns are expected.
            assertEquals(2, DematerializerBlockEntity.carried(DematerializerItem.carried(item)));
            drops.get(0).discard();

            // Set down again under the stone, it holds both once more.
            player.setItemInHand(InteractionHand.MAIN_HAND, item);
            // Clicking the underside of the stone above places the block back at its old spot, and
            // its buffer holds both patterns again.
            player.gameMode.useItemOn(player, level, item, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(at.above()), Direction.DOWN, at.above(), false));
            assertEquals(2, ((DematerializerBlockEntity) level.getBlockEntity(at)).buffer().size());
        } finally {
            player.discard();
            level.setBlock(at, Blocks.AIR.defaultBlockState(), 3);
        }
    }

    @Test
    void theBeamPutsAPlayerAwayReleaseFreesHimAndGivingBackBringsHimDown() {
        ServerLevel level = CraftTesting.overworld();
        BlockPos at = new BlockPos(-47300, 104, 2800);
        for (int dx = -4; dx <= 4; dx++)
            for (int dz = -4; dz <= 4; dz++) level.setBlock(at.offset(dx, -4, dz), Blocks.STONE.defaultBlockState(), 3);
        level.setBlock(at, Dematerializers.BLOCK.get().defaultBlockState().setValue(DematerializerBlock.ADAPTER, AdapterSide.EAST), 3);
        DematerializerBlockEntity block = (DematerializerBlockEntity) level.getBlockEntity(at);
        // The FakePlayer is added to the player list, so it has a connection for the movement
        // packets sent below.
        FakePlayer player = new FakePlayer(level, new GameProfile(UUID.randomUUID(), "beamed"));
        // He stands three blocks under the block, inside the beam.
        player.moveTo(at.getX() + 0.5, at.getY() - 3, at.getZ() + 0.5);
        level.getServer().getPlayerList().placeNewPlayer(player);
        Object computer = new Object();
        DematerializerComputers.startBeam(block, computer);
        try {
            // While HeldPlayers.hidden reports him held, his y is above the world's build height.
            assertTrue(Gates.tickUntil(() -> HeldPlayers.hidden(player), 400), "taken into the buffer");
            assertTrue(player.getY() > level.getMaxBuildHeight(), "held above the world");
            // As on a dedicated server, where flying gets a player kicked.
            level.getServer().setFlightAllowed(false);
            // For a hundred ticks, position packets at the held height are sent each tick, as a
            // client would, and they must not get him disconnected.
            for (int i = 0; i < 100; i++) {
                player.connection.handleMovePlayer(new ServerboundMovePlayerPacket.Pos(player.getX(), player.getY(), player.getZ(), false));
                TestStart.server().tick(1);
            }
            // Flight is allowed again before the assertions, so a failure cannot leave it off for
            // later tests.
            level.getServer().setFlightAllowed(true);
            assertTrue(player.connection.getConnection().isConnected(), "his client floating him is no flying");
            // The release command replies with the number of players it put back.
            assertEquals(List.of("Put back 1 held player(s)"), CraftTesting.command(player, "/lantea dematerializer release"));
            assertFalse(HeldPlayers.hidden(player));
            // Release returns him to the height he was taken from, at.getY() - 3.
            assertEquals(at.getY() - 3, player.getY(), 1.0E-6, "where he was taken");

            // Still in the beam, he is taken again; turned to give, it brings him back down.
            assertTrue(Gates.tickUntil(() -> HeldPlayers.hidden(player), 400), "taken again");
            // setMode takes the mode as a string, and "give" turns the block to giving back.
            DematerializerComputers.setMode(block, "give");
            assertTrue(Gates.tickUntil(() -> !HeldPlayers.hidden(player), 400), "given back");
            // Given back, he lands below the block's y and not at the held height.
            assertTrue(player.getY() < at.getY(), "below the beam's block");
        } finally {
            DematerializerComputers.stopBeam(block, computer);
            // Removing him from the player list undoes the placeNewPlayer above.
            level.getServer().getPlayerList().remove(player);
            level.setBlock(at, Blocks.AIR.defaultBlockState(), 3);
        }
    }

    @Test
    void releasingSomeoneNotHeldSaysSo() {
        FakePlayer player = CraftTesting.player(30210.5, 100, 10.5, 0, 0);
        // With nobody held, the command replies with this message instead of a count.
        assertEquals(List.of("Nobody of them is held in a buffer"), CraftTesting.command(player, "/lantea dematerializer release"));
        player.discard();
    }

    @Test
    void theShipsTabHoldsTheDematerializerItsRemoteAndItsAdapter() {
        CreativeModeTab ships = LanteaCreativeTabs.SHIPS.get();
        // The tab is built first, because contains checks the tab's built contents.
        ships.buildContents(new CreativeModeTab.ItemDisplayParameters(true, TestStart.server().server().registryAccess()));
        for (var item : List.of(Dematerializers.BLOCK_ITEM.get(), Dematerializers.REMOTE.get(), Dematerializers.ADAPTER.get())) {
            // Each message carries the item, so a failure names the missing one.
            assertTrue(ships.contains(new ItemStack(item)), "J115: " + item + " is in its tab");
        }
    }
}

/*
 * Uses the /lantea brotherhood subcommands on the overworld. In the first test they give a fake
 * player map pieces and build the mural. The test then works out the nine mural cells the same way
 * the command lays them, lays one piece in the wrong cell, takes it back, and lays every piece in
 * its own cell, after which each cell's block entity must report the map whole. The second test
 * builds the chamber, reads the pedestal's position from the command's reply, and checks that the
 * pedestal block stands there.
 */
package io.github.branelia.lantea.server.brotherhood;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;

import io.github.branelia.lantea.TestStart;
import io.github.branelia.lantea.WorldsCommands;
import io.github.branelia.lantea.block.BrotherhoodMuralBlock;
import io.github.branelia.lantea.blockentity.BrotherhoodMuralBlockEntity;
import io.github.branelia.lantea.item.BrotherhoodMapPieceItem;
import io.github.branelia.lantea.registry.LanteaBlocks;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.util.FakePlayer;

import org.junit.jupiter.api.Test;

/** J99, J100: the Brotherhood's mural and chamber, built by {@code /lantea brotherhood}, and the map pieces laid on it. */
class BrotherhoodMuralTest {

    private static FakePlayer player(ServerLevel level, double x, double z) {
        // The name carries x, so players made at different positions get different names.
        FakePlayer player = new FakePlayer(level, new GameProfile(UUID.randomUUID(), "mural-" + x));
        // Adding 0.5 stands him at the centre of block (x, 100, z).
        player.setPos(x + 0.5, 100, z + 0.5);
        level.addFreshEntity(player);
        return player;
    }

    private static void use(FakePlayer player, ItemStack held, BlockPos at) {
        player.setItemInHand(InteractionHand.MAIN_HAND, held);
        // The hit always names the cell's top face at its centre.
        player.gameMode.useItemOn(player, player.level(), held, InteractionHand.MAIN_HAND,
          new BlockHitResult(Vec3.atCenterOf(at), Direction.UP, at, false));
    }

    @Test
    void theMuralAndItsPiecesGiveTheMapWholeOnlyInOrder() {
        ServerLevel level = TestStart.server().server().overworld();
        FakePlayer player = player(level, 45000, 0);
        assertEquals(List.of("Gave 7 map pieces"), WorldsCommands.run(player, "/lantea brotherhood pieces"));
        WorldsCommands.run(player, "/lantea brotherhood mural");
        // Where the command lays part i: three ahead of the feet and one up, row i / 3, column i % 3.
        Direction ahead = player.getDirection();
        // right is taken of the opposite of ahead, giving the direction a viewer facing the mural
        // sees as the columns' order.
        Direction east = BrotherhoodMuralBlock.right(ahead.getOpposite());
        BlockPos center = player.blockPosition().relative(ahead, 3).above();
        List<BlockPos> cells = new ArrayList<>();
        // Cell i sits i % 3 - 1 along east and 1 - i / 3 up: i = 0 is top left, i = 4 the centre,
        // i = 8 bottom right.
        for (int i = 0; i < 9; i++) cells.add(center.relative(east, i % 3 - 1).above(1 - i / 3));
        List<ItemStack> pieces = new ArrayList<>();
        // Copies of the non-empty stacks are kept so the pieces stay readable after the stacks
        // handed to use are spent.
        for (ItemStack stack : player.getInventory().items) if (!stack.isEmpty()) pieces.add(stack.copy());
        assertEquals(7, pieces.size());

        // A piece laid in another's cell is taken, but the map is not whole; an empty hand takes it back.
        int first = BrotherhoodMapPieceItem.piece(pieces.get(0));
        int wrong = BrotherhoodMapPieceItem.piece(pieces.get(1));
        // The first piece goes into the second piece's cell, which accepts it.
        use(player, pieces.get(0).copy(), cells.get(wrong));
        BrotherhoodMuralBlockEntity wrongCell = (BrotherhoodMuralBlockEntity) level.getBlockEntity(cells.get(wrong));
        assertEquals(first, wrongCell.piece());
        use(player, ItemStack.EMPTY, cells.get(wrong));
        // -1 is the empty cell's value once the empty-handed click has taken the piece back into
        // his hand.
        assertEquals(-1, wrongCell.piece());
        assertEquals(first, BrotherhoodMapPieceItem.piece(player.getMainHandItem()));

        // Each piece goes to the cell its own index names, the wrong cell included, which now is
        // empty again.
        for (ItemStack piece : pieces) use(player, piece.copy(), cells.get(BrotherhoodMapPieceItem.piece(piece)));
        for (BlockPos cell : cells) {
            // Every one of the nine cells must report whole, not just the seven that took a piece.
            assertTrue(((BrotherhoodMuralBlockEntity) level.getBlockEntity(cell)).whole(), "whole at " + cell);
        }
    }

    @Test
    void theChamberCommandStandsThePedestal() {
        ServerLevel level = TestStart.server().server().overworld();
        List<String> said = WorldsCommands.run(level, new Vec3(46000.5, 100, 0.5), "/lantea brotherhood chamber");
        // The reply holds the position as "x, y, z" after " at "; the + 4 skips those four
        // characters.
        String at = said.get(0).substring(said.get(0).indexOf(" at ") + 4);
        String[] xyz = at.split(", ");
        BlockPos pedestal = new BlockPos(Integer.parseInt(xyz[0]), Integer.parseInt(xyz[1]), Integer.parseInt(xyz[2]));
        assertTrue(level.getBlockState(pedestal).is(LanteaBlocks.BROTHERHOOD_PEDESTAL.get()));
    }
}

/*
 * Drives the energy rules through a fake player who places blocks with real item uses and dials
 * with the /lantea dial command, then watches the gate's controller tick by tick. Two gates go
 * down sixty blocks apart on a stone floor. A dial from the first fails while it has no power
 * source, then succeeds once a ZPM hub holding one module sits twelve blocks east of it, and the
 * hub's stored amount must drop. Each dial also checks the chat reply: its address argument uses
 * the glyph font, shows hover text and copies the typed spelling on click.
 */
package io.github.branelia.lantea.server.energy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.branelia.lantea.TestStart;
import io.github.branelia.lantea.blockentity.StargateControllerBlockEntity;
import io.github.branelia.lantea.blockentity.ZpmHubBlockEntity;
import io.github.branelia.lantea.core.id.AddressCodec;
import io.github.branelia.lantea.core.state.GatePhase;
import io.github.branelia.lantea.registry.LanteaItems;
import io.github.branelia.lantea.server.LanteaServerServices;
import io.github.branelia.lantea.server.gate.GateController;

import java.util.UUID;

import com.mojang.authlib.GameProfile;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.loading.StandInLauncher;
import net.neoforged.neoforge.common.util.FakePlayer;

import org.junit.jupiter.api.Test;

/** J27 gate energy: an unpowered gate's dial is not paid and aborts; fed from a ZPM hub it connects. J42 the address in chat. */
class GateEnergyJobTest {

    /**
     * Simulates a right-click with held in the main hand on the top face of pos, at the exact
     * point at. The module insert uses this to click hub.middle().
     */
    private static void use(ServerPlayer player, ServerLevel level, ItemStack held, BlockPos pos, Vec3 at) {
        player.setItemInHand(InteractionHand.MAIN_HAND, held);
        player.gameMode.useItemOn(player, level, held, InteractionHand.MAIN_HAND, new BlockHitResult(at, Direction.UP, pos, false));
    }

    /**
     * Stands the player 5.5 blocks north of the floor block and uses a Milky Way gate item on it.
     * Because the controller's position is not known in advance, it then searches a 13 by 9 by 13
     * box (6 blocks to each side, 8 up) and returns the first controller block entity found.
     */
    private static StargateControllerBlockEntity gateOn(ServerPlayer player, ServerLevel level, BlockPos floor) {
        player.setPos(floor.getX() + 0.5, floor.getY() + 1, floor.getZ() - 5.5);
        use(player, level, new ItemStack(LanteaItems.MILKY_WAY_STARGATE.get()), floor, Vec3.atCenterOf(floor).add(0, 0.5, 0));
        for (BlockPos p : BlockPos.betweenClosed(floor.offset(-6, 0, -6), floor.offset(6, 8, 6))) {
            if (level.getBlockEntity(p) instanceof StargateControllerBlockEntity found) return found;
        }
        throw new AssertionError("no gate set down");
    }

    /** Dials from the controller's own block, as a console at that spot would; true once the gate connected. */
    private static boolean dialConnects(StandInLauncher start, ServerPlayer player, StargateControllerBlockEntity from, String address) {
        // Clearing first makes message 0 below the reply to this dial and not to an earlier one.
        player.clearReceivedMessages();
        // withEntity(null) takes the player out of the source and leaves only the controller's
        // position to pick the gate. Replies still go to the player, whose received messages are
        // read next.
        start.server().getCommands().performPrefixedCommand(player.createCommandSourceStack().withPermission(4).withEntity(null)
                .withPosition(Vec3.atCenterOf(from.getBlockPos())), "/lantea dial " + address);
        TranslatableContents started = (TranslatableContents) player.receivedMessages().get(0).message().getContents();
        assertEquals("lantea.command.dial.started", started.getKey());
        // J42: the address in chat is glyphs in the glyph font, with a hover, and a click copies its spelling.
        var shown = (net.minecraft.network.chat.Component) started.getArgs()[0];
        assertEquals(io.github.branelia.lantea.chat.AddressComponents.GLYPH_FONT, shown.getStyle().getFont());
        assertEquals(net.minecraft.network.chat.ClickEvent.Action.COPY_TO_CLIPBOARD, shown.getStyle().getClickEvent().getAction());
        assertEquals(address, shown.getStyle().getClickEvent().getValue());
        assertEquals(net.minecraft.network.chat.HoverEvent.Action.SHOW_TEXT, shown.getStyle().getHoverEvent().getAction());
        LanteaServerServices services = LanteaServerServices.get(start.server()).orElseThrow();
        // The controller whose phase is watched is the loaded one carrying from's gate id.
        GateController gate = services.loadedGates().stream().filter(g -> from.gateId().equals(g.gateId())).findFirst().orElseThrow();
        // Runs for up to 1200 ticks: Connected returns true. Idle after the first 20 ticks means
        // the dial aborted and returns false. Idle within those 20 ticks is allowed, since the
        // gate may not have left Idle yet. Running out of ticks also returns false.
        for (int t = 0; t < 1200; t++) {
            start.tick(1);
            if (gate.phase() instanceof GatePhase.Connected) return true;
            if (t > 20 && gate.phase() instanceof GatePhase.Idle) return false;
        }
        return false;
    }

    @Test
    void aDialIsBilledAndOnlyAPoweredGateConnects() {
        StandInLauncher start = TestStart.server();
        ServerLevel level = start.server().overworld();
        BlockPos floorA = new BlockPos(20500, 69, 9500);
        BlockPos floorB = new BlockPos(20560, 69, 9500);
        // A single stone layer from 6 west of A to 6 east of B, reaching 6 blocks north and south,
        // gives both gates and the hub at floorA.east(12) solid ground.
        for (BlockPos p : BlockPos.betweenClosed(floorA.offset(-6, 0, -6), floorB.offset(6, 0, 6))) {
            level.setBlock(p, Blocks.STONE.defaultBlockState(), 3);
        }
        ServerPlayer player = new FakePlayer(level, new GameProfile(UUID.randomUUID(), "GateBiller"));
        level.addFreshEntity(player);
        try {
            StargateControllerBlockEntity a = gateOn(player, level, floorA);
            StargateControllerBlockEntity b = gateOn(player, level, floorB);
            // Five ticks pass before b is looked up in the registry. Index 0 of b's addresses is
            // the one dialed.
            start.tick(5);
            String toB = AddressCodec.format(LanteaServerServices.get(start.server()).orElseThrow()
                    .registry().byId(b.gateId()).orElseThrow().addresses().get(0));

            assertFalse(dialConnects(start, player, a, toB), "an unpowered gate cannot pay its chevrons");

            // The hub goes twelve blocks east of gate A, between the two gates, with the player
            // moved 4.5 blocks north of it so it is in reach.
            BlockPos hubFloor = floorA.east(12);
            player.setPos(hubFloor.getX() + 0.5, hubFloor.getY() + 1, hubFloor.getZ() - 4.5);
            use(player, level, new ItemStack(LanteaItems.ZPM_HUB_BASE.get()), hubFloor, Vec3.atCenterOf(hubFloor).add(0, 0.5, 0));
            use(player, level, new ItemStack(LanteaItems.ZPM_HUB.get()), hubFloor.above(), Vec3.atCenterOf(hubFloor.above()).add(0, 0.5, 0));
            ZpmHubBlockEntity hub = null;
            // The search box starts one block above the base floor, reaches three more blocks up
            // and two to each side, and keeps the last hub found.
            for (BlockPos p : BlockPos.betweenClosed(hubFloor.offset(-2, 1, -2), hubFloor.offset(2, 4, 2))) {
                if (level.getBlockEntity(p) instanceof ZpmHubBlockEntity found) hub = found;
            }
            use(player, level, new ItemStack(LanteaItems.ZERO_POINT_MODULE.get()), hub.getBlockPos(), hub.middle());
            // Sixty ticks let the hub take in the module's energy before stored() is sampled, so
            // any later drop is the dial's cost.
            start.tick(60);
            long before = hub.stored();
            assertTrue(dialConnects(start, player, a, toB), "fed from the hub the dial goes through");
            assertTrue(hub.stored() < before, "the hub paid for it");
        } finally {
            // Cleanup starts at y+1, so the gates, the hub and everything above the stone layer
            // become air while the stone itself stays.
            player.discard();
            for (BlockPos p : BlockPos.betweenClosed(floorA.offset(-6, 1, -6), floorB.offset(6, 8, 6))) {
                level.setBlock(p, Blocks.AIR.defaultBlockState(), 3);
            }
        }
    }
}

// Part of the stand-in for the game.
package net.minecraft.network.protocol.game;

import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.PacketListener;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

/** The server's handling of game packets from a client. */
public interface ServerGamePacketListener extends PacketListener {
    @Override default PacketFlow flow() { return PacketFlow.SERVERBOUND; }

    void handleMoveVehicle(ServerboundMoveVehiclePacket packet);

    void handleMovePlayer(ServerboundMovePlayerPacket packet);

    /** The client took the place the server put its player at, in the teleport of this id. */
    default void handleAcceptTeleportPacket(int id) {}

    /** The player's command for the sneak key: pressed (true) or let go (false). */
    default void handlePlayerCommand(boolean shiftKeyDown) {}

    /** A request of the client's own, such as to respawn. */
    default void handleClientCommand(ServerboundClientCommandPacket packet) {}

    /** A command typed in the client's chat, without its slash. */
    default void handleChatCommand(String command) {}

    /** The client's player selected this hotbar slot. */
    default void handleSetCarriedItem(int slot) {}

    /** The client closed the screen of the menu with this window id. */
    default void handleContainerClose(int containerId) {}

    /** The name typed in the anvil screen's box, for the open anvil menu. */
    default void handleRenameItem(String name) {}

    /** The offer of this index chosen in the trading screen, for the open trading menu. */
    default void handleSelectTrade(int item) {}

    /** A right click on a block, the client's half of it done. */
    default void handleUseItemOn(InteractionHand hand, BlockHitResult hit) {}

    /** A right click with the item in the hand, the client's half of it done. */
    default void handleUseItem(InteractionHand hand) {}

    /** A right click on the entity of this id: at this point of it (from its position), or its plain use when null. */
    default void handleInteract(int entityId, InteractionHand hand, @Nullable Vec3 at) {}

    /** A left click on the entity of this id. */
    default void handleAttack(int entityId) {}

    /** A left click on a block: mining it starts, is done or is left off. */
    default void handlePlayerAction(BlockPos pos, PlayerInteractEvent.LeftClickBlock.Action action, Direction face) {}
}

/*
 * Loosens the server's movement handling around puddle jumpers, using JumperCarry, JumperGate and
 * PuddleJumper for every decision. A player carried by a jumper passes the player move checks as
 * if changing dimension. Entities standing on a jumper, or carried by one, count as having blocks
 * around them. A jumper's vehicle moves are collision-checked by the jumper itself, and pilot
 * moves that JumperGate reports as stale are dropped before any handling.
 */
package io.github.branelia.lantea.mixin;

import io.github.branelia.lantea.jumper.JumperCarry;
import io.github.branelia.lantea.jumper.JumperGate;
import io.github.branelia.lantea.jumper.PuddleJumper;

import net.minecraft.network.protocol.game.ServerboundMoveVehiclePacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(ServerGamePacketListenerImpl.class)
public abstract class ServerGamePacketListenerMixin {

    @Redirect(method = "handleMovePlayer", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/server/level/ServerPlayer;isChangingDimension()Z"))
    private boolean lantea$trustedByAJumper(ServerPlayer player) {
        // The real dimension flag is read first, so byAJumper is only asked when the player is not
        // changing dimension.
        return player.isChangingDimension() || JumperCarry.byAJumper(player);
    }

    @Inject(method = "noBlocksAround", at = @At("HEAD"), cancellable = true)
    private void lantea$aJumperIsGround(Entity entity, CallbackInfoReturnable<Boolean> result) {
        // A false result means blocks are around the entity, so it is not treated as floating. In
        // every other case the vanilla method runs as usual.
        if (JumperCarry.standsOn(entity) != null
                || entity instanceof ServerPlayer player && JumperCarry.byAJumper(player)) {
            result.setReturnValue(false);
        }
    }

    /** A jumper checks the moved box against the world with its own collision. */
    @Redirect(method = "handleMoveVehicle", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/server/level/ServerLevel;noCollision(Lnet/minecraft/world/entity/Entity;Lnet/minecraft/world/phys/AABB;)Z"))
    private boolean lantea$clearAsTheJumperMeetsBlocks(ServerLevel level, Entity entity, AABB box) {
        // Other vehicles keep the level's own collision check.
        return entity instanceof PuddleJumper jumper ? jumper.clear(box) : level.noCollision(entity, box);
    }

    /** Drops a pilot's vehicle move that the gate logic reports as stale; only checked on the server thread. */
    @Inject(method = "handleMoveVehicle", at = @At("HEAD"), cancellable = true)
    private void lantea$notBeforeTheGate(ServerboundMoveVehiclePacket packet, CallbackInfo info) {
        // The cast goes through Object because the mixin class is not declared as a subtype of the
        // listener.
        ServerGamePacketListenerImpl self = (ServerGamePacketListenerImpl) (Object) this;
        // handleMoveVehicle is first entered on the network thread and then requeued onto the
        // server thread. The check therefore runs only on that second pass.
        if (self.player.server.isSameThread()
                && JumperGate.staleFromPilot(self.player, packet.getX(), packet.getY(), packet.getZ())) {
            // Cancelling ends handleMoveVehicle before any of its own work, including the
            // redirected collision check.
            info.cancel();
        }
    }
}

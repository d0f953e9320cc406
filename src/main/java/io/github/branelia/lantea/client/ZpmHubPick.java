package io.github.branelia.lantea.client;

import io.github.branelia.lantea.block.ZpmHubBlock;
import io.github.branelia.lantea.blockentity.ZpmHubBlockEntity;
import io.github.branelia.lantea.core.hub.HubPlan;

import java.util.HashSet;
import java.util.Optional;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Finds raised ZPM hub modules under the crosshair.
 *
 * A raised module sticks out of the hub's block. When the look ray meets a module's box before anything
 * else, the crosshair hit is replaced by one on the hub cell the module stands over.
 */
public final class ZpmHubPick {

    private ZpmHubPick() {
    }

    /** Distance between samples along the look ray. */
    private static final double STEP = 0.5;

    public static void pick(float partialTick) {
        Minecraft minecraft = Minecraft.getInstance();
        Entity camera = minecraft.getCameraEntity();
        ClientLevel level = minecraft.level;
        if (camera == null || level == null || minecraft.player == null) return;

        double reach = minecraft.player.blockInteractionRange();
        Vec3 eye = camera.getEyePosition(partialTick);
        Vec3 look = camera.getViewVector(partialTick);
        Vec3 end = eye.add(look.scale(reach));

        HitResult existing = minecraft.hitResult;
        // After a miss, any module within reach can win. Otherwise it must be nearer than the
        // current hit, whether that hit is a block or an entity.
        double bestDistanceSq = (existing == null || existing.getType() == HitResult.Type.MISS)
                ? reach * reach
                : existing.getLocation().distanceToSqr(eye);
        BlockHitResult winner = null;
        // Several sampled cells can belong to one hub, so each hub origin is tested only once.
        Set<BlockPos> checked = new HashSet<>();

        // Walk the cells along the ray instead of every hub in the world.
        for (double d = 0.0; d <= reach + STEP; d += STEP) {
            BlockPos at = BlockPos.containing(eye.add(look.scale(Math.min(d, reach))));
            // A raised module reaches into the cell above the hub, so check the cell below too.
            for (BlockPos cell : new BlockPos[] { at, at.below() }) {
                BlockState state = level.getBlockState(cell);
                if (!(state.getBlock() instanceof ZpmHubBlock)) continue;
                BlockPos origin = ZpmHubBlock.origin(cell, state);
                if (!checked.add(origin)) continue;
                if (!(level.getBlockEntity(origin) instanceof ZpmHubBlockEntity hub)) continue;
                for (int socket = 0; socket < HubPlan.SOCKETS; socket++) {
                    if (!hub.raised(socket)) continue;
                    // The box is clipped against the ray out to the full reach.
                    Optional<Vec3> met = hub.raisedBox(socket).clip(eye, end);
                    if (met.isEmpty()) continue;
                    // The existing hit stays where it is nearer.
                    if (met.get().distanceToSqr(eye) >= bestDistanceSq) continue;
                    Vec3 top = hub.socketTop(socket);
                    // The module must stand over a cell of the same hub.
                    BlockPos stands = BlockPos.containing(top.x, origin.getY(), top.z);
                    BlockState under = level.getBlockState(stands);
                    if (!(under.getBlock() instanceof ZpmHubBlock)) continue;
                    if (!ZpmHubBlock.origin(stands, under).equals(origin)) continue;
                    bestDistanceSq = met.get().distanceToSqr(eye);
                    // The hit keeps the point where the ray met the box, capped 1.49 above the
                    // floor of the cell under the module. It faces back toward the eye and names
                    // that cell as the hit block.
                    winner = new BlockHitResult(new Vec3(met.get().x,
                            Math.min(met.get().y, stands.getY() + 1.49), met.get().z),
                            Direction.getNearest(-look.x, -look.y, -look.z), stands, false);
                }
            }
        }

        // Point the crosshair at the hub cell under the module.
        if (winner != null) {
            minecraft.hitResult = winner;
            // The entity pick is dropped so that only the module hit stays under the crosshair.
            minecraft.crosshairPickEntity = null;
        }
    }
}

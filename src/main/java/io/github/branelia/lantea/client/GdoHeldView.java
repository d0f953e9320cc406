package io.github.branelia.lantea.client;

import io.github.branelia.lantea.blockentity.StargateControllerBlockEntity;
import io.github.branelia.lantea.core.transit.GateFrame;
import io.github.branelia.lantea.core.transit.HorizonShape;
import io.github.branelia.lantea.item.GdoItem;
import io.github.branelia.lantea.server.gdo.GdoSend;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;

/**
 * While a GDO is held, the action bar tells whether a stargate is within reach (GATE) or one with an
 * open horizon (OPEN). The scan runs every {@link #LOOK_EVERY} ticks over the loaded chunks around
 * the player, looks at controllers only, and does nothing while no GDO is held.
 */
@EventBusSubscriber(modid = "lantea", value = Dist.CLIENT)
public final class GdoHeldView {
    /** What the action bar reports. */
    private enum Reach {
        NONE("lantea.gdo.reach.none"),
        GATE("lantea.gdo.reach.gate"),
        OPEN("lantea.gdo.reach.open");

        private final String key;

        Reach(String key) {
            this.key = key;
        }
    }

    /** Ticks between two scans. */
    private static final int LOOK_EVERY = 10;

    /**
     * null means no GDO was held at the last tick. The next tick with one scans at once and always
     * reports.
     */
    @Nullable
    private static Reach last;

    private static int ticks;

    private GdoHeldView() {}

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft minecraft = Minecraft.getInstance();
        Player player = minecraft.player;
        ClientLevel level = minecraft.level;
        if (player == null || level == null
                || !(player.getMainHandItem().getItem() instanceof GdoItem)
                        && !(player.getOffhandItem().getItem() instanceof GdoItem)) {
            last = null;
            return;
        }
        // A scan runs immediately on pick-up, and after that every LOOK_EVERY ticks. ticks keeps
        // counting between holds.
        if (last != null && ++ticks % LOOK_EVERY != 0) {
            return;
        }
        Reach now = reach(level, player);
        // The action bar is only written when the answer changes, so an unchanged result is not
        // re-sent every scan.
        if (now != last) {
            last = now;
            minecraft.gui.setOverlayMessage(Component.translatable(now.key), false);
        }
    }

    private static Vec3 middle(GateFrame frame) {
        // Distance is measured to the horizon's centre: the origin raised by the Milky Way shape's
        // centreUp, whatever kind the gate is.
        return new Vec3(frame.origin().x(), frame.origin().y() + HorizonShape.MILKY_WAY.centreUp(), frame.origin().z());
    }

    private static Reach reach(ClientLevel level, Player player) {
        // Reach of 24 blocks, squared for the distance check and in chunks for the scan.
        double most = GdoSend.RANGE * GdoSend.RANGE;
        // ceil(24/16) + 1 = 3, so 7×7 chunks around the player are searched.
        int chunks = (int) Math.ceil(GdoSend.RANGE / 16.0) + 1;
        int cx = player.chunkPosition().x;
        int cz = player.chunkPosition().z;
        Reach best = Reach.NONE;
        for (int x = cx - chunks; x <= cx + chunks; x++) {
            for (int z = cz - chunks; z <= cz + chunks; z++) {
                // With false, chunks that are not loaded come back null and are skipped; none are
                // loaded here.
                LevelChunk chunk = level.getChunkSource().getChunk(x, z, false);
                if (chunk == null) {
                    continue;
                }
                for (BlockEntity entity : chunk.getBlockEntities().values()) {
                    if (!(entity instanceof StargateControllerBlockEntity gate)
                            || player.position().distanceToSqr(middle(gate.horizonFrame())) > most) {
                        continue;
                    }
                    // OPEN outranks GATE, so the first open gate in range ends the scan.
                    if (gate.horizonOpen()) {
                        return Reach.OPEN;
                    }
                    best = Reach.GATE;
                }
            }
        }
        return best;
    }
}

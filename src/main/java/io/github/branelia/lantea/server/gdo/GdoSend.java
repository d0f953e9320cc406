package io.github.branelia.lantea.server.gdo;

import io.github.branelia.lantea.blockentity.StargateControllerBlockEntity;
import io.github.branelia.lantea.core.connection.ConnectionRole;
import io.github.branelia.lantea.core.gdo.GdoCode;
import io.github.branelia.lantea.core.gdo.GdoLimits;
import io.github.branelia.lantea.core.id.GateId;
import io.github.branelia.lantea.core.state.GatePhase;
import io.github.branelia.lantea.core.transit.GateFrame;
import io.github.branelia.lantea.core.transit.HorizonShape;
import io.github.branelia.lantea.item.GdoItem;
import io.github.branelia.lantea.server.LanteaServerServices;
import io.github.branelia.lantea.server.computer.GateComputers;
import io.github.branelia.lantea.server.gate.GateController;
import io.github.branelia.lantea.server.transit.HorizonSite;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

/**
 * Sending a GDO code through an outgoing wormhole to the gate at its far end, where the gate's
 * controller and any GDO carried nearby hear it.
 */
public final class GdoSend {
    /**
     * In blocks. Every check compares squared distances against RANGE * RANGE, so 24 blocks
     * becomes 576.
     */
    public static final double RANGE = 24.0;

    /** Throttle by player and receiving gate. */
    private static final GdoLimits<UUID, GateId> LIMITS = new GdoLimits<>();

    private GdoSend() {
    }

    /**
     * Sends the code of {@code gdo} from near {@code player}. Returns whether the code was sent.
     */
    public static boolean send(ServerPlayer player, ItemStack gdo) {
        String code = GdoItem.code(gdo);
        // An unset or malformed code stops here with a message, before any gate is looked at.
        if (!GdoCode.valid(code)) {
            player.displayClientMessage(Component.translatable("lantea.gdo.no_code"), true);
            return false;
        }
        LanteaServerServices services = LanteaServerServices.get(player.server).orElse(null);
        // Without the server services nothing can be sent, and the player gets no message.
        if (services == null) return false;
        long tick = services.tickCount();

        // The gate the code leaves from: the nearest one in range with an outgoing wormhole whose vortex has settled.
        boolean gatePresent = false;
        GateController emitter = null;
        double reach = Double.MAX_VALUE;
        for (GateController gate : services.loadedGates()) {
            // Skips gates that are not assembled, have no horizon, or stand in another level than
            // the player.
            if (!gate.structureAssembled() || !(gate.host() instanceof HorizonSite site) || site.horizonLevel() != player.level()) {
                continue;
            }
            double distance = player.position().distanceToSqr(middle(site.horizonFrame()));
            if (distance > RANGE * RANGE) continue;
            // Any assembled gate in range counts, even one that cannot send. This picks between
            // the "no wormhole" and "no gate" messages.
            gatePresent = true;
            if (gate.phase() instanceof GatePhase.Connected connected
                    && connected.role() == ConnectionRole.OUTGOING
                    && !site.vortexActive(tick) && distance < reach) {
                reach = distance;
                emitter = gate;
            }
        }

        // An emitter can still have no far gate, which gives the same "no wormhole" message.
        Optional<GateController> far = emitter == null ? Optional.empty() : services.transit().farGate(emitter);
        if (far.isEmpty()) {
            player.displayClientMessage(Component.translatable(gatePresent ? "lantea.gdo.no_wormhole" : "lantea.gdo.no_gate"), true);
            return false;
        }

        // Only attempts that reached a far gate come this far, so failed attempts never touch the
        // throttle.
        LIMITS.prune(tick);
        // A throttled send returns false without telling the player.
        if (!LIMITS.allow(player.getUUID(), far.get().gateId(), tick)) return false;

        player.displayClientMessage(Component.translatable("lantea.gdo.sent"), true);
        receive(far.get(), code);
        return true;
    }

    /**
     * A code heard at {@code gate}: by its controller, and by every GDO in the inventory of a player
     * within range of the horizon.
     */
    public static void receive(GateController gate, String code) {
        // The controller hears the code whether or not the gate also has a horizon.
        if (gate.host() instanceof StargateControllerBlockEntity controller) {
            GateComputers.codeReceived(controller, code);
        }
        if (!(gate.host() instanceof HorizonSite site)) return;
        ServerLevel level = site.horizonLevel();
        // With no horizon level only the controller hears the code.
        if (level == null) return;

        Vec3 middle = middle(site.horizonFrame());
        // Hearing is stamped with the level's game time, not the services' tick count used when
        // sending.
        long tick = level.getGameTime();
        for (ServerPlayer player : level.players()) {
            // Spectators are skipped. The range is measured from the horizon centre, as when
            // sending.
            if (player.isSpectator() || player.distanceToSqr(middle) > RANGE * RANGE) continue;
            // Every slot is checked, so each GDO a player carries hears the code.
            for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++) {
                ItemStack stack = player.getInventory().getItem(slot);
                if (stack.getItem() instanceof GdoItem) GdoItem.hear(stack, code, tick);
            }
        }
    }

    /**
     * The centre of the gate's horizon, not the floor under it.
     */
    public static Vec3 middle(GateFrame frame) {
        // Only the height is offset. The Milky Way horizon shape is used for every gate.
        return new Vec3(frame.origin().x(), frame.origin().y() + HorizonShape.MILKY_WAY.centreUp(), frame.origin().z());
    }
}

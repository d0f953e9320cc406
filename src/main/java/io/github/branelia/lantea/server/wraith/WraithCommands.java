/*
 * Registers two operator commands under /lantea wraith, both gated on permission level 2. The cull
 * path finds the registered gate nearest the command source in the same dimension, reports failure
 * if none is in reach, otherwise picks a nearby camp centre and asks WraithRaids to start a raid,
 * relaying any refusal text. The arm path records a position in RaidCalendar for the source's
 * level. Each handler returns 1 on success and 0 on failure as the command result.
 */
package io.github.branelia.lantea.server.wraith;

import io.github.branelia.lantea.core.id.GateId;
import io.github.branelia.lantea.core.model.GateLocation;
import io.github.branelia.lantea.core.model.GateRecord;
import io.github.branelia.lantea.server.LanteaServerServices;

import java.util.Comparator;
import java.util.Optional;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

/** Operator commands. {@code /lantea wraith cull} starts a Wraith raid on the nearest gate within 128 blocks; {@code /lantea wraith arm} arms this world for raids. */
@EventBusSubscriber(modid = "lantea")
public final class WraithCommands {
    /** How far from the operator the raid command looks for a gate. */
    private static final double GATE_REACH = 128.0;
    /**
     * Static holder only; never instantiated.
     */
    private WraithCommands() {
    }

    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        // The permission check sits on the wraith node, so both cull and arm inherit it.
        event.getDispatcher().register(Commands.literal("lantea")
                .then(Commands.literal("wraith")
                        .requires(source -> source.hasPermission(2))
                        .then(Commands.literal("cull").executes(context -> raid(context.getSource())))
                        .then(Commands.literal("arm").executes(context -> arm(context.getSource())))));
    }

    /**
     * Returns 0 when no gate is in reach or the raid is refused, 1 once a raid has started.
     */
    private static int raid(CommandSourceStack source) {
        ServerLevel level = source.getLevel();
        // This is where the command source stands, and every distance below is measured from it.
        var here = source.getPosition();
        // With no running services the Optional stays empty, so the search below yields nothing
        // and the command reports that no gate is in reach.
        Optional<LanteaServerServices> services = LanteaServerServices.get(source.getServer());
        String dimension = level.dimension().location().toString();
        // Keeps gates whose dimension string matches this level's id, then keeps those whose block
        // centre is within 128 blocks and takes the closest; a gate stored at 10, 64, -3 is
        // measured from 10.5, 64, -2.5.
        Optional<GateRecord> hit = services.flatMap(running -> running.registry().all().stream()
                .filter(record -> record.location().dimension().equals(dimension))
                .filter(record -> centre(record.location()).distanceTo(here) <= GATE_REACH)
                .min(Comparator.comparingDouble(record -> centre(record.location()).distanceTo(here))));
        if (hit.isEmpty()) {
            source.sendFailure(Component.literal("No gate within " + (int) GATE_REACH + " blocks"));
            return 0;
        }
        Vec3 at = centre(hit.get().location());
        // A town centre counts as the camp only if it lies within TOWN_REACH of the gate;
        // otherwise null is passed on.
        Vec3 camp = WraithRaids.town(level).filter(centre -> centre.distanceTo(at) <= WraithRaids.TOWN_REACH).orElse(null);
        GateId id = hit.get().id();
        // A present value is the reason the raid was not started and is shown to the operator.
        Optional<String> refused = WraithRaids.start(level, id, camp);
        if (refused.isPresent()) {
            source.sendFailure(Component.literal("No raid: " + refused.get()));
            return 0;
        }
        // Passing true also broadcasts the message to other operators.
        source.sendSuccess(() -> Component.literal("Wraith raid on the gate at "
                + hit.get().location().x() + " " + hit.get().location().y() + " " + hit.get().location().z()), true);
        return 1;
    }

    /** Arms this world for raids and reports whether it was armed before. */
    private static int arm(CommandSourceStack source) {
        // Read before arming, so the message reflects the state the world was in before this call.
        final boolean before = RaidCalendar.isArmed(source.getLevel());
        // The source position is rounded down to the block containing it.
        RaidCalendar.armed(source.getLevel(), BlockPos.containing(source.getPosition()));
        source.sendSuccess(() -> Component.literal(
                        before ? "This world is raided already" : "This world will be raided from the coming night on"),
                true);
        return 1;
    }

    /**
     * Centres the gate on its block horizontally while keeping its stored y.
     */
    private static Vec3 centre(GateLocation location) {
        return new Vec3(location.x() + 0.5, location.y(), location.z() + 0.5);
    }
}

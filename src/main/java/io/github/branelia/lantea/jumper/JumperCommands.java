/*
 * Registers an operator-only command tree under /lantea jumper and runs its handlers. The bare
 * command spawns a jumper eight blocks ahead of the calling player. Most subcommands first find
 * the jumper nearest the source through nearest, which sends its own failure message. They then
 * flip ramp, drives or cloak, set the battery or name, or use JumperDial and the server services
 * to dial from, or fly into, the gate nearest that jumper. whole instead flips a static rule on
 * JumperGate, and each handler returns 1 on success and 0 otherwise.
 */
package io.github.branelia.lantea.jumper;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import io.github.branelia.lantea.config.LanteaConfig;
import io.github.branelia.lantea.core.dial.DialInitiator;
import io.github.branelia.lantea.core.dial.DialOutcome;
import io.github.branelia.lantea.core.id.AddressCodec;
import io.github.branelia.lantea.core.id.AddressParseException;
import io.github.branelia.lantea.core.id.GateAddress;
import io.github.branelia.lantea.core.jumper.JumperAutopilot;
import io.github.branelia.lantea.core.jumper.JumperBattery;
import io.github.branelia.lantea.core.jumper.JumperName;
import io.github.branelia.lantea.core.state.GateState;
import io.github.branelia.lantea.core.transit.GateFrame;
import io.github.branelia.lantea.core.transit.HorizonShape;
import io.github.branelia.lantea.registry.LanteaEntities;
import io.github.branelia.lantea.server.LanteaServerServices;
import io.github.branelia.lantea.server.transit.HorizonSite;

import java.util.Comparator;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

/**
 * {@code /lantea jumper} puts a jumper down in front of the asker; its
 * subcommands act on the jumper nearest the asker.
 */
@EventBusSubscriber(modid = "lantea")
public final class JumperCommands {
    /** How far the asker looks for the jumper they mean. */
    private static final double NEAR = 48;

    /**
     * Everything here is static, so the constructor only stops instances being made.
     */
    private JumperCommands() {
    }

    /**
     * Runs when commands are registered. Every node hangs from the literal lantea, which requires
     * permission level 2, so every subcommand inherits that check.
     */
    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        // The jumper literal itself executes put, so typing it with nothing after spawns a jumper.
        // ramp and drives share toggle and differ only in its boolean flag.
        event.getDispatcher().register(Commands.literal("lantea")
            .requires(source -> source.hasPermission(2))
            .then(
                Commands.literal("jumper")
                    .executes(JumperCommands::put)
                    .then(
                        Commands.literal("ramp").executes(context -> toggle(context, true))
                    )
                    .then(
                        Commands.literal("drives").executes(context -> toggle(context, false))
                    )
                    .then(
                        Commands.literal("fly").executes(JumperCommands::fly)
                    )
                    .then(
                        Commands.literal("cloak").executes(JumperCommands::cloak)
                    )
                    .then(
                        Commands.literal("battery")
                            .then(
                                Commands.argument("percent", IntegerArgumentType.integer(0, 100))
                                    .executes(JumperCommands::battery)
                            )
                    )
                    .then(
                        Commands.literal("whole").executes(context -> {
                            // wholeThrough is a static field on JumperGate rather than a jumper
                            // property, so one flip changes the rule for every jumper at once. The
                            // message is built after the flip and so shows the new setting.
                            JumperGate.wholeThrough = !JumperGate.wholeThrough;
                            context.getSource().sendSuccess(() -> Component.literal(
                                JumperGate.wholeThrough
                                    ? "Jumpers go through once their tail has passed"
                                    : "Jumpers go through at their middle"), false);
                            return 1;
                        })
                    )
                    .then(
                        Commands.literal("name")
                            .executes(context -> name(context, ""))
                            .then(
                                Commands.argument("name", StringArgumentType.greedyString())
                                    .executes(context -> name(context, StringArgumentType.getString(context, "name")))
                            )
                    )
                    .then(
                        Commands.literal("dial")
                            .then(
                                Commands.argument("address", StringArgumentType.greedyString())
                                    .executes(JumperCommands::dial)
                            )
                    )
            )
        );
    }

    /** Names the nearest jumper, or gives it a numbered name when none is typed. */
    private static int name(CommandContext<CommandSourceStack> context, String typed) {
        CommandSourceStack source = context.getSource();
        PuddleJumper jumper = nearest(source);
        if (jumper == null) {
            return 0;
        }
        // The bare name subcommand passes an empty string, and any blank text is treated the same
        // way: JumperNaming builds a numbered name from this jumper's UUID, and that is offered
        // instead.
        JumperName.Outcome outcome = JumperNaming.give(
            source.getServer(),
            jumper.getUUID(),
            typed.isBlank() ? JumperNaming.numbered(source.getServer(), jumper.getUUID()) : typed
        );
        // Only NAMED and RESET are broadcast to other operators (the true flag). Every other
        // outcome goes back to the source alone as a failure, and any outcome not listed gets the
        // unchanged message.
        switch (outcome) {
            case NAMED -> source.sendSuccess(
                () -> Component.translatable("lantea.jumper.rename.named", jumper.name()),
                true
            );
            case RESET -> source.sendSuccess(() -> Component.translatable("lantea.jumper.rename.reset"), true);
            case TAKEN -> source.sendFailure(Component.translatable("lantea.jumper.rename.taken"));
            case NUMBERED -> source.sendFailure(Component.translatable("lantea.jumper.rename.numbered"));
            case TOO_LONG -> source.sendFailure(
                Component.translatable("lantea.jumper.rename.too_long", 20)
            );
            default -> source.sendFailure(Component.translatable("lantea.jumper.rename.unchanged"));
        }
        // The result comes from outcome.changes(), not from which message was shown above.
        return outcome.changes() ? 1 : 0;
    }

    /** Dials the given address from the idle gate nearest the jumper. */
    private static int dial(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();
        PuddleJumper jumper = nearest(source);
        // If no services exist for this server, the command returns 0 without a message of its
        // own. A missing jumper has already been reported by nearest.
        LanteaServerServices services = LanteaServerServices.get(source.getServer()).orElse(null);
        if (jumper == null || services == null) {
            return 0;
        }
        GateAddress written;
        try {
            // The argument is a greedy string, so the address may contain spaces. The parser's
            // error text is passed to the sender.
            written = AddressCodec.parse(StringArgumentType.getString(context, "address"));
        } catch (AddressParseException e) {
            source.sendFailure(Component.literal("Not an address: " + e.getMessage()));
            return 0;
        }
        // The gate is searched around the jumper's position, not the sender's, and it must be
        // IDLE.
        JumperDial.Near near = JumperDial.nearest(services, source.getLevel(), jumper.position()).orElse(null);
        if (near == null || near.controller().state() != GateState.IDLE) {
            source.sendFailure(Component.literal("No idle gate within the jumper's reach"));
            return 0;
        }
        // The typed address goes through dialedFrom for this gate before dialing. The dial and the
        // success message both use that result rather than the raw text.
        GateAddress address = services.dialing().dialedFrom(near.controller(), written);
        DialOutcome outcome = services.dialing().dial(near.controller(), address,
            DialInitiator.CHAIR, services.tickCount());
        if (outcome instanceof DialOutcome.Rejected rejected) {
            source.sendFailure(Component.translatable(rejected.failure().translationKey()));
            return 0;
        }
        // Only a player source is recorded as sender on the gate's host. Console or command-block
        // runs leave it untouched.
        if (source.getPlayer() != null) {
            near.controller().host().sentBy(source.getPlayer().getUUID());
        }
        source.sendSuccess(() -> Component.literal("The jumper dials " + address), false);
        return 1;
    }

    /**
     * Points the jumper at the open outgoing wormhole nearest it and lets the
     * autopilot take it in.
     */
    private static int fly(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();
        PuddleJumper jumper = nearest(source);
        if (jumper == null) {
            return 0;
        }
        LanteaServerServices services = LanteaServerServices.get(source.getServer()).orElse(null);
        // Missing services fall through to the same failure as finding no gate.
        JumperDial.Near near = services == null ? null
            : JumperDial.nearest(services, source.getLevel(), jumper.position()).orElse(null);
        // The gate must be outgoing according to JumperDial, and its host must be a HorizonSite,
        // because the horizon frame below comes only from there.
        if (near == null || !JumperDial.outgoing(near.controller())
            || !(near.controller().host() instanceof HorizonSite site)) {
            source.sendFailure(Component.literal("No gate near it holds a wormhole it could fly into"));
            return 0;
        }
        GateFrame frame = site.horizonFrame();
        // The course is built from the horizon's origin and horizontal normal, the MILKY_WAY
        // shape's centreUp for every gate, the surge left on this gate, and the longest kawoosh
        // reach from the config.
        JumperAutopilot course = new JumperAutopilot(frame.origin().x(), frame.origin().y(),
            frame.origin().z(), frame.normalX(), frame.normalZ(),
            HorizonShape.MILKY_WAY.centreUp(),
            JumperDial.surgeLeft(services, near.controller()),
            LanteaConfig.kawooshProfile().longestReach());
        // mayStart is given only the jumper's x and z, so its height plays no part in this check.
        if (!course.mayStart(jumper.getX(), jumper.getZ())) {
            source.sendFailure(Component.literal("The jumper is not wholly in front of the gate"));
            return 0;
        }
        // Drives are set in before the autopilot takes over, whatever they were before.
        jumper.setDrivesOut(false);
        jumper.steerTo(course);
        source.sendSuccess(() -> Component.literal("Puddle Jumper on its way into the gate"), false);
        return 1;
    }

    private static int cloak(CommandContext<CommandSourceStack> context) {
        PuddleJumper jumper = nearest(context.getSource());
        if (jumper == null) {
            return 0;
        }
        // The message reads cloaked() after the flip, so it reports the new state.
        jumper.setCloaked(!jumper.cloaked());
        context.getSource().sendSuccess(() -> Component.literal(
            jumper.cloaked() ? "Cloaked" : "Cloak down"), false);
        return 1;
    }

    /** Sets the battery to a percentage of a full charge. */
    private static int battery(CommandContext<CommandSourceStack> context) {
        PuddleJumper jumper = nearest(context.getSource());
        if (jumper == null) {
            return 0;
        }
        // For example, percent 25 sets a quarter of JumperBattery.CAPACITY, and 0 empties the
        // battery.
        int percent = IntegerArgumentType.getInteger(context, "percent");
        // The arithmetic is done in double, as a share of the battery's capacity. The argument keeps
        // percent within 0 to 100.
        jumper.setBattery(JumperBattery.CAPACITY * percent / 100);
        context.getSource().sendSuccess(() -> Component.literal("Battery at " + percent + "%"), false);
        return 1;
    }

    /**
     * The search box is a cube reaching NEAR blocks each way from the source, so a jumper in a
     * corner can be about 83 blocks away in a straight line. The closest jumper by squared
     * distance wins. On failure this method sends the message itself, so callers just return 0.
     */
    private static PuddleJumper nearest(CommandSourceStack source) {
        Vec3 at = source.getPosition();
        PuddleJumper jumper = source.getLevel().getEntitiesOfClass(
                PuddleJumper.class, new AABB(at, at).inflate(NEAR)).stream()
            .min(Comparator.comparingDouble(j -> j.distanceToSqr(at)))
            .orElse(null);
        if (jumper == null) {
            source.sendFailure(Component.literal("No Puddle Jumper within 48 blocks"));
        }
        return jumper;
    }

    private static int put(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        // A non-player source makes this throw, and Brigadier reports that as a command error.
        ServerPlayer player = context.getSource().getPlayerOrException();
        ServerLevel level = player.serverLevel();
        // If the entity type cannot create an instance, the command returns 0 with no message.
        PuddleJumper jumper = LanteaEntities.PUDDLE_JUMPER.get().create(level);
        if (jumper == null) {
            return 0;
        }
        float yaw = player.getYRot();
        // Pitch 0 keeps the offset horizontal, scaled to 8 blocks; yaw 0 gives an offset of (0, 0,
        // 8). The jumper keeps the player's feet height and faces the same yaw.
        Vec3 ahead = Vec3.directionFromRotation(0, yaw).scale(8);
        jumper.moveTo(player.getX() + ahead.x, player.getY(), player.getZ() + ahead.z, yaw, 0);
        level.addFreshEntity(jumper);
        context.getSource().sendSuccess(() -> Component.literal("Puddle Jumper put down"), false);
        return 1;
    }

    /**
     * ramp true flips the ramp, false flips the drives. Each message is read after the set, so it
     * shows the new state.
     */
    private static int toggle(CommandContext<CommandSourceStack> context, boolean ramp) {
        CommandSourceStack source = context.getSource();
        PuddleJumper jumper = nearest(source);
        if (jumper == null) {
            return 0;
        }
        if (ramp) {
            jumper.setRampDown(!jumper.rampDown());
            source.sendSuccess(
                () -> Component.literal(jumper.rampDown() ? "Ramp down" : "Ramp up"), false);
        } else {
            jumper.setDrivesOut(!jumper.drivesOut());
            source.sendSuccess(
                () -> Component.literal(jumper.drivesOut() ? "Drives out" : "Drives in"), false);
        }
        return 1;
    }
}

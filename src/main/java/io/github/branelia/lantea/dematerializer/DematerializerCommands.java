/*
 * Registers the operator command "lantea dematerializer release", needing gamemaster permission,
 * which puts held players back through HeldPlayers.releaseWhereTaken. Without arguments it
 * releases the player running the command; with a targets selector it releases each selected
 * player. The number released is reported to the source and returned as the command's result.
 */
package io.github.branelia.lantea.dematerializer;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.Collection;
import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

/** Operator commands for putting back players held in a dematerializer buffer. */
@EventBusSubscriber(modid = "lantea")
public final class DematerializerCommands {

    /**
     * Only static members; no instances are made.
     */
    private DematerializerCommands() {}

    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        event.getDispatcher().register(
                Commands.literal("lantea")
                        .then(Commands.literal("dematerializer")
                                .requires(source -> source.hasPermission(Commands.LEVEL_GAMEMASTERS))
                                .then(Commands.literal("release")
                                        .executes(context -> release(
                                                context.getSource(),
                                                List.of(context.getSource().getPlayerOrException())))
                                        .then(Commands.argument("targets", EntityArgument.players())
                                                .executes(context -> release(
                                                        context.getSource(),
                                                        EntityArgument.getPlayers(context, "targets")))))));
    }

    private static int release(CommandSourceStack source, Collection<ServerPlayer> players)
            throws CommandSyntaxException {
        int released = 0;
        for (ServerPlayer player : players) {
            // Only players for whom the release succeeded are counted, so the count of those not
            // held is 0.
            if (HeldPlayers.releaseWhereTaken(player)) {
                released++;
            }
        }
        // The lambda passed to sendSuccess needs an effectively final copy of the count.
        final int count = released;
        source.sendSuccess(
                () -> Component.literal(count == 0
                        ? "Nobody of them is held in a buffer"
                        : "Put back " + count + " held player(s)"),
                true);
        // The command result is 0 when nobody was released.
        return count;
    }
}

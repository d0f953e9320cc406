// Part of the stand-in for the game.
package net.minecraft.server.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;

/** The game's {@code /kill}: the one who runs it is killed, whatever guards him. */
public class KillCommand {
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.literal("kill").requires(source -> source.hasPermission(Commands.LEVEL_GAMEMASTERS))
                .executes(context -> kill(context.getSource())));
    }

    private static int kill(CommandSourceStack source) throws CommandSyntaxException {
        Entity target = source.getEntityOrException();
        target.kill();
        source.sendSuccess(() -> Component.translatable("commands.kill.success.single", target.getDisplayName()), true);
        return 1;
    }
}

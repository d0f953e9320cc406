// Part of the stand-in for the game.
package net.minecraft.server.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.logging.LogUtils;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import org.slf4j.Logger;

/** The game's {@code /reload}: the server reads its data packs again. */
public class ReloadCommand {
    private static final Logger LOGGER = LogUtils.getLogger();

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.literal("reload").requires(source -> source.hasPermission(Commands.LEVEL_GAMEMASTERS))
                .executes(context -> reload(context.getSource())));
    }

    private static int reload(CommandSourceStack source) {
        source.sendSuccess(() -> Component.translatable("commands.reload.success"), true);
        // The game's command rescans the pack repository and passes the selected packs; here no
        // pack list is passed.
        source.getServer().reloadResources().exceptionally(failure -> {
            LOGGER.warn("Failed to execute reload", failure);
            source.sendFailure(Component.translatable("commands.reload.failure"));
            return null;
        });
        return 0;
    }
}

package io.github.branelia.lantea.server.chair;

import io.github.branelia.lantea.api.chair.ChairShows;
import io.github.branelia.lantea.registry.LanteaChairShows;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;

/**
 * Lets each chair open a show at most twice: the first start plays the show asked for, the second plays the torn parallel realities, and later starts are refused with a message.
 */
public final class BranchStrain implements ChairShows.Gate {

    /**
     * Start counts per chair, kept only in memory. Nothing is removed except by forget, which
     * clears every chair.
     */
    private static final Map<String, Integer> OPENED = new HashMap<>();

    @Override
    public ResourceLocation start(ServerLevel level, BlockPos chair, Player rider, ResourceLocation asked) {
        // The dimension plus the packed position, so chairs at the same spot in different
        // dimensions count separately.
        String key = level.dimension().location() + "@" + chair.asLong();
        int opened = OPENED.getOrDefault(key, 0);
        if (opened >= 2) {
            rider.displayClientMessage(
                    Component.translatable("lantea.parallel_realities.settling")
                            .withStyle(net.minecraft.ChatFormatting.DARK_AQUA),
                    true
            );
            // Returning null refuses the start.
            return null;
        }
        OPENED.put(key, opened + 1);
        // opened is the count before this start: 0 plays the asked show, 1 the torn realities.
        return opened == 0
                ? asked
                : io.github.branelia.lantea.registry.LanteaChairShows.PARALLEL_REALITIES_TORN;
    }

    public static void forget() {
        OPENED.clear();
    }
}

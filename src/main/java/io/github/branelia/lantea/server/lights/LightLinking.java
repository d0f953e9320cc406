package io.github.branelia.lantea.server.lights;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;

import org.joml.Vector3f;

/**
 * Light linking: while a player is in this mode, every Ancient Light they touch is put onto or
 * taken off one group ({@link AncientLights#toggle}).
 *
 * <p>The mode lasts while the player is not sneaking, has an empty main hand, has clicked within
 * {@link #IDLE} ticks, and stays within {@link #AWAY} blocks of a linked light.
 */
public final class LightLinking {

    /** Ticks without a click after which the mode ends by itself. */
    private static final long IDLE = 1200L;

    /** How far from the nearest linked light the mode carries. */
    private static final double AWAY = 32.0;

    /** Soft cyan sparks shown on the linked lights. */
    private static final DustParticleOptions SPARK = new DustParticleOptions(new Vector3f(0.45F, 0.8F, 1.0F), 0.9F);

    /** A player's mode: the level, which group it works on (by id — stable across a rename), and when it was last used. */
    private record Linking(ResourceKey<Level> level, int link, long since) {}

    /**
     * Kept in memory only, so every mode ends when the server stops.
     */
    private static final Map<UUID, Linking> LINKING = new HashMap<>();

    private LightLinking() {}

    /** Whether this player is linking lights. */
    public static boolean linking(ServerPlayer player) {
        return LINKING.containsKey(player.getUUID());
    }

    /** Starts the mode on the group of the light at {@code pos}, giving it a link id if it has none. */
    public static void start(ServerLevel level, BlockPos pos, ServerPlayer player) {
        // May give the light's group a new id and default name.
        int link = AncientLights.linkOf(level, pos);

        // The idle timer starts now.
        LINKING.put(player.getUUID(), new Linking(level.dimension(), link, level.getGameTime()));

        tell(player, linkingLine(level, link));
    }

    /** The player clicked a light while linking: it is put onto or taken off the group, the idle
     * timer restarts, and the group's lights spark. A click from another level ends the mode. */
    public static void click(ServerLevel level, BlockPos pos, ServerPlayer player) {
        Linking linking = LINKING.get(player.getUUID());
        // A mode started in another level ends here instead of toggling a light with another
        // level's id.
        if (linking == null || !linking.level().equals(level.dimension())) {
            end(player, level);
            return;
        }

        AncientLights.toggle(level, pos, linking.link());
        // Records are immutable, so the idle timer is restarted by replacing the entry.
        LINKING.put(player.getUUID(), new Linking(linking.level(), linking.link(), level.getGameTime()));

        tell(player, linkingLine(level, linking.link()));

        // Particles go to the clicking player only.
        spark(level, player, AncientLights.linked(level, linking.link()));
    }

    /**
     * Keeps the mode alive for the players in this level, or ends it once they sneak, hold something,
     * go idle for {@link #IDLE} ticks, or move out of reach of every linked light.
     */
    static void tick(ServerLevel level) {
        long now = level.getGameTime();
        for (ServerPlayer player : level.players()) {
            Linking linking = LINKING.get(player.getUUID());
            // Players whose mode belongs to another level are left to that level's tick.
            if (linking == null || !linking.level().equals(level.dimension())) continue;

            List<BlockPos> lights = AncientLights.linked(level, linking.link());

            // Example: at 20 ticks a second, IDLE is a minute without clicks. A group with no
            // linked lights left fails the reach check and ends the mode.
            boolean stillLinking = !player.isShiftKeyDown()
                    && player.getMainHandItem().isEmpty()
                    && now - linking.since() <= IDLE
                    && !lights.stream().noneMatch(pos -> pos.closerToCenterThan(player.position(), AWAY));
            if (!stillLinking) {
                end(player, level);
                continue;
            }

            // This runs only on even game times, so these fire every 10 and every 20 ticks.
            if (now % 10 == 0) spark(level, player, lights);
            if (now % 20 == 0) tell(player, linkingLine(level, linking.link()));
        }

        // Idle modes in this level are dropped even for players no longer here.
        LINKING.values().removeIf(linking -> linking.level().equals(level.dimension()) && now - linking.since() > IDLE);
    }

    /**
     * Ends the player's mode, telling them the group's name and how many lights it holds.
     */
    private static void end(ServerPlayer player, ServerLevel level) {
        // Not linking: remove returns null and nothing is said.
        Linking linking = LINKING.remove(player.getUUID());
        if (linking != null) {
            ServerLevel home = level.getServer().getLevel(linking.level());
            if (home != null) level = home;
            int count = AncientLights.linked(level, linking.link()).size();
            tell(player, Component.translatable("lantea.ancient_light.linked",
                    AncientLights.nameOf(level, linking.link()), count));
        }
    }

    private static Component linkingLine(ServerLevel level, int link) {
        return Component.translatable("lantea.ancient_light.linking",
                AncientLights.nameOf(level, link), AncientLights.linked(level, link).size());
    }

    private static void tell(ServerPlayer player, Component line) {
        // true puts the line over the hotbar instead of in chat.
        player.displayClientMessage(line.copy().withStyle(ChatFormatting.AQUA), true);
    }

    private static void spark(ServerLevel level, ServerPlayer player, List<BlockPos> lights) {
        for (BlockPos light : lights) {
            if (level.isLoaded(light)) {
                // Sent to this player only: three sparks at the block's centre, spread 0.25 and
                // speed 0.
                level.sendParticles(player, SPARK, false, light.getX() + 0.5, light.getY() + 0.5,
                        light.getZ() + 0.5, 3, 0.25, 0.25, 0.25, 0.0);
            }
        }
    }
}

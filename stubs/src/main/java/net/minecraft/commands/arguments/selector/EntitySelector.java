// Part of the stand-in for the game.
package net.minecraft.commands.arguments.selector;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;
import javax.annotation.Nullable;

/** A player name, a UUID, or one of @s, @p, @a, @r, @e (with its name and limit options). */
public class EntitySelector {
    private final String text;
    private final char kind;
    @Nullable private final String playerName;
    @Nullable private final UUID uuid;
    private final int limit;

    public EntitySelector(String text, char kind, @Nullable String playerName, @Nullable UUID uuid, int limit) {
        this.text = text; this.kind = kind; this.playerName = playerName; this.uuid = uuid; this.limit = limit;
    }

    public int getMaxResults() { return limit; }
    public boolean includesEntities() { return kind == 'e'; }
    public boolean isSelfSelector() { return kind == 's'; }

    /**
     * This stub makes no permission check. The game refuses @ selectors when the source lacks the
     * permission to use them.
     */
    public List<ServerPlayer> findPlayers(CommandSourceStack source) throws CommandSyntaxException {
        List<ServerPlayer> all = source.getServer().getPlayerList().getPlayers();
        List<ServerPlayer> out = new ArrayList<>();
        if (kind == 'n' || kind == 'u') {
            for (ServerPlayer p : all)
                if ((playerName != null && p.getGameProfile().getName().equalsIgnoreCase(playerName)) || (uuid != null && p.getUUID().equals(uuid))) out.add(p);
            return out;
        }
        if (kind == 's') {
            ServerPlayer self = source.getPlayer();
            if (self != null) out.add(self);
        } else out.addAll(all);
        if (playerName != null) out.removeIf(p -> !p.getGameProfile().getName().equals(playerName));
        if (kind == 'p') {
            Vec3 at = source.getPosition();
            out.sort(Comparator.comparingDouble(p -> p.position().distanceToSqr(at)));
        } else if (kind == 'r') {
            java.util.Collections.shuffle(out, new java.util.Random(source.getLevel().getRandom().nextLong()));
        }
        return out.size() > limit ? new ArrayList<>(out.subList(0, limit)) : out;
    }

    public ServerPlayer findSinglePlayer(CommandSourceStack source) throws CommandSyntaxException {
        List<ServerPlayer> players = findPlayers(source);
        if (players.size() != 1) throw EntityArgument.NO_PLAYERS_FOUND.create();
        return players.get(0);
    }

    @Override public String toString() { return text; }
}

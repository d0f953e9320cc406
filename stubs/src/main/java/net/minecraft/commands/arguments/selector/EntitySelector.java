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

/** A player name, a UUID, or one of @s, @p, @a, @r, @e. */
public class EntitySelector {
    private final String text;
    private final char kind;
    @Nullable private final String playerName;
    @Nullable private final UUID uuid;

    public EntitySelector(String text, char kind, @Nullable String playerName, @Nullable UUID uuid) {
        this.text = text; this.kind = kind; this.playerName = playerName; this.uuid = uuid;
    }

    public int getMaxResults() { return kind == 'a' || kind == 'e' ? Integer.MAX_VALUE : 1; }
    public boolean includesEntities() { return kind == 'e'; }
    public boolean isSelfSelector() { return kind == 's'; }

    public List<ServerPlayer> findPlayers(CommandSourceStack source) throws CommandSyntaxException {
        List<ServerPlayer> all = source.getServer().getPlayerList().getPlayers();
        List<ServerPlayer> out = new ArrayList<>();
        switch (kind) {
            case 's' -> { ServerPlayer p = source.getPlayer(); if (p != null) out.add(p); }
            case 'a', 'e' -> out.addAll(all);
            case 'p' -> {
                Vec3 at = source.getPosition();
                all.stream().min(Comparator.comparingDouble(p -> p.position().distanceToSqr(at))).ifPresent(out::add);
            }
            case 'r' -> { if (!all.isEmpty()) out.add(all.get(source.getLevel().getRandom().nextInt(all.size()))); }
            default -> {
                for (ServerPlayer p : all)
                    if ((playerName != null && p.getGameProfile().getName().equalsIgnoreCase(playerName)) || (uuid != null && p.getUUID().equals(uuid))) out.add(p);
            }
        }
        return out;
    }

    public ServerPlayer findSinglePlayer(CommandSourceStack source) throws CommandSyntaxException {
        List<ServerPlayer> players = findPlayers(source);
        if (players.size() != 1) throw EntityArgument.NO_PLAYERS_FOUND.create();
        return players.get(0);
    }

    @Override public String toString() { return text; }
}

// Part of the stand-in for the game.
package net.minecraft.server.level;

import net.minecraft.core.RegistryAccess;
import net.minecraft.world.level.Level;

import java.util.ArrayList;
import java.util.List;

public class ServerLevel extends Level {
    private final List<ServerPlayer> players = new ArrayList<>();

    public ServerLevel(RegistryAccess registryAccess) { super(registryAccess); }

    public List<ServerPlayer> players() { return players; }
}

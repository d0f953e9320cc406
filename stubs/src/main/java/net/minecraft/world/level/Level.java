// Part of the stand-in for the game.
package net.minecraft.world.level;

import net.minecraft.core.RegistryAccess;
import net.minecraft.util.RandomSource;

public class Level {
    private final RandomSource random = RandomSource.create();
    private final RegistryAccess registryAccess;

    public Level(RegistryAccess registryAccess) { this.registryAccess = registryAccess; }

    public RegistryAccess registryAccess() { return registryAccess; }
    public RandomSource getRandom() { return random; }
}

// Part of the stand-in for the game.
package net.minecraft.world.item.alchemy;

import javax.annotation.Nullable;

public class Potion {
    @Nullable
    private final String name;

    public Potion(@Nullable String name) { this.name = name; }

    @Nullable
    public String name() { return name; }

    @Override
    public String toString() { return "Potion{" + name + "}"; }
}

// Part of the stand-in for the game.
package net.minecraft.world.level.block.state.properties;

import java.util.Optional;

public abstract class Property<T extends Comparable<T>> {
    public abstract Optional<T> getValue(String value);
}

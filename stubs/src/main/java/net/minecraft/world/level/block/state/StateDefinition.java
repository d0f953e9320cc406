// Part of the stand-in for the game.
package net.minecraft.world.level.block.state;

import net.minecraft.world.level.block.state.properties.Property;

import java.util.HashMap;
import java.util.Map;

public class StateDefinition<O, S> {
    private final Map<String, Property<?>> properties = new HashMap<>();

    public Property<?> getProperty(String name) { return properties.get(name); }

    public static class Builder<O, S> {
    }
}

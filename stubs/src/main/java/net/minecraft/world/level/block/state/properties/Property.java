// Part of the stand-in for the game.
package net.minecraft.world.level.block.state.properties;

import java.util.Collection;
import java.util.Optional;

public abstract class Property<T extends Comparable<T>> {
    private final String name;
    private final Class<T> clazz;
    private int hash;

    protected Property(String name, Class<T> clazz) {
        this.name = name;
        this.clazz = clazz;
    }

    public String getName() { return name; }

    public Class<T> getValueClass() { return clazz; }

    public abstract Collection<T> getPossibleValues();

    public abstract String getName(T value);

    public abstract Optional<T> getValue(String value);

    /** Properties are equal when they have the same kind, name and values. */
    @Override
    public boolean equals(Object other) {
        return this == other || other instanceof Property<?> property && getClass() == property.getClass() && name.equals(property.name)
                && clazz == property.clazz && getPossibleValues().equals(property.getPossibleValues());
    }

    @Override
    public int hashCode() {
        if (hash == 0) hash = 31 * name.hashCode() + getPossibleValues().hashCode();
        return hash;
    }

    @Override
    public String toString() { return getClass().getSimpleName() + "{name=" + name + ", values=" + getPossibleValues() + "}"; }
}

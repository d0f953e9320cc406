// Part of the stand-in for the game.
package net.minecraft.network.syncher;

public interface EntityDataSerializer<T> {
    default EntityDataAccessor<T> createAccessor(int id) { return new EntityDataAccessor<>(id, this); }

    T copy(T value);

    static <T> EntityDataSerializer<T> simple() { return value -> value; }
}

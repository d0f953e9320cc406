// Part of the stand-in for the game.
package net.minecraft.world;

/** Told when a simple container's contents change. */
@FunctionalInterface
public interface ContainerListener {
    void containerChanged(Container container);
}

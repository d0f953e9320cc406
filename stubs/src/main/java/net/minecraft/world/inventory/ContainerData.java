// Part of the stand-in for the game.
package net.minecraft.world.inventory;

/** A row of ints a menu keeps in step between the server and the client. */
public interface ContainerData {
    int get(int index);

    void set(int index, int value);

    int getCount();
}

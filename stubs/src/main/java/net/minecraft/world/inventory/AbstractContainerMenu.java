// Part of the stand-in for the game.
package net.minecraft.world.inventory;

public abstract class AbstractContainerMenu {

}

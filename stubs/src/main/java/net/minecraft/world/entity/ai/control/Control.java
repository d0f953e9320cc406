// Part of the stand-in for the game.
package net.minecraft.world.entity.ai.control;

public interface Control {
}

// Part of the stand-in for the game.
package net.minecraft.world.level;

public interface CollisionGetter extends BlockGetter {

}

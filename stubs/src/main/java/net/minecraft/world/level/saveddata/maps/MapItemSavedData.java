// Part of the stand-in for the game.
package net.minecraft.world.level.saveddata.maps;

public class MapItemSavedData {
}

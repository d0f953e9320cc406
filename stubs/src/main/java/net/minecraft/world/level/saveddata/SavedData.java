// Part of the stand-in for the game.
package net.minecraft.world.level.saveddata;

public class SavedData {
    public static class Factory {
    }
}

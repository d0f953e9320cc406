// Part of the stand-in for the game.
package net.minecraft.world.level.block.state;

public class StateDefinition {
    public static class Builder {
    }
}

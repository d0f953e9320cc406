// Part of the stand-in for the game.
package net.minecraft.world.level.block.state.properties;

import net.minecraft.util.StringRepresentable;

/** How a stair meets the stairs beside it. */
public enum StairsShape implements StringRepresentable {
    STRAIGHT("straight"), INNER_LEFT("inner_left"), INNER_RIGHT("inner_right"), OUTER_LEFT("outer_left"), OUTER_RIGHT("outer_right");

    private final String name;

    StairsShape(String name) { this.name = name; }

    @Override
    public String getSerializedName() { return name; }

    @Override
    public String toString() { return name; }
}

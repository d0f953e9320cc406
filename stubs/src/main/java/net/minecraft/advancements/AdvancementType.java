// Part of the stand-in for the game.
package net.minecraft.advancements;

import net.minecraft.util.StringRepresentable;

/**
 * Unlike the game's enum, no chat colour or display name.
 */
public enum AdvancementType implements StringRepresentable {
    TASK("task"), CHALLENGE("challenge"), GOAL("goal");

    private final String name;

    AdvancementType(String name) { this.name = name; }

    @Override public String getSerializedName() { return name; }
}

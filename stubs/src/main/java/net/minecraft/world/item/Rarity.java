// Part of the stand-in for the game.
package net.minecraft.world.item;

import net.minecraft.ChatFormatting;
import net.minecraft.util.StringRepresentable;

public enum Rarity implements StringRepresentable {
    COMMON("common", ChatFormatting.WHITE), UNCOMMON("uncommon", ChatFormatting.YELLOW), RARE("rare", ChatFormatting.AQUA),
    EPIC("epic", ChatFormatting.LIGHT_PURPLE);

    private final String name;
    private final ChatFormatting color;

    Rarity(String name, ChatFormatting color) {
        this.name = name;
        this.color = color;
    }

    public ChatFormatting color() { return color; }

    @Override
    public String getSerializedName() { return name; }
}

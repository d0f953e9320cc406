// Part of the stand-in for the game.
package net.minecraft.world.level.saveddata.maps;

import net.minecraft.resources.ResourceLocation;

/** A kind of mark on a map: its icon, whether item frames show it, and the colour it tints the map item with. */
public record MapDecorationType(ResourceLocation assetId, boolean showOnItemFrame, int mapColor, boolean explorationMapElement,
        boolean trackCount) {
    public boolean hasMapColor() { return mapColor != -1; }
}

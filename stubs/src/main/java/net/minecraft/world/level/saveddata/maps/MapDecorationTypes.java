// Part of the stand-in for the game.
package net.minecraft.world.level.saveddata.maps;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;

public class MapDecorationTypes {
    public static final Holder<MapDecorationType> PLAYER = register("player", true, -1, false, false);
    public static final Holder<MapDecorationType> FRAME = register("frame", true, -1, false, true);
    public static final Holder<MapDecorationType> RED_MARKER = register("red_marker", false, -1, false, false);
    public static final Holder<MapDecorationType> TARGET_X = register("target_x", true, -1, false, false);
    public static final Holder<MapDecorationType> TARGET_POINT = register("target_point", true, -1, false, false);
    public static final Holder<MapDecorationType> WOODLAND_MANSION = register("woodland_mansion", true, 5393476, false, true);
    public static final Holder<MapDecorationType> OCEAN_MONUMENT = register("ocean_monument", true, 3830373, false, true);
    public static final Holder<MapDecorationType> RED_X = register("red_x", true, -1, false, false);

    private static Holder<MapDecorationType> register(String name, boolean showOnItemFrame, int mapColor, boolean exploration, boolean trackCount) {
        ResourceLocation id = ResourceLocation.withDefaultNamespace(name);
        // Holder.direct gives an unregistered holder here; the game registers each type in its map
        // decoration type registry instead.
        return Holder.direct(new MapDecorationType(id, showOnItemFrame, mapColor, exploration, trackCount));
    }
}

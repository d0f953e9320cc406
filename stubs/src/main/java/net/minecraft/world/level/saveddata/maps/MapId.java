// Part of the stand-in for the game.
package net.minecraft.world.level.saveddata.maps;

import com.mojang.serialization.Codec;

/** The number of a map; its data is saved as "map_" + id. */
public record MapId(int id) {
    public static final Codec<MapId> CODEC = Codec.INT.xmap(MapId::new, MapId::id);

    public String key() { return "map_" + id; }
}

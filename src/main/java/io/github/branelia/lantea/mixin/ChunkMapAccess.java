/*
 * Mixin applies this interface to ChunkMap, so casting a ChunkMap to it exposes the private
 * entityMap field through a generated getter; the int-keyed map's value type is left as a
 * wildcard.
 */
package io.github.branelia.lantea.mixin;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;

import net.minecraft.server.level.ChunkMap;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Opens the chunk map's entity-tracker map. */
@Mixin(ChunkMap.class)
public interface ChunkMapAccess {

    @Accessor("entityMap")
    Int2ObjectMap<?> lantea$entityMap();
}

/*
 * Targets the nested TrackedEntity class by its string name. Casting a tracked entity to this
 * interface calls its updatePlayers with the given player list.
 */
package io.github.branelia.lantea.mixin;

import java.util.List;

import net.minecraft.server.level.ServerPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

/** Re-derives an entity's viewers through the chunk tracker. */
@Mixin(targets = "net.minecraft.server.level.ChunkMap$TrackedEntity")
public interface TrackedEntityAccess {

    @Invoker("updatePlayers")
    void lantea$updatePlayers(List<ServerPlayer> players);
}

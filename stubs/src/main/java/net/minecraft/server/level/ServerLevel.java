// Part of the stand-in for the game.
package net.minecraft.server.level;

public abstract class ServerLevel extends net.minecraft.world.level.Level {
    @javax.annotation.Nullable public abstract net.minecraft.world.entity.Entity getEntity(java.util.UUID uuid);
    public abstract void addDuringTeleport(net.minecraft.world.entity.Entity entity);
}

// Part of the stand-in for the game.
package net.minecraft.world.level;

public abstract class Level implements CollisionGetter {
    public boolean isClientSide;
    public final net.minecraft.util.RandomSource random = net.minecraft.util.RandomSource.create();

    @javax.annotation.Nullable public abstract net.minecraft.server.MinecraftServer getServer();
    public abstract net.minecraft.core.RegistryAccess registryAccess();
    public abstract net.minecraft.world.damagesource.DamageSources damageSources();
    public abstract void playSound(@javax.annotation.Nullable net.minecraft.world.entity.player.Player player, double x, double y, double z, net.minecraft.sounds.SoundEvent sound, net.minecraft.sounds.SoundSource source, float volume, float pitch);
    public abstract boolean addFreshEntity(net.minecraft.world.entity.Entity entity);
    public abstract void broadcastEntityEvent(net.minecraft.world.entity.Entity entity, byte event);
    public abstract boolean setBlock(net.minecraft.core.BlockPos pos, net.minecraft.world.level.block.state.BlockState state, int flags);
    public abstract boolean removeBlock(net.minecraft.core.BlockPos pos, boolean moving);
    public abstract int getMinBuildHeight();
    public abstract java.util.List<net.minecraft.world.entity.Entity> getEntities(@javax.annotation.Nullable net.minecraft.world.entity.Entity except, net.minecraft.world.phys.AABB box, java.util.function.Predicate<? super net.minecraft.world.entity.Entity> filter);
    public abstract <T extends net.minecraft.world.entity.Entity> java.util.List<T> getEntitiesOfClass(Class<T> type, net.minecraft.world.phys.AABB box, java.util.function.Predicate<? super T> filter);
    @javax.annotation.Nullable public abstract net.minecraft.world.entity.player.Player getNearestPlayer(net.minecraft.world.entity.Entity entity, double distance);
    @javax.annotation.Nullable public abstract net.minecraft.world.entity.player.Player getPlayerByUUID(java.util.UUID uuid);
    public abstract net.minecraft.world.phys.BlockHitResult clip(ClipContext context);
    public abstract java.util.List<net.minecraft.world.phys.shapes.VoxelShape> getEntityCollisions(@javax.annotation.Nullable net.minecraft.world.entity.Entity entity, net.minecraft.world.phys.AABB box);
}

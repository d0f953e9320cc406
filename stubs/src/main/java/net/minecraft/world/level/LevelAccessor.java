// Part of the stand-in for the game.
package net.minecraft.world.level;

import java.util.List;
import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.storage.LevelData;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

public interface LevelAccessor extends LevelReader, EntityGetter {
    long dayTime();

    void scheduleTick(BlockPos pos, Block block, int delay);

    /**
     * In this stub a scheduled fluid tick is dropped, unlike the game, which adds it to the
     * level's fluid ticks.
     */
    default void scheduleTick(BlockPos pos, Fluid fluid, int delay) {}

    LevelData getLevelData();

    ChunkSource getChunkSource();

    RandomSource getRandom();

    @Nullable
    MinecraftServer getServer();

    default void blockUpdated(BlockPos pos, Block block) {}

    void playSound(@Nullable Player player, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch);

    void addParticle(ParticleOptions particle, double x, double y, double z, double dx, double dy, double dz);

    /**
     * In this stub level events go nowhere, unlike the game, where a server level sends them to
     * nearby players.
     */
    default void levelEvent(@Nullable Player player, int type, BlockPos pos, int data) {}

    default void levelEvent(int type, BlockPos pos, int data) { levelEvent(null, type, pos, data); }

    void gameEvent(Holder<GameEvent> event, Vec3 position, GameEvent.Context context);

    default void gameEvent(@Nullable Entity entity, Holder<GameEvent> event, Vec3 position) { gameEvent(event, position, new GameEvent.Context(entity, null)); }

    default void gameEvent(@Nullable Entity entity, Holder<GameEvent> event, BlockPos pos) { gameEvent(event, Vec3.atCenterOf(pos), new GameEvent.Context(entity, null)); }

    default void gameEvent(Holder<GameEvent> event, BlockPos pos, GameEvent.Context context) { gameEvent(event, Vec3.atCenterOf(pos), context); }

    boolean setBlock(BlockPos pos, BlockState state, int flags, int recursionLeft);

    default boolean setBlock(BlockPos pos, BlockState state, int flags) { return setBlock(pos, state, flags, 512); }

    boolean removeBlock(BlockPos pos, boolean isMoving);

    boolean destroyBlock(BlockPos pos, boolean dropBlock, @Nullable Entity entity, int recursionLeft);

    default boolean destroyBlock(BlockPos pos, boolean dropBlock) { return destroyBlock(pos, dropBlock, null); }

    default boolean destroyBlock(BlockPos pos, boolean dropBlock, @Nullable Entity entity) { return destroyBlock(pos, dropBlock, entity, 512); }

    boolean addFreshEntity(Entity entity);

    @Override
    default List<VoxelShape> getEntityCollisions(@Nullable Entity entity, AABB box) { return EntityGetter.super.getEntityCollisions(entity, box); }
}

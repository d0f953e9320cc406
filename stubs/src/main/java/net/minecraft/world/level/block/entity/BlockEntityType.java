// Part of the stand-in for the game.
package net.minecraft.world.level.block.entity;

import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/** A kind of block entity: how to make one and the blocks that carry it. */
public class BlockEntityType<T extends BlockEntity> {
    /**
     * Only these three types exist in this stub, while the game registers one for each kind of
     * block entity, so getKey and loadStatic find no other id here.
     */
    public static final BlockEntityType<BarrelBlockEntity> BARREL =
            register("barrel", Builder.of(BarrelBlockEntity::new, Blocks.BARREL).build(null));
    public static final BlockEntityType<ChestBlockEntity> CHEST =
            register("chest", Builder.of(ChestBlockEntity::new, Blocks.CHEST).build(null));
    public static final BlockEntityType<DecoratedPotBlockEntity> DECORATED_POT =
            register("decorated_pot", Builder.of(DecoratedPotBlockEntity::new, Blocks.DECORATED_POT).build(null));

    private final BlockEntitySupplier<? extends T> factory;
    private final Set<Block> validBlocks;

    public BlockEntityType(BlockEntitySupplier<? extends T> factory, Set<Block> validBlocks, @Nullable Object dataType) {
        this.factory = factory;
        this.validBlocks = validBlocks;
    }

    private static <T extends BlockEntity> BlockEntityType<T> register(String name, BlockEntityType<T> type) {
        return net.minecraft.core.Registry.register(BuiltInRegistries.BLOCK_ENTITY_TYPE, ResourceLocation.withDefaultNamespace(name), type);
    }

    @Nullable
    public T create(BlockPos pos, BlockState state) { return factory.create(pos, state); }

    public boolean isValid(BlockState state) { return validBlocks.contains(state.getBlock()); }

    public Set<Block> getValidBlocks() { return validBlocks; }

    @Nullable
    @SuppressWarnings("unchecked")
    public T getBlockEntity(BlockGetter level, BlockPos pos) {
        BlockEntity blockEntity = level.getBlockEntity(pos);
        return blockEntity != null && blockEntity.getType() == this ? (T) blockEntity : null;
    }

    @Nullable
    public static ResourceLocation getKey(BlockEntityType<?> type) { return BuiltInRegistries.BLOCK_ENTITY_TYPE.getKey(type); }

    @Override
    public String toString() {
        ResourceLocation id = getKey(this);
        return "BlockEntityType{" + (id == null ? "unregistered" : id) + "}";
    }

    @FunctionalInterface
    public interface BlockEntitySupplier<T extends BlockEntity> {
        T create(BlockPos pos, BlockState state);
    }

    public static final class Builder<T extends BlockEntity> {
        private final BlockEntitySupplier<? extends T> factory;
        private final Set<Block> validBlocks;

        private Builder(BlockEntitySupplier<? extends T> factory, Set<Block> validBlocks) {
            this.factory = factory;
            this.validBlocks = validBlocks;
        }

        public static <T extends BlockEntity> Builder<T> of(BlockEntitySupplier<? extends T> factory, Block... blocks) {
            return new Builder<>(factory, Set.of(blocks));
        }

        /** Builds the type; the data-fixer type the game would take is not used. */
        public BlockEntityType<T> build(@Nullable Object dataType) {
            return new BlockEntityType<>(factory, validBlocks, dataType);
        }
    }
}

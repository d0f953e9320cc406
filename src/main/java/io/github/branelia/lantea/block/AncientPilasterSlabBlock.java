/*
 * Makes a plain slab whose only addition to SlabBlock is its own codec; the lit pilaster slab
 * extends it and replaces that codec with one of its own.
 */
package io.github.branelia.lantea.block;

import com.mojang.serialization.MapCodec;

import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;

/**
 * The ancient stone pilaster as a slab.
 */
public class AncientPilasterSlabBlock extends SlabBlock {

    private static final MapCodec<AncientPilasterSlabBlock> CODEC = simpleCodec(AncientPilasterSlabBlock::new);

    public AncientPilasterSlabBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    public MapCodec<? extends SlabBlock> codec() {
        return CODEC;
    }
}

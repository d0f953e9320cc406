// Part of the stand-in for the game.
package net.minecraft.world.level.block.state;

import com.mojang.serialization.Codec;
import net.minecraft.world.level.block.state.properties.Property;

public class BlockState {
    public static final Codec<BlockState> CODEC = Codec.unit(BlockState::new);

    public <T extends Comparable<T>, V extends T> BlockState setValue(Property<T> property, V value) { return this; }
}

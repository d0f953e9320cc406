// Part of the stand-in for the game.
package net.minecraft.world.level.material;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/** A kind of fluid; its states are its source and its flowing amounts. */
public class Fluid {
    private final java.util.function.Supplier<Block> block;
    private final boolean empty;
    private final FluidState source;
    private final FluidState[] flowing = new FluidState[9];

    Fluid(java.util.function.Supplier<Block> block, boolean empty) {
        this.block = block;
        this.empty = empty;
        this.source = new FluidState(this, 8, true);
        for (int amount = 1; amount <= 8; amount++) flowing[amount] = new FluidState(this, amount, false);
    }

    public FluidState defaultFluidState() { return source; }

    public FluidState getSource(boolean falling) { return source; }

    public FluidState getFlowing(int amount, boolean falling) { return empty ? source : flowing[Math.max(1, Math.min(8, amount))]; }

    public boolean isSame(Fluid other) { return other == this; }

    public boolean is(TagKey<Fluid> tag) { return builtInRegistryHolder().is(tag); }

    public Holder<Fluid> builtInRegistryHolder() { return BuiltInRegistries.FLUID.wrapAsHolder(this); }

    boolean isEmptyFluid() { return empty; }

    /** The block a state of this fluid stands for when placed on its own. */
    BlockState createLegacyBlock(FluidState state) { return block.get().defaultBlockState(); }

    @Override
    public String toString() { return String.valueOf(BuiltInRegistries.FLUID.getKey(this)); }
}

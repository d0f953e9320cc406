// Part of the stand-in for the game.
package net.minecraft.world.level.material;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;

/** A fluid with its amount (8 for a source) at one place. */
public final class FluidState {
    private final Fluid fluid;
    private final int amount;
    private final boolean source;

    FluidState(Fluid fluid, int amount, boolean source) {
        this.fluid = fluid;
        this.amount = amount;
        this.source = source;
    }

    public Fluid getType() { return fluid; }

    public boolean isEmpty() { return fluid.isEmptyFluid(); }

    public boolean isSource() { return !isEmpty() && source; }

    public int getAmount() { return isEmpty() ? 0 : amount; }

    public float getOwnHeight() { return getAmount() / 9.0F; }

    public float getHeight(BlockGetter level, BlockPos pos) {
        if (isEmpty()) return 0.0F;
        return fluid.isSame(level.getFluidState(pos.above()).getType()) ? 1.0F : getOwnHeight();
    }

    public net.minecraft.world.phys.shapes.VoxelShape getShape(BlockGetter level, BlockPos pos) {
        if (isEmpty()) return net.minecraft.world.phys.shapes.Shapes.empty();
        float height = getHeight(level, pos);
        return height >= 1.0F ? net.minecraft.world.phys.shapes.Shapes.block() : net.minecraft.world.phys.shapes.Shapes.box(0.0, 0.0, 0.0, 1.0, height, 1.0);
    }

    public boolean is(Fluid other) { return fluid == other; }

    public boolean is(TagKey<Fluid> tag) { return fluid.is(tag); }

    public BlockState createLegacyBlock() { return fluid.createLegacyBlock(this); }

    @Override
    public String toString() { return fluid + (isEmpty() ? "" : "[amount=" + getAmount() + "]"); }
}

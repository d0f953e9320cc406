// Part of the stand-in for the NeoForge loader.
package net.neoforged.neoforge.fluids.capability.wrappers;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandlerItem;

/** The fluid handler of a bucket: it holds one bucket (1000 mB) of water or lava, or nothing. */
public class FluidBucketWrapper implements IFluidHandlerItem {
    public static final int BUCKET_VOLUME = 1000;

    protected ItemStack container;

    public FluidBucketWrapper(ItemStack container) {
        this.container = container;
    }

    @Override
    public ItemStack getContainer() { return container; }

    /**
     * Only water and lava buckets read as full in this stub; NeoForge's wrapper takes the fluid of
     * any bucket item, so other filled buckets read as empty here.
     */
    public FluidStack getFluid() {
        Item item = container.getItem();
        if (item == Items.WATER_BUCKET) return new FluidStack(Fluids.WATER, BUCKET_VOLUME);
        if (item == Items.LAVA_BUCKET) return new FluidStack(Fluids.LAVA, BUCKET_VOLUME);
        return FluidStack.EMPTY;
    }

    protected void setFluid(FluidStack fluid) {
        if (fluid.isEmpty()) container = new ItemStack(Items.BUCKET);
        else if (fluid.getFluid() == Fluids.WATER) container = new ItemStack(Items.WATER_BUCKET);
        else if (fluid.getFluid() == Fluids.LAVA) container = new ItemStack(Items.LAVA_BUCKET);
    }

    @Override
    public int getTanks() { return 1; }

    @Override
    public FluidStack getFluidInTank(int tank) { return getFluid(); }

    @Override
    public int getTankCapacity(int tank) { return BUCKET_VOLUME; }

    @Override
    public boolean isFluidValid(int tank, FluidStack stack) { return canHold(stack.getFluid()); }

    private static boolean canHold(Fluid fluid) { return fluid == Fluids.WATER || fluid == Fluids.LAVA; }

    @Override
    public int fill(FluidStack resource, FluidAction action) {
        if (container.getCount() != 1 || resource.getAmount() < BUCKET_VOLUME || !getFluid().isEmpty() || !canHold(resource.getFluid())) return 0;
        if (action.execute()) setFluid(resource);
        return BUCKET_VOLUME;
    }

    @Override
    public FluidStack drain(FluidStack resource, FluidAction action) {
        if (container.getCount() != 1 || resource.getAmount() < BUCKET_VOLUME) return FluidStack.EMPTY;
        FluidStack inside = getFluid();
        if (inside.isEmpty() || inside.getFluid() != resource.getFluid()) return FluidStack.EMPTY;
        if (action.execute()) setFluid(FluidStack.EMPTY);
        return inside;
    }

    @Override
    public FluidStack drain(int maxDrain, FluidAction action) {
        if (container.getCount() != 1 || maxDrain < BUCKET_VOLUME) return FluidStack.EMPTY;
        FluidStack inside = getFluid();
        if (!inside.isEmpty() && action.execute()) setFluid(FluidStack.EMPTY);
        return inside;
    }
}

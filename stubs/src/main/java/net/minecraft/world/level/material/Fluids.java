// Part of the stand-in for the game.
package net.minecraft.world.level.material;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Blocks;

public class Fluids {
    public static final Fluid EMPTY = register("empty", new Fluid(() -> Blocks.AIR, true));
    /**
     * Flowing water counts as WATER here; Minecraft gives it a separate FLOWING_WATER fluid, and
     * lava likewise.
     */
    public static final Fluid WATER = register("water", new Fluid(() -> Blocks.WATER, false));
    public static final Fluid LAVA = register("lava", new Fluid(() -> Blocks.LAVA, false));

    private static Fluid register(String name, Fluid fluid) {
        return Registry.register(BuiltInRegistries.FLUID, ResourceLocation.withDefaultNamespace(name), fluid);
    }
}

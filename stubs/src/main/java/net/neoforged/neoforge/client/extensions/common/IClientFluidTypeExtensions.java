// Part of the stand-in for the NeoForge loader.
package net.neoforged.neoforge.client.extensions.common;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;
import net.neoforged.neoforge.fluids.FluidType;

public interface IClientFluidTypeExtensions {
    IClientFluidTypeExtensions DEFAULT = new IClientFluidTypeExtensions() {
    };
    Map<Object, IClientFluidTypeExtensions> EXTENSIONS = new ConcurrentHashMap<>();

    /**
     * Looks up the fluid itself, not its FluidType as NeoForge does, so extensions from
     * registerFluidType are reached only via of(FluidType); water alone has a fallback.
     */
    static IClientFluidTypeExtensions of(Fluid fluid) {
        IClientFluidTypeExtensions found = EXTENSIONS.get(fluid);
        if (found != null) return found;
        if (fluid == Fluids.WATER) return Water.INSTANCE;
        return DEFAULT;
    }

    static IClientFluidTypeExtensions of(FluidType type) {
        return EXTENSIONS.getOrDefault(type, DEFAULT);
    }

    default int getTintColor() {
        return 0xFFFFFFFF;
    }

    default ResourceLocation getStillTexture() {
        return null;
    }

    default ResourceLocation getFlowingTexture() {
        return null;
    }

    final class Water implements IClientFluidTypeExtensions {
        static final Water INSTANCE = new Water();

        private Water() {
        }

        @Override
        public int getTintColor() {
            return 0xFF3F76E4;
        }

        @Override
        public ResourceLocation getStillTexture() {
            return ResourceLocation.withDefaultNamespace("block/water_still");
        }

        @Override
        public ResourceLocation getFlowingTexture() {
            return ResourceLocation.withDefaultNamespace("block/water_flow");
        }
    }
}

// Part of the stand-in for the game.
package net.minecraft.world.level.levelgen;

import com.mojang.serialization.Codec;
import net.minecraft.util.KeyDispatchDataCodec;

/** A function of a block position giving a density; the mod's own functions are computed, none of the game's. */
public interface DensityFunction {
    /** A function written out as an object with its "type". */
    Codec<DensityFunction> DIRECT_CODEC = net.minecraft.core.registries.BuiltInRegistries.DENSITY_FUNCTION_TYPE.byNameCodec()
            .dispatch(function -> function.codec().codec(), java.util.function.Function.identity());

    /** A function given by the id of a registered one, as a plain number, or written out. */
    Codec<DensityFunction> HOLDER_HELPER_CODEC = DensityFunctions.HOLDER_HELPER_CODEC;

    double compute(FunctionContext context);

    void fillArray(double[] values, ContextProvider provider);

    DensityFunction mapAll(Visitor visitor);

    double minValue();

    double maxValue();

    KeyDispatchDataCodec<? extends DensityFunction> codec();

    interface FunctionContext {
        int blockX();

        int blockY();

        int blockZ();
    }

    interface ContextProvider {
        FunctionContext forIndex(int index);

        void fillAllDirectly(double[] values, DensityFunction function);
    }

    record SinglePointContext(int blockX, int blockY, int blockZ) implements FunctionContext {}

    interface Visitor {
        DensityFunction apply(DensityFunction function);
    }

    interface SimpleFunction extends DensityFunction {
        @Override
        default void fillArray(double[] values, ContextProvider provider) { provider.fillAllDirectly(values, this); }

        @Override
        default DensityFunction mapAll(Visitor visitor) { return visitor.apply(this); }
    }
}

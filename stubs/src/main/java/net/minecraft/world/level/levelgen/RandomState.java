// Part of the stand-in for the game.
package net.minecraft.world.level.levelgen;

import net.minecraft.world.level.biome.Climate;

/** The noise router of a level and the climate sampler built from it. */
public final class RandomState {
    private final NoiseRouter router;
    private final Climate.Sampler sampler;

    public RandomState(NoiseRouter router) {
        this.router = router;
        this.sampler = new Climate.Sampler(router.temperature(), router.vegetation(), router.continents(), router.erosion(), router.depth(),
                router.ridges());
    }

    public NoiseRouter router() { return router; }

    public Climate.Sampler sampler() { return sampler; }
}

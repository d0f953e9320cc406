// Part of the stand-in for the game.
package net.minecraft.client.resources.model;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;

public class ModelBakery {
    public static final List<ResourceLocation> BREAKING_LOCATIONS = breaking();
    public static final List<RenderType> DESTROY_TYPES = BREAKING_LOCATIONS.stream().map(RenderType::crumbling).toList();

    private static List<ResourceLocation> breaking() {
        List<ResourceLocation> locations = new ArrayList<>();
        for (int stage = 0; stage < 10; stage++)
            locations.add(ResourceLocation.withDefaultNamespace("textures/block/destroy_stage_" + stage + ".png"));
        return List.copyOf(locations);
    }
}

// Part of the stand-in for the game.
package net.minecraft.client;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Supplier;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.gui.screens.inventory.tooltip.ClientTooltipComponent;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.renderer.DimensionSpecialEffects;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.tooltip.TooltipComponent;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.event.RegisterShadersEvent;

/** What the mod handed to the client when its client-side registration events were posted. */
public record ClientRegistration(List<KeyMapping> keyMappings, List<PreparableReloadListener> reloadListeners,
        Map<ModelLayerLocation, Supplier<LayerDefinition>> layerDefinitions,
        Map<EntityType<?>, EntityRendererProvider<?>> entityRenderers,
        Map<BlockEntityType<?>, BlockEntityRendererProvider<?>> blockEntityRenderers,
        List<RegisterShadersEvent.Registered> shaders, Map<ResourceLocation, DimensionSpecialEffects> dimensionEffects,
        List<RegisterGuiLayersEvent.Entry> guiLayers, Map<MenuType<?>, MenuScreens.ScreenConstructor<?, ?>> menuScreens,
        Map<Class<? extends TooltipComponent>, Function<TooltipComponent, ClientTooltipComponent>> tooltipFactories,
        Map<ParticleType<?>, ParticleProvider<?>> particleProviders, Set<ModelResourceLocation> additionalModels) {
}

/*
 * Client-only setup for the "lantea" mod. Static handlers each answer one loading event and hand
 * the mod's screens, reload listeners, HUD layers, shaders, tooltips, key mappings, extra models,
 * baked-model wrappers, item and block extensions, tint handler, renderers, particles and layer
 * definitions to the game. During model loading, extra models are registered first, then wrapped
 * in onModifyModels, and onModelsBaked resets GateMesh and GateFrameRenderer once baking
 * completes. The gateBlocks list is shared by the gate model wrappers and the tint handler, and id
 * builds the "lantea" locations used for GUI layers.
 */
package io.github.branelia.lantea.client;

import com.mojang.blaze3d.vertex.PoseStack;

import io.github.branelia.lantea.block.GateCells;
import io.github.branelia.lantea.block.GateCover;
import io.github.branelia.lantea.chat.AddressTiles;
import io.github.branelia.lantea.client.archive.ArchiveTree;
import io.github.branelia.lantea.client.dart.ChargerTendonRenderer;
import io.github.branelia.lantea.client.dart.WraithDartChargerScreen;
import io.github.branelia.lantea.client.lifesigns.DetectorHand;
import io.github.branelia.lantea.client.lifesigns.DetectorModel;
import io.github.branelia.lantea.client.lifesigns.DetectorRenderer;
import io.github.branelia.lantea.client.particle.MoteParticle;
import io.github.branelia.lantea.client.render.AtlantisConsoleKeys;
import io.github.branelia.lantea.client.render.AtlantisDoorRenderer;
import io.github.branelia.lantea.client.render.BrotherhoodCoverStoneRenderer;
import io.github.branelia.lantea.client.render.BrotherhoodMuralRenderer;
import io.github.branelia.lantea.client.render.BrotherhoodPedestalRenderer;
import io.github.branelia.lantea.client.render.BrotherhoodTabletRenderer;
import io.github.branelia.lantea.client.render.BrotherhoodZpmPlateRenderer;
import io.github.branelia.lantea.client.render.ControlChairRenderer;
import io.github.branelia.lantea.client.render.CrackShell;
import io.github.branelia.lantea.client.render.DhdKeysRenderer;
import io.github.branelia.lantea.client.render.DhdOriginRenderer;
import io.github.branelia.lantea.client.render.DroneLaunchPadRenderer;
import io.github.branelia.lantea.client.render.DroneRenderer;
import io.github.branelia.lantea.client.render.GateCellModel;
import io.github.branelia.lantea.client.render.GateFootModel;
import io.github.branelia.lantea.client.render.GateFrameModel;
import io.github.branelia.lantea.client.render.GateFrameRenderer;
import io.github.branelia.lantea.client.render.GateMesh;
import io.github.branelia.lantea.client.render.HeliopolisDeviceRenderer;
import io.github.branelia.lantea.client.render.HeliopolisWritingRenderer;
import io.github.branelia.lantea.client.render.LanteaHolograms;
import io.github.branelia.lantea.client.render.MapPieceItemRenderer;
import io.github.branelia.lantea.client.render.MapRoomGlyphRenderer;
import io.github.branelia.lantea.client.render.NaquadahGeneratorConnectorRenderer;
import io.github.branelia.lantea.client.render.NaquadahReactorRenderer;
import io.github.branelia.lantea.client.render.NoxManeLayer;
import io.github.branelia.lantea.client.render.NoxVeilLayer;
import io.github.branelia.lantea.client.render.PlanetSkyRenderer;
import io.github.branelia.lantea.client.render.RavenModel;
import io.github.branelia.lantea.client.render.RavenRenderer;
import io.github.branelia.lantea.client.render.ShadedLightModel;
import io.github.branelia.lantea.client.render.StargateControllerRenderer;
import io.github.branelia.lantea.client.render.StargateItemRenderer;
import io.github.branelia.lantea.client.render.TownsfolkRenderer;
import io.github.branelia.lantea.client.render.TunnelShader;
import io.github.branelia.lantea.client.render.WaterMaterial;
import io.github.branelia.lantea.client.render.WaterTextures;
import io.github.branelia.lantea.client.render.ZpmAdapterRenderer;
import io.github.branelia.lantea.client.render.ZpmHubBodyModel;
import io.github.branelia.lantea.client.render.ZpmHubRenderer;
import io.github.branelia.lantea.client.screen.AtlantisConsolePowerScreen;
import io.github.branelia.lantea.client.screen.JumperPadScreen;
import io.github.branelia.lantea.client.screen.LanteaSettingsScreen;
import io.github.branelia.lantea.client.screen.NaquadahGeneratorScreen;
import io.github.branelia.lantea.client.screen.NaquadahReactorScreen;
import io.github.branelia.lantea.client.screen.NaquadahRefineryScreen;
import io.github.branelia.lantea.config.LanteaClientConfig;
import io.github.branelia.lantea.entity.abydonian.Abydonians;
import io.github.branelia.lantea.entity.athosian.Athosians;
import io.github.branelia.lantea.entity.daganian.Daganians;
import io.github.branelia.lantea.entity.nox.Noxes;
import io.github.branelia.lantea.entity.salish.Salishes;
import io.github.branelia.lantea.entity.spirits.SpiritWolf;
import io.github.branelia.lantea.item.BrotherhoodTileItem;
import io.github.branelia.lantea.item.DhdCrystalItem;
import io.github.branelia.lantea.item.GateAddressItem;
import io.github.branelia.lantea.item.GateAddressPieceItem;
import io.github.branelia.lantea.item.GdoItem;
import io.github.branelia.lantea.registry.LanteaBlockEntities;
import io.github.branelia.lantea.registry.LanteaBlocks;
import io.github.branelia.lantea.registry.LanteaEntities;
import io.github.branelia.lantea.registry.LanteaItems;
import io.github.branelia.lantea.registry.LanteaMenus;
import io.github.branelia.lantea.registry.LanteaParticles;

import java.util.List;
import java.util.Objects;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.NoopRenderer;
import net.minecraft.client.renderer.entity.WolfRenderer;
import net.minecraft.client.renderer.item.ItemProperties;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.ModelEvent;
import net.neoforged.neoforge.client.event.RegisterClientReloadListenersEvent;
import net.neoforged.neoforge.client.event.RegisterClientTooltipComponentFactoriesEvent;
import net.neoforged.neoforge.client.event.RegisterColorHandlersEvent;
import net.neoforged.neoforge.client.event.RegisterDimensionSpecialEffectsEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.client.event.RegisterParticleProvidersEvent;
import net.neoforged.neoforge.client.event.RegisterShadersEvent;
import net.neoforged.neoforge.client.extensions.common.IClientItemExtensions;
import net.neoforged.neoforge.client.extensions.common.RegisterClientExtensionsEvent;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;
import net.neoforged.neoforge.common.NeoForge;

/**
 * Static methods marked with SubscribeEvent are found through this annotation, and only on the
 * client dist, so none of these client classes are touched on a dedicated server.
 */
@EventBusSubscriber(modid = "lantea", value = Dist.CLIENT)
public final class LanteaClientEvents {
	/**
	 * The class holds only static handlers and is never instantiated.
	 */
	private LanteaClientEvents() {
	}

	@SubscribeEvent
	public static void onClientSetup(FMLClientSetupEvent event) {
		LanteaHolograms.register();
		// Hands the client-side GateMesh::share to the block-side GateCells during client setup,
		// so GateCells gets it from here and never imports the client mesh class.
		GateCells.source(GateMesh::share);
		// These render hooks go on the game event bus at runtime, not through this class's
		// annotation; the event type each one listens for is taken from the parameter of the
		// referenced method.
		NeoForge.EVENT_BUS.addListener(DroneRenderer::onRenderLevel);
		NeoForge.EVENT_BUS.addListener(ControlChairRenderer::onRenderLevel);
		// Supplies the mod list's config button: the factory ignores the container and opens
		// LanteaSettingsScreen over the parent screen. orElseThrow fails at once if no container
		// with the "lantea" id exists.
		ModList.get().<ModContainer>getModContainerById("lantea").orElseThrow()
				.registerExtensionPoint(IConfigScreenFactory.class,
						(IConfigScreenFactory) (container, parent) -> new LanteaSettingsScreen(parent));
		// Checked once at setup: the client config is told whether the ComputerCraft mod is
		// loaded, and it is not rechecked later.
		LanteaClientConfig.addressNumbersForComputers(
				ModList.get().isLoaded("computercraft"));
		// ItemProperties.register writes into shared vanilla maps, so the registrations are queued
		// with enqueueWork to run on the main thread instead of the parallel setup thread.
		event.enqueueWork(() -> {
			// Item model overrides can select on "lantea:charge", whose value comes from
			// DhdCrystalItem.chargeStep. tryBuild returns null for an invalid id, and
			// requireNonNull turns that into an immediate exception instead of a later null
			// lookup.
			ItemProperties.register(LanteaItems.DHD_POWER_CRYSTAL.get(),
					Objects.requireNonNull(ResourceLocation.tryBuild("lantea", "charge")),
					(stack, level, entity, seed) ->
					DhdCrystalItem.chargeStep(stack));
			ItemProperties.register(LanteaItems.GATE_ADDRESS.get(),
					Objects.requireNonNull(ResourceLocation.tryBuild("lantea", "world")),
					(stack, level, entity, seed) ->
					GateAddressItem.world(stack));
			// The address piece gets two properties, "world" here and "piece" below, so its model
			// overrides can select on either value or both.
			ItemProperties.register(LanteaItems.GATE_ADDRESS_PIECE.get(),
					Objects.requireNonNull(ResourceLocation.tryBuild("lantea", "world")),
					(stack, level, entity, seed) ->
					GateAddressPieceItem.world(stack));
			ItemProperties.register(LanteaItems.GATE_ADDRESS_PIECE.get(),
					Objects.requireNonNull(ResourceLocation.tryBuild("lantea", "piece")),
					(stack, level, entity, seed) ->
					GateAddressPieceItem.pieceStep(stack));
			ItemProperties.register(LanteaItems.BROTHERHOOD_TILE.get(),
					Objects.requireNonNull(ResourceLocation.tryBuild("lantea", "number")),
					(stack, level, entity, seed) ->
					BrotherhoodTileItem.modelNumber(stack));
			// The level argument can be null in some render contexts, so the lambda falls back to
			// the holding entity's level and passes null to GdoItem.lit only when both are
			// missing.
			ItemProperties.register(LanteaItems.GDO.get(),
					Objects.requireNonNull(ResourceLocation.tryBuild("lantea", "heard")),
					(stack, level, entity, seed) ->
					GdoItem.lit(stack, level != null ? level
							: entity != null ? entity.level() : null));
		});
	}

	@SubscribeEvent
	public static void onRegisterMenuScreens(RegisterMenuScreensEvent event) {
		// Each menu type is tied to the screen that opens for it; the console power menu goes
		// through a create factory, while the others use screen constructors.
		event.register(LanteaMenus.DHD_POWER.get(), AtlantisConsolePowerScreen::create);
		event.register(LanteaMenus.NAQUADAH_GENERATOR.get(), NaquadahGeneratorScreen::new);
		event.register(LanteaMenus.NAQUADAH_REACTOR.get(), NaquadahReactorScreen::new);
		event.register(LanteaMenus.NAQUADAH_REFINERY.get(), NaquadahRefineryScreen::new);
		event.register(LanteaMenus.JUMPER_PAD.get(), JumperPadScreen::new);
		event.register(LanteaMenus.WRAITH_DART_CHARGER.get(), WraithDartChargerScreen::new);
	}

	@SubscribeEvent
	public static void onRegisterReloadListeners(RegisterClientReloadListenersEvent event) {
		// Both listeners take part in every resource reload, not only the first load.
		event.registerReloadListener(new WaterTextures());
		event.registerReloadListener(new ArchiveTree());
	}

	@SubscribeEvent
	public static void onRegisterGuiLayers(RegisterGuiLayersEvent event) {
		// registerBelowAll puts chair dimming under every other HUD layer, so it darkens the view
		// without covering the vanilla HUD.
		event.registerBelowAll(id("chair_dimming"), ChairDimming::render);
		event.registerAbove(VanillaGuiLayers.BOSS_OVERLAY, id("dhd_power"),
				DhdPowerOverlay::render);
		// SpiritsDarkView draws at two depths: this layer sits under the overlay message, and
		// renderOverTrip is added above everything at the end of this method.
		event.registerBelow(VanillaGuiLayers.OVERLAY_MESSAGE, id("spirits_dark"),
				SpiritsDarkView::render);
		event.registerAbove(VanillaGuiLayers.OVERLAY_MESSAGE, id("heliopolis_farewell"),
				HeliopolisFarewellView::render);
		event.registerAbove(VanillaGuiLayers.OVERLAY_MESSAGE, id("gate_frame"),
				GateFrameHud::render);
		event.registerAbove(VanillaGuiLayers.OVERLAY_MESSAGE, id("no_gene"),
				NoGeneView::render);
		event.registerAbove(VanillaGuiLayers.OVERLAY_MESSAGE, id("door_panel_bar"),
				DoorPanelBar::render);
		// These layers are placed above the crosshair and therefore over it, while the layers
		// placed above the overlay message sit over the action-bar text.
		event.registerAbove(VanillaGuiLayers.CROSSHAIR, id("control_chair"),
				ChairHud::render);
		event.registerAbove(VanillaGuiLayers.CROSSHAIR, id("zpm_hub"),
				ZpmHubOverlay::render);
		event.registerAbove(VanillaGuiLayers.CROSSHAIR, id("zpm_adapter"),
				ZpmAdapterOverlay::render);
		event.registerAbove(VanillaGuiLayers.CROSSHAIR, id("power_nodes"),
				PowerNodeOverlay::render);
		event.registerAbove(VanillaGuiLayers.CROSSHAIR, id("life_signs"),
				LifeSignsOverlay::render);
		// The Nox waking layer takes its id from NoxWakingView.OVERLAY, not from id(); the three
		// layers added above all draw over the whole HUD, including the layers registered earlier
		// here.
		event.registerAboveAll(NoxWakingView.OVERLAY, NoxWakingView::render);
		event.registerAboveAll(id("wormhole_travel"), WormholeTravelView::render);
		event.registerAboveAll(id("spirits_dark_trip"), SpiritsDarkView::renderOverTrip);
	}

	@SubscribeEvent
	public static void onRegisterDimensionEffects(RegisterDimensionSpecialEffectsEvent event) {
		PlanetSkyRenderer.registerEffects(event);
	}

	@SubscribeEvent
	public static void onRegisterShaders(RegisterShadersEvent event) {
		WaterMaterial.registerShaders(event);
		TunnelShader.registerShaders(event);
	}

	@SubscribeEvent
	public static void onRegisterTooltips(RegisterClientTooltipComponentFactoriesEvent event) {
		// Tooltip data of type AddressTiles is drawn by an AddressTilesTooltip built from that
		// data.
		event.register(AddressTiles.class, AddressTilesTooltip::new);
	}

	@SubscribeEvent
	public static void onRegisterKeys(RegisterKeyMappingsEvent event) {
		// Key mappings only show in the controls menu and get key state if they are registered in
		// this event.
		event.register(ChairDroneControls.ARCHIVE);
		event.register(ChairDroneControls.GATES);
		event.register(ChairDroneControls.PAD_NAME);
	}

	@SubscribeEvent
	public static void onRegisterModels(ModelEvent.RegisterAdditional event) {
		// Models that no block state or item refers to are baked only when they are listed here;
		// the renderers then look them up by location. Where the source is a map, only its values
		// are registered.
		event.register(StargateControllerRenderer.GATE_MODEL);
		ControlChairRenderer.MODELS.forEach(event::register);
		ZpmHubRenderer.MODELS.forEach(event::register);
		ZpmAdapterRenderer.MODELS.forEach(event::register);
		NaquadahGeneratorConnectorRenderer.MODELS.forEach(event::register);
		BrotherhoodPedestalRenderer.MODELS.forEach(event::register);
		BrotherhoodZpmPlateRenderer.MODELS.forEach(event::register);
		NaquadahReactorRenderer.MODELS.forEach(event::register);
		event.register(DroneRenderer.MODEL);
		event.register(DroneRenderer.SHELL);
		event.register(StargateControllerRenderer.RING_MODEL);
		StargateControllerRenderer.ORIGIN_MODELS.values().forEach(event::register);
		event.register(StargateControllerRenderer.LATCH_MODEL);
		event.register(StargateControllerRenderer.PLINTH_MODEL);
		event.register(StargateControllerRenderer.COUPLER_MODEL);
		StargateControllerRenderer.POWER_NODE_MODELS.forEach(event::register);
		StargateControllerRenderer.POWER_NODE_GLOW_MODELS.forEach(event::register);
		StargateControllerRenderer.CHEVRON_LIGHT_MODELS.forEach(event::register);
		event.register(StargateControllerRenderer.PEGASUS_GATE_MODEL);
		event.register(StargateControllerRenderer.PEGASUS_PLINTH_MODEL);
		StargateControllerRenderer.PEGASUS_GLYPH_MODELS.forEach(event::register);
		StargateControllerRenderer.PEGASUS_ORIGIN_MODELS.values().forEach(event::register);
		StargateControllerRenderer.PEGASUS_ORIGIN_LIGHT_MODELS.values().forEach(event::register);
		DhdOriginRenderer.MARKS.values().forEach(event::register);
		DhdKeysRenderer.MODELS.forEach(event::register);
		DhdOriginRenderer.PEGASUS_LIGHTS.values().forEach(event::register);
		AtlantisConsoleKeys.MODELS.forEach(event::register);
		StargateControllerRenderer.PEGASUS_CHEVRON_LIGHT_MODELS.forEach(event::register);
		HeliopolisDeviceRenderer.MODELS.forEach(event::register);
	}

	@SubscribeEvent
	public static void onModifyModels(ModelEvent.ModifyBakingResult event) {
		// CrackShell wraps the model of every block in the mod's block register, gate blocks
		// included, before any gate-specific wrapper runs.
		LanteaBlocks.BLOCKS.getEntries().forEach(block -> CrackShell.wrap(event.getModels(), block.get()));
		// GateCellModel runs after GateFootModel over the same six gate blocks, so when both
		// replace the map entry the cell wrapper ends up outermost, around the foot wrapper and
		// the CrackShell wrapper.
		gateBlocks().forEach(block -> GateFootModel.wrap(event.getModels(), block));
		gateBlocks().forEach(block -> GateCellModel.wrap(event.getModels(), block));
		// Both the Milky Way and the Pegasus frame cage use the same GateFrameModel wrapper.
		GateFrameModel.wrap(event.getModels(), LanteaBlocks.GATE_FRAME_CAGE.get());
		GateFrameModel.wrap(event.getModels(), LanteaBlocks.PEGASUS_GATE_FRAME_CAGE.get());
		ZpmHubBodyModel.wrap(event.getModels(), LanteaBlocks.ZPM_HUB.get());
		// Ancient light blocks get the shaded light model.
		Block[] ancient = {
				LanteaBlocks.ANCIENT_LIGHT_STAIRS.get(),
				LanteaBlocks.ANCIENT_LIGHT_STRIP.get(),
				LanteaBlocks.ANCIENT_SCRIPT_BAND.get(),
				LanteaBlocks.ANCIENT_LIT_PILASTER.get(),
				LanteaBlocks.ANCIENT_SCRIPT_BAND_SLAB.get(),
				LanteaBlocks.ANCIENT_LIT_PILASTER_SLAB.get(),
				LanteaBlocks.ANCIENT_LIGHT_SLAB.get(),
				LanteaBlocks.ANCIENT_BAY_SLAB.get()
		};
		// Each of the eight ancient light blocks listed above is wrapped on its own.
		for (Block block : ancient) {
			ShadedLightModel.wrap(event.getModels(), block);
		}
		// DetectorModel.wrap is given only the model map and chooses its own entries.
		DetectorModel.wrap(event.getModels());
	}

	@SubscribeEvent
	public static void onClientExtensions(RegisterClientExtensionsEvent event) {
		// The life signs detector gets both a custom item renderer and its own hand placement.
		// Returning true from applyForgeHandTransform skips vanilla's hand transforms, so the
		// result of DetectorHand.place decides whether vanilla positioning still applies; the held
		// stack is not passed on.
		event.registerItem(new IClientItemExtensions() {
			@Override
			public BlockEntityWithoutLevelRenderer getCustomRenderer() {
				return DetectorRenderer.get();
			}

			@Override
			public boolean applyForgeHandTransform(PoseStack poseStack, LocalPlayer player,
					HumanoidArm arm, ItemStack itemInHand, float partialTick,
					float equipProcess, float swingProcess) {
				return DetectorHand.place(poseStack, player, arm, partialTick,
						equipProcess, swingProcess);
			}
		}, LanteaItems.LIFE_SIGNS_DETECTOR.get());
		// One extension instance serves both stargate items, so both are drawn by the renderer
		// that StargateItemRenderer.get returns.
		IClientItemExtensions gateItem = new IClientItemExtensions() {
			@Override
			public BlockEntityWithoutLevelRenderer getCustomRenderer() {
				return StargateItemRenderer.get();
			}
		};
		event.registerItem(gateItem,
				LanteaItems.MILKY_WAY_STARGATE.get(),
				LanteaItems.PEGASUS_STARGATE.get());
		event.registerItem(new IClientItemExtensions() {
			@Override
			public BlockEntityWithoutLevelRenderer getCustomRenderer() {
				return MapPieceItemRenderer.get();
			}
		}, LanteaItems.BROTHERHOOD_MAP_PIECE.get());
		// Both DHD blocks share the block extensions from DhdBreakDust.
		event.registerBlock(DhdBreakDust.EXTENSIONS,
				LanteaBlocks.DHD.get(), LanteaBlocks.PEGASUS_DHD.get());
	}

	@SubscribeEvent
	public static void onModelsBaked(ModelEvent.BakingCompleted event) {
		// BakingCompleted fires after every bake, including resource reloads, so both classes
		// reset after each new set of baked models.
		GateMesh.reset();
		GateFrameRenderer.reset();
	}

	@SubscribeEvent
	public static void onBlockColors(RegisterColorHandlersEvent.Block event) {
		// Covered gate blocks take the tint of their cover block.
		event.register((state, level, pos, tint) -> {
			// level and pos are null when the block is tinted outside a world, and then no cover
			// is looked up. The cover's colour is asked for at the gate block's own position, with
			// the same tint index. For example, a cover state with a biome tint handler returns
			// that biome colour, while a cover with no handler makes BlockColors return -1.
			if (level != null && pos != null
					&& level.getBlockEntity(pos) instanceof GateCover.Holder holder
					&& holder.cover() != null) {
				return Minecraft.getInstance().getBlockColors().getColor(holder.cover(), level, pos, tint);
			}
			// -1 means no tint, so gate blocks without a cover keep the colours of their own
			// textures.
			return -1;
		}, gateBlocks().toArray(Block[]::new));
	}

	/**
	 * Builds a new immutable list of three Milky Way and three Pegasus gate blocks on each call.
	 * Calling get on the block holders requires block registration to be finished, which is true
	 * for the model and colour events that call this method.
	 */
	private static java.util.List<Block> gateBlocks() {
		return List.of(LanteaBlocks.STARGATE_CONTROLLER.get(),
				LanteaBlocks.STARGATE_RING.get(),
				LanteaBlocks.STARGATE_CHEVRON.get(),
				LanteaBlocks.PEGASUS_STARGATE_CONTROLLER.get(),
				LanteaBlocks.PEGASUS_STARGATE_RING.get(),
				LanteaBlocks.PEGASUS_STARGATE_CHEVRON.get());
	}

	@SubscribeEvent
	public static void onRegisterRenderers(EntityRenderersEvent.RegisterRenderers event) {
		// Block entity renderers are attached by type; each renderer constructor is called with
		// the provider context when the game creates the renderers.
		event.registerBlockEntityRenderer(LanteaBlockEntities.STARGATE_CONTROLLER.get(), StargateControllerRenderer::new);
		event.registerBlockEntityRenderer(LanteaBlockEntities.CONTROL_CHAIR.get(), ControlChairRenderer::new);
		event.registerBlockEntityRenderer(LanteaBlockEntities.GATE_FRAME.get(), GateFrameRenderer::new);
		event.registerBlockEntityRenderer(LanteaBlockEntities.ZPM_HUB.get(), ZpmHubRenderer::new);
		event.registerBlockEntityRenderer(LanteaBlockEntities.ZPM_ADAPTER.get(), ZpmAdapterRenderer::new);
		event.registerBlockEntityRenderer(LanteaBlockEntities.WRAITH_DART_CHARGER.get(), ChargerTendonRenderer::new);
		event.registerBlockEntityRenderer(LanteaBlockEntities.NAQUADAH_GENERATOR_CONNECTOR.get(), NaquadahGeneratorConnectorRenderer::new);
		event.registerBlockEntityRenderer(LanteaBlockEntities.NAQUADAH_REACTOR_CONTROLLER.get(), NaquadahReactorRenderer::new);
		event.registerBlockEntityRenderer(LanteaBlockEntities.DHD.get(), DhdOriginRenderer::new);
		event.registerBlockEntityRenderer(LanteaBlockEntities.MAP_ROOM_RECORD.get(), MapRoomGlyphRenderer::new);
		event.registerBlockEntityRenderer(LanteaBlockEntities.BROTHERHOOD_PEDESTAL.get(), BrotherhoodPedestalRenderer::new);
		event.registerBlockEntityRenderer(LanteaBlockEntities.BROTHERHOOD_ZPM_PLATE.get(), BrotherhoodZpmPlateRenderer::new);
		event.registerBlockEntityRenderer(LanteaBlockEntities.BROTHERHOOD_TABLET.get(), BrotherhoodTabletRenderer::new);
		event.registerBlockEntityRenderer(LanteaBlockEntities.BROTHERHOOD_MURAL.get(), BrotherhoodMuralRenderer::new);
		event.registerBlockEntityRenderer(LanteaBlockEntities.BROTHERHOOD_COVER_STONE.get(), BrotherhoodCoverStoneRenderer::new);
		event.registerBlockEntityRenderer(LanteaBlockEntities.DRONE_LAUNCH_PAD.get(), DroneLaunchPadRenderer::new);
		event.registerBlockEntityRenderer(LanteaBlockEntities.ATLANTIS_DOOR.get(), AtlantisDoorRenderer::new);
		event.registerBlockEntityRenderer(LanteaBlockEntities.HELIOPOLIS_WRITING.get(), HeliopolisWritingRenderer::new);
		event.registerBlockEntityRenderer(LanteaBlockEntities.HELIOPOLIS_DEVICE.get(), HeliopolisDeviceRenderer::new);
		// The seat entity gets NoopRenderer, so it is never drawn.
		event.registerEntityRenderer(LanteaEntities.CONTROL_CHAIR_SEAT.get(), NoopRenderer::new);
		event.registerEntityRenderer(LanteaEntities.DRONE.get(), DroneRenderer::new);
		// The townsfolk share one renderer class, and each is given its own folk description; the
		// Nox below also gets extra layers.
		event.registerEntityRenderer(LanteaEntities.ABYDONIAN.get(),
				context -> new TownsfolkRenderer(context, Abydonians.FOLK));
		event.registerEntityRenderer(LanteaEntities.SALISH.get(),
				context -> new TownsfolkRenderer(context, Salishes.FOLK));
		event.registerEntityRenderer(LanteaEntities.ATHOSIAN.get(),
				context -> new TownsfolkRenderer(context, Athosians.FOLK));
		event.registerEntityRenderer(LanteaEntities.DAGANIAN.get(),
				context -> new TownsfolkRenderer(context, Daganians.FOLK));
		// The Nox wear a veil layer and a mane layer on top of the townsfolk body.
		event.registerEntityRenderer(LanteaEntities.NOX.get(),
				context -> new TownsfolkRenderer(context, Noxes.FOLK,
						body -> List.of(new NoxVeilLayer(body),
								new NoxManeLayer(body, context.bakeLayer(NoxManeLayer.LAYER)))));
		event.registerEntityRenderer(LanteaEntities.RAVEN.get(), RavenRenderer::new);
		// Uses the method below instead of a constructor reference because the vanilla wolf
		// renderer has to be returned under the SpiritWolf type.
		event.registerEntityRenderer(LanteaEntities.SPIRIT_WOLF.get(), LanteaClientEvents::spiritWolfRenderer);
	}

	// Spirit wolves are drawn with the vanilla wolf renderer.
	private static EntityRenderer<SpiritWolf> spiritWolfRenderer(EntityRendererProvider.Context context) {
		// The raw cast lets the vanilla wolf renderer be returned as an EntityRenderer of
		// SpiritWolf; generics are erased, so nothing is checked at this point.
		return (EntityRenderer) new WolfRenderer(context);
	}

	@SubscribeEvent
	public static void onRegisterParticles(RegisterParticleProvidersEvent event) {
		// The provider is built from the sprite set loaded for the mote particle, so its sprites
		// follow resource reloads.
		event.registerSpriteSet(LanteaParticles.MOTE.get(), MoteParticle.Provider::new);
	}

	@SubscribeEvent
	public static void onRegisterLayers(EntityRenderersEvent.RegisterLayerDefinitions event) {
		// The Nox renderer bakes NoxManeLayer.LAYER through context.bakeLayer, so that layer must
		// have its definition registered here.
		event.registerLayerDefinition(NoxManeLayer.LAYER, NoxManeLayer::definition);
		event.registerLayerDefinition(RavenModel.LAYER, RavenModel::definition);
	}

	/**
	 * Builds a "lantea" location for the GUI layer ids; unlike tryBuild used above,
	 * fromNamespaceAndPath throws on an invalid path instead of returning null.
	 */
	private static ResourceLocation id(String path) {
		return ResourceLocation.fromNamespaceAndPath("lantea", path);
	}
}

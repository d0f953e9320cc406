/*
 * Connects the dart code to the client. It registers the dart and bolt entity renderers and the
 * dart's standalone part models, wraps placed charger block models during baking, and registers
 * the vertical key and a HUD layer. During client setup it fills static hooks on common classes
 * with client implementations, so common code can reach controls, sounds, the canopy check,
 * networking and shake without naming client classes. Setup also puts the canopy drawer on the
 * game event bus, which draws the pose the dart renderer queued.
 */
package io.github.branelia.lantea.client.dart;

import io.github.branelia.lantea.blockentity.WraithDartChargerBlockEntity;
import io.github.branelia.lantea.client.jumper.JumperShake;
import io.github.branelia.lantea.config.LanteaClientConfig;
import io.github.branelia.lantea.core.dart.DartFlight;
import io.github.branelia.lantea.dart.WraithDart;
import io.github.branelia.lantea.network.LanteaNetwork;
import io.github.branelia.lantea.network.packet.DartDockC2S;
import io.github.branelia.lantea.network.packet.DartTargetsS2C;
import io.github.branelia.lantea.registry.LanteaEntities;

import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.ModelEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.RenderGuiLayerEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;
import net.neoforged.neoforge.common.NeoForge;

/**
 * Client-side dart wiring: renderers for the wraith dart and its bolt, extra
 * models, key mappings, the HUD layer and the client hooks of the common code.
 */
@EventBusSubscriber(modid = "lantea", value = Dist.CLIENT)
public final class DartClient {

  private DartClient() {
  }

  @SubscribeEvent
  public static void onRegisterRenderers(EntityRenderersEvent.RegisterRenderers event) {
    event.registerEntityRenderer(LanteaEntities.WRAITH_DART.get(), WraithDartRenderer::new);
    event.registerEntityRenderer(LanteaEntities.DART_BOLT.get(), DartBoltRenderer::new);
  }

  /** Registers the dart renderer's standalone part models so they get baked. */
  @SubscribeEvent
  public static void onRegisterModels(
      net.neoforged.neoforge.client.event.ModelEvent.RegisterAdditional event) {
    // Standalone locations make the baker load these part models even though no block state or
    // item refers to them.
    WraithDartRenderer.MODELS.forEach(part ->
        event.register(ModelResourceLocation.standalone(part)));
  }

  /** Wraps every charger block model except the inventory one in a {@link ChargerSocketsModel}. */
  @SubscribeEvent
  public static void onModifyBaking(
      net.neoforged.neoforge.client.event.ModelEvent.ModifyBakingResult event) {
    ResourceLocation charger =
        ResourceLocation.fromNamespaceAndPath("lantea", "wraith_dart_charger");
    // The baked model map is rewritten in place. Every charger key except the inventory variant
    // gets the socket wrapper, so the held item keeps the plain model.
    event.getModels().replaceAll((key, model) ->
        key.id().equals(charger) && !net.minecraft.client.resources.model.ModelResourceLocation.INVENTORY_VARIANT.equals(key.variant())
            ? new ChargerSocketsModel(model) : model);
  }

  @SubscribeEvent
  public static void onClientSetup(FMLClientSetupEvent event) {
    // hooks of the common code that need client classes
    WraithDart.pilotInput = DartControls::read;
    // The method reference reads the client config each time it is called, so a changed setting
    // takes effect without rebinding.
    DartFlight.realisticFlight = LanteaClientConfig::dartRealisticFlight;
    WraithDart.pilotVertical = DartControls::vertical;
    WraithDart.seenTick = DartSounds::tick;
    WraithDart.viewsFromCanopy = DartCanopyView::seenFrom;
    WraithDart.courseLeft = DartControls::courseLeft;
    // The dart argument is ignored; losing the course always sends the same OVER dock packet to
    // the server.
    WraithDart.courseGone = dart -> LanteaNetwork.sendToServer(new DartDockC2S(DartDockC2S.OVER));
    WraithDart.knocked = JumperShake::knock;
    WraithDart.pilotFlew = LanteaNetwork::sendToServer;
    DartTargetsS2C.shown = DartTargets::offer;
    // client-side lookup of the charger's sockets
    WraithDartChargerBlockEntity.socketsSeen = ChargerSocketsClient::sockets;
    // It is registered at setup rather than by annotation. onRenderLevel acts only at
    // AFTER_WEATHER and clears the pending pose, so each queued pose is drawn at most once.
    NeoForge.EVENT_BUS.addListener(DartCanopyView::onRenderLevel);
  }

  @SubscribeEvent
  public static void onRegisterKeys(RegisterKeyMappingsEvent event) {
    event.register(DartControls.VERTICAL);
  }

  @SubscribeEvent
  public static void onRegisterOverlays(RegisterGuiLayersEvent event) {
    // The layer id lantea:dart_hud is drawn directly above the vanilla crosshair layer.
    event.registerAbove(VanillaGuiLayers.CROSSHAIR,
        ResourceLocation.fromNamespaceAndPath("lantea", "dart_hud"), DartHud::render);
  }

  @SubscribeEvent
  public static void onCrosshair(RenderGuiLayerEvent.Pre event) {
    // This pre-event fires before every GUI layer, not only the crosshair, and each one is handed
    // to DartHud.onCrosshair.
    DartHud.onCrosshair(event);
  }
}

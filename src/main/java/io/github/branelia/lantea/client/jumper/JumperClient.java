/*
 * Registers the jumper's client pieces at start-up and wires the client into hooks that the jumper
 * and its network leave open. Each registration handler answers one event: the renderer, the
 * standalone model parts, two GUI layers, a reload listener, shaders and eight key mappings.
 * onClientSetup then fills static hook fields on PuddleJumper, JumperDrift and JumperNetwork, so
 * code outside the client package reaches client behaviour only through those fields. The network
 * hooks turn server messages into screens, HUD updates or a course for the local copy of a jumper.
 */
package io.github.branelia.lantea.client.jumper;

import io.github.branelia.lantea.client.render.KeptMeshes;
import io.github.branelia.lantea.config.LanteaClientConfig;
import io.github.branelia.lantea.core.jumper.JumperAutopilot;
import io.github.branelia.lantea.core.jumper.JumperDocking;
import io.github.branelia.lantea.core.jumper.JumperDrift;
import io.github.branelia.lantea.jumper.JumperNetwork;
import io.github.branelia.lantea.jumper.PuddleJumper;
import io.github.branelia.lantea.registry.LanteaEntities;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.ModelEvent;
import net.neoforged.neoforge.client.event.RegisterClientReloadListenersEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.RegisterShadersEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;
import net.neoforged.neoforge.common.NeoForge;

/** Client start-up wiring for the jumper: renderer, models, GUI layers,
 *  reload listener, shaders, key mappings, and the client-side hooks of
 *  the jumper and its network.
 */
@EventBusSubscriber(modid = "lantea", value = Dist.CLIENT)
public final class JumperClient {

    private JumperClient() {}

    @SubscribeEvent
    public static void onRegisterRenderers(EntityRenderersEvent.RegisterRenderers event) {
        // The registry holder is resolved here, at registration time, and a fresh renderer is
        // built from each context it is given.
        event.registerEntityRenderer(LanteaEntities.PUDDLE_JUMPER.get(), PuddleJumperRenderer::new);
    }

    /** The jumper's model parts, loaded as standalone models. */
    @SubscribeEvent
    public static void onRegisterModels(ModelEvent.RegisterAdditional event) {
        // Parts that no block or item refers to are only baked if they are registered here;
        // standalone locations keep them apart from block and item models.
        PuddleJumperRenderer.MODELS.forEach(part -> event.register(ModelResourceLocation.standalone(part)));
    }

    @SubscribeEvent
    public static void onRegisterOverlays(RegisterGuiLayersEvent event) {
        // Registering above a vanilla layer makes these draw after it: the cloak overlay after the
        // hotbar, the HUD after the crosshair.
        event.registerAbove(VanillaGuiLayers.HOTBAR, ResourceLocation.fromNamespaceAndPath("lantea", "jumper_cloak"),
                JumperCloak::overlay);
        event.registerAbove(VanillaGuiLayers.CROSSHAIR, ResourceLocation.fromNamespaceAndPath("lantea", "jumper_hud"),
                JumperHud::render);
    }

    @SubscribeEvent
    public static void onRegisterReloadListeners(RegisterClientReloadListenersEvent event) {
        // JumperSight is rebuilt on every resource reload, not just once at start-up.
        event.registerReloadListener(new JumperSight());
    }

    @SubscribeEvent
    public static void onRegisterShaders(RegisterShadersEvent event) {
        KeptMeshes.registerShaders(event);
    }

    @SubscribeEvent
    public static void onRegisterKeys(RegisterKeyMappingsEvent event) {
        // A mapping left out of this list never shows up among the controls and cannot be bound.
        event.register(JumperControls.DOWN);
        event.register(JumperControls.DRIVES);
        event.register(JumperControls.AUTOPILOT);
        event.register(JumperControls.CLOAK);
        event.register(JumperControls.DHD);
        event.register(JumperControls.FREE_LOOK);
        event.register(JumperControls.HUD_KEYS);
        event.register(JumperControls.POWER);
    }

    /** Connects the client-only implementations to the hooks that the
     *  jumper and its network expose. */
    @SubscribeEvent
    public static void onClientSetup(FMLClientSetupEvent event) {
        // This handler runs only on the client, so these fields are assigned only where the client
        // classes exist.
        PuddleJumper.pilotInput = JumperControls::read;
        JumperDrift.on = LanteaClientConfig::jumperRealisticFlight;
        PuddleJumper.seenTick = JumperSounds::tick;
        PuddleJumper.knocked = JumperShake::knock;
        // Only the entity id goes to the server, which looks the jumper up by it.
        PuddleJumper.courseLeft = jumper -> JumperNetwork.sendToServer(new JumperNetwork.CourseLeftC2S(jumper.getId()));
        // Added straight to the game bus, because it is a method of the renderer and this class
        // does not subscribe it.
        NeoForge.EVENT_BUS.addListener(PuddleJumperRenderer::onRenderLevel);
        /* The dial screen opens when the server says so. */
        JumperNetwork.dialScreen = shown -> Minecraft.getInstance()
                .setScreen(new JumperDialScreen(shown));
        JumperNetwork.remoteSeen = JumperHud::remoteSeen;
        JumperNetwork.named = JumperNamingView::told;
        /* Guidance only reaches a dial screen that is already open. */
        JumperNetwork.guided = told -> {
            // The current screen is read when the message is handled; with no dial screen open,
            // the guidance is dropped.
            Screen current = Minecraft.getInstance().screen;
            if (current instanceof JumperDialScreen screen) {
                screen.guided(told);
            }
        };
        JumperNetwork.autopilot = course -> {
            // With no level loaded, or no local jumper with that id, the course is dropped.
            if (Minecraft.getInstance().level != null) {
                Entity found =
                        Minecraft.getInstance().level.getEntity(course.jumper());
                if (found instanceof PuddleJumper jumper) {
                    jumper.steerTo(new JumperAutopilot(course.x(), course.y(),
                            course.z(), course.normalX(), course.normalZ(),
                            course.ring(), course.settling(),
                            course.surgeReach(), course.leadIn(),
                            course.turnAt()));
                }
            }
        };
        JumperNetwork.targets = JumperTargets::offer;
        // Follows the same lookup as the autopilot hook, but steers with a docking course built
        // from that message's fields.
        JumperNetwork.docking = course -> {
            if (Minecraft.getInstance().level != null) {
                Entity found =
                        Minecraft.getInstance().level.getEntity(course.jumper());
                if (found instanceof PuddleJumper jumper) {
                    jumper.steerTo(new JumperDocking(course.x(), course.top(),
                            course.z(), course.heading(), course.points(),
                            course.turnAt()));
                }
            }
        };
    }
}

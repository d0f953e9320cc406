/*
 * Connects client-only code to the common dematerializer code by filling its static hook fields
 * once client setup runs, then registers the beam shaders, the block entity renderer and the
 * held-buffer GUI layer. Network messages, beam updates and block entity ticks reach client
 * classes only through those hooks, so the common side never names screens, sounds or renderers
 * directly. The buffer view's state is cleared again on logout.
 */
package io.github.branelia.lantea.client.dematerializer;

import io.github.branelia.lantea.client.dart.DartHud;
import io.github.branelia.lantea.dematerializer.DartBeams;
import io.github.branelia.lantea.dematerializer.DartDevice;
import io.github.branelia.lantea.dematerializer.DematerializerBlockEntity;
import io.github.branelia.lantea.dematerializer.DematerializerNetwork;
import io.github.branelia.lantea.dematerializer.Dematerializers;

import net.minecraft.client.Minecraft;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.event.RegisterShadersEvent;

/** Client-side wiring: the hooks the common code calls into, the shaders,
 *  the block entity renderer and the GUI layer. */
@EventBusSubscriber(modid = "lantea", value = Dist.CLIENT)
public final class DematerializerClient {

    private DematerializerClient() {}

    // Fills the client-only hooks that the common code calls into.
    @SubscribeEvent
    public static void onClientSetup(FMLClientSetupEvent event) {
        // Each lambda looks up the Minecraft instance only when a message arrives, so nothing
        // client-side is touched at setup beyond storing the hook.
        DematerializerNetwork.bufferScreen =
                message -> Minecraft.getInstance().setScreen(new RemoteScreen(message));
        DematerializerNetwork.held =
                message -> BufferView.setHeld(message.held(), message.dartEngine(), message.releaseIn());
        DartBeams.shown = DartBeamsClient::accept;
        DematerializerNetwork.taken = BeamLook::taken;
        DartDevice.crackShown = DartDeviceClient::crack;
        DartHud.device = DartBeamsClient::pane;
        // Every client-side effects call for a block entity runs its beam sounds and then its beam
        // view update, both from the one hook.
        DematerializerBlockEntity.clientEffects = be -> {
            BeamSounds.tick(be);
            BeamView.tick(be);
        };
    }

    @SubscribeEvent
    public static void onRegisterShaders(RegisterShadersEvent event) {
        BeamWarp.registerShaders(event);
        BeamPass.registerShaders(event);
    }

    @SubscribeEvent
    public static void onRegisterRenderers(EntityRenderersEvent.RegisterRenderers event) {
        event.registerBlockEntityRenderer(Dematerializers.BLOCK_ENTITY.get(), DematerializerRenderer::new);
    }

    @SubscribeEvent
    public static void onRegisterGuiLayers(RegisterGuiLayersEvent event) {
        // registerBelowAll puts the held-buffer layer beneath every other GUI layer, so the rest
        // of the HUD draws over it.
        event.registerBelowAll(BufferView.LAYER, BufferView::render);
    }

    /** Clears the held-buffer view when leaving the world. */
    @SubscribeEvent
    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        // Passing false, false and -1 resets the held state so a view left from one world does not
        // show after joining another.
        BufferView.setHeld(false, false, -1);
    }
}

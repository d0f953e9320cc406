package io.github.branelia.lantea.client.dart;

import com.mojang.blaze3d.platform.InputConstants;

import io.github.branelia.lantea.client.LanteaKeyContexts;
import io.github.branelia.lantea.client.jumper.JumperControls;
import io.github.branelia.lantea.core.dart.DartGun;
import io.github.branelia.lantea.core.jumper.JumperInput;
import io.github.branelia.lantea.dart.WraithDart;
import io.github.branelia.lantea.network.LanteaNetwork;
import io.github.branelia.lantea.network.packet.DartDockC2S;
import io.github.branelia.lantea.network.packet.DartFireC2S;
import io.github.branelia.lantea.network.packet.DartVerticalC2S;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.Input;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.RenderPlayerEvent;

/**
 * Client-side dart controls: reads the pilot's input into a {@link JumperInput},
 * handles the vertical toggle, the autopilot key, target selection and the guns.
 */
@EventBusSubscriber(modid = "lantea", value = Dist.CLIENT)
public final class DartControls {

    private DartControls() {}

    /** Toggles vertical flight; while on autopilot it cancels the course instead. */
    public static final KeyMapping VERTICAL = new KeyMapping(
        "key.lantea.dart.vertical",
        LanteaKeyContexts.JUMPER,
        InputConstants.Type.KEYSYM,
        InputConstants.KEY_V,
        "key.categories.lantea");

    /** Whether free look was held last tick, so letting go can snap the view back to the nose. */
    private static boolean lookingRound;

    /** The vertical mode shown here, and the last value sent to the server. */
    private static boolean vertical;
    /**
     * Last vertical mode sent to the server, compared with vertical each tick.
     */
    private static boolean told;

    /** Last state of the autopilot key, so it acts on the press edge only. */
    private static boolean autopilotHeld;

    /**
     * Set when an attack click chose a target, so the same held click does not
     * also fire the guns; cleared once the button is released.
     */
    private static boolean choseByClick;

    /** Whether the local player's dart is on autopilot. */
    public static boolean autopilot() {
        Minecraft minecraft = Minecraft.getInstance();
        return minecraft.player != null
            && minecraft.player.getVehicle() instanceof WraithDart dart
            && dart.onAutopilot();
    }

    /** Whether vertical mode is on for {@code pilot}; only the local player has it. */
    public static boolean vertical(Player pilot) {
        return pilot instanceof LocalPlayer && vertical;
    }

    public static boolean vertical() {
        return vertical;
    }

    /**
     * The pilot's input this tick, from the movement keys and the look;
     * {@link JumperInput#NONE} for anyone but the local player.
     */
    public static JumperInput read(Player pilot) {
        if (pilot instanceof LocalPlayer local) {
            Input keys = local.input;
            // Each axis is clamped to -1, 0 or 1 by signum. Left is negated, so pressing left
            // gives -1. Holding jump and down together gives 0. The free-look flag is false only
            // while free look is held.
            return new JumperInput(
                (int) Math.signum(keys.forwardImpulse),
                -(int) Math.signum(keys.leftImpulse),
                (keys.jumping ? 1 : 0) - (JumperControls.DOWN.isDown() ? 1 : 0),
                !JumperControls.FREE_LOOK.isDown(),
                local.getYRot(),
                local.getXRot(),
                0);
        }

        return JumperInput.NONE;
    }

    /**
     * Tells the server the course is left, then updates the local pilot.
     *
     * @param landed whether the dart landed: the view turns to the nose and
     *     vertical mode ends; otherwise vertical mode is kept on and the pilot
     *     is told the autopilot stopped.
     */
    public static void courseLeft(WraithDart dart, boolean landed) {
        // This is sent before the checks, so the server hears of it even if the local player has
        // left this dart.
        LanteaNetwork.sendToServer(new DartDockC2S(DartDockC2S.OVER));
        LocalPlayer player = Minecraft.getInstance().player;
        if (player == null || player.getVehicle() != dart) return;

        if (landed) {
            vertical = false;
            player.setYRot(dart.getYRot());
        } else {
            vertical = true;
            player.displayClientMessage(Component.translatable("lantea.jumper.autopilot.stopped"), true);
        }
    }

    /** Chooses the shown target, cancels a running autopilot, or asks the server to engage it. */
    private static void autopilotKey(LocalPlayer player, WraithDart dart) {
        // A shown target list takes the key first. Cancelling or engaging happens only when the
        // list is hidden.
        if (DartTargets.shown()) {
            DartTargets.choose();
            return;
        }

        if (dart.onAutopilot()) {
            dart.steerTo(null);
            courseLeft(dart, false);
            return;
        }

        LanteaNetwork.sendToServer(new DartDockC2S(DartDockC2S.ASK));
    }

    /** While the target list is shown and no screen is open, the wheel moves the choice. */
    @SubscribeEvent
    public static void onScroll(InputEvent.MouseScrollingEvent event) {
        double dy = event.getScrollDeltaY();
        if (Minecraft.getInstance().screen != null) return;
        // A zero vertical delta does nothing and is not cancelled.
        if (dy == 0 || !DartTargets.shown()) return;

        // Wheel up moves the choice by -1. Cancelling keeps the game from also handling the
        // scroll.
        DartTargets.move(dy > 0 ? -1 : 1);
        event.setCanceled(true);
    }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        LocalPlayer player = Minecraft.getInstance().player;
        // Only the controlling passenger pilots, so other riders get no controls.
        WraithDart flown = player != null && player.getVehicle() instanceof WraithDart dart
            && dart.getControllingPassenger() == player ? dart : null;
        boolean pilot = flown != null;

        // Releasing free look snaps the view back to the dart's heading, level.
        boolean free = pilot && JumperControls.FREE_LOOK.isDown();
        // This runs on the tick free look is released. The previous-rotation fields are set too,
        // so the frame does not interpolate from the free-look view.
        if (lookingRound && !free && pilot) {
            player.setYRot(flown.getYRot());
            player.yRotO = flown.getYRot();
            player.setXRot(0);
            player.xRotO = 0;
        }
        lookingRound = free;
        // Every queued click is drained, even when not piloting, so clicks cannot pile up and act
        // later. Two clicks in one tick toggle back.
        while (VERTICAL.consumeClick()) {
            if (!pilot) continue;
            if (flown.onAutopilot()) {
                flown.steerTo(null);
                courseLeft(flown, false);
            } else {
                vertical = !vertical;
            }
        }

        boolean autopilotDown = JumperControls.AUTOPILOT.isDown();
        // Acts only on the tick the key goes down.
        if (pilot && autopilotDown && !autopilotHeld) autopilotKey(player, flown);
        autopilotHeld = autopilotDown;

        // On autopilot the dart flies vertical, and the view follows its heading unless looking round.
        if (pilot && flown.onAutopilot()) {
            // Overrides the toggle on every tick while on autopilot.
            vertical = true;
            if (!free) player.setYRot(flown.getYRot());
        }

        // Send the vertical mode only when it changes.
        if (!pilot) {
            // Leaving the pilot seat resets both, so the next flight starts with vertical off and
            // sends only once it turns on.
            vertical = false;
            told = false;
        } else if (vertical != told) {
            told = vertical;
            LanteaNetwork.sendToServer(new DartVerticalC2S(vertical));
        }

        Minecraft minecraft = Minecraft.getInstance();

        // Guns: fire while attack is held, at the rate DartGun allows.
        sinceBolt += 1;
        if (choseByClick && !minecraft.options.keyAttack.isDown()) choseByClick = false;

        // No firing while a screen is open or the target list is shown, so the click is left for
        // choosing.
        if (pilot && minecraft.screen == null && minecraft.level != null
            && minecraft.options.keyAttack.isDown() && !choseByClick
            && !DartTargets.shown() && DartGun.ready(sinceBolt) && flown.gunsAnswer()) {
            sinceBolt = 0;
            Vec3 from = flown.gun();
            // Toward the aim point; along the nose if that is on top of the gun.
            Vec3 toward = DartAim.point(player, flown, 1.0F).subtract(from);
            // A squared length of 1.0E-6 is a distance of 0.001. Below that the vector is too
            // short to give a direction, so the nose is used.
            Vec3 way = flown.boltWay(toward.lengthSqr() > 1.0E-6 ? toward : flown.noseWay(1.0F));

            // The server is told of the shot, and the bolt is also spawned locally at once.
            LanteaNetwork.sendToServer(new DartFireC2S(from, way));
            OwnBolts.fire(minecraft.level, player, flown, from, way);
        }
    }

    /** Ticks since the last bolt fired here. */
    private static long sinceBolt = 15L;

    /**
     * The attack key never reaches the game while piloting: no swing, no hit.
     * With the target list shown and no screen open, it chooses the target.
     */
    @SubscribeEvent
    public static void onInteract(InputEvent.InteractionKeyMappingTriggered event) {
        LocalPlayer player = Minecraft.getInstance().player;
        // Only attack clicks from the piloting player are handled. All others pass through
        // unchanged.
        if (!event.isAttack()
            || player == null
            || !(player.getVehicle() instanceof WraithDart dart)
            || dart.getControllingPassenger() != player) return;

        if (Minecraft.getInstance().screen == null && DartTargets.shown()) {
            DartTargets.choose();
            choseByClick = true;
        }
        // Cancelled whether or not a target was chosen.
        event.setCanceled(true);
        event.setSwingHand(false);
    }

    /** Players riding a dart are not drawn. */
    @SubscribeEvent
    public static void onRenderPlayer(RenderPlayerEvent.Pre event) {
        // Applies to any player riding a dart, not only the local one.
        if (event.getEntity().getVehicle() instanceof WraithDart) {
            event.setCanceled(true);
        }
    }
}

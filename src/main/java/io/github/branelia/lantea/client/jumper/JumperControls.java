package io.github.branelia.lantea.client.jumper;

import com.mojang.blaze3d.platform.InputConstants;

import io.github.branelia.lantea.client.LanteaKeyContexts;
import io.github.branelia.lantea.core.jumper.JumperFlight;
import io.github.branelia.lantea.core.jumper.JumperInput;
import io.github.branelia.lantea.dart.WraithDart;
import io.github.branelia.lantea.item.JumperRemoteItem;
import io.github.branelia.lantea.jumper.JumperNetwork;
import io.github.branelia.lantea.jumper.PuddleJumper;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.Input;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.InputEvent;

import org.lwjgl.glfw.GLFW;

/**
 * The jumper's keys: movement read into a {@link JumperInput} for the pilot,
 * the throttle on the mouse wheel, and the extra keys sent to the server as
 * packets.
 */
@EventBusSubscriber(value = Dist.CLIENT, modid = "lantea")
public final class JumperControls {

    /** Descend. */
    public static final KeyMapping DOWN = new KeyMapping("key.lantea.jumper.down",
        LanteaKeyContexts.JUMPER, InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_C, "key.categories.lantea");

    /**
     * Sends a drives packet only while piloting a jumper; presses at other times are dropped.
     */
    static final KeyMapping DRIVES = new KeyMapping("key.lantea.jumper.drives",
        LanteaKeyContexts.JUMPER, InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_R, "key.categories.lantea");

    /**
     * While the target list is shown it picks the lit entry; otherwise it
     * toggles the autopilot, or docks by remote when not seated.
     */
    public static final KeyMapping AUTOPILOT = new KeyMapping("key.lantea.jumper.autopilot",
        LanteaKeyContexts.JUMPER, InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_G, "key.categories.lantea");

    /** Cloak, from the seat or by remote. */
    static final KeyMapping CLOAK = new KeyMapping("key.lantea.jumper.cloak",
        LanteaKeyContexts.JUMPER, InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_H, "key.categories.lantea");

    /** The DHD, for anyone aboard. */
    static final KeyMapping DHD = new KeyMapping("key.lantea.jumper.dhd",
        LanteaKeyContexts.JUMPER, InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_J, "key.categories.lantea");

    /** Held to look around without steering the craft. */
    public static final KeyMapping FREE_LOOK = new KeyMapping("key.lantea.jumper.free_look",
        LanteaKeyContexts.JUMPER, InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_LEFT_ALT, "key.categories.lantea");

    /** Toggles the key hints on the HUD. */
    static final KeyMapping HUD_KEYS = new KeyMapping("key.lantea.jumper.hud_keys",
        LanteaKeyContexts.JUMPER, InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_K, "key.categories.lantea");

    /** Power, for a piloted jumper or dart, or by remote. */
    public static final KeyMapping POWER = new KeyMapping("key.lantea.jumper.power",
        LanteaKeyContexts.JUMPER, InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_X, "key.categories.lantea");

    /** Whether free look was held last tick. */
    private static boolean lookingRound;

    /** The throttle notch; the wheel moves it. */
    private static int throttle = 2;

    /** Whose throttle {@link #throttle} is, so a new seat brings its own. */
    private static int flownId = -1;

    /** The current throttle notch. */
    static int throttle() {
        return throttle;
    }

    private JumperControls() {
    }

    /** What the keys are doing about moving, turning and climbing, this frame. */
    static JumperInput read(Player pilot) {
        // Only the local player's key state is readable here, so any other rider yields no input.
        if (!(pilot instanceof LocalPlayer you)) {
            return JumperInput.NONE;
        }
        // Runs on every read so that a change of seat takes the new craft's throttle before this
        // frame's input carries it.
        sitsIn(you.getVehicle() instanceof PuddleJumper seat && seat.getControllingPassenger() == you
            ? seat : null);

        Input keys = you.input;
        // Analog impulses become -1, 0 or 1. Strafe is negated so positive means right. Holding
        // jump and DOWN together cancels to 0.
        return new JumperInput(
            (int) Math.signum(keys.forwardImpulse),
            -(int) Math.signum(keys.leftImpulse),
            (keys.jumping ? 1 : 0) - (DOWN.isDown() ? 1 : 0),
            !FREE_LOOK.isDown(),
            you.getYRot(),
            you.getXRot(),
            throttle);
    }

    /** Takes over the craft's throttle whenever the flown craft changes. */
    private static void sitsIn(PuddleJumper flown) {
        // -1 stands for no craft, which matches the starting flownId, so an empty seat at start
        // does not reset anything.
        int id = flown == null ? -1 : flown.getId();
        if (id != flownId) {
            flownId = id;
            // Leaving the seat goes back to notch 2, the same as the starting value.
            throttle = flown == null ? 2 : flown.throttle();
        }
    }

    /** The craft the player pilots with its drives out, or null. */
    private static PuddleJumper flownOut() {
        LocalPlayer you = Minecraft.getInstance().player;
        return you != null && you.getVehicle() instanceof PuddleJumper jumper
            && jumper.getControllingPassenger() == you && jumper.drivesOut()
            ? jumper : null;
    }

    /** First claim on the attack key: while the target list is shown, it picks instead. */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onInteract(InputEvent.InteractionKeyMappingTriggered event) {
        // Runs at highest priority with no screen open, so the attack key picks a target.
        // Cancelling it stops both the attack and the hand swing.
        if (event.isAttack() && Minecraft.getInstance().screen == null && JumperTargets.shown()) {
            JumperTargets.choose();
            event.setCanceled(true);
            event.setSwingHand(false);
        }
    }

    /** The wheel moves through the target list, or else the throttle of a craft with drives out. */
    @SubscribeEvent
    public static void onScroll(InputEvent.MouseScrollingEvent event) {
        double notches = event.getScrollDeltaY();
        // An open screen keeps the wheel, and a zero delta is ignored.
        if (Minecraft.getInstance().screen != null || notches == 0) {
            return;
        }
        if (JumperTargets.shown()) {
            // Wheel up moves up the list.
            JumperTargets.move(notches > 0 ? -1 : 1);
            event.setCanceled(true);
            return;
        }
        PuddleJumper jumper = flownOut();
        if (jumper == null) {
            return;
        }
        // One notch per event, whatever the size of the delta, clamped to 0..NOTCHES-1. At the top
        // notch another wheel-up leaves the value unchanged.
        int notch = Math.max(0, Math.min(JumperFlight.NOTCHES - 1, throttle + (notches > 0 ? 1 : -1)));
        // The local craft and the server are only told when the notch actually changes.
        if (notch != throttle) {
            throttle = notch;
            jumper.setThrottle(notch);
            JumperNetwork.sendToServer(new JumperNetwork.ThrottleC2S(jumper.getId(), notch));
        }
        // Cancelled even at a limit, so the wheel never falls through to the hotbar while the
        // drives are out.
        event.setCanceled(true);
    }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        LocalPlayer you = Minecraft.getInstance().player;
        PuddleJumper jumper = you != null && you.getVehicle() instanceof PuddleJumper seat
            && seat.getControllingPassenger() == you ? seat : null;
        boolean flying = jumper != null;

        // Letting go of free look turns the view back onto the craft's heading, level.
        boolean free = flying && FREE_LOOK.isDown();
        // Snaps only on the tick free look is released while still piloting. Setting the previous
        // rotations too stops the frame from interpolating back from the old view.
        if (lookingRound && !free && flying) {
            you.setYRot(jumper.getYRot());
            you.yRotO = jumper.getYRot();
            you.setXRot(0);
            you.xRotO = 0;
        }
        lookingRound = free;

        sitsIn(jumper);

        // Each loop drains every queued press, so presses made while they cannot apply are
        // discarded rather than kept.
        while (DRIVES.consumeClick()) {
            if (flying) {
                JumperNetwork.sendToServer(new JumperNetwork.DrivesC2S());
            }
        }
        while (AUTOPILOT.consumeClick()) {
            // While the target list is shown, this key picks the lit entry instead of toggling the
            // autopilot.
            if (flying && JumperTargets.shown()) {
                JumperTargets.choose();
            } else if (flying) {
                JumperNetwork.sendToServer(new JumperNetwork.AutopilotC2S());
            } else if (remoteInHand(you)) {
                JumperNetwork.sendToServer(new JumperNetwork.RemoteDockC2S());
            }
        }
        while (POWER.consumeClick()) {
            // Also serves a piloted dart.
            boolean dart = you != null && you.getVehicle() instanceof WraithDart ship
                && ship.getControllingPassenger() == you;
            if (flying || dart || remoteInHand(you)) {
                JumperNetwork.sendToServer(new JumperNetwork.PowerC2S());
            }
        }
        while (DHD.consumeClick()) {
            // Any rider may use the DHD, not only the pilot.
            if (you != null && you.getVehicle() instanceof PuddleJumper) {
                JumperNetwork.sendToServer(new JumperNetwork.DhdC2S());
            }
        }
        while (HUD_KEYS.consumeClick()) {
            if (flying) {
                JumperHud.toggleKeys();
            }
        }
        while (CLOAK.consumeClick()) {
            if (flying) {
                JumperNetwork.sendToServer(new JumperNetwork.CloakC2S());
            } else if (remoteInHand(you)) {
                JumperNetwork.sendToServer(new JumperNetwork.RemoteCloakC2S());
            }
        }
    }

    /**
     * A held remote counts only when the player is not in a jumper at all.
     */
    private static boolean remoteInHand(LocalPlayer you) {
        return you != null && !(you.getVehicle() instanceof PuddleJumper)
            && !JumperRemoteItem.held(you).isEmpty();
    }
}

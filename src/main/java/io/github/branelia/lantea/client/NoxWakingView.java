package io.github.branelia.lantea.client;

import io.github.branelia.lantea.core.nox.Waking;

import java.lang.reflect.Method;

import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.Input;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.util.ObfuscationReflectionHelper;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.MovementInputUpdateEvent;
import net.neoforged.neoforge.client.event.RenderGuiLayerEvent;
import net.neoforged.neoforge.client.event.RenderHandEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;

/**
 * The waking sequence: input is muted for the whole of it, the HUD is hidden behind a dark
 * curtain, and the camera follows Waking's curves from lying on the bed to standing up.
 */
@EventBusSubscriber(modid = "lantea", value = Dist.CLIENT)
public final class NoxWakingView {
    /** The layer the curtain draws as, named so it can be spared. */
    public static final ResourceLocation OVERLAY =
            ResourceLocation.fromNamespaceAndPath("lantea", "nox_waking");
    /** How many ticks to wait for the chunk under the player to compile before going on without it. */
    private static final int WAIT_MOST = 200;
    private static boolean active;
    private static int age;
    private static int waited;
    private static float yaw;

    private NoxWakingView() {}

    /**
     * Each call restarts the sequence from tick 0. The facing passed in is held as the yaw for the
     * whole sequence.
     */
    public static void start(final float facing) {
        active = true;
        age = 0;
        waited = 0;
        yaw = facing;
    }

    @SubscribeEvent
    public static void onClientTick(final ClientTickEvent.Post event) {
        final Minecraft minecraft = Minecraft.getInstance();
        // While the game is paused, the clock stops along with everything else.
        if (!active || minecraft.isPaused()) {
            return;
        }
        final LocalPlayer player = minecraft.player;
        if (player == null) {
            active = false;
            return;
        }
        // The clock holds at tick 79 until the section the player stands in has been compiled,
        // so the curtain does not lift on unrendered surroundings.
        final boolean ready = minecraft.levelRenderer.isSectionCompiled(player.blockPosition());
        // The hold at tick 79 lasts at most 200 ticks. Held ticks do not advance age, so the whole
        // sequence runs at most 400 ticks.
        if (age == 79 && !ready && waited < WAIT_MOST) {
            waited++;
        } else {
            age++;
        }
        // The rotation is rewritten every tick while on the bed, so mouse look cannot turn the
        // player.
        if (Waking.onTheBed(age)) {
            face(player, Waking.pitch(age));
        }
        // At tick 200 the view is levelled and the sequence ends.
        if (age >= Waking.TICKS) {
            face(player, 0.0F);
            active = false;
        }
    }

    private static void face(final LocalPlayer player, final float pitch) {
        player.setYRot(yaw);
        // The previous-tick rotations are set as well, so there is no interpolation between the
        // old and new facing within a frame.
        player.yRotO = yaw;
        player.setXRot(pitch);
        player.xRotO = pitch;
    }

    @SubscribeEvent
    public static void onMovementInput(final MovementInputUpdateEvent event) {
        if (active) {
            final Input input = event.getInput();
            // Both the impulses and the key flags are cleared, so there is no walking, jumping or
            // sneaking.
            input.forwardImpulse = 0.0F;
            input.leftImpulse = 0.0F;
            input.up = false;
            input.down = false;
            input.left = false;
            input.right = false;
            input.jumping = false;
            input.shiftKeyDown = false;
        }
    }

    @SubscribeEvent
    public static void onInteract(final InputEvent.InteractionKeyMappingTriggered event) {
        if (active) {
            // Cancels the use or attack and suppresses the arm swing as well.
            event.setSwingHand(false);
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onOverlay(final RenderGuiLayerEvent.Pre event) {
        final ResourceLocation id = event.getName();
        // Chat and the curtain layer still draw. Every other HUD layer is hidden while active.
        if (active && !id.equals(VanillaGuiLayers.CHAT) && !id.equals(OVERLAY)) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onHand(final RenderHandEvent event) {
        if (active) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onLoggingOut(final ClientPlayerNetworkEvent.LoggingOut event) {
        active = false;
    }

    /**
     * While lying on the bed in first person, the camera takes the waking yaw, pitch and roll
     * and is shifted back and down along the facing.
     */
    @SubscribeEvent
    public static void onCamera(final ViewportEvent.ComputeCameraAngles event) {
        // Adding the partial tick lets the curves advance smoothly between ticks.
        final double t = age + event.getPartialTick();
        final Camera camera = event.getCamera();
        // A detached (third-person) camera is left untouched.
        if (active && Waking.onTheBed(t) && !camera.isDetached()) {
            event.setYaw(yaw);
            event.setPitch(Waking.pitch(t));
            event.setRoll(Waking.roll(t));
            // Offset the camera opposite the facing direction and lower it.
            final double facingX = -Math.sin(Math.toRadians(yaw));
            // This is the facing vector for the yaw. Yaw 0 gives (0, 1) along +Z, and yaw 90 gives
            // (-1, 0), so back then moves the camera toward +X.
            final double facingZ = Math.cos(Math.toRadians(yaw));
            final double back = Waking.back(t);
            move(camera, camera.getPosition().add(-facingX * back, -Waking.drop(t), -facingZ * back));
        }
    }

    private static Method setPosition;
    private static boolean noSetPosition;

    /** {@link Camera} has no public set-position method; reflection reaches it, and gives up for good if that fails. */
    private static void move(final Camera camera, final Vec3 to) {
        // After one failure the camera is never shifted again, but the angles above are still
        // applied.
        if (noSetPosition) {
            return;
        }
        try {
            // The method is looked up once and cached for later frames.
            if (setPosition == null) {
                setPosition = ObfuscationReflectionHelper.findMethod(Camera.class, "setPosition", Vec3.class);
            }
            setPosition.invoke(camera, to);
        } catch (ReflectiveOperationException | RuntimeException e) {
            noSetPosition = true;
        }
    }

    public static void render(final GuiGraphics graphics, final DeltaTracker delta) {
        if (!active) {
            return;
        }
        final float dark = Waking.darkness(age + delta.getGameTimeDeltaPartialTick(false));
        if (dark > 0.0F) {
            // The fill is black with alpha taken from darkness. A darkness of 0.5 gives alpha 128,
            // and 1.0 gives opaque black.
            graphics.fill(0, 0, graphics.guiWidth(), graphics.guiHeight(),
                    Math.round(dark * 0xFF) << 24);
        }
    }
}

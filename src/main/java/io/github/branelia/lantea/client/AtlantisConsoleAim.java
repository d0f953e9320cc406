package io.github.branelia.lantea.client;

import com.mojang.blaze3d.vertex.VertexConsumer;

import io.github.branelia.lantea.block.AtlantisConsoleBlock;
import io.github.branelia.lantea.blockentity.DhdBlockEntity;
import io.github.branelia.lantea.core.console.ConsoleKeys;
import io.github.branelia.lantea.core.console.ConsoleShape;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.RenderHighlightEvent;

import org.lwjgl.glfw.GLFW;

/**
 * Client end of pressing the console: which key the crosshair finds, naming it on the action bar,
 * letting only fresh presses of the use key through, and the wireframe around the key under it.
 *
 * <p>The key sinks with the shared {@link ConsoleKeys#sink} timing over the console's press stamps.
 */
@EventBusSubscriber(modid = "lantea", value = Dist.CLIENT)
public final class AtlantisConsoleAim {

    //Ticks between repeats of the name of the key under the crosshair.
    private static final int REFRESH = 30;

    /**
     * Ticks after a use at a key during which the key name stays off the action bar.
     */
    private static final int QUIET = 70;

    //The lift of the outline off the keycap, so it is not sharing faces with it.
    private static final double OUTLINE = 0.002;

    //The key under the crosshair last tick, -1 for none, and when names may next be shown.
    private static int lastKey = -1;
    /**
     * Long.MIN_VALUE lets the first name show straight away.
     */
    private static long nextName = Long.MIN_VALUE;
    /**
     * Long.MIN_VALUE means there is no quiet period before the first use.
     */
    private static long quietUntil = Long.MIN_VALUE;

    /** Whether the use key has been pressed since the last use at a key. */
    private static boolean fresh;

    private AtlantisConsoleAim() {
    }

    @SubscribeEvent
    public static void onMouse(InputEvent.MouseButton.Pre event) {
        // Covers a use key bound to a mouse button; onKey covers a keyboard binding. Either kind
        // of press re-arms fresh.
        if (event.getAction() == GLFW.GLFW_PRESS && Minecraft.getInstance().options.keyUse.matchesMouse(event.getButton())) {
            fresh = true;
        }
    }

    @SubscribeEvent
    public static void onKey(InputEvent.Key event) {
        if (event.getAction() == GLFW.GLFW_PRESS && Minecraft.getInstance().options.keyUse.matches(event.getKey(), event.getScanCode())) {
            fresh = true;
        }
    }

    /** What the crosshair meets, when it is a console, and which key of it under the eye, if any. */
    private static Aim aim(Minecraft minecraft) {
        // A BlockHitResult can also be a miss, so the type is checked as well.
        if (minecraft.level == null || minecraft.player == null
                || !(minecraft.hitResult instanceof BlockHitResult hit) || hit.getType() != HitResult.Type.BLOCK) {
            return null;
        }
        BlockState state = minecraft.level.getBlockState(hit.getBlockPos());
        if (!(state.getBlock() instanceof AtlantisConsoleBlock)) {
            return null;
        }
        // Eye and view are taken at the partial tick so the key found matches what is drawn this
        // frame.
        float partial = minecraft.getTimer().getGameTimeDeltaPartialTick(false);
        // A negative key means no key is under the eye.
        int key = AtlantisConsoleBlock.keyPressed(state, hit.getBlockPos(), minecraft.player.getEyePosition(partial),
                minecraft.player.getViewVector(partial), hit.getLocation());
        return new Aim(state, hit.getBlockPos(), key);
    }

    /**
     * Names the key under the crosshair on the action bar when it changes and every
     * {@link #REFRESH} ticks, except in the quiet after a use.
     */
    @SubscribeEvent
    public static void onTick(ClientTickEvent.Post event) {
        Minecraft minecraft = Minecraft.getInstance();
        Aim aim = aim(minecraft);
        int key = aim == null ? -1 : aim.key();
        if (key >= 0 && minecraft.level != null && minecraft.player != null) {
            long now = minecraft.level.getGameTime();
            // Example: after a use at tick 1000, names are held until 1070. Outside the quiet, a
            // new key is named at once and the same key again every 30 ticks.
            if (now >= quietUntil && (key != lastKey || now >= nextName)) {
                minecraft.player.displayClientMessage(
                        Component.translatable(ConsoleKeys.key(key).nameKey()), true);
                nextName = now + REFRESH;
            }
        }
        // Updated even during the quiet. A key changed while quiet is named after the quiet only
        // once nextName has passed.
        lastKey = key;
    }

    /**
     * Lets a use at a console key through only for a fresh press of the use key, so holding it
     * does not repeat the press.
     */
    @SubscribeEvent
    public static void onUse(InputEvent.InteractionKeyMappingTriggered event) {
        Minecraft minecraft = Minecraft.getInstance();
        Aim aim = aim(minecraft);
        // Only item-use interactions aimed at a key are filtered. Attacks, and uses off the keys,
        // pass untouched.
        if (!event.isUseItem() || aim == null || aim.key() < 0 || minecraft.level == null) {
            return;
        }
        if (!fresh) {
            // Without this, holding the button would swing the arm on every blocked repeat.
            event.setCanceled(true);
            event.setSwingHand(false);
            return;
        }
        // Clearing fresh here means a held button cannot press again until a new press arrives
        // through onMouse or onKey.
        fresh = false;
        // The quiet starts at the use, so the key name does not cover what the press itself
        // reports.
        quietUntil = minecraft.level.getGameTime() + QUIET;
    }

    /**
     * Replaces the block outline on a console with a wireframe around the key under the
     * crosshair, sunk as far as the key is pressed.
     */
    @SubscribeEvent
    public static void onHighlight(RenderHighlightEvent.Block event) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null || minecraft.player == null) {
            return;
        }
        BlockHitResult hit = event.getTarget();
        BlockState state = minecraft.level.getBlockState(hit.getBlockPos());
        if (!(state.getBlock() instanceof AtlantisConsoleBlock)) {
            return;
        }
        // Cancelled before the key test, so a console never shows the vanilla block outline, even
        // with no key under the eye.
        event.setCanceled(true);

        float partial = event.getDeltaTracker().getGameTimeDeltaPartialTick(false);
        int key = AtlantisConsoleBlock.keyPressed(state, hit.getBlockPos(), minecraft.player.getEyePosition(partial),
                minecraft.player.getViewVector(partial), hit.getLocation());
        if (key < 0) {
            return;
        }
        BlockPos origin = AtlantisConsoleBlock.origin(hit.getBlockPos(), state);
        double sink = 0.0;
        if (minecraft.level.getBlockEntity(origin) instanceof DhdBlockEntity console) {
            // Ticks since the key's press stamp plus the partial tick, so the outline sinks
            // smoothly between ticks.
            sink = ConsoleKeys.sink(minecraft.level.getGameTime() - console.keyPressedAt(key) + partial);
        }
        // Sunk with the key as it is pressed.
        AABB box = keyBox(state, origin, key).move(0.0, -sink, 0.0);
        Vec3 camera = event.getCamera().getPosition();
        VertexConsumer lines = event.getMultiBufferSource().getBuffer(RenderType.lines());
        // The line buffer takes camera-relative positions, so the world box is shifted by the
        // camera first. The lines are black at 0.4 alpha.
        LevelRenderer.renderLineBox(event.getPoseStack(), lines, box.move(-camera.x, -camera.y, -camera.z),
                0.0F, 0.0F, 0.0F, 0.4F);
    }

    /** The key's world-space box, turned to the console's facing and grown by {@link #OUTLINE}. */
    private static AABB keyBox(BlockState state, BlockPos origin, int key) {
        // b holds the key's local box as min x, y, z then max x, y, z. Only x and z are turned; y
        // is facing-independent.
        double[] b = ConsoleKeys.box(key);
        int turns = AtlantisConsoleBlock.quarterTurns(state.getValue(AtlantisConsoleBlock.FACING));
        // The corners are turned separately, then min and max are taken, because a turn can swap
        // which corner is lower on each axis.
        double[] a = ConsoleShape.turn(b[0] - OUTLINE, b[2] - OUTLINE, turns);
        double[] c = ConsoleShape.turn(b[3] + OUTLINE, b[5] - 0.0035 + OUTLINE, turns);
        return new AABB(
                origin.getX() + Math.min(a[0], c[0]), origin.getY() + b[1] - OUTLINE,
                origin.getZ() + Math.min(a[1], c[1]),
                origin.getX() + Math.max(a[0], c[0]), origin.getY() + b[4] + OUTLINE,
                origin.getZ() + Math.max(a[1], c[1]));
    }

    /** What the crosshair read this tick: the console, the block hit, and the key under the eye. */
    private record Aim(BlockState state, BlockPos pos, int key) {
    }
}

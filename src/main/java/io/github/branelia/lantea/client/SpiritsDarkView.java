package io.github.branelia.lantea.client;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.util.Mth;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;

/**
 * A single eased dark wash over the whole screen, so the world does not snap to black and back.
 */
@EventBusSubscriber(modid = "lantea", value = Dist.CLIENT)
public final class SpiritsDarkView {

    /**
     * Longest the screen stays dark, in ticks, before the darkness lifts by itself.
     */
    private static final int LONGEST_DARK = 2400;

    /**
     * When from and to are both 0 the view is idle; tick and draw then do nothing.
     */
    private static float from;
    private static float to;
    /**
     * length is never below 1, so darkness() never divides by zero.
     */
    private static int length = 1;
    private static int age;

    private SpiritsDarkView() {
    }

    public static void fade(boolean dark, int ticks) {
        // A new fade starts from the current level, so interrupting a fade does not jump.
        from = darkness(0f);
        to = dark ? 1f : 0f;
        length = Math.max(1, ticks);
        age = 0;
    }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        if (from == 0f && to == 0f) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        /* No player: drop the darkness. */
        if (mc.player == null) {
            clear();
            return;
        }
        // While paused, age stands still and the fade holds.
        if (mc.isPaused()) {
            return;
        }
        age++;
        // A finished lift returns the view to idle. A full dark has no end of its own and is held
        // until LONGEST_DARK ticks have passed since the fade began.
        if (to == 0f && age >= length) {
            clear();
        } else if (to == 1f && age >= LONGEST_DARK) {
            /* Darkness held too long fades back out. */
            fade(false, 40);
        }
    }

    @SubscribeEvent
    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        clear();
    }

    private static void clear() {
        from = 0f;
        to = 0f;
        age = 0;
    }

    /**
     * Smoothstep while darkening, ease-in while lifting.
     */
    private static float darkness(float partialTick) {
        float t = Mth.clamp((age + partialTick) / length, 0f, 1f);
        // At t 0.5, darkening gives 0.5 and lifting gives 0.25, so lifting starts slowly.
        float eased = to > from ? t * t * (3f - 2f * t) : t * t;
        return Mth.lerp(eased, from, to);
    }

    public static void render(GuiGraphics graphics, DeltaTracker delta) {
        draw(graphics, delta);
    }

    /**
     * Draws the darkness over the wormhole travel view, only while that view is showing.
     */
    public static void renderOverTrip(GuiGraphics graphics, DeltaTracker delta) {
        if (WormholeTravelView.showing()) {
            draw(graphics, delta);
        }
    }

    private static void draw(GuiGraphics graphics, DeltaTracker delta) {
        if (from == 0f && to == 0f) {
            return;
        }
        float dark = darkness(delta.getGameTimeDeltaPartialTick(false));
        if (dark > 0f) {
            // The alpha sits in the top byte and RGB is zero, giving black. For example, dark 0.5
            // becomes 128 << 24.
            graphics.fill(0, 0, graphics.guiWidth(), graphics.guiHeight(), Math.round(dark * 255f) << 24);
        }
    }
}

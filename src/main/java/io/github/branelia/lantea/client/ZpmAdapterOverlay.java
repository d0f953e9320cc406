/*
 * Draws a HUD pane when the crosshair is on a ZPM adapter block that has its block entity, no
 * screen is open and the GUI is not hidden. render() finds that adapter with lookedAt() and defers
 * the drawing to drawManaged. pane() places the pane with LeftPane, then draws the glass, the
 * title, a fill ring and either a level and motion-state line or an empty label, followed by the
 * output row and two port rows. state() picks a translation key from the adapter's leaving flag
 * and the ticks since adapter.since().
 */
package io.github.branelia.lantea.client;

import com.mojang.blaze3d.systems.RenderSystem;

import io.github.branelia.lantea.block.ZpmAdapterBlock;
import io.github.branelia.lantea.blockentity.ZpmAdapterBlockEntity;
import io.github.branelia.lantea.core.hub.AdapterMotion;
import io.github.branelia.lantea.energy.EnergyCell;
import io.github.branelia.lantea.energy.PowerSources;
import io.github.branelia.lantea.energy.PowerTooltip;

import java.util.Optional;

import javax.annotation.Nullable;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;

/**
 * A pane of glass for the ZPM adapter the player is looking at, held out to the left.
 *
 * <p>It shows the ZPM's level and motion state, the rate sent out, and the blocks on the
 * adapter's back and bottom ports.
 */
public final class ZpmAdapterOverlay {

    /**
     * The ring's centre is one radius in from the left, so its left edge lines up with the text
     * column.
     */
    private static final float RING_RADIUS = 7f;

    private static final int WIDTH = 116;
    private static final int HEIGHT = 96;

    /**
     * Rows sit at top+40, top+58 and top+76.
     */
    private static final float ROW_STEP = 18f;

    private ZpmAdapterOverlay() {
    }

    public static void render(GuiGraphics graphics, DeltaTracker delta) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.options.hideGui) {
            return;
        }

        ZpmAdapterBlockEntity adapter = lookedAt(mc);
        if (adapter == null || adapter.getLevel() == null) {
            return;
        }

        // Drawing is deferred through drawManaged, and the pane uses the GUI height to find its
        // place.
        graphics.drawManaged(() -> pane(graphics, mc.font, adapter, graphics.guiHeight()));
    }

    private static void pane(GuiGraphics graphics, Font font, ZpmAdapterBlockEntity adapter, int screenHeight) {
        Level level = adapter.getLevel();
        // The first two entries are the left and top of the text column.
        float[] at = LeftPane.place(14f, 8f, WIDTH, HEIGHT, screenHeight);
        float left = at[0];
        float top = at[1];

        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        LeftPane.take();

        /* Glass and title first. */
        ChairHud.glass(graphics, (int) left - 6, (int) top, WIDTH, HEIGHT);
        ChairHud.caps(graphics, font, "lantea.zpm_adapter.hud.title", left, top + 6f);

        /* The status block: a ring on the left, a status line to its right. */
        float cy = top + 24f;
        Optional<EnergyCell> cell = PowerSources.cell(adapter.module());
        double fraction = adapter.fraction();
        ChairHud.ring(graphics, left + RING_RADIUS, cy, RING_RADIUS, fraction,
                fraction < 0.10 ? ChairHud.RING_LOW : ChairHud.RING);
        // Text starts past the ring's diameter plus a 6 px gap, which is left+20.
        float textX = left + RING_RADIUS * 2f + 6f;
        if (cell.isEmpty()) {
            ChairHud.caps(graphics, font, "lantea.zpm_adapter.hud.empty", textX, cy - 2f);
        } else {
            EnergyCell energy = cell.get();
            /* The ZPM's own level read-out. */
            ChairHud.text(graphics, font, PowerTooltip.levelValue(adapter.module(), energy), textX, cy - 6f,
                    ChairHud.VALUE_SCALE, ChairHud.VALUE);
            // Game time is passed in so state() can measure ticks since the adapter's last motion
            // change.
            ChairHud.caps(graphics, font, state(adapter, level.getGameTime()), textX, cy + 1.5f);
        }

        /* Outgoing rate and the blocks on each port. */
        float y = top + 40f;
        row(graphics, font, "lantea.zpm_adapter.hud.output", PowerTooltip.compactRate(adapter.output()), true, left, y);
        y += ROW_STEP;
        port(graphics, font, adapter, true, "lantea.zpm_adapter.hud.back", left, y);
        y += ROW_STEP;
        port(graphics, font, adapter, false, "lantea.zpm_adapter.hud.below", left, y);
        RenderSystem.disableBlend();
    }

    private static void row(GuiGraphics graphics, Font font, String label, String value, boolean bright,
                            float left, float y) {
        ChairHud.caps(graphics, font, label, left, y);
        ChairHud.text(graphics, font, value, left, y + 5.5f, ChairHud.VALUE_SCALE, bright ? ChairHud.VALUE : ChairHud.LABEL);
    }

    private static void port(
            GuiGraphics graphics, Font font, ZpmAdapterBlockEntity adapter, boolean back, String label,
            float left, float y
    ) {
        // A port reported as unused shows the translated "nothing" text in the dim label colour.
        if (!adapter.portUsed(back)) {
            row(graphics, font, label, Component.translatable("lantea.zpm_adapter.hud.nothing").getString(), false, left, y);
            return;
        }
        // The back port is the side opposite the adapter's facing; the other port is always the
        // block below.
        Direction side = back ? adapter.facing().getOpposite() : Direction.DOWN;
        String name = adapter.getLevel().getBlockState(adapter.getBlockPos().relative(side)).getBlock().getName()
                .getString();
        row(graphics, font, label, name, true, left, y);
    }

    /**
     * The adapter's motion state as a translation key.
     */
    private static String state(ZpmAdapterBlockEntity adapter, long tick) {
        // Ticks since the adapter's last motion change, measured against the level's game time.
        long since = tick - adapter.since();
        if (adapter.leaving()) {
            // While leaving, it reads "coming out" until AdapterMotion reports the module
            // released, then "raised"; otherwise it reads "going in" until the module is seated.
            return AdapterMotion.released(since) ? "lantea.zpm_adapter.hud.raised" : "lantea.zpm_adapter.hud.coming_out";
        }
        return AdapterMotion.seated(since) ? "lantea.zpm_adapter.hud.seated" : "lantea.zpm_adapter.hud.going_in";
    }

    /** Whether the pane is showing this frame. */
    public static boolean shown(Minecraft mc) {
        // Uses the same lookedAt() check as render(), so it agrees with whether the pane is drawn,
        // apart from render's null-level check.
        return !mc.options.hideGui && lookedAt(mc) != null;
    }

    @Nullable
    private static ZpmAdapterBlockEntity lookedAt(Minecraft mc) {
        // An open screen hides the pane.
        if (mc.level == null || mc.player == null || mc.screen != null) {
            return null;
        }
        if (!(mc.hitResult instanceof BlockHitResult hit) || hit.getType() != HitResult.Type.BLOCK) {
            return null;
        }
        // The block is checked before the block entity, so a stale entity left at a position that
        // holds another block is never shown.
        if (!(mc.level.getBlockState(hit.getBlockPos()).getBlock() instanceof ZpmAdapterBlock)) {
            return null;
        }
        return mc.level.getBlockEntity(hit.getBlockPos()) instanceof ZpmAdapterBlockEntity adapter ? adapter : null;
    }
}

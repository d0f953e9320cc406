/*
 * Draws a left-side pane listing each fitted power node's charge and the total held, while the
 * crosshair rests on a Pegasus gate controller that has at least one node. The public render entry
 * checks the hide-GUI option, resolves the gate through lookedAt, and then draws the pane inside
 * drawManaged. Callers can use shown to run the same visibility test without drawing.
 */
package io.github.branelia.lantea.client;

import com.mojang.blaze3d.systems.RenderSystem;

import io.github.branelia.lantea.blockentity.StargateControllerBlockEntity;
import io.github.branelia.lantea.core.energy.PowerNodes;
import io.github.branelia.lantea.core.structure.GateKind;
import io.github.branelia.lantea.energy.PowerTooltip;
import io.github.branelia.lantea.item.PowerNodeItem;

import javax.annotation.Nullable;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;

/**
 * A left-hand pane shown while looking at a Pegasus gate fitted with power nodes, listing each
 * node's charge and the total held.
 */
public final class PowerNodeOverlay {
    private static final float ROW_STEP = 20.0F;
    private static final int WIDTH = 116;
    private static final int BAR_WIDTH = 74;
    private static final int BAR_HEIGHT = 3;
    private static final int BAR_TRACK = 0x33FFFFFF;
    private static final int BAR = 0xFF5AB8F5;
    private static final int BAR_LOW = 0xFF2E6FA8;

    private PowerNodeOverlay() {}

    public static void render(final GuiGraphics graphics, final DeltaTracker delta) {
        render(graphics, graphics.guiWidth(), graphics.guiHeight());
    }

    private static void render(final GuiGraphics graphics, final int screenWidth, final int screenHeight) {
        final Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.options.hideGui) {
            return;
        }
        final StargateControllerBlockEntity gate = lookedAt(minecraft);
        if (gate == null) {
            return;
        }
        graphics.drawManaged(() -> pane(graphics, minecraft.font, gate, screenHeight));
    }

    private static void pane(final GuiGraphics graphics, final Font font, final StargateControllerBlockEntity gate,
            final int screenHeight) {
        final int nodes = gate.powerNodeCount();
        // The height is a 30 pixel header, 20 pixels per fitted node and a 16 pixel footer. With
        // two nodes it is 30 + 40 + 16 = 86.
        final int height = (int) (30.0F + nodes * ROW_STEP + 16.0F);
        final float[] at = LeftPane.place(14.0F, 8.0F, WIDTH, height, screenHeight);
        final float left = at[0];
        final float top = at[1];
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        LeftPane.take();
        ChairHud.glass(graphics, (int) left - 6, (int) top, WIDTH, height);
        ChairHud.caps(graphics, font, "lantea.power_node.hud.title", left, top + 6.0F);

        long held = 0;
        int row = 0;
        // The row counter moves on only for fitted slots, so empty slots leave no gap between
        // rows. Each row's label is still keyed by its slot number.
        for (int place = 0; place < PowerNodes.SLOTS; place++) {
            if (!gate.powerNodeFitted(place)) {
                continue;
            }
            final float y = top + 22.0F + row++ * ROW_STEP;
            final long charge = gate.powerNodeCharge(place);
            held += charge;
            // The fraction is not clamped, so a charge above CAPACITY would show a percentage over
            // 100.
            final double fraction = (double) charge / PowerNodes.CAPACITY;
            ChairHud.caps(graphics, font, "lantea.power_node.hud.place." + place, left, y);
            final String value = PowerTooltip.compactEnergy(charge) + " \u00b7 "
                    + Math.round(fraction * 100.0) + "%";
            ChairHud.text(graphics, font, value, left, y + 5.5F, ChairHud.VALUE_SCALE, ChairHud.VALUE);
            final int barTop = (int) (y + 13.0F);
            graphics.fill((int) left, barTop, (int) left + BAR_WIDTH, barTop + BAR_HEIGHT, BAR_TRACK);
            // Any positive charge shows at least one pixel. For example, a fraction of 0.005 gives
            // round(74 × 0.005) = round(0.37) = 0, which is then raised to 1.
            final int filled = charge <= 0 ? 0 : Math.max(1, (int) Math.round(BAR_WIDTH * fraction));
            // Below 10% the fill switches to the darker low colour.
            graphics.fill((int) left, barTop, (int) left + filled, barTop + BAR_HEIGHT,
                    fraction < 0.1 ? BAR_LOW : BAR);
        }

        // Total charge held against the fitted nodes' combined capacity.
        ChairHud.caps(graphics, font, "lantea.power_node.hud.held", left, top + height - 16.0F);
        // Capacity counts only fitted nodes, via powerNodeCount, not all slots.
        ChairHud.text(graphics, font,
                PowerTooltip.compactFigure(held) + " / "
                        + PowerTooltip.compactEnergy(nodes * PowerNodes.CAPACITY),
                left, top + height - 11.0F, ChairHud.VALUE_SCALE, ChairHud.VALUE);
        // Blend was enabled above for the translucent glass and track, and it is turned off again
        // here so later drawing is unaffected.
        RenderSystem.disableBlend();
    }

    @Nullable
    public static boolean shown(final Minecraft minecraft) {
        return !minecraft.options.hideGui && lookedAt(minecraft) != null;
    }

    /** The Pegasus controller under the crosshair while nothing else owns the screen, or {@code null}. */
    private static StargateControllerBlockEntity lookedAt(final Minecraft minecraft) {
        // While any screen is open the pane stays hidden, even if the crosshair is still on a
        // gate.
        if (minecraft.level == null || minecraft.player == null || minecraft.screen != null) {
            return null;
        }
        if (!(minecraft.hitResult instanceof final BlockHitResult hit) || hit.getType() != HitResult.Type.BLOCK) {
            return null;
        }
        final StargateControllerBlockEntity gate = PowerNodeItem.gateAt(minecraft.level, hit.getBlockPos());
        // Other gate kinds, and Pegasus gates with no nodes fitted, give null, so no empty pane is
        // drawn.
        return gate != null && gate.kind() == GateKind.PEGASUS && gate.powerNodeCount() > 0 ? gate : null;
    }
}

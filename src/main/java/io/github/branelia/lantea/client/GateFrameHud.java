package io.github.branelia.lantea.client;

import io.github.branelia.lantea.block.GateFrameBlock;
import io.github.branelia.lantea.blockentity.GateFrameBlockEntity;
import io.github.branelia.lantea.core.structure.GateFrameProgress;
import io.github.branelia.lantea.core.structure.GateFrameSteps;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;

/**
 * While the player looks at an unfinished gate frame, lists the items its current step still needs
 * (have/need), with the step count and the name of the part being built above them.
 */
public final class GateFrameHud {
    /**
     * Colours are given as plain RGB with no alpha byte.
     */
    private static final int CAPTION = 0xFFD6A0;
    private static final int LINE = 0xE6E1F0;
    /** Scale of the big part title. */
    private static final float TITLE_SCALE = 1.25F;
    private static final int GAP = 14;
    private static final int OVER_MESSAGE = 14;
    /** Least distance of the read-out's foot above the bottom of the screen. */
    private static final int MESSAGE = 68;
    /** Room kept below the crosshair, which sits at the screen's vertical centre. */
    private static final int CROSSHAIR = 12;

    private GateFrameHud() {}

    public static void render(GuiGraphics graphics, DeltaTracker delta) {
        Minecraft minecraft = Minecraft.getInstance();
        GateFrameBlockEntity cage = lookedAt(minecraft);
        if (cage == null) {
            return;
        }
        // Height of the taller HUD bar stack plus 9, one text line. E.g. leftHeight 49,
        // rightHeight 39 gives 58; MESSAGE (68) is larger, so the foot sits 68 above the screen
        // bottom.
        int bars = Math.max(minecraft.gui.leftHeight, minecraft.gui.rightHeight) + 9;
        int height = graphics.guiHeight();
        int bottom = height - Math.max(MESSAGE, bars);
        draw(graphics, minecraft.font, cage, graphics.guiWidth(), bottom, height / 2);
    }

    @Nullable
    private static GateFrameBlockEntity lookedAt(Minecraft minecraft) {
        if (minecraft.level == null
                || minecraft.player == null
                || minecraft.player.isSpectator()
                || minecraft.options.hideGui
                || minecraft.screen != null) {
            return null; // nothing shows while any screen is open
        }
        if (minecraft.hitResult instanceof BlockHitResult hit
                && hit.getType() == HitResult.Type.BLOCK
                && minecraft.level.getBlockEntity(hit.getBlockPos())
                        instanceof GateFrameBlockEntity cage
                && !cage.finished()) {
            return cage;
        }
        return null;
    }

    private static void draw(
            GuiGraphics graphics,
            Font font,
            GateFrameBlockEntity cage,
            int width,
            int foot,
            int middle) {
        GateFrameProgress progress = cage.progress();
        // current() and progress.got(i) share indices: need i has got(i) items so far.
        List<GateFrameSteps.Need> needs = progress.current();

        // 1. The needs: entries "item-name  have/need" separated by GAP, wrapped into rows that are
        //    each centred.
        List<List<Component>> rows = new ArrayList<>();
        // Rows may use up to 40 less than the screen width, but never less than 120. E.g. width
        // 320 gives 280.
        int room = Math.max(120, width - 40);
        {
            int used = 0;
            for (int i = 0; i < needs.size(); i++) {
                GateFrameSteps.Need need = needs.get(i);
                ItemStack shown = GateFrameBlock.shown(need);
                Component text = Component.translatable(
                        "lantea.gate_frame.need",
                        shown.getHoverName(),
                        progress.got(i),
                        need.count());
                int wide = font.width(text);
                // The first entry always opens a row. An entry wider than room gets a row of its
                // own instead of being dropped.
                if (rows.isEmpty() || used + GAP + wide > room) {
                    rows.add(new ArrayList<>());
                    used = wide;
                } else {
                    used += GAP + wide;
                }
                rows.get(rows.size() - 1).add(text);
            }
        }
        int back = 2;
        int line = font.lineHeight + back;
        // Rows are stacked upward from OVER_MESSAGE above the foot. top keeps the first row's y so
        // the captions can go above it.
        int y = foot - OVER_MESSAGE - rows.size() * line;
        int top = y;
        for (List<Component> row : rows) {
            // Starting at -GAP counts n-1 gaps for n entries. E.g. widths 50 and 30 give 94.
            int whole = -GAP;
            for (Component text : row) {
                whole += GAP + font.width(text);
            }
            int x = (width - whole) / 2;
            for (Component text : row) {
                graphics.drawString(font, text, x, y, LINE, true);
                x += font.width(text) + GAP;
            }
            y += line;
        }

        // 2. Above the needs: the step count, and above that the enlarged name of the part.
        Component step = Component.translatable("lantea.gate_frame.step", progress.step() + 1, progress.stepCount());
        Component title = GateFrameBlock.wholePart(cage.kind(), cage.part()).getHoverName();
        // Screen y grows downward. This asks whether the step line plus the scaled title would
        // reach above a point CROSSHAIR below the centre, which would cover the crosshair.
        if (top - line - line * TITLE_SCALE < middle + CROSSHAIR) {
            // No room above the crosshair: title and step side by side on one line, unscaled.
            int x = (width - font.width(title) - GAP - font.width(step)) / 2;
            graphics.drawString(font, title, x, top - line, CAPTION, true);
            graphics.drawString(font, step, x + font.width(title) + GAP, top - line, CAPTION, true);
        } else {
            graphics.drawString(
                    font,
                    step,
                    (width - font.width(step)) / 2,
                    top - line,
                    CAPTION,
                    true);
            graphics.pose().pushPose();
            // Translate first, then scale, so the title's own x of -width/2 centres it at its
            // enlarged size. push/pop keeps the scale off later drawing.
            graphics.pose().translate(width / 2.0F, top - line - line * TITLE_SCALE, 0.0F);
            graphics.pose().scale(TITLE_SCALE, TITLE_SCALE, 1.0F);
            graphics.drawString(
                    font,
                    title,
                    -font.width(title) / 2,
                    0,
                    CAPTION,
                    true);
            graphics.pose().popPose();
        }
    }
}

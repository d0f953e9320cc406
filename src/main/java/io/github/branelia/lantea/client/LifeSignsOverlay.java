package io.github.branelia.lantea.client;

import com.mojang.blaze3d.systems.RenderSystem;

import io.github.branelia.lantea.client.lifesigns.DetectorHand;
import io.github.branelia.lantea.client.lifesigns.LifeSignMarks;
import io.github.branelia.lantea.client.lifesigns.LifeSignsView;
import io.github.branelia.lantea.core.lifesigns.LifeSigns;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/**
 * The pane a detector in hand opens at the side of the screen: one count per kind, the nearest
 * readings with a compass way and height, and the keys that change the reach and the kinds shown.
 * Nearest is measured where a loaded entity stands now, otherwise from the reading itself.
 */
public final class LifeSignsOverlay {
    private static final int WIDTH = 140;
    private static final float ROW = 10;
    private static final int NEAREST = 5;
    private static final float NAME_WIDTH = 64;
    private static final String[] WAYS = {"\u2191", "\u2197", "\u2192", "\u2198", "\u2193", "\u2199", "\u2190", "\u2196"};

    private LifeSignsOverlay() {}

    public static void render(GuiGraphics graphics, DeltaTracker delta) {
        Minecraft minecraft = Minecraft.getInstance();
        LocalPlayer player = minecraft.player;
        // Drawn only with the GUI shown, no screen open, a player present and a detector in hand.
        if (minecraft.options.hideGui || minecraft.screen != null || player == null || DetectorHand.held(player) == null) return;
        float partial = delta.getGameTimeDeltaPartialTick(false);
        graphics.drawManaged(() -> pane(graphics, minecraft.font, player, partial, graphics.guiWidth(), graphics.guiHeight()));
    }

    /**
     * Distance is the full 3D distance; way indexes WAYS, so it must be 0 to 7.
     */
    private record Near(LifeSigns.Sign sign, double distance, String name, int way) {}

    private static void pane(GuiGraphics graphics, Font font, LocalPlayer player, float partial, int screenWidth, int screenHeight) {
        List<LifeSigns.Sign> signs = LifeSignsView.fresh();
        int reach = DetectorHand.reach();
        int[] counts = LifeSigns.count(signs, reach);
        List<Near> nearest = nearest(player, signs, reach, partial);
        // Keep at least one row so the "none" line has room when nothing is near.
        int rows = Math.max(1, nearest.size());
        // With k kinds and r rows the pane is 62 + 10k + 10r high, e.g. 3 kinds and 5 rows give
        // 142.
        int height = (int) (20 + LifeSigns.Kind.values().length * ROW + 14 + rows * ROW + 6 + 20 + 2);
        // The left side is used unless LeftPane reports it taken, in which case the pane moves to
        // the right edge.
        boolean right = LeftPane.taken();
        int glassX = right ? screenWidth - 8 - WIDTH : 8;
        float left = right ? glassX + 16 : 14;
        float top = screenHeight / 2.0F - height / 2.0F;
        if (!right) {
            float[] at = LeftPane.place(left, glassX, WIDTH, height, screenHeight);
            // Shift the glass by however far LeftPane moved the text, so both stay aligned.
            glassX += Math.round(at[0] - left);
            left = at[0];
            top = at[1];
        }
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        ChairHud.glass(graphics, glassX, (int) top, WIDTH, height, right);
        ChairHud.caps(graphics, font, "lantea.life_signs.hud.title", left, top + 6);
        String reachText = reach + " m";
        // Right-aligned under the 0.75 scale, so the width is scaled before it is subtracted.
        ChairHud.text(graphics, font, reachText, left + WIDTH - 14 - 8 - font.width(reachText) * ChairHud.VALUE_SCALE, top + 5, ChairHud.VALUE_SCALE, ChairHud.VALUE);
        float y = top + 18;
        for (LifeSigns.Kind kind : LifeSigns.Kind.values()) {
            mark(graphics, kind, left, y);
            ChairHud.caps(graphics, font, "lantea.life_signs.hud." + kind.name().toLowerCase(Locale.ROOT), left + 8, y + 1);
            String count = String.valueOf(counts[kind.ordinal()]);
            // Counts end at left + 74; a kind not shown is dimmed but still counted.
            ChairHud.text(graphics, font, count, left + 74 - font.width(count) * ChairHud.VALUE_SCALE, y, ChairHud.VALUE_SCALE,
                    DetectorHand.shows(kind) ? ChairHud.VALUE : ChairHud.LABEL);
            y += ROW;
        }
        y += 4;
        ChairHud.caps(graphics, font, "lantea.life_signs.hud.nearest", left, y);
        y += 9;
        if (nearest.isEmpty()) {
            ChairHud.text(graphics, font, Component.translatable("lantea.life_signs.hud.none").getString(), left, y, ChairHud.VALUE_SCALE, ChairHud.LABEL);
            y += ROW;
        }
        for (Near near : nearest) {
            mark(graphics, near.sign().kind(), left, y);
            // 85 unscaled pixels at the 0.75 scale is about 64, which matches NAME_WIDTH.
            String name = font.plainSubstrByWidth(near.name(), 85);
            ChairHud.text(graphics, font, name, left + 8, y, ChairHud.VALUE_SCALE, ChairHud.VALUE);
            String where = Math.round(near.distance()) + " m " + WAYS[near.way()];
            ChairHud.text(graphics, font, where, left + 8 + NAME_WIDTH + 4, y, ChairHud.VALUE_SCALE, ChairHud.LABEL);
            if (near.sign().apart()) {
                // Positive y is drawn as above and negative as below, with the size of the gap
                // after the arrow.
                String apart = (near.sign().y() > 0 ? "\u25b2" : "\u25bc") + Math.abs(near.sign().y());
                ChairHud.text(graphics, font, apart, left + 106, y, ChairHud.VALUE_SCALE, ChairHud.LABEL);
            }
            y += ROW;
        }
        y += 4;
        hint(graphics, font, DetectorHand.REACH, "lantea.life_signs.hud.reach_key", left, y);
        hint(graphics, font, DetectorHand.ANIMALS, DetectorHand.shows(LifeSigns.Kind.ANIMAL)
                ? "lantea.life_signs.hud.animals_hide" : "lantea.life_signs.hud.animals_show", left, y + ROW);
        RenderSystem.disableBlend();
    }

    private static void hint(GuiGraphics graphics, Font font, KeyMapping mapping, String what, float left, float y) {
        String key = "[" + mapping.getTranslatedKeyMessage().getString().toUpperCase(Locale.ROOT) + "]";
        ChairHud.text(graphics, font, key, left, y, ChairHud.VALUE_SCALE, ChairHud.VALUE);
        ChairHud.caps(graphics, font, what, left + font.width(key) * ChairHud.VALUE_SCALE + 4, y + 1);
    }

    /** The nearest shown signs within reach: a loaded entity is measured where it stands now. */
    private static List<Near> nearest(LocalPlayer player, List<LifeSigns.Sign> signs, int reach, float partial) {
        Vec3 me = player.getPosition(partial);
        float yaw = player.getViewYRot(partial);
        List<Near> all = new ArrayList<>();
        for (LifeSigns.Sign sign : signs) {
            if (!DetectorHand.shows(sign.kind())) continue;
            // A reading with y of -128 is taken as zero height.
            double dx = sign.dx(), dy = sign.y() == LifeSigns.NO_HEIGHT ? 0 : (double) sign.y(), dz = sign.dz();
            // A loaded entity overrides the stored offsets with where it stands this frame.
            Entity entity = player.level().getEntity(sign.id());
            if (entity != null) {
                Vec3 at = entity.getPosition(partial);
                dx = at.x - me.x;
                dy = at.y - me.y;
                dz = at.z - me.z;
            }
            // Reach is checked on the horizontal distance only, while sorting uses the 3D
            // distance.
            if (Math.sqrt(dx * dx + dz * dz) > reach) continue;
            String name = entity != null ? entity.getDisplayName().getString()
                    : Component.translatable("lantea.life_signs.hud." + sign.kind().name().toLowerCase(Locale.ROOT)).getString();
            all.add(new Near(sign, Math.sqrt(dx * dx + dy * dy + dz * dz), name, LifeSigns.eighth(dx, dz, yaw)));
        }
        all.sort(Comparator.comparingDouble(Near::distance));
        // At most NEAREST entries; the result is a view of the sorted list.
        return all.size() > NEAREST ? all.subList(0, NEAREST) : all;
    }

    /** The sign's mark, drawn small: a square or a cross in the kind's colour. */
    private static void mark(GuiGraphics graphics, LifeSigns.Kind kind, float left, float y) {
        int colour = LifeSignMarks.colour(kind);
        int x = (int) left + 1;
        int top = (int) y + 1;
        if (LifeSignMarks.square(kind)) {
            graphics.fill(x, top, x + 4, top + 4, colour);
        } else {
            // Two overlapping bars, 2x4 and 4x2, make the cross.
            graphics.fill(x + 1, top, x + 3, top + 4, colour);
            graphics.fill(x, top + 1, x + 4, top + 3, colour);
        }
    }
}

/*
 * Draws the charger's container screen from figures the menu supplies each frame, and sends the
 * player's choices back as inventory button clicks. renderLabels lays out the panel from top to
 * bottom with a running y cursor. As it draws each switch and slider, it records the clickable
 * area in hits. The mouse handlers test presses against the areas from the last drawn frame, so
 * nothing is clickable until a frame has been rendered. A slider press starts a drag that sends
 * the slider's base button plus the percent in steps of five, and only when that value changes.
 */
package io.github.branelia.lantea.client.dart;

import com.mojang.blaze3d.systems.RenderSystem;

import io.github.branelia.lantea.core.dart.DartBattery;
import io.github.branelia.lantea.dart.WraithDart;
import io.github.branelia.lantea.energy.PowerTooltip;
import io.github.branelia.lantea.menu.WraithDartChargerMenu;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Inventory;

/** Screen of the Wraith Dart Charger: the battery and its rates, the switches, the give slider, the
 * cable sides and the docked dart. */
public class WraithDartChargerScreen extends AbstractContainerScreen<WraithDartChargerMenu> {

    /**
     * The texture is drawn by renderBg at twice the screen size and scaled down into the panel.
     */
    private static final ResourceLocation PLATE = ResourceLocation.fromNamespaceAndPath("lantea",
            "textures/gui/wraith_dart_charger/plate.png");

    /**
     * The panel size in GUI pixels. WIDTH also bounds dividers, bars and right-aligned values.
     */
    private static final int WIDTH = 140, HEIGHT = 150;

    /** Text scales for labels and for values. */
    private static final float LABEL = 0.5f, VALUE = 0.75f;

    /**
     * LEFT is the margin, COLUMN is the x where readings, buttons and the slider start, and SLIDER
     * is the slider track's length.
     */
    private static final int LEFT = 8, COLUMN = 54, SLIDER = 54;

    /**
     * PLATE_COLOUR has no alpha because it is only read by shade, which adds full alpha to each
     * colour it derives.
     */
    private static final int PLATE_COLOUR = 0x191623, VALUE_COLOUR = 0xFF9DC4AA,
            DIM_COLOUR = 0xFF5E7A69, LABEL_COLOUR = 0xFF7A9886, ACCENT = 0xFFC07CFF;

    /**
     * A clickable rectangle in panel-local coordinates. For a switch, button is the id to send;
     * for a slider, it is the base id that drag adds the step count to.
     */
    private record Hit(float x0, float y0, float x1, float y1, int button, boolean slider) {
        /**
         * The rectangle is half-open, so a point exactly on the right or bottom edge counts as
         * outside.
         */
        boolean contains(double x, double y) { return x >= x0 && x < x1 && y >= y0 && y < y1; }
    }

    /** Click areas of the last drawn frame; while a slider is dragged, its button and the last value sent. */
    private final List<Hit> hits = new ArrayList<>();
    /**
     * dragging is -1 when no slider is held. held is reset to -1 on each press, so the first drag
     * always sends, since no percent from 0 to 100 equals -1.
     */
    private int dragging = -1, held;

    public WraithDartChargerScreen(WraithDartChargerMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        this.imageWidth = WIDTH;
        this.imageHeight = HEIGHT;
    }

    @Override
    protected void renderBg(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        RenderSystem.enableBlend();
        // Reads a region twice the panel's size from a texture of that same size, so the whole
        // texture is drawn halved into the panel.
        graphics.blit(PLATE, leftPos, topPos, imageWidth, imageHeight,
                0, 0, imageWidth * 2, imageHeight * 2, imageWidth * 2, imageHeight * 2);
    }

    @Override
    protected void renderLabels(GuiGraphics graphics, int mouseX, int mouseY) {
        // Cleared every frame, so hits holds only the areas just drawn and the clicks test current
        // positions.
        hits.clear();
        // Labels are drawn with the pose already moved to leftPos and topPos, so the mouse is
        // shifted into the same space for hover tests.
        float mx = mouseX - leftPos, my = mouseY - topPos;
        float y = 8;

        graphics.pose().pushPose();
        graphics.pose().translate(LEFT, 6, 0);
        graphics.pose().scale(VALUE, VALUE, 1f);
        DartHud.WraithWriting.draw(graphics, "WRAITH DART", 0f, 0f, VALUE_COLOUR);
        graphics.pose().popPose();
        y += 5;
        caps(graphics, title.getString(), LEFT, y);
        // Draws the divider at the advanced y and keeps that advance.
        line(graphics, y += 6);
        y += 7;

        // stored energy against the capacity, then the rates
        String charge = PowerTooltip.compactFigure(menu.stored());
        text(graphics, charge, LEFT, y, 1f, VALUE_COLOUR);
        text(graphics, " / " + PowerTooltip.compactEnergy((long) DartBattery.CHARGER_CAPACITY),
                LEFT + width(charge, 1f) + 1f, y + 3, LABEL, DIM_COLOUR);
        // The bar's share is stored over capacity. With a quarter stored, 124 × 0.25 fills 31
        // pixels, and bar clamps any overflow to full.
        bar(graphics, LEFT, y + 14, WIDTH - LEFT * 2, menu.stored() / DartBattery.CHARGER_CAPACITY);
        y += 19;

        int net = menu.in() - menu.out();
        y = row(graphics, pad("in"), PowerTooltip.rate(menu.in()), y);
        y = row(graphics, pad("out"), PowerTooltip.rate(menu.out()), y);
        // Only a positive net gets an explicit plus, so zero is shown bare.
        y = row(graphics, pad("net"), (net > 0 ? "+" : "") + PowerTooltip.rate(net), y);
        line(graphics, y + 1);
        y += 5;

        // the switches; each pair of buttons is on, off
        y = toggle(graphics, own("switch.charger"), menu.on(), WraithDartChargerMenu.ON, WraithDartChargerMenu.OFF, y, mx, my);
        y = toggle(graphics, pad("switch.takes_in"), menu.takesIn(), WraithDartChargerMenu.TAKES_IN, WraithDartChargerMenu.TAKES_NOTHING, y, mx, my);
        y = toggle(graphics, own("switch.charges"), menu.charging(), WraithDartChargerMenu.CHARGES, 5, y, mx, my);
        line(graphics, y);
        y += 4;

        // the flow: the share given out and the sides with a cable
        caps(graphics, pad("flow"), LEFT, y);
        y += 6;
        // The slider sends GIVE plus percent / 5, so it uses the ids from GIVE to GIVE + 20.
        slider(graphics, pad("give"), WraithDartChargerMenu.GIVE, menu.give(), y);
        y += 9;
        engrave(graphics, pad("cable"), LEFT, y + 1, LABEL);
        text(graphics, cables(), COLUMN, y, VALUE, VALUE_COLOUR);
        y += 9;
        line(graphics, y);
        y += 4;

        // the docked dart and its charge
        caps(graphics, own("dart"), LEFT, y);
        y += 6;
        // A negative id means no dart is docked. The entity is looked up in the client level, and
        // if it is not found the screen shows the no-dart text.
        Entity seen = menu.dart() >= 0 && Minecraft.getInstance().level != null
                ? Minecraft.getInstance().level.getEntity(menu.dart()) : null;
        groove(graphics, LEFT + 1, y + 2, 2, 2);
        // dartCharge runs from 0 to 1000, where 1000 is full, and a negative value gives the
        // no-dart text.
        if (seen instanceof WraithDart && menu.dartCharge() >= 0) {
            fill(graphics, LEFT + 1, y + 2, 2, 2, ACCENT);
            text(graphics, Component.translatable("lantea.dart.hud.title").getString(), LEFT + 6, y, VALUE, VALUE_COLOUR);
            // Integer division truncates, so a charge of 995 reads 99%.
            String c = menu.dartCharge() / 10 + "%";
            text(graphics, c, WIDTH - LEFT - width(c, VALUE), y, VALUE, VALUE_COLOUR);
            int incoming = menu.in() - menu.out();
            String note;
            // The checks run in order: charger off, charging off, already full, then a timed
            // estimate. Only the first that matches sets the note.
            if (!menu.on()) note = own("charger_off");
            else if (!menu.charging()) note = pad("charging_off");
            else if (menu.dartCharge() >= 1000) note = pad("full");
            else if (menu.out() > 0) {
                // The missing energy is CAPACITY × (1000 − charge) / 1000; at a charge of 750 that
                // is a quarter of CAPACITY. Dividing by out gives the figure that time treats as
                // ticks.
                double lacks = DartBattery.CAPACITY * (1000 - menu.dartCharge()) / 1000.0;
                note = Component.translatable("lantea.jumper_pad.full_in",
                        time(lacks / menu.out())).getString();
            } else {
                note = pad("waiting");
            }
            // while the battery drains, also tell how long it lasts
            if (menu.on() && menu.charging() && incoming < 0 && menu.stored() > 0
                    && menu.dartCharge() < 1000) {
                // The battery's remaining time is stored divided by the net outflow. This is added
                // only while more goes out than comes in and the dart still needs charge.
                note += "  ·  " + Component.translatable("lantea.dart_charger.empty_in",
                        time(menu.stored() / (double) (-incoming))).getString();
            }
            engrave(graphics, note, LEFT + 6, y + 7, LABEL);
        } else {
            text(graphics, own("no_dart"), LEFT + 6, y, VALUE, DIM_COLOUR);
        }
    }

    /**
     * Converts ticks to minutes at 20 ticks a second. Under one minute gives fixed text, under 120
     * gives rounded-up minutes, and otherwise rounded-up hours. For example, 3000 ticks is 2.5
     * minutes and shows 3, and 180000 ticks is 150 minutes, 2.5 hours, and shows 3.
     */
    private static String time(double ticks) {
        double minutes = ticks / 20 / 60;
        if (minutes < 1) return pad("under_minute");
        if (minutes < 120) return Component.translatable("lantea.jumper_pad.minutes",
                (int) Math.ceil(minutes)).getString();
        return Component.translatable("lantea.jumper_pad.hours", (int) Math.ceil(minutes / 60)).getString();
    }

    /**
     * Returns the y of the next row, 7 below this one.
     */
    private float row(GuiGraphics graphics, String label, String reading, float y) {
        engrave(graphics, label, LEFT, y + 1, LABEL);
        text(graphics, reading, COLUMN, y, VALUE, VALUE_COLOUR);
        return y + 7;
    }

    /** A 0 to 100 % slider; its knob sends the button plus the value in steps of five. */
    private void slider(GuiGraphics graphics, String label, int button, int percent, float y) {
        // while dragging, show the value last sent rather than the menu's
        int shown = dragging == button ? held : percent;
        engrave(graphics, label, LEFT, y + 1, LABEL);
        bar(graphics, COLUMN, y + 2.5f, SLIDER, shown / 100.0);
        // the knob: a light peg with a dark line down its middle
        float knob = COLUMN + SLIDER * shown / 100f;
        fill(graphics, knob - 1f, y - 0.5f, 2f, 7f, shade(40));
        fill(graphics, knob, y, 1f, 6.5f, shade(-40));
        String value = shown + "%";
        text(graphics, value, WIDTH - LEFT - width(value, VALUE), y, VALUE, VALUE_COLOUR);
        // The hit area reaches 2 pixels past each end of the track so both ends are easy to grab,
        // and drag clamps the result to 0–100.
        hits.add(new Hit(COLUMN - 2, y - 1, COLUMN + SLIDER + 2, y + 7, button, true));
    }

    /**
     * Button order is on, then off, so the active index is 0 when the switch is on. Returns y 8
     * lower.
     */
    private float toggle(GuiGraphics graphics, String name, boolean on, int onButton, int offButton, float y, float mx,
            float my) {
        engrave(graphics, name, LEFT, y + 1, LABEL);
        choose(graphics, new String[]{pad("on"), pad("off")}, on ? 0 : 1, COLUMN, y, new int[]{onButton, offButton},
                mx, my);
        return y + 8;
    }

    private void choose(GuiGraphics graphics, String[] labels, int active, float x, float y,
                        int[] buttons, float mx, float my) {
        for (int i = 0; i < labels.length; i++) {
            float w = width(labels[i], VALUE);
            // The hit is built before drawing so the hover tint can use it.
            Hit hit = new Hit(x - 2, y - 1.5f, x + w + 2, y + 6.5f, buttons[i], false);
            boolean on = i == active;
            if (on) groove(graphics, x - 2, y - 1, w + 4, 7.5f);
            // A hovered but inactive label takes a colour halfway between dim and bright.
            int ink = on ? VALUE_COLOUR : hit.contains(mx, my) ? mix(DIM_COLOUR, VALUE_COLOUR) : DIM_COLOUR;
            text(graphics, labels[i], x, y, VALUE, ink);
            hits.add(hit);
            // The next label starts 9 pixels past the end of this one.
            x += w + 9;
        }
    }

    private String cables() {
        // Bit n of the mask marks the side whose 3D data value is n. Sides are listed in a fixed
        // order, so the first name shown does not change from frame to frame.
        int mask = menu.cables();
        List<String> names = new ArrayList<>();
        for (Direction side : new Direction[]{Direction.DOWN, Direction.UP, Direction.NORTH,
                Direction.SOUTH, Direction.WEST, Direction.EAST}) {
            if ((mask & 1 << side.get3DDataValue()) != 0) {
                // The up side takes its name from the charger's own keys, and the other sides use
                // the pad keys.
                names.add(side == Direction.UP ? own("side.up") : pad("side." + side.getSerializedName()));
            }
        }
        // Several sides show the first name and a count, so north and east read as the north label
        // plus " +1".
        if (names.isEmpty()) return pad("no_cable");
        // several sides: the first one and a count of the rest
        return names.size() == 1 ? names.get(0) : names.get(0) + " +" + (names.size() - 1);
    }

    /** Upper-cases the text and spaces out its letters, shrunk to fit the plate's width. */
    private void caps(GuiGraphics graphics, String text, float x, float y) {
        StringBuilder spaced = new StringBuilder();
        String source = text.toUpperCase(Locale.ROOT);
        for (int i = 0; i < source.length(); i++) {
            // Puts one space between letters and two where the source had a space. The source
            // space itself is dropped, so "ab c" becomes "A B  C".
            if (i > 0) spaced.append(source.charAt(i) == ' ' ? "  " : " ");
            if (source.charAt(i) != ' ') spaced.append(source.charAt(i));
        }
        String caps = spaced.toString();
        float most = WIDTH - LEFT * 2;
        // The scale is at most 0.5 and shrinks so the text fits 124 pixels. Text 248 pixels wide
        // at 0.5 gets 0.25. max(1) avoids dividing by zero on empty text.
        float scale = Math.min(0.5f, 0.5f * most / Math.max(1f, width(caps, 0.5f)));
        engrave(graphics, caps, x, y, scale);
    }

    /** Label text over a dark copy half a pixel lower, so it looks cut into the plate. */
    private void engrave(GuiGraphics graphics, String text, float x, float y, float scale) {
        text(graphics, text, x, y + 0.5f, scale, shade(-60));
        text(graphics, text, x, y, scale, LABEL_COLOUR);
    }

    private void line(GuiGraphics graphics, float y) {
        fill(graphics, LEFT, y, WIDTH - LEFT * 2, 0.5f, shade(-34));
        fill(graphics, LEFT, y + 0.5f, WIDTH - LEFT * 2, 0.5f, shade(26));
    }

    private void groove(GuiGraphics graphics, float x, float y, float w, float h) {
        fill(graphics, x, y - 0.5f, w, 0.5f, shade(-40));
        fill(graphics, x, y, w, h, shade(-70));
        fill(graphics, x, y + h, w, 0.5f, shade(30));
    }

    private void bar(GuiGraphics graphics, float x, float y, float w, double share) {
        groove(graphics, x, y - 0.5f, w, 2);
        // The share is clamped to 0–1, and nothing is filled at zero.
        float filled = (float) (w * Math.max(0, Math.min(1, share)));
        if (filled > 0) fill(graphics, x, y, filled, 1, ACCENT);
    }

    /**
     * Adds by to each channel of the plate colour and clamps the result, so a negative value
     * darkens. With -60, a channel of 0x19 (25) drops to 0.
     */
    private static int shade(int by) {
        int r = clamp((PLATE_COLOUR >> 16 & 0xFF) + by);
        int g = clamp((PLATE_COLOUR >> 8 & 0xFF) + by);
        int b = clamp((PLATE_COLOUR & 0xFF) + by);
        return 0xFF000000 | r << 16 | g << 8 | b;
    }

    private static int clamp(int channel) { return Math.max(0, Math.min(255, channel)); }

    /**
     * Averages each channel of the two colours and forces the result opaque.
     */
    private static int mix(int a, int b) {
        int r = ((a >> 16 & 0xFF) + (b >> 16 & 0xFF)) / 2;
        int g = ((a >> 8 & 0xFF) + (b >> 8 & 0xFF)) / 2;
        int blue = ((a & 0xFF) + (b & 0xFF)) / 2;
        return 0xFF000000 | r << 16 | g << 8 | blue;
    }

    /**
     * Scales about the text's own origin, so x and y stay in unscaled panel coordinates.
     */
    private void text(GuiGraphics graphics, String s, float x, float y, float scale, int colour) {
        graphics.pose().pushPose();
        graphics.pose().translate(x, y, 0);
        graphics.pose().scale(scale, scale, 1f);
        graphics.drawString(this.font, s, 0, 0, colour, false);
        graphics.pose().popPose();
    }

    private static void fill(GuiGraphics graphics, float x, float y, float w, float h, int colour) {
        graphics.pose().pushPose();
        graphics.pose().translate(x, y, 0f);
        graphics.pose().scale(0.5f, 0.5f, 1f);
        // At half scale with doubled sizes, rectangles land on half-pixel steps; a height of 0.5
        // becomes 1 unit.
        graphics.fill(0, 0, Math.round(w * 2), Math.round(h * 2), colour);
        graphics.pose().popPose();
    }

    private float width(String s, float scale) { return this.font.width(s) * scale; }

    /**
     * pad reads keys shared under the jumper_pad prefix, while own reads the charger's keys.
     */
    private static String pad(String key) { return Component.translatable("lantea.jumper_pad." + key).getString(); }

    private static String own(String key) { return Component.translatable("lantea.dart_charger." + key).getString(); }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Only the left button is handled, and the first matching area in draw order takes the
        // click.
        if (button == 0) {
            double x = mouseX - leftPos, y = mouseY - topPos;
            for (Hit hit : hits) {
                if (!hit.contains(x, y)) continue;
                if (hit.slider()) {
                    dragging = hit.button();
                    held = -1;
                    drag(x);
                } else {
                    send(hit.button());
                }
                // The click is consumed so the container does not handle it as well.
                return true;
            }
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        if (dragging >= 0) {
            // Only x is used, so moving the mouse off the track vertically keeps dragging.
            drag(mouseX - leftPos);
            return true;
        }
        return super.mouseDragged(mouseX, mouseY, button, dragX, dragY);
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        if (dragging >= 0) {
            // A release of any button ends the drag.
            dragging = -1;
            return true;
        }
        return super.mouseReleased(mouseX, mouseY, button);
    }

    private void drag(double x) {
        int step = 5;
        // Clamps the position along the track to 0–1 and rounds to steps of five. For example, x =
        // 81.8 gives 0.515, then 10.3 steps, rounding to 10, which is 50%.
        int percent = (int) Math.round(Math.max(0, Math.min(1, (x - COLUMN) / (double) SLIDER)) * 100 / step) * step;
        if (percent != held) {
            held = percent;
            // At 50% this sends GIVE + 10.
            send(dragging + percent / step);
        }
    }

    private void send(int button) {
        // Without a client game mode nothing is sent.
        if (minecraft != null && minecraft.gameMode != null) {
            minecraft.gameMode.handleInventoryButtonClick(this.menu.containerId, button);
        }
    }
}

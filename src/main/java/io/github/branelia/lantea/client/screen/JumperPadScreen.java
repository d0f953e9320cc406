/*
 * Draws the jumper pad's control plate entirely in renderLabels and lays it out again from top to
 * bottom every frame: each helper draws one element at a running y and returns the y for the next
 * one. Clickable elements add Hit rectangles to the shared hits list while they are drawn, and the
 * mouse handlers test presses against that list, so clicks always match the last drawn frame. A
 * plain hit sends its button id to the server at once; a slider hit starts a drag that sends the
 * slider's base id plus a step index. Every colour comes from the plate tone, which is Lantean
 * unless the pad reports cable().
 */
package io.github.branelia.lantea.client.screen;

import com.mojang.blaze3d.systems.RenderSystem;

import io.github.branelia.lantea.block.JumperPadBlock;
import io.github.branelia.lantea.config.LanteaConfig;
import io.github.branelia.lantea.core.jumper.JumperBattery;
import io.github.branelia.lantea.energy.PowerTooltip;
import io.github.branelia.lantea.jumper.JumperNames;
import io.github.branelia.lantea.jumper.PuddleJumper;
import io.github.branelia.lantea.menu.JumperPadMenu;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The jumper pad's screen: a textured plate carrying the pad's readings,
 * switches, flow sliders, energy sources and docked jumper, all drawn by hand
 * at half-pixel resolution.
 */
public class JumperPadScreen extends AbstractContainerScreen<JumperPadMenu> {
    private static final ResourceLocation LANTEAN =
            ResourceLocation.fromNamespaceAndPath("lantea", "textures/gui/jumper_pad/lantean_plate.png");
    private static final ResourceLocation EARTH =
            ResourceLocation.fromNamespaceAndPath("lantea", "textures/gui/jumper_pad/earth_plate.png");

    /**
     * Plate width in GUI pixels; LEFT is the inner margin, and COLUMN is the x where values and
     * choices start, beside the engraved labels.
     */
    private static final int WIDTH = 140;
    private static final int LANTEAN_HEIGHT = 206;
    private static final int EARTH_HEIGHT = 154;
    private static final int LEFT = 8;
    private static final int COLUMN = 54;

    /**
     * Colour fields: plate is a bare RGB tone used only as the base for shade(), while value, dim
     * and accent are opaque ARGB text and fill colours.
     */
    private final boolean lantean;
    private final int plate;
    private final int value;
    private final int dim;
    private final int accent;
    /**
     * Rebuilt during each renderLabels, in plate-local coordinates (relative to leftPos/topPos),
     * which is what mouseClicked compares against.
     */
    private final List<Hit> hits = new ArrayList<>();
    /**
     * Base button id of the slider being dragged, or -1 when none; held is the last percent sent
     * during that drag.
     */
    private int dragging = -1;
    private int held;

    private record Hit(float x0, float y0, float x1, float y1, int button, boolean slider) {
        boolean contains(double px, double py) {
            // Half-open bounds, so two touching rectangles never both claim the same point.
            return px >= x0 && px < x1 && py >= y0 && py < y1;
        }
    }

    public JumperPadScreen(JumperPadMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        this.lantean = !menu.pad().cable();
        this.plate = lantean ? 0xB0AA9C : 0x5C6066;
        this.value = lantean ? 0xFF3B362C : 0xFFE8E4DA;
        this.dim = lantean ? 0xFF857D6B : 0xFF8A8D92;
        this.accent = lantean ? 0xFF5AB8F5 : 0xFFFFC266;
        this.imageWidth = WIDTH;
        // The Earth plate is shorter because it omits the draw slider, the takes-from row and the
        // sources list.
        this.imageHeight = lantean ? LANTEAN_HEIGHT : EARTH_HEIGHT;
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);
    }

    @Override
    protected void renderBg(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        RenderSystem.enableBlend();
        // The plate textures are drawn at double resolution.
        graphics.blit(lantean ? LANTEAN : EARTH, leftPos, topPos, imageWidth, imageHeight,
                0.0F, 0.0F, imageWidth * 2, imageHeight * 2, imageWidth * 2, imageHeight * 2);
    }

    @Override
    protected void renderLabels(GuiGraphics graphics, int mouseX, int mouseY) {
        // Cleared first so rectangles from an earlier layout, such as a longer source list, cannot
        // catch clicks.
        hits.clear();
        // The container screen draws labels with the pose already moved to leftPos/topPos, so the
        // cursor is shifted into the same plate-local space used by Hit.
        float mx = mouseX - leftPos;
        float my = mouseY - topPos;

        caps(graphics, title.getString(), LEFT, 7);
        line(graphics, 13);

        String stored = PowerTooltip.compactFigure(menu.stored());
        text(graphics, stored, LEFT, 20, 1.0F, value);
        // The capacity is half-scale and dimmed, placed one pixel after the stored figure's
        // measured width and dropped 3 pixels so the smaller text sits low beside the larger one.
        text(graphics, " / " + PowerTooltip.compactEnergy((long) menu.pad().capacity()),
                LEFT + width(stored, 1.0F) + 1, 23, 0.5F, dim);
        // bar() clamps the share to 0..1, so the fill never overruns the 124-pixel track.
        bar(graphics, LEFT, 34, 124, menu.stored() / menu.pad().capacity());

        float y = 39;
        int net = menu.in() - menu.out();
        y = row(graphics, key("in"), PowerTooltip.rate(menu.in()), y);
        y = row(graphics, key("out"), PowerTooltip.rate(menu.out()), y);
        // Only a positive net gets an explicit plus sign; zero and negative figures are passed to
        // rate() unchanged.
        y = row(graphics, key("net"), (net > 0 ? "+" : "") + PowerTooltip.rate(net), y);
        line(graphics, y + 1);
        y += 5;

        // The switches; each sends one button id for on and one for off.
        y = toggle(graphics, "switch.pad", menu.on(), JumperPadMenu.ON, JumperPadMenu.OFF, y, mx, my);
        y = toggle(graphics, lantean ? "switch.takes_in" : "switch.takes_in_cable", menu.takesIn(), JumperPadMenu.TAKES_IN, JumperPadMenu.TAKES_NOTHING, y, mx, my);
        // On, and otherwise off, map to the two ids given here; the chosen index is 0 for on and 1
        // for off.
        y = toggle(graphics, "switch.charges", menu.charging(), JumperPadMenu.CHARGES, 5, y, mx, my);
        line(graphics, y);
        y += 4;

        caps(graphics, key("flow"), LEFT, y);
        y += 6;
        // Only the Lantean pad has a draw slider; both pads have the give slider.
        if (lantean) {
            y = slider(graphics, key("draw"), JumperPadMenu.DRAW, menu.draw(), y);
        }
        y = slider(graphics, key("give"), JumperPadMenu.GIVE, menu.give(), y);

        // Where the cable is plugged in, and on the Lantean pad where it takes energy from.
        engrave(graphics, key("cable"), LEFT, y + 1, 0.5F);
        text(graphics, port(), COLUMN, y, 0.75F, value);
        y += 9;
        if (lantean) {
            engrave(graphics, key("takes_from"), LEFT, y + 1, 0.5F);
            // Index 0 (cable) is chosen when fromCable() is true, otherwise index 1; the button
            // array lines up with the option array.
            choose(graphics, new String[]{key("takes_from.cable"), key("takes_from.afar")},
                    menu.fromCable() ? 0 : 1, COLUMN, y, new int[]{JumperPadMenu.FROM_CABLE, JumperPadMenu.FROM_AFAR}, mx, my);
            y += 9;
        }
        line(graphics, y);
        y += 4;

        // The Lantean pad lists the sources it can draw from, with room kept for four.
        if (lantean) {
            caps(graphics, key("draws_from"), LEFT, y);
            y += 6;
            // "Nearest" is chosen when menu.source() is negative; row i below is chosen when
            // source() equals i and sends SOURCE + i.
            y = source(graphics, key("nearest"), "", menu.source() < 0, JumperPadMenu.NEAREST, y, mx, my);
            List<JumperPadMenu.Source> sources = menu.sources();
            for (int i = 0; i < sources.size(); i++) {
                JumperPadMenu.Source source = sources.get(i);
                y = source(graphics, key(source.chair() ? "chair" : "hub"), source.metres() + " m",
                        PowerTooltip.compactEnergy(source.stored()), menu.source() == i, JumperPadMenu.SOURCE + i, y, mx, my);
            }
            // Pads the list to the height of four rows, so the dock section stays put; for example
            // two sources add 1 + 7 × 2 = 15 pixels.
            y += 1 + 7 * (4 - sources.size());
            line(graphics, y);
            y += 4;
        }

        caps(graphics, key("dock"), LEFT, y);
        y += 6;
        jumper(graphics, y);
    }

    /** One labelled on/off choice: the label on the left, the two states beside it. */
    private float toggle(GuiGraphics graphics, String name, boolean on, int onButton, int offButton,
                         float y, float mx, float my) {
        // Labels are half-scale and dropped one pixel so they line up with the 0.75-scale choices
        // drawn at y.
        engrave(graphics, key(name), LEFT, y + 1, 0.5F);
        choose(graphics, new String[]{key("on"), key("off")}, on ? 0 : 1,
                COLUMN, y, new int[]{onButton, offButton}, mx, my);
        return y + 8;
    }

    /** One read-only figure beside its label. */
    private float row(GuiGraphics graphics, String label, String reading, float y) {
        engrave(graphics, label, LEFT, y + 1, 0.5F);
        text(graphics, reading, COLUMN, y, 0.75F, value);
        return y + 7;
    }

    /** A draggable 0-100 dial. While held it follows the cursor, sent in steps. */
    private float slider(GuiGraphics graphics, String label, int button, int percent, float y) {
        // While this slider is held, the knob shows the locally dragged value rather than the
        // menu's synced one, so it follows the cursor without waiting for the server.
        int shown = dragging == button ? held : percent;
        engrave(graphics, label, LEFT, y + 1, 0.5F);

        float track = 54;
        bar(graphics, COLUMN, y + 2.5F, track, shown / 100.0);
        // Knob x is proportional along the 54-pixel track: at 50%, 54 + 54 × 0.5 = 81.
        float knob = COLUMN + track * shown / 100.0F;
        fill(graphics, knob - 1, y - 0.5F, 2, 7, shade(40));
        fill(graphics, knob, y, 1, 6.5F, shade(-40));

        String amount = shown + "%";
        // The percentage is right-aligned to end at COLUMN + track + 24 = 132.
        text(graphics, amount, COLUMN + track + 24 - width(amount, 0.75F), y, 0.75F, value);
        // The hit area reaches 2 pixels past each end of the track, and drag() clamps positions
        // outside the track to 0% or 100%.
        hits.add(new Hit(COLUMN - 2, y - 1, COLUMN + track + 2, y + 7, button, true));
        return y + 9;
    }

    /**
     * A row of exclusive choices: the chosen one sits in a groove, the others
     * are dim and brighten under the cursor.
     */
    private void choose(GuiGraphics graphics, String[] options, int chosen, float x, float y,
                        int[] buttons, float mx, float my) {
        for (int i = 0; i < options.length; i++) {
            float w = width(options[i], 0.75F);
            // Each option's hit rectangle pads its text by 2 pixels on each side; options are then
            // spaced 9 pixels apart after their widths.
            Hit hit = new Hit(x - 2, y - 1.5F, x + w + 2, y + 6.5F, buttons[i], false);
            boolean on = i == chosen;
            if (on) {
                groove(graphics, x - 2, y - 1, w + 4, 7.5F);
            }
            // A hovered, unchosen option is drawn halfway between the dim and value colours.
            int colour = on ? value : hit.contains(mx, my) ? mix(dim, value) : dim;
            text(graphics, options[i], x, y, 0.75F, colour);
            hits.add(hit);
            x += w + 9;
        }
    }

    /** One source in the list, without a stored figure. */
    private float source(GuiGraphics graphics, String label, String distance, boolean chosen,
                         int button, float y, float mx, float my) {
        return source(graphics, label, distance, "", chosen, button, y, mx, my);
    }

    /**
     * One source in the list — its distance, what it holds, and whether it is
     * the one in use; a small etched square marks the chosen one.
     */
    private float source(GuiGraphics graphics, String label, String distance, String storedValue,
                         boolean chosen, int button, float y, float mx, float my) {
        // The whole row up to x = 132 is clickable; the distance is right-aligned to 132 and the
        // stored figure to 110.
        Hit hit = new Hit(LEFT, y - 1, LEFT + WIDTH - 16, y + 6, button, false);
        groove(graphics, LEFT + 1, y + 2, 2, 2);
        if (chosen) {
            fill(graphics, LEFT + 1, y + 2, 2, 2, accent);
        }

        int colour = chosen ? value : hit.contains(mx, my) ? mix(dim, value) : dim;
        text(graphics, label, LEFT + 6, y, 0.75F, colour);
        if (!distance.isEmpty()) {
            text(graphics, distance, LEFT + WIDTH - 16 - width(distance, 0.75F), y, 0.75F, colour);
        }
        if (!storedValue.isEmpty()) {
            text(graphics, storedValue, LEFT + WIDTH - 38 - width(storedValue, 0.75F), y, 0.75F, colour);
        }
        hits.add(hit);
        return y + 7;
    }

    private void jumper(GuiGraphics graphics, float y) {
        // The docked jumper is looked up by entity id in the client level; a negative id or a
        // missing level means nothing is shown.
        Entity seen = menu.jumper() >= 0 && Minecraft.getInstance().level != null
                ? Minecraft.getInstance().level.getEntity(menu.jumper()) : null;
        groove(graphics, LEFT + 1, y + 2, 2, 2);
        // The jumper only counts as docked when the entity is a PuddleJumper and the menu reports
        // a charge of 0 or more.
        if (seen instanceof PuddleJumper jumper && menu.jumperCharge() >= 0) {
            fill(graphics, LEFT + 1, y + 2, 2, 2, accent);
            text(graphics, JumperNames.of(jumper.number(), jumper.name()).getString(), LEFT + 6, y, 0.75F, value);
            // With the jumper battery turned off in config, only the jumper's name is shown, with
            // no charge or timing note.
            if (!LanteaConfig.jumperBattery()) {
                return;
            }
            // Charge is kept in tenths of a percent (1000 is full), so integer division turns 734
            // into "73%".
            String charge = menu.jumperCharge() / 10 + "%";
            text(graphics, charge, LEFT + WIDTH - 16 - width(charge, 0.75F), y, 0.75F, value);

            int net = menu.in() - menu.out();
            String note;
            // The first matching condition wins: pad off, then charging off, then full, then an
            // estimate while energy flows out, otherwise waiting.
            if (!menu.on()) {
                note = key("pad_off");
            } else if (!menu.charging()) {
                note = key("charging_off");
            } else if (menu.jumperCharge() >= 1000) {
                note = key("full");
            } else if (menu.out() > 0) {
                // Estimated time to full at the current outflow.
                double lacks = JumperBattery.CAPACITY * (1000 - menu.jumperCharge()) / 1000.0;
                note = Component.translatable("lantea.jumper_pad.full_in", time(lacks / menu.out())).getString();
            } else {
                note = key("waiting");
            }
            // While the pad loses more than it takes in, also say when it runs dry.
            if (menu.on() && menu.charging() && net < 0 && menu.stored() > 0 && menu.jumperCharge() < 1000) {
                note += "  ·  " + Component.translatable("lantea.jumper_pad.empty_in",
                        time((double) menu.stored() / -net)).getString();
            }
            engrave(graphics, note, LEFT + 6, y + 7, 0.5F);
        } else {
            text(graphics, key("no_jumper"), LEFT + 6, y, 0.75F, dim);
        }
    }

    private static String time(double ticks) {
        // 20 ticks per second: 3000 ticks is 2.5 minutes and shows as 3 minutes; 180000 ticks is
        // 150 minutes, which is past 120 and shows as 3 hours, always rounded up.
        double minutes = ticks / 20.0 / 60.0;
        if (minutes < 1) {
            return Component.translatable("lantea.jumper_pad.under_minute").getString();
        }
        if (minutes < 120) {
            return Component.translatable("lantea.jumper_pad.minutes", (int) Math.ceil(minutes)).getString();
        }
        return Component.translatable("lantea.jumper_pad.hours", (int) Math.ceil(minutes / 60)).getString();
    }

    /** Names the side the cable is plugged into, if any. */
    private String port() {
        BlockState state =
                Minecraft.getInstance().level == null ? null
                        : Minecraft.getInstance().level.getBlockState(menu.pos());
        // No level, a block without the PORT property, or a NONE port all read as no cable;
        // otherwise the port's serialized name picks a "side." key.
        if (state == null || !state.hasProperty(JumperPadBlock.PORT)
                || state.getValue(JumperPadBlock.PORT) == JumperPadBlock.Port.NONE) {
            return key("no_cable");
        }
        return key("side." + state.getValue(JumperPadBlock.PORT).getSerializedName());
    }

    /** A spaced-out, upper-case header. */
    private void caps(GuiGraphics graphics, String label, float x, float y) {
        StringBuilder spaced = new StringBuilder();
        String text = label.toUpperCase(Locale.ROOT);
        for (int i = 0; i < text.length(); i++) {
            if (i > 0) {
                // Letters are joined by one space and a space in the text becomes two more, so "AB
                // C" turns into "A B   C" with three spaces between words.
                spaced.append(text.charAt(i) == ' ' ? "  " : " ");
            }
            if (text.charAt(i) != ' ') {
                spaced.append(text.charAt(i));
            }
        }
        // Shrink to fit the plate's inner width.
        String line = spaced.toString();
        // The scale is capped at 0.5 and shrinks in proportion once the text is wider than 124
        // pixels: a width of 248 at half scale gives 0.25; Math.max avoids dividing by zero for
        // empty text.
        float most = imageWidth - 2 * LEFT;
        float scale = Math.min(0.5F, 0.5F * most / Math.max(1, width(line, 0.5F)));
        engrave(graphics, line, x, y, scale);
    }

    /** Cut into the plate: a lighter copy half a pixel lower, the darker letterform over it. */
    private void engrave(GuiGraphics graphics, String label, float x, float y, float scale) {
        // The highlight is drawn first so that the dark copy overlaps it, leaving only a light rim
        // along the bottom.
        text(graphics, label, x, y + 0.5F, scale, shade(34));
        text(graphics, label, x, y, scale, shade(-52));
    }

    /** Two tones of the same line: the shadow above, the highlight below. */
    private void line(GuiGraphics graphics, float y) {
        fill(graphics, LEFT, y, WIDTH - 2 * LEFT, 0.5F, shade(-34));
        fill(graphics, LEFT, y + 0.5F, WIDTH - 2 * LEFT, 0.5F, shade(26));
    }

    /** A channel cut into the plate: dark edge above, the floor, a light edge below. */
    private void groove(GuiGraphics graphics, float x, float y, float w, float h) {
        fill(graphics, x, y - 0.5F, w, 0.5F, shade(-40));
        fill(graphics, x, y, w, h, shade(-70));
        fill(graphics, x, y + h, w, 0.5F, shade(30));
    }

    private void bar(GuiGraphics graphics, float x, float y, float length, double share) {
        groove(graphics, x, y - 0.5F, length, 2);
        // The share is clamped before scaling, and the accent fill is skipped when it would be
        // empty.
        float filled = (float) (length * Math.max(0, Math.min(1, share)));
        if (filled > 0) {
            fill(graphics, x, y, filled, 1, accent);
        }
    }

    /** A lighter or darker wash of the plate's tone. */
    private int shade(int by) {
        // Each channel is offset by the same amount and clamped: the Lantean red 0xB0 + 40 gives
        // 0xD8; the result is always fully opaque.
        int r = clamp((plate >> 16 & 0xFF) + by);
        int g = clamp((plate >> 8 & 0xFF) + by);
        int b = clamp((plate & 0xFF) + by);
        return 0xFF000000 | r << 16 | g << 8 | b;
    }

    private static int clamp(int channel) {
        return Math.max(0, Math.min(255, channel));
    }

    private static int mix(int a, int b) {
        // Averages each channel of the two colours and forces full opacity, ignoring their alpha.
        int r = ((a >> 16 & 0xFF) + (b >> 16 & 0xFF)) / 2;
        int g = ((a >> 8 & 0xFF) + (b >> 8 & 0xFF)) / 2;
        int blue = ((a & 0xFF) + (b & 0xFF)) / 2;
        return 0xFF000000 | r << 16 | g << 8 | blue;
    }

    private void text(GuiGraphics graphics, String line, float x, float y, float scale, int colour) {
        graphics.pose().pushPose();
        // Translating before scaling keeps x and y in unscaled pixels while the glyphs shrink;
        // drawn without a shadow.
        graphics.pose().translate(x, y, 0);
        graphics.pose().scale(scale, scale, 1);
        graphics.drawString(font, line, 0, 0, colour, false);
        graphics.pose().popPose();
    }

    /** A rectangle drawn at half-pixel resolution. */
    private static void fill(GuiGraphics graphics, float x, float y, float w, float h, int colour) {
        graphics.pose().pushPose();
        graphics.pose().translate(x, y, 0);
        // graphics.fill only takes whole units, so drawing at half scale with doubled sizes gives
        // half-pixel precision: a 0.5-tall line becomes 1 unit.
        graphics.pose().scale(0.5F, 0.5F, 1);
        graphics.fill(0, 0, Math.round(w * 2), Math.round(h * 2), colour);
        graphics.pose().popPose();
    }

    private float width(String line, float scale) {
        return font.width(line) * scale;
    }

    private static String key(String leaf) {
        // Resolved to a plain string in the current language, so widths can be measured before
        // drawing.
        return Component.translatable("lantea.jumper_pad." + leaf).getString();
    }

    // --- Mouse input ---------------------------------------------------------

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Only the left button is handled; the first hit in drawing order wins and the click is
        // consumed.
        if (button == 0) {
            double x = mouseX - leftPos;
            double y = mouseY - topPos;
            for (Hit hit : hits) {
                if (hit.contains(x, y)) {
                    if (hit.slider()) {
                        dragging = hit.button();
                        // Resetting held to -1 makes the drag(x) that follows always send the
                        // press position, even when it equals the last value sent.
                        held = -1;
                        drag(x);
                    } else {
                        send(hit.button());
                    }
                    return true;
                }
            }
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        // While a slider is held, every drag goes to it regardless of button or vertical position,
        // even outside its rectangle.
        if (dragging >= 0) {
            drag(mouseX - leftPos);
            return true;
        }
        return super.mouseDragged(mouseX, mouseY, button, dragX, dragY);
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        if (dragging >= 0) {
            dragging = -1;
            return true;
        }
        return super.mouseReleased(mouseX, mouseY, button);
    }

    private void drag(double x) {
        int step = 5;
        // Uses the same 54-pixel track as slider(): x = 81 gives 0.5, so 50%, step index 10, and
        // sends dragging + 10; a slider's ids therefore run from its base to base + 20.
        double fraction = (x - COLUMN) / 54.0;
        int percent = (int) Math.round(Math.max(0, Math.min(1, fraction)) * 100 / step) * step;
        // Only a change of step is sent, so small moves within one 5% step send nothing.
        if (percent != held) {
            held = percent;
            send(dragging + percent / step);
        }
    }

    private void send(int button) {
        // Sends the id through the game mode's container button click; nothing is sent when there
        // is no game mode.
        if (minecraft != null && minecraft.gameMode != null) {
            minecraft.gameMode.handleInventoryButtonClick(menu.containerId, button);
        }
    }
}

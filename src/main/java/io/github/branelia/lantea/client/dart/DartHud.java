/*
 * Builds and draws the pilot's heads-up pane and crosshair for the Wraith dart, only while the
 * local player is the dart's controlling passenger. Each frame render rebuilds a list of Row
 * objects: flight and system readings, the device hook's lines and keys, the fly-to targets and
 * the key chips. pane then sums their fixed heights, places the pane through LeftPane, paints the
 * glass and draws the rows top to bottom. onCrosshair cancels the vanilla crosshair layer and
 * draws the pixel sight, plus the gun mark when DartAim reports a spot on screen. The only state
 * shared across frames is the device hook.
 */
package io.github.branelia.lantea.client.dart;

import com.mojang.blaze3d.systems.RenderSystem;

import io.github.branelia.lantea.client.LeftPane;
import io.github.branelia.lantea.client.jumper.JumperChaseCamera;
import io.github.branelia.lantea.client.jumper.JumperControls;
import io.github.branelia.lantea.core.dart.DartBattery;
import io.github.branelia.lantea.dart.WraithDart;
import io.github.branelia.lantea.energy.PowerTooltip;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.neoforged.neoforge.client.event.RenderGuiLayerEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;

/**
 * What a pilot reads while flying the Wraith dart: flight, systems, fly-to targets and keys on a
 * glass pane. Rows a fitted peripheral adds arrive through {@link #device}.
 */
public final class DartHud {
    /**
     * Scales shrink the font about each row's own origin, so a value at 0.75 takes three quarters
     * of its unscaled width.
     */
    private static final float LABEL_SCALE = 0.5F;
    private static final float VALUE_SCALE = 0.75F;
    private static final float KEY_SCALE = 0.6F;
    /**
     * Colours are packed ARGB with alpha in the top byte; the glass alpha 0x2A is 42, the same
     * alpha the stepped fade in glass starts from.
     */
    private static final int GLASS = 0x2A1A0A22;
    private static final int GLASS_EDGE = 0x22A0FFBE;
    private static final int LABEL = 0x9996E6B4;
    private static final int VALUE = 0xEED8FFE4;
    private static final int KEY = 0xFFC8E86A;
    private static final int WARN = 0xFFFF5A6A;
    /** A target that cannot be reached, set back. */
    private static final int DIM = 0x5596E6B4;
    /** The colour of the Wraith script and of the sight. */
    private static final int WRITING = 0xD978EBAA;

    /**
     * Pane width in GUI units, and the fixed heights rows use: LINE for readings, KEY_LINE for key
     * rows, GAP for padding.
     */
    private static final int WIDTH = 116;
    private static final float LINE = 7.0F;
    private static final float KEY_LINE = 6.0F;
    private static final float GAP = 4.0F;

    /**
     * Eight points 45 degrees apart, indexed from north at 0.
     */
    private static final String[] COMPASS =
            {"N", "NE", "E", "SE", "S", "SW", "W", "NW"};

    /**
     * A reading a device adds; warn switches its value to the WARN colour.
     */
    public record Line(String label, String value, boolean warn) {
    }

    /**
     * A binding a peripheral asks to have shown. A {@code null} {@code mapping} stands for the
     * right mouse button.
     */
    public record Key(KeyMapping mapping, String what) {
    }

    /** A peripheral's instruments: it adds its own lines and keys to the HUD. */
    public interface Device {
        /**
         * Called once per rendered frame with fresh empty lists; lines land under the systems
         * readings, and keys after the built-in key rows.
         */
        void add(WraithDart dart, List<Line> lines, List<Key> keys);
    }

    /** Nothing fitted by default. */
    public static volatile Device device = (dart, lines, keys) -> {
    };

    private DartHud() {
    }

    /**
     * Rebuilds every row from scratch each frame, so nothing is cached between frames.
     */
    public static void render(GuiGraphics graphics, DeltaTracker delta) {
        Minecraft minecraft = Minecraft.getInstance();
        LocalPlayer player = minecraft.player;
        // The pane is skipped when the GUI is hidden, a screen is open, or the player is not the
        // one steering the dart.
        if (minecraft.options.hideGui || minecraft.screen != null || player == null
                || !(player.getVehicle() instanceof WraithDart dart)
                || dart.getControllingPassenger() != player) {
            return;
        }

        List<Row> rows = new ArrayList<>();
        rows.add(Row.title(I18n.get("lantea.dart.hud.title")));
        rows.add(Row.writing("WRAITH DART"));

        rows.add(Row.heading("lantea.jumper.hud.flight"));
        // The horizontal speed and the vertical motion combine by hypot, then ×20 turns a per-tick
        // figure into per second: 0.3 and 0.4 give 0.5, shown as 10 m/s.
        rows.add(Row.pair("lantea.jumper.hud.speed",
                String.format(Locale.ROOT, "%.0f m/s",
                        Math.hypot(dart.speedSeen(), dart.motionSeen().y) * 20.0), VALUE));
        rows.add(Row.pair("lantea.jumper.hud.height", "Y " + Mth.floor(dart.getY()), VALUE));
        // Adding 180 turns yaw into a bearing: yaw 0 gives 180 (S) and yaw 90 gives 270 (W); the
        // compass index rounds bearing/45, so 350 rounds to 8 and wraps to N.
        int bearing = Math.floorMod(Math.round(dart.getYRot()) + 180, 360);
        rows.add(Row.pair("lantea.jumper.hud.heading",
                bearing + "° " + COMPASS[Math.floorMod(Math.round(bearing / 45.0F), 8)], VALUE));
        if (dart.stalling()) {
            rows.add(Row.pair("lantea.dart.hud.lift",
                    I18n.get("lantea.dart.hud.stalling"), WARN));
        }

        List<Line> devices = new ArrayList<>();
        List<Key> keys = new ArrayList<>();
        // The device hook fills the two lists here, before the systems section, so its lines can
        // follow the built-in readings.
        device.add(dart, devices, keys);

        rows.add(Row.writing("SYSTEMS"));
        rows.add(Row.heading("lantea.jumper.hud.systems"));
        if (dart.poweredOff()) {
            rows.add(Row.pair("lantea.jumper.hud.power",
                    I18n.get("lantea.jumper.hud.off"), WARN));
        }
        double charge = dart.charge();
        // The epsilon stops floating noise rounding up: 0.07 × 100 is 7.000000000000001 in double
        // and would show 8%; any charge above zero still shows at least 1%, and below 0.1 it turns
        // WARN.
        rows.add(Row.noted("lantea.jumper.hud.battery",
                charge <= 0 ? I18n.get("lantea.jumper.hud.empty")
                        : (int) Math.ceil(charge * 100 - 1e-9) + "%",
                charge < 0.1 ? WARN : VALUE,
                PowerTooltip.compactFigure((long) (charge * DartBattery.CAPACITY))
                        + " / " + PowerTooltip.compactEnergy((long) DartBattery.CAPACITY)));
        double draw = dart.drawn();
        // Time left is remaining energy over draw, in ticks for time(); with no draw the note is
        // empty, which avoids dividing by zero and which noted skips.
        rows.add(Row.noted("lantea.jumper.hud.draw",
                PowerTooltip.rate(draw), VALUE,
                draw > 0
                        ? I18n.get("lantea.jumper.hud.left", time(DartBattery.CAPACITY * charge / draw))
                        : ""));

        double nozzle = dart.nozzle();
        // A nozzle strictly between 0 and 90 is mid-swing and wins; otherwise vertical mode, then
        // driving, then idle are checked in that order.
        boolean turning = nozzle > 0 && nozzle < 90;
        String drive = turning ? I18n.get("lantea.dart.hud.nozzle_turning")
                : DartControls.vertical() ? I18n.get("lantea.dart.hud.vertical")
                : dart.driving() ? "100%" : I18n.get("lantea.dart.hud.idle");
        rows.add(Row.pair("lantea.dart.hud.drive", drive, VALUE));
        if (DartControls.autopilot()) {
            rows.add(Row.writing("AUTO PILOT ENGAGED"));
        }
        for (Line line : devices) {
            rows.add(Row.pair(line.label(), line.value(), line.warn() ? WARN : VALUE));
        }
        // Adds the fly-to section only when DartTargets is showing it.
        targets(rows);

        rows.add(Row.heading("lantea.jumper.hud.keys"));
        rows.add(Row.keys(I18n.get("lantea.dart.hud.key.drive"), minecraft.options.keyUp));
        rows.add(Row.keys(I18n.get("lantea.dart.hud.key.brake"), minecraft.options.keyDown));
        rows.add(Row.keys(I18n.get("lantea.dart.hud.key.vertical"), DartControls.VERTICAL));
        if (DartControls.vertical()) {
            // Lift and descent keys only matter in vertical mode.
            rows.add(Row.keys(I18n.get("lantea.jumper.hud.key_lift"),
                    minecraft.options.keyJump, JumperControls.DOWN));
        }
        rows.add(Row.keys(I18n.get("lantea.jumper.hud.key_autopilot"),
                JumperControls.AUTOPILOT));
        rows.add(Row.keys(I18n.get("lantea.jumper.hud.key_power"), JumperControls.POWER));
        // A key with no mapping becomes an RMB chip, lit while the use key is held.
        for (Key key : keys) {
            rows.add(key.mapping() == null
                    ? Row.mouse("RMB", key.what())
                    : Row.keys(key.what(), key.mapping()));
        }
        rows.add(Row.keys(I18n.get("lantea.dart.hud.key.look"), JumperControls.FREE_LOOK));

        // The GUI height is read here so pane can keep the pane on screen.
        int height = graphics.guiHeight();
        graphics.drawManaged(() -> {
            pane(graphics, minecraft.font, rows, height);
        });
    }

    /**
     * Replaces the vanilla crosshair with the dart's sight while piloting, and marks where the
     * guns point when {@link DartAim} has a spot on screen.
     */
    public static void onCrosshair(RenderGuiLayerEvent.Pre event) {
        // Shares render's test for a piloting player, but acts on the crosshair layer's pre-render
        // event instead.
        Minecraft minecraft = Minecraft.getInstance();
        LocalPlayer player = minecraft.player;
        if (!event.getName().equals(VanillaGuiLayers.CROSSHAIR) || player == null
                || !(player.getVehicle() instanceof WraithDart dart)
                || dart.getControllingPassenger() != player) {
            return;
        }
        // Cancelled before the hideGui check, so the vanilla crosshair stays hidden in the dart
        // even when nothing of the sight is drawn.
        event.setCanceled(true);
        if (minecraft.options.hideGui) {
            return;
        }
        GuiGraphics graphics = event.getGuiGraphics();
        int x = graphics.guiWidth() / 2;
        // Outside first person the sight sits where the chase camera puts it.
        int y = minecraft.options.getCameraType().isFirstPerson()
                ? graphics.guiHeight() / 2
                : JumperChaseCamera.sightY(graphics.guiHeight());
        // Null when the guns' aim point is not on screen; otherwise screen x and y, rounded below
        // to whole pixels.
        float[] guns = DartAim.onScreen();
        graphics.drawManaged(() -> {
            Sight.draw(graphics, x, y, WRITING);
            if (guns != null) {
                GunMark.draw(graphics, Math.round(guns[0]), Math.round(guns[1]), WRITING);
            }
        });
    }

    /** The small mark drawn where the dart's guns point. */
    static final class GunMark {
        /**
         * Offsets (dx, dy) from the aim point, each filled as one GUI pixel.
         */
        private static final int[][] PIXELS = {
                {-3, 2},
                {-2, 0}, {-2, 1}, {-2, 2},
                {-1, 0},
                {0, -1}, {0, 0},
                {1, 0},
                {2, 0}, {2, 1}, {2, 2},
                {3, 2},
        };

        private GunMark() {
        }

        static void draw(GuiGraphics graphics, int x, int y, int colour) {
            Sight.pixels(graphics, PIXELS, x, y, colour);
        }
    }

    /** The dart's sight, pixel by pixel around the screen point it marks. */
    static final class Sight {
        /**
         * Offsets (dx, dy) from the sight's centre, drawn as single pixels.
         */
        private static final int[][] PIXELS = {
                {-6, 1}, {-6, 2}, {-6, 3},
                {-5, -1}, {-5, 0}, {-5, 1},
                {-4, -1},
                {-3, -1},
                {0, -7}, {0, 0}, {0, 3}, {0, 4},
                {1, -7}, {1, -6}, {1, 4},
                {2, -6}, {2, -5}, {2, 4},
                {3, -4}, {3, -3}, {3, -2}, {3, 4},
                {4, 4},
                {5, 4},
                {6, 3}, {6, 4},
        };

        private Sight() {
        }

        static void draw(GuiGraphics graphics, int x, int y, int colour) {
            pixels(graphics, PIXELS, x, y, colour);
        }

        /**
         * Each entry fills a one-by-one rectangle at x+dx, y+dy; GunMark draws through this too.
         */
        static void pixels(GuiGraphics graphics, int[][] pixels, int x, int y, int colour) {
            for (int[] pixel : pixels) {
                graphics.fill(x + pixel[0], y + pixel[1], x + pixel[0] + 1, y + pixel[1] + 1, colour);
            }
        }
    }

    // --- layout ------------------------------------------------------------------------

    private static void pane(GuiGraphics graphics, Font font, List<Row> rows, int screenHeight) {
        // Two gaps of padding plus every row's height: a heading (8) and two readings (7 each)
        // give 8 + 22 = 30.
        float height = GAP * 2;
        for (Row row : rows) {
            height += row.height();
        }
        // LeftPane.place returns the pane's left at[0] and top at[1].
        float[] at = LeftPane.place(14.0F, GAP * 2, WIDTH, height, screenHeight);
        float left = at[0];
        float top = at[1];
        // Blending is on so the translucent colours mix with the world behind; it is turned off
        // again once the rows are drawn.
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        LeftPane.take();
        // The glass starts 6 units left of the text so rows have a margin, and rounds the float
        // height up to whole pixels.
        glass(graphics, (int) left - 6, (int) top, WIDTH, (int) Math.ceil(height));

        // Rows start one and a half gaps (6 units) below the top, leaving half a gap (2) at the
        // bottom of the 8 units of padding.
        float y = top + GAP * 3 / 2;
        for (Row row : rows) {
            row.draw(graphics, font, left, y);
            y += row.height();
        }
        RenderSystem.disableBlend();
    }

    /** The fly-to list, when {@link DartTargets} has one to show. */
    private static void targets(List<Row> rows) {
        if (!DartTargets.shown()) {
            return;
        }
        rows.add(Row.heading("lantea.jumper.hud.fly_to"));
        String charger = I18n.get("block.lantea.wraith_dart_charger");
        String gate = I18n.get("lantea.jumper.hud.target.gate");
        // One row per target; the picked index is lit, and an obstructed target shows the
        // obstruction text where the distance would be.
        for (int i = 0; i < DartTargets.count(); i++) {
            String name = DartTargets.gate(i) ? gate : charger;
            rows.add(Row.target(name, DartTargets.obstructed(i)
                    ? I18n.get("lantea.jumper.hud.obstructed")
                    : DartTargets.metres(i) + " m", i == DartTargets.picked(), DartTargets.obstructed(i)));
        }
        // Going to the picked target is shown as the autopilot key together with the attack key.
        rows.add(Row.keys(I18n.get("lantea.jumper.hud.target_go"), JumperControls.AUTOPILOT,
                Minecraft.getInstance().options.keyAttack));
        rows.add(Row.mouse(I18n.get("lantea.jumper.hud.wheel"),
                I18n.get("lantea.jumper.hud.target_pick")));
    }

    /** A line of the list: a fixed height, drawn at an (x, y). */
    private interface Row {
        float height();

        void draw(GuiGraphics graphics, Font font, float x, float y);

        /**
         * Titles take two units more than a reading, 9 in all.
         */
        static Row title(String text) {
            return row(LINE + 2, (graphics, font, x, y) -> caps(graphics, font, text, x, y, VALUE));
        }

        /** A line in the Wraith's letters. */
        static Row writing(String text) {
            // HEIGHT plus 3 gives 10 units; the glyphs start one unit down.
            return row(WraithWriting.HEIGHT + 3, (graphics, font, x, y) ->
                    WraithWriting.draw(graphics, text, x, y + 1, WRITING));
        }

        /**
         * One fly-to target: the picked one lit and marked, an obstructed one set back with its
         * reason in warning red.
         */
        static Row target(String name, String metres, boolean picked, boolean obstructed) {
            return row(LINE, (graphics, font, x, y) -> {
                // Picked wins over obstructed, so a picked obstructed target is still drawn in
                // KEY.
                int colour = picked ? KEY : obstructed ? DIM : LABEL;
                if (picked) {
                    text(graphics, font, "›", x, y, VALUE_SCALE, KEY);
                }
                text(graphics, font, name, x + 6, y, VALUE_SCALE, colour);
                if (obstructed) {
                    // The obstruction text is drawn smaller and one unit lower to sit on the
                    // name's baseline, always in WARN.
                    text(graphics, font, metres, x + 86, y + 1, KEY_SCALE, WARN);
                } else {
                    text(graphics, font, metres, x + 86, y, VALUE_SCALE, colour);
                }
            });
        }

        /**
         * Takes a translation key; its text is spaced capitals, 2 units down in an 8-unit row.
         */
        static Row heading(String key) {
            return row(LINE + 1, (graphics, font, x, y) -> {
                caps(graphics, font, Component.translatable(key).getString(), x, y + 2, LABEL);
            });
        }

        /**
         * The label is half scale and one unit down to line up with the larger value, which starts
         * 40 units right.
         */
        static Row pair(String key, String value, int colour) {
            return row(LINE, (graphics, font, x, y) -> {
                text(graphics, font, Component.translatable(key).getString(), x, y + 1, LABEL_SCALE, LABEL);
                text(graphics, font, value, x + 40, y, VALUE_SCALE, colour);
            });
        }

        /** A pair with a small note after it, for a figure and what it amounts to. */
        static Row noted(String key, String value, int colour, String note) {
            // The note starts past the value's scaled width plus a 4-unit gap: a value 20 wide
            // ends at 40 + 24 × 0.75 = 58.
            return row(LINE, (graphics, font, x, y) -> {
                text(graphics, font, Component.translatable(key).getString(), x, y + 1, LABEL_SCALE, LABEL);
                text(graphics, font, value, x + 40, y, VALUE_SCALE, colour);
                if (!note.isEmpty()) {
                    text(graphics, font, note, x + 40
                            + (font.width(value) + 4) * VALUE_SCALE, y + 1, LABEL_SCALE, LABEL);
                }
            });
        }

        /** Key chips, lit while held, then what they do. */
        static Row keys(String what, KeyMapping... keys) {
            // Chips run left to right, each advancing by its width plus 4, times KEY_SCALE; a chip
            // is lit while its binding is down, and the description always starts at x+40.
            return row(KEY_LINE, (graphics, font, x, y) -> {
                float at = x;
                for (KeyMapping key : keys) {
                    String name = key(key);
                    text(graphics, font, name, at, y, KEY_SCALE, key.isDown() ? KEY : LABEL);
                    at += (font.width(name) + 4) * KEY_SCALE;
                }
                text(graphics, font, what, x + 40, y + 0.5F, 0.55F, VALUE);
            });
        }

        /** A row for a mouse input, which has no key mapping here; the chip is lit while use is held. */
        static Row mouse(String pair, String what) {
            return row(KEY_LINE, (graphics, font, x, y) -> {
                // The chip's light follows the use key whatever the label says.
                boolean held = Minecraft.getInstance().options.keyUse.isDown();
                text(graphics, font, pair, x, y, KEY_SCALE, held ? KEY : LABEL);
                text(graphics, font, what, x + 40, y + 0.5F, 0.55F, VALUE);
            });
        }

        /**
         * Wraps a fixed height and a drawing into a Row.
         */
        private static Row row(float height, Drawing drawing) {
            return new Row() {
                @Override
                public float height() {
                    return height;
                }

                @Override
                public void draw(GuiGraphics graphics, Font font, float x, float y) {
                    drawing.draw(graphics, font, x, y);
                }
            };
        }
    }

    @FunctionalInterface
    private interface Drawing {
        void draw(GuiGraphics graphics, Font font, float x, float y);
    }

    /** Ticks of flight left, in minutes or hours. */
    private static String time(double ticks) {
        // Minutes round up; under 1200 ticks (a minute at 20 per second) a phrase is shown
        // instead: 5000 ticks gives 5 min, 90000 gives 75 minutes, shown as 1 h 15 m.
        long minutes = (long) Math.ceil(ticks / 20.0 / 60.0);
        if (ticks < 60 * 20) {
            return I18n.get("lantea.jumper.hud.under_minute");
        }
        return minutes < 60 ? minutes + " min"
                : minutes / 60 + " h " + minutes % 60 + " m";
    }

    /**
     * Upper-cases the bound key's display name and shortens CONTROL to CTRL.
     */
    private static String key(KeyMapping key) {
        return key.getTranslatedKeyMessage().getString()
                .toUpperCase(Locale.ROOT)
                .replace("CONTROL", "CTRL")
                // Mouse bindings name themselves like this; shorten them to chips.
                .replace("LEFT BUTTON", "LMB")
                .replace("RIGHT BUTTON", "RMB");
    }

    /** Spaced capitals, for titles and headings. */
    private static void caps(GuiGraphics graphics, Font font, String text,
                             float x, float y, int colour) {
        // Letters are split by one space, and a word break adds two more: "Fly to" becomes "F L Y
        // T O".
        String up = text.toUpperCase(Locale.ROOT);
        StringBuilder spaced = new StringBuilder();
        for (int i = 0; i < up.length(); i++) {
            if (i > 0) {
                spaced.append(up.charAt(i) == ' ' ? "  " : " ");
            }
            if (up.charAt(i) != ' ') {
                spaced.append(up.charAt(i));
            }
        }
        text(graphics, font, spaced.toString(), x, y, LABEL_SCALE, colour);
    }

    /**
     * Translating before scaling keeps x and y in unscaled GUI units; text is drawn without a
     * shadow.
     */
    private static void text(GuiGraphics graphics, Font font, String text,
                             float x, float y, float scale, int colour) {
        graphics.pose().pushPose();
        graphics.pose().translate(x, y, 0);
        graphics.pose().scale(scale, scale, 1);
        graphics.drawString(font, text, 0, 0, colour, false);
        graphics.pose().popPose();
    }

    private static void glass(GuiGraphics graphics, int x, int y, int width, int height) {
        // Rounded ends cut row by row from a circle's chord; the right third fades out in steps,
        // and a thin edge runs along the top.
        final int radius = 6;
        for (int row = 0; row < height; row++) {
            // Rows near the top or bottom are inset along a circle of radius 6: row 0 gives 6 − 0
            // = 6, row 3 gives 6 − √27 → 6 − 5 = 1, and rows 6 in from either edge are not inset.
            int fromEdge = Math.min(row, height - 1 - row);
            int inset = fromEdge >= radius ? 0
                    : radius - (int) Math.sqrt((double) radius * radius - (radius - fromEdge) * (radius - fromEdge));
            int solid = width - inset * 2;
            // The flat glass covers two thirds of the row's uninset width; the rest is split into
            // the fade steps.
            int fadeAt = x + inset + solid * 2 / 3;
            graphics.fill(x + inset, y + row, fadeAt, y + row + 1, GLASS);
            int steps = 6;
            // With a full width of 116 the fade starts 77 in and each of the six steps is 39 / 6 =
            // 6 units; the max keeps a step at least one unit wide.
            int step = Math.max(1, (x + width - inset - fadeAt) / steps);
            for (int i = 0; i < steps; i++) {
                // Alpha falls from 42 × 6 / 7 = 36 to 42 × 1 / 7 = 6, each combined with the
                // glass's own RGB.
                int alpha = 42 * (steps - i) / (steps + 1);
                graphics.fill(fadeAt + i * step, y + row, fadeAt + (i + 1) * step, y + row + 1,
                        alpha << 24 | 0x001A0A22);
            }
        }
        // The edge line runs along the top row from the end of the rounding to two thirds across.
        graphics.fill(x + radius, y, x + width * 2 / 3, y + 1, GLASS_EDGE);
    }

    /**
     * The Wraith's letters: not a font, just the letters the HUD spells, pixelled here 5 across
     * and 7 down.
     */
    static final class WraithWriting {
        /**
         * Matches the seven rows of each letter.
         */
        static final float HEIGHT = 7.0F;

        /** Five columns by seven rows, `#` for lit. */
        private static final Map<Character, String[]> LETTERS = Map.ofEntries(
                Map.entry('A', new String[]{
                        "..#..", ".###.", "..#..", "..#..", "#.#..", "..#..", ".#..."}),
                Map.entry('D', new String[]{
                        "..#..", "..##.", "..#.#", "..#..", "..#..", ".##..", "#.#.."}),
                Map.entry('E', new String[]{
                        ".#...", "..#..", "..#..", "###..", "..#..", "..#.#", "..##."}),
                Map.entry('H', new String[]{
                        "#...#", ".#.#.", "..#..", "..#..", "..#..", ".#.#.", "#...#"}),
                Map.entry('I', new String[]{
                        "..#..", "..#..", "..#..", "..#..", "..#..", "..#..", ".#.#."}),
                Map.entry('M', new String[]{
                        "#.#.#", ".###.", "..#..", "..#..", "..#..", "..#..", "..#.."}),
                Map.entry('R', new String[]{
                        "..#.#", "..##.", "..#..", "..#..", ".##..", "..#..", "..#.."}),
                Map.entry('S', new String[]{
                        "..#..", ".#.#.", "..#..", "..#..", "..#..", ".#.#.", "..#.."}),
                Map.entry('T', new String[]{
                        ".#.#.", "..#..", "..#..", "..#..", "..#..", "..#..", "..#.#"}),
                Map.entry('W', new String[]{
                        "..#..", "#.#.#", ".###.", "..#..", "..#..", "..#..", "..#.."}),
                Map.entry('Y', new String[]{
                        "..#..", "..#..", "#.#..", ".##..", "..##.", "..#.#", "..#.."}));

        private WraithWriting() {
        }

        /**
         * Glyph positions count in whole GUI units from the translated origin.
         */
        static void draw(GuiGraphics graphics, String words, float x, float y, int colour) {
            graphics.pose().pushPose();
            graphics.pose().translate(x, y, 0);
            int at = 0;
            for (char glyph : words.toCharArray()) {
                // Any character missing from the map, lower case included, is skipped with the
                // space advance.
                String[] letter = LETTERS.get(glyph);
                if (letter == null) {
                    at += 4; // an advance for a space, which has no bitmap
                    continue;
                }
                // Each '#' fills one pixel at its column and row within the glyph.
                for (int row = 0; row < letter.length; row++) {
                    for (int column = 0; column < letter[row].length(); column++) {
                        if (letter[row].charAt(column) == '#') {
                            graphics.fill(at + column, row, at + column + 1, row + 1, colour);
                        }
                    }
                }
                // Five columns plus one blank column between letters.
                at += 6;
            }
            graphics.pose().popPose();
        }
    }
}

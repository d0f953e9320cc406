package io.github.branelia.lantea.client.screen;

import io.github.branelia.lantea.core.gdo.GdoCode;
import io.github.branelia.lantea.item.GdoItem;
import io.github.branelia.lantea.network.LanteaNetwork;
import io.github.branelia.lantea.network.packet.GdoC2S;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import org.lwjgl.glfw.GLFW;

/**
 * The GDO's keypad: a fob body with a keypad, an LCD and a round send button,
 * and a pane on the right listing the codes the held GDO has heard.
 */
public class GdoScreen extends Screen {

    // A dark edge, a casing with a lit top and shaded bottom, a grip on the
    // left, ribs top and bottom, an LCD in a bezel and pillowed keys.

    private static final int EDGE = 0xFF0B0B0D;      // the fob's outer lip
    private static final int BODY = 0xFF1C1D21;      // the casing
    private static final int BODY_HI = 0xFF2A2B30;   // light catches the top
    private static final int BODY_LO = 0xFF131417;   // sheds it at the bottom
    private static final int CAP = 0xFF0F0F11;       // the grip, deeper again
    private static final int RAIL = 0xFF34353B;      // the ribs
    private static final int RAIL_HI = 0xFF4A4B52;
    private static final int PLATE = 0xFF24252A;     // a panel for the keys
    private static final int KEY = 0xFF3A3D45;       // pillowed: fill, hi, lo
    private static final int KEY_HI = 0xFF4C4F58;
    private static final int KEY_LO = 0xFF24262B;
    private static final int KEY_HOT = 0xFF464A53;
    private static final int KEY_INK = 0xFFC9C6BE;
    private static final int LCD = 0xFFA9AE9A;
    private static final int LCD_SHADE = 0xFF8B907E; // light from the top-left
    private static final int LCD_INK = 0xFF1E2118;
    private static final int LCD_FAINT = 0xFF7E8372;
    private static final int FRAME = 0xFF0E0E10;     // bezel around the screen
    private static final int SCREW = 0xFF55565C;
    private static final int SEND = 0xFFC8662A;
    private static final int SEND_HI = 0xFFDB7A3C;   // lit at the top
    private static final int SEND_LO = 0xFF8E4519;   // and shaded at the bottom
    private static final int SEND_HOT = 0xFFD8743A;
    private static final int SEND_OFF = 0xFF4E3424;  // nothing sendable yet
    private static final int X_KEY = 0xFF5A2E26;
    private static final int X_KEY_HI = 0xFF6E3A30;
    private static final int X_INK = 0xFFE0C8C0;
    private static final int WIDTH = 236;
    private static final int HEIGHT = 74;
    private static final int KEY_W = 17;
    private static final int KEY_H = 10;

    private static final int SEND_SIZE = 18;

    // the heard pane, out to the right
    private static final int PANEL_GAP = 14;
    private static final int PANEL_W = 104;
    private static final int ROW = 11;

    private final InteractionHand hand;
    private final String was;

    private String code;
    private boolean sent;
    private String lastSent;
    private int left, top;

    public GdoScreen(InteractionHand hand) {
        super(Component.translatable("item.lantea.gdo"));
        this.hand = hand;
        // With no player the stack is empty, and the code and lastSent both come from that empty
        // stack.
        var held = Minecraft.getInstance().player == null ? ItemStack.EMPTY
                : Minecraft.getInstance().player.getItemInHand(hand);
        this.code = GdoItem.code(held);
        // Kept as the opening code, so removed() can tell whether the entry changed.
        this.was = code;
        this.lastSent = GdoItem.lastSent(held);
    }

    @Override
    protected void init() {
        // fob and heard pane together are centred
        left = (width - (WIDTH + PANEL_GAP + PANEL_W)) / 2 + 3;
        top = (height - HEIGHT) / 2;

        int kx = left + 52;
        String digits = "123456789C0<";
        for (int i = 0; i < digits.length(); i++) {
            String d = String.valueOf(digits.charAt(i));
            // three columns, four rows
            int col = i % 3, row = i / 3;
            // Keys are 17 by 10, so the steps of 21 and 13 leave gaps of 4 and 3; "C" at index 9
            // lands in column 0 of the fourth row.
            addRenderableWidget(new Key(kx + col * 21, top + 11 + row * 13, d));
        }

        // The button is centred vertically: top + 37 - 9.
        addRenderableWidget(new SendButton(roundEndStart() + 6, top + HEIGHT / 2 - SEND_SIZE / 2));

        // one [x] per heard row, in the pane, shown only for the rows that
        // exist (see tick)
        for (int i = 0; i < GdoItem.HEARD_KEPT; i++) {
            // Only four [x] keys exist, one for each of rows 0 to 3.
            addRenderableWidget(new ForgetKey(panelLeft() + PANEL_W - 18, rowY(i) - 1, i));
        }
    }

    /** Where the rounded right end of the fob body begins. */
    private int roundEndStart() {
        // The half-disc has radius HEIGHT / 2 = 37, so starting at left + 199 its right edge lands at
        // left + WIDTH.
        return left + WIDTH - HEIGHT / 2;
    }

    /** Where the heard pane starts, just past the fob. */
    private int panelLeft() {
        return left + WIDTH + PANEL_GAP;
    }

    /** The Y of a heard row's first line, past the pane's heading. */
    private int rowY(int row) {
        // The first row sits 21 below the top; row 3 sits at top + 54, inside the pane's screen,
        // which ends at top + 68.
        return top + 6 + 9 + 6 + row * ROW;
    }

    /** What the held fob has heard, or nothing without a player. */
    private List<GdoItem.Heard> heard() {
        if (Minecraft.getInstance().player == null) return List.of();
        return GdoItem.heard(Minecraft.getInstance().player.getItemInHand(hand));
    }

    /** How long ago, in minutes or hours. */
    private static Component age(long ticks) {
        // 20 ticks a second and sixty seconds a minute — so twelve hundred of
        // them to the minute
        long t = Math.max(0, ticks);
        // Division truncates: 3000 ticks is 2 minutes, and 90000 ticks is 75 minutes, shown as 1
        // hour.
        long min = t / (20 * 60);
        if (min < 1) return Component.translatable("lantea.gdo.age.now");
        if (min < 60) return Component.translatable("lantea.gdo.age.minutes", min);
        return Component.translatable("lantea.gdo.age.hours", min / 60);
    }

    private void press(String key) {
        switch (key) {
            case "C" -> code = "";
            // Backspace on an empty code leaves it empty.
            case "<" -> code = code.isEmpty() ? "" : code.substring(0, code.length() - 1);
            default -> code = GdoCode.typed(code + key);
        }
    }

    private void transmit() {
        // Enter and the send button both land here, so an invalid code does nothing at all, not
        // even clear the entry.
        if (!GdoCode.valid(code)) return;
        // The row argument is -1 here, while ForgetKey passes a real row index with an empty code.
        LanteaNetwork.sendToServer(new GdoC2S(hand == InteractionHand.OFF_HAND, code, true, -1));
        // The code is cleared after sending, so the LCD falls back to showing lastSent on its
        // bottom line.
        lastSent = code;
        code = "";
        sent = true;
    }

    @Override
    public void removed() {
        // on close, a changed code is sent without transmitting, if it is
        // valid or has been cleared
        if (!code.equals(sent ? "" : was) && (GdoCode.valid(code) || code.isEmpty())) {
            // The false flag stores the code without transmitting; the true flag is used only by
            // transmit.
            LanteaNetwork.sendToServer(new GdoC2S(hand == InteractionHand.OFF_HAND, code, false, -1));
        }
        super.removed();
    }

    // digits typed on the keyboard go into the code
    @Override
    public boolean charTyped(char c, int mods) {
        // Only the digits 0 to 9 are taken; every other character goes to the base screen.
        if (c >= '0' && c <= '9') {
            code = GdoCode.typed(code + c);
            return true;
        }
        return super.charTyped(c, mods);
    }

    @Override
    public boolean keyPressed(int key, int scan, int mods) {
        // Backspace behaves the same as the on-screen "<" key.
        if (key == GLFW.GLFW_KEY_BACKSPACE) { press("<"); return true; }
        if (key == GLFW.GLFW_KEY_ENTER || key == GLFW.GLFW_KEY_KP_ENTER) { transmit(); return true; }
        return super.keyPressed(key, scan, mods);
    }

    @Override
    public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.renderBackground(graphics, mouseX, mouseY, partialTick);
        // Drawn as part of the background, so the widgets render on top of the body.
        drawBody(graphics);
        drawPanel(graphics);
    }

    // the fob itself, leaving the keys and their labels to the widgets over it
    private void drawBody(GuiGraphics graphics) {
        int end = roundEndStart();

        // the outside line
        graphics.fill(left - 1, top - 1, end, top + HEIGHT + 1, EDGE);
        roundEnd(graphics, end, top - 1, HEIGHT + 2, EDGE);

        // the casing
        graphics.fill(left, top, end, top + HEIGHT, BODY);
        roundEnd(graphics, end, top, HEIGHT, BODY);
        graphics.fill(left, top, end, top + 1, BODY_HI);
        graphics.fill(left, top + HEIGHT - 1, end, top + HEIGHT, BODY_LO);

        // the grip: a deeper strip on the left
        graphics.fill(left - 4, top + 3, left + 4, top + HEIGHT - 3, CAP);

        // a small screw on the grip's outer side
        graphics.fill(left - 7, top + HEIGHT / 2 - 2, left - 4, top + HEIGHT / 2 + 2,
                SCREW);

        // the ribs, top and bottom
        for (int y : new int[]{top + 3, top + HEIGHT - 6}) {
            graphics.fill(left + 10, y, end - 6, y + 3, RAIL);
            graphics.fill(left + 10, y, end - 6, y + 1, RAIL_HI);
            // the breaks across the ribs
            for (int kx : new int[]{left + 46, left + 108, left + 162}) {
                graphics.fill(kx, y - 1, kx + 8, y + 4, BODY_HI);
            }
        }

        // a plate on the left of the body
        graphics.fill(left + 10, top + 12, left + 44, top + HEIGHT - 12, PLATE);
        graphics.fill(left + 10, top + 12, left + 44, top + 13, BODY_HI);

        // The LCD: a dark bezel and the lit screen.
        int px = left + 128, py = top + 12, pw = 74, ph = 50;
        graphics.fill(px - 3, py - 3, px + pw + 3, py + ph + 3, FRAME);
        graphics.fill(px, py, px + pw, py + ph, LCD);
        graphics.fill(px, py, px + pw, py + 2, LCD_SHADE);
        graphics.fill(px, py, px + 2, py + ph, LCD_SHADE);

        // screws either side of the LCD
        for (int sx : new int[]{px - 8, px + pw + 5}) {
            graphics.fill(sx, top + HEIGHT / 2 - 2, sx + 3, top + HEIGHT / 2 + 1, SCREW);
        }

        // The LCD shows a name line, the prompt, the code being entered and,
        // at the bottom, either that it is ready or what last went out.
        Component locked = Component.translatable("lantea.gdo.lcd.name");
        graphics.drawString(font, locked, px + 4, py + 4, LCD_INK, false);
        graphics.drawString(font, "........", px + 4 + font.width(locked) + 4, py + 4, LCD_FAINT, false);

        graphics.drawString(font, Component.translatable("lantea.gdo.lcd.enter"), px + 4, py + 15, LCD_INK, false);
        // a cursor while fewer than eight digits are entered
        String entry = code.length() < GdoCode.MAX_DIGITS ? code + "_" : code;
        graphics.drawString(font, entry, px + 4, py + 28, LCD_INK, false);

        if (GdoCode.valid(code)) {
            Component ready = Component.translatable("lantea.gdo.lcd.ready");
            graphics.drawString(font, ready, px + pw - 4 - font.width(ready), py + 39, LCD_INK, false);
        } else if (code.isEmpty() && !lastSent.isEmpty()) {
            Component last = Component.translatable("lantea.gdo.lcd.sent", lastSent);
            graphics.drawString(font, last, px + pw - 4 - font.width(last), py + 39, LCD_FAINT, false);
        }
    }

    // the heard pane, its own little screen in a casing like the fob's
    private void drawPanel(GuiGraphics graphics) {
        int px = panelLeft();

        graphics.fill(px - 1, top - 1, px + PANEL_W + 1, top + HEIGHT + 1, EDGE);
        graphics.fill(px, top, px + PANEL_W, top + HEIGHT, BODY);
        graphics.fill(px, top, px + PANEL_W, top + 1, BODY_HI);
        graphics.fill(px, top + HEIGHT - 1, px + PANEL_W, top + HEIGHT, BODY_LO);

        int lx = px + 6, ly = top + 6, lw = PANEL_W - 12, lh = HEIGHT - 12;
        graphics.fill(lx - 2, ly - 2, lx + lw + 2, ly + lh + 2, FRAME);
        graphics.fill(lx, ly, lx + lw, ly + lh, LCD);
        graphics.fill(lx, ly, lx + lw, ly + 1, LCD_SHADE);

        graphics.drawString(font, Component.translatable("lantea.gdo.panel.title"), lx + 3, ly + 3, LCD_INK, false);

        var rows = heard();
        if (rows.isEmpty()) {
            graphics.drawString(font, "-", lx + 3, rowY(0), LCD_FAINT, false);
            return;
        }

        // Without a level, now is 0.
        long now = Minecraft.getInstance().level == null ? 0 : Minecraft.getInstance().level.getGameTime();
        for (int i = 0; i < rows.size(); i++) {
            var row = rows.get(i);
            graphics.drawString(font, row.code(), lx + 3, rowY(i), LCD_INK, false);

            // how long ago it was heard, right-aligned clear of the [x]
            Component age = age(now - row.at());
            // The age ends 18 pixels short of the screen's right edge, leaving 6 pixels before the
            // [x] at px + 86.
            graphics.drawString(font, age, lx + lw - 4 - 14 - font.width(age), rowY(i), LCD_FAINT, false);
        }
    }

    /** Keep the [x] shown only for rows that hold something. */
    @Override
    public void tick() {
        super.tick();
        int rows = heard().size();
        // Rows are re-read every tick, so the [x] keys appear and disappear as the server changes
        // the held item. Until the first tick none of them are shown.
        for (GuiEventListener w : children()) if (w instanceof ForgetKey f) f.visible = f.row < rows;
    }

    private static void roundEnd(GuiGraphics graphics, int x0, int y0, int h, int colour) {
        double r = h / 2.0;
        for (int i = 0; i < h; i++) {
            double dy = i + 0.5 - r;
            // This is the half-chord of a circle, measured at each row's centre. For h = 74, row 0
            // has dy = -36.5 and sqrt(36.75) rounds to 6.
            int half = (int) Math.round(Math.sqrt(Math.max(0, r * r - dy * dy)));
            // Rows whose span rounds to zero are skipped.
            if (half > 0) graphics.fill(x0, y0 + i, x0 + half, y0 + i + 1, colour);
        }
    }

    @Override
    public boolean isPauseScreen() {
        // The game keeps running while the keypad is open.
        return false;
    }

    /** A pillowed key: flat top, no outline, just three values of the same colour. */
    private final class Key extends AbstractButton {
        private final String label;

        Key(int x, int y, String label) {
            super(x, y, KEY_W, KEY_H, Component.literal(label));
            this.label = label;
        }

        @Override
        public void onPress() {
            press(label);
        }

        @Override
        protected void renderWidget(GuiGraphics graphics, int mx, int my, float partial) {
            int x = getX(), y = getY(), w = width, h = height;
            int face = isHovered() ? KEY_HOT : KEY;

            // rounded corners by leaving the corner pixels out
            graphics.fill(x + 1, y, x + w - 1, y + h, face);
            graphics.fill(x, y + 1, x + w, y + h - 1, face);
            graphics.fill(x + 1, y, x + w - 1, y + 1, KEY_HI);
            graphics.fill(x + 1, y + h - 1, x + w - 1, y + h, KEY_LO);

            graphics.drawString(font, label,
                    x + (w - font.width(label) + 1) / 2, y + 1, KEY_INK, false);
        }

        @Override
        protected void updateWidgetNarration(NarrationElementOutput output) {
            defaultButtonNarrationText(output);
        }
    }

    /** Asks the server to forget one heard row. */
    private final class ForgetKey extends AbstractButton {
        private final int row;

        ForgetKey(int x, int y, int row) {
            super(x, y, 10, 9, Component.translatable("lantea.gdo.panel.forget"));
            this.row = row;
            // Hidden until tick finds a heard row for this index.
            this.visible = false;
        }

        @Override
        public void onPress() {
            LanteaNetwork.sendToServer(new GdoC2S(hand == InteractionHand.OFF_HAND, "", false, row));
        }

        @Override
        protected void renderWidget(GuiGraphics graphics, int mx, int my, float partial) {
            int x = getX(), y = getY(), w = width, h = height;
            int face = isHovered() ? X_KEY_HI : X_KEY;
            graphics.fill(x + 1, y, x + w - 1, y + h, face);
            graphics.fill(x, y + 1, x + w, y + h - 1, face);
            graphics.fill(x + 1, y, x + w - 1, y + 1, X_KEY_HI);

            graphics.drawString(font, "x", x + (w - font.width("x") + 1) / 2, y,
                    X_INK, false);
        }

        @Override
        protected void updateWidgetNarration(NarrationElementOutput output) {
            defaultButtonNarrationText(output);
        }
    }

    /** The send switch: a round button. */
    private final class SendButton extends AbstractButton {
        SendButton(int x, int y) {
            super(x, y, SEND_SIZE, SEND_SIZE, Component.translatable("lantea.gdo.transmit"));
        }

        @Override
        public void onPress() {
            transmit();
        }

        @Override
        protected void renderWidget(GuiGraphics graphics, int mx, int my, float partial) {
            int x = getX(), y = getY(), size = SEND_SIZE;
            boolean ready = GdoCode.valid(code);
            double r = size / 2.0;

            // drawn span by span with the edge on a half pixel, for a round
            // outline
            for (int i = 0; i < size; i++) {
                double dy = i + 0.5 - r;
                int half = (int) Math.round(Math.sqrt(Math.max(0, r * r - dy * dy)));
                // A code that is not valid shows the whole disc dim, whether hovered or not.
                // Otherwise the top three rows are lit and rows 16 and 17 are shaded.
                int c = !ready ? SEND_OFF
                        : i < 3 ? SEND_HI
                        : i > 15 ? SEND_LO
                        : isHovered() ? SEND_HOT : SEND;
                // Each span is centred on x + 9 and is 2 * half wide.
                graphics.fill(x + size / 2 - half, y + i, x + size / 2 + half, y + i + 1, c);
            }
        }

        @Override
        protected void updateWidgetNarration(NarrationElementOutput output) {
            defaultButtonNarrationText(output);
        }
    }
}

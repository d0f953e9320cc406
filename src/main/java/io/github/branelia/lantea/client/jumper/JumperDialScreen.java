package io.github.branelia.lantea.client.jumper;

import com.mojang.blaze3d.systems.RenderSystem;

import io.github.branelia.lantea.chat.AddressComponents;
import io.github.branelia.lantea.client.screen.ConsoleLook;
import io.github.branelia.lantea.client.screen.GateShieldView;
import io.github.branelia.lantea.core.chair.NearbyStars;
import io.github.branelia.lantea.core.console.GlyphPanel;
import io.github.branelia.lantea.core.dial.DhdBuffer;
import io.github.branelia.lantea.core.dial.DhdLayout;
import io.github.branelia.lantea.core.dial.DialGuide;
import io.github.branelia.lantea.core.dial.SymbolEntry;
import io.github.branelia.lantea.core.dial.SymbolRefusal;
import io.github.branelia.lantea.core.id.AddressCodec;
import io.github.branelia.lantea.core.id.GateAddress;
import io.github.branelia.lantea.core.id.GlyphSet;
import io.github.branelia.lantea.jumper.JumperDial;
import io.github.branelia.lantea.jumper.JumperNetwork;
import io.github.branelia.lantea.registry.LanteaSounds;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.BooleanSupplier;

import javax.annotation.Nullable;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.util.Mth;

/**
 * The jumper's dialling screen: a Milky Way DHD or a Pegasus hexagon keypad, with the
 * known-addresses list beside it. The centre key sends the typed address to the server.
 */
public final class JumperDialScreen extends Screen {

    private static final int LIST_WIDTH = 150;
    private static final int ROW = 24;

    /** The screen packet this was opened with, kept so a resize can rebuild the layout in the same terms. */
    private final JumperNetwork.DialScreenS2C shown;

    /** Session memory (lost on reopen). */
    @Nullable
    private DhdBuffer buffer;
    /** The status line's message; emptied by the next change. */
    private Component note = Component.empty();

    private int barX;
    private int barY;
    private int barWidth;
    private int barHeight;
    /**
     * -1 until init places the list; it stays -1 whenever the list is dropped.
     */
    private int listX = -1;
    private int listTop;
    /** Top of the address row. */
    private int rowY;
    /** Top of the caption under the address row. */
    private int textY;
    /** Horizontal centre of the keypad, which the caption, address row and buttons centre on. */
    private int middle;
    /** First visible known-gate row. */
    private int scroll;
    /** Until when the dial key stays lit after a press. */
    private long dialFlashUntil;
    /** The shield state this screen last saw or asked for. */
    private boolean shieldHeard;
    /** This jumper's glyph set, resolved once at open: it owns the keypad and the symbol atlas. */
    @Nullable
    private final GlyphSet glyphs;
    private final boolean pegasus;
    private final ResourceLocation atlas;
    private final ResourceLocation origin;
    private final ResourceLocation originResting;
    private final ResourceLocation originCarved;
    /** Screen pixels per hexagon image unit. */
    private float unit;
    private float areaX;
    private float areaY;
    private float areaWidth;
    private float areaHeight;

    public JumperDialScreen(JumperNetwork.DialScreenS2C shown) {
        super(Component.translatable("lantea.jumper.dial.title"));
        this.shown = shown;
        this.shieldHeard = shown.shieldUp();
        // An unknown set id leaves glyphs null. In that case there is no buffer, no keypad and no
        // list, only the "no gate" message and the buttons.
        this.glyphs = GlyphSet.byId(shown.glyphSet()).orElse(null);
        // Anything other than the Pegasus set, including a missing one, takes the Milky Way look.
        this.pegasus = glyphs == GlyphSet.PEGASUS;
        this.atlas = ConsoleLook.texture(pegasus ? "dhd/pegasus_glyphs" : "dhd/glyphs");
        this.origin = ConsoleLook.texture("dhd/origin/" + shown.origin() + (pegasus ? "_pegasus" : ""));
        this.originResting = ConsoleLook.texture("dhd/origin/" + shown.origin() + (pegasus ? "_pegasus_resting" : ""));
        // The carved origin never takes the Pegasus suffix; only the Milky Way rings draw it.
        this.originCarved = ConsoleLook.texture("dhd/origin/" + shown.origin() + "_carved");
        // buffer is null exactly when glyphs is null.
        this.buffer = glyphs == null ? null : DhdBuffer.empty(glyphs);
    }

    @Override
    protected void init() {
        // The list shows only when there is a glyph set to dial with.
        boolean side = glyphs != null;
        int head;
        if (pegasus) {
            // Room left for the hexagon under the address row and above the buttons.
            int below = height - HEAD - 6 - 20 - 8;
            // The hexagon's height is clamped to 60..MAX_HEXAGON_HEIGHT pixels before it becomes a
            // scale.
            unit = (float) Mth.clamp(below, 60, MAX_HEXAGON_HEIGHT) / (float) GlyphPanel.HEIGHT;
            // Dropping the list wins over shrinking the hexagon past its minimum.
            if (side && hexagonFits(LIST_WIDTH + 12) < MIN_HEXAGON_WITH_LIST) {
                side = false;
            }
            // The hexagon image is 548 units wide, so this caps unit to make the hexagon fit
            // across. At a width of 400 with the list, 400 - 8 - 162 = 230, so unit is at most
            // about 0.42.
            unit = Math.min(unit, hexagonFits(side ? LIST_WIDTH + 12 : 0) / (float) GlyphPanel.WIDTH);
            areaWidth = (float) GlyphPanel.WIDTH * unit;
            areaHeight = (float) GlyphPanel.HEIGHT * unit;
            head = HEAD;
        } else {
            int budget = width - 20 - (side ? LIST_WIDTH + 12 : 0);
            // With no room left beside the list, choose the keypad instead.
            if (side && budget < MIN_HEXAGON_WITH_LIST) {
                side = false;
                budget = width - 20;
            }
            // The console's diameter is the smallest of the width budget, the height share and
            // MAX_CONSOLE, but never below MIN_CONSOLE, even if that overflows the screen. For
            // example, at 480×260 with the list, the budget is 298 and the height share is (260 -
            // 64) / 1.12 = 175, so the diameter is 175.
            int diameter = Math.max(MIN_CONSOLE, Math.min(Math.min(budget, (int) ((height - 64) / 1.12f)), MAX_CONSOLE));
            areaWidth = diameter;
            areaHeight = diameter;
            // The bar is 1.12 times the console's width but never wider than the room beside the
            // list. At a diameter of 175 it is round(196) = 196 pixels, capped by 480 - 8 - 162 =
            // 310.
            barWidth = Math.min(width - 8 - (side ? LIST_WIDTH + 12 : 0), Math.round(diameter * 1.12f));
            // This keeps the artwork's 700:74 ratio: a bar 196 wide is round(20.72) = 21 tall.
            barHeight = Math.round(barWidth * BAR_UNITS_HEIGHT / BAR_UNITS_WIDTH);
            head = barHeight + 4 + 26;
        }
        float left = side ? LIST_WIDTH + 12.0f : 0.0f;
        // The list and the keypad are centred together, with the keypad to the right of the list.
        areaX = (width - (left + areaWidth)) / 2.0f + left;
        middle = Math.round(areaX + areaWidth / 2.0f);
        // The address row, the keypad and the buttons settle as one centred stack.
        int top = Math.max(4, Math.round((height - (head + areaHeight + 6.0f + 20.0f)) / 2.0f));
        rowY = top;
        textY = pegasus ? rowY + SOCKET_SIZE + 5 : rowY + barHeight + 4;
        areaY = rowY + head;
        // The Math.max keeps the clamp's upper bound at or above 4 when the bar is wider than the
        // screen.
        barX = Mth.clamp(middle - barWidth / 2, 4, Math.max(4, width - 4 - barWidth));
        barY = rowY;
        // A listX of -1 means no list. Scrolling, list clicks and drawing all check for it.
        listX = side ? Math.round(areaX) - 12 - LIST_WIDTH : -1;
        listTop = Math.round(areaY);
        // visibleRows depends on height and listTop, so a resize can leave scroll past the end; it
        // is clamped again here.
        scroll = Mth.clamp(scroll, 0, Math.max(0, shown.known().size() - visibleRows()));

        List<Plate> plates = new ArrayList<>();
        if (glyphs != null) {
            plates.add(new Plate(Component.translatable("lantea.dhd.clear"), 50,
                    b -> clear(), () -> true, () -> false));
        }
        plates.add(new Plate(Component.translatable("lantea.jumper.dial.done"), 50,
                b -> onClose(), () -> true, () -> false));
        // The shield button needs both the packet's permission and a gate to act on.
        if (shown.shield() && shown.gate() != null) {
            plates.add(new Plate(Component.translatable("lantea.dhd.shield"), 56,
                    b -> shield(), () -> true, () -> GateShieldView.up(shown.gate(), shieldHeard)));
        }
        if (shown.outgoing()) {
            Component close = Component.translatable("lantea.jumper.dial.close_wormhole");
            plates.add(new Plate(close, font.width(close) + 16,
                    b -> {
                        JumperNetwork.sendToServer(new JumperNetwork.CloseGateC2S(shown.jumper()));
                        onClose();
                    }, () -> true, () -> false));
        }
        // The total width is all plate widths plus 4-pixel gaps. For Clear, Done and Shield that
        // is 50 + 50 + 56 + 8 = 164.
        int span = plates.stream().mapToInt(Plate::width).sum() + 4 * (plates.size() - 1);

        int x = Mth.clamp(middle - span / 2, 4, Math.max(4, width - 4 - span));
        // With no glyph set, the buttons sit just under the centred "no gate" message.
        int y = glyphs == null ? height / 2 + 4 : Math.round(areaY + areaHeight) + 6;
        for (Plate plate : plates) {
            addRenderableWidget(new PlateButton(x, y, plate));
            x += plate.width() + 4;
        }
        // init runs again on every resize, so the clipboard is tried only on the first one. That
        // first try stays silent when no address is found.
        if (!opened) {
            opened = true;
            paste(false);
        }
    }

    /** The widest the hexagon may be at the current {@code unit}, with {@code beside} pixels taken by the list. */
    private float hexagonFits(final int beside) {
        return Math.min((float) GlyphPanel.WIDTH * unit, width - 8 - beside);
    }

    private boolean opened;

    /** Control-V tries the system clipboard for an address. */
    @Override
    public boolean keyPressed(int key, int scan, int mods) {
        if (isPaste(key)) {
            paste(true);
            return true;
        }
        return super.keyPressed(key, scan, mods);
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Widgets take a click first, so a button drawn over the keypad wins.
        if (super.mouseClicked(mouseX, mouseY, button)) {
            return true;
        }
        if (button != 0 || glyphs == null) {
            return false;
        }
        int key = keyAt(mouseX, mouseY);
        // The dome flashes for 600 ms even when the address is incomplete; send() then does
        // nothing.
        if (key == DIAL_KEY) {
            dialFlashUntil = Util.getMillis() + 600L;
            send();
            return true;
        }
        if (key >= 0) {
            press(key);
            return true;
        }
        int row = knownAt(mouseX, mouseY);
        if (row >= 0) {
            choose(shown.known().get(row));
            return true;
        }
        return false;
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double hAmount, double vAmount) {
        if (listX >= 0 && mouseX >= listX && mouseX < listX + LIST_WIDTH) {
            scroll = Mth.clamp(scroll - (int) Math.signum(vAmount), 0, Math.max(0, shown.known().size() - visibleRows()));
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, hAmount, vAmount);
    }

    /**
     * The symbol under the cursor, {@link #DIAL_KEY} for the dial key, or -1. The hexagon and the
     * console are each one image stretched to the settled area, so the hit test runs in image units.
     */
    private int keyAt(final double mouseX, final double mouseY) {
        if (glyphs == null) {
            return -1;
        }
        if (pegasus) {
            // Before init has run, unit and the area are zero, so nothing can be hit.
            if (unit <= 0) {
                return -1;
            }
            int key = GlyphPanel.keyAt((mouseX - areaX) / unit, (mouseY - areaY) / unit);
            // A set short of the panel's keyboard has nothing on those keys.
            return key >= glyphs.size() ? -1 : key;
        }
        if (areaWidth <= 0) {
            return -1;
        }
        // The Milky Way layout works in a 600-unit square, and the console is drawn square, so
        // both axes scale by 600 over the side.
        int key = RINGS.symbolAt((mouseX - areaX) * DhdLayout.SIZE / areaWidth, (mouseY - areaY) * DhdLayout.SIZE / areaHeight);
        if (key == DIAL_KEY) {
            return DIAL_KEY;
        }
        return key >= 0 && key < glyphs.size() ? key : -1;
    }

    /** How many known-gate rows fit between the list's header and the bottom of the screen. */
    private int visibleRows() {
        // The rows sit below the 14-pixel header, and 8 pixels are left at the bottom. At least
        // one row always counts. At a height of 240 with the list at 60: (240 - 60 - 22) / 24 = 6
        // rows.
        return Math.max(1, (height - listTop - 14 - 8) / ROW);
    }

    private int knownAt(final double mouseX, final double mouseY) {
        if (listX < 0 || mouseX < listX || mouseX >= listX + LIST_WIDTH || mouseY < listTop + 14) {
            return -1;
        }
        // The row is counted from under the header; scroll turns it into an index into the known
        // list.
        int row = (int) ((mouseY - listTop - 14.0) / ROW);
        int at = scroll + row;
        return row < visibleRows() && at < shown.known().size() ? at : -1;
    }

    /** Types a known gate's address; leaves the buffer as it was if any key is refused. */
    private void choose(final JumperDial.Known gate) {
        // The address is typed into a fresh buffer, so a refused key leaves the current one
        // untouched. A chosen address also drops any guide.
        DhdBuffer typed = DhdBuffer.empty(glyphs);
        for (int key : gate.keys()) {
            if (!(typed.press(key, 6) instanceof SymbolEntry.Accepted accepted)) {
                return;
            }
            typed = accepted.buffer();
        }
        buffer = typed;
        guide = null;
        note = Component.empty();
        Minecraft.getInstance().getSoundManager().play(SimpleSoundInstance.forUI(pressSound(), 1.0f));
    }

    /** The address this panel guides towards, if the server answered a paste. */
    @Nullable
    private GateAddress guide;

    private void paste(final boolean announceFailure) {
        if (glyphs == null || minecraft == null) {
            return;
        }
        Optional<GateAddress> address = AddressCodec.find(minecraft.keyboardHandler.getClipboard());
        if (address.isPresent()) {
            // The server answers through guided(); only then does a guide appear.
            JumperNetwork.sendToServer(new JumperNetwork.GuideC2S(shown.jumper(), AddressCodec.format(address.get())));
        } else if (announceFailure) {
            note = Component.translatable("lantea.dhd.guide.invalid");
        }
    }

    public void guided(final JumperNetwork.GuideS2C answer) {
        // Answers meant for another jumper are ignored.
        if (answer.jumper() != shown.jumper() || glyphs == null) {
            return;
        }
        // Only a full seven-key address is a guide; its first six keys are the place.
        if (answer.keys().size() == 7) {
            guide = new GateAddress(glyphs, answer.keys().subList(0, 6));
            note = Component.empty();
        } else {
            guide = null;
            // The server's refusal is shown as a translation key.
            note = Component.translatable(answer.refusal());
        }
    }

    /** The next step towards the guided address, if there is one. */
    @Nullable
    private DialGuide next() {
        return guide != null && buffer != null ? DialGuide.next(guide, buffer.keys()) : null;
    }

    private boolean canDial() {
        // No dialling while an outgoing wormhole is already open.
        return buffer != null && buffer.address().isPresent() && !shown.outgoing();
    }

    private void press(final int symbol) {
        // Called only from mouseClicked after the glyph-set check, so buffer is set.
        SymbolEntry chosen = buffer.press(symbol, 6);
        if (chosen instanceof SymbolEntry.Accepted accepted) {
            buffer = accepted.buffer();
            note = Component.empty();
            Minecraft.getInstance().getSoundManager().play(SimpleSoundInstance.forUI(pressSound(), 1.0f));
        } else if (chosen instanceof SymbolEntry.Refused refused) {
            // A symbol beyond the galaxy gets the jumper's own message instead of the generic one.
            note = Component.translatable(refused.reason() == SymbolRefusal.BEYOND_GALAXY
                    ? "lantea.jumper.dial.guide.other_galaxy" : refused.reason().translationKey());
        }
    }

    private SoundEvent pressSound() {
        return pegasus ? LanteaSounds.PEGASUS_DHD_PRESS.get() : LanteaSounds.DHD_PRESS.get();
    }

    private void clear() {
        if (buffer != null) {
            // Clearing keeps the guide, so its hints start over from the first key.
            buffer = buffer.cleared();
        }
        note = Component.empty();
    }

    private void send() {
        if (!canDial()) {
            return;
        }
        // The dial goes out with the set's id and the typed keys, then the screen closes.
        JumperNetwork.sendToServer(new JumperNetwork.DialC2S(shown.jumper(), glyphs.id(), buffer.keys()));
        Minecraft.getInstance().getSoundManager().play(SimpleSoundInstance.forUI(LanteaSounds.DHD_ACTIVATE.get(), 1.0f));
        onClose();
    }

    /** Asks the server to toggle the gate's shield and remembers the asked-for state. */
    private void shield() {
        // The toggle is taken from the state as last seen. shieldHeard then takes the asked-for
        // state right away, so the plate lights before the server confirms.
        boolean up = !GateShieldView.up(shown.gate(), shieldHeard);
        JumperNetwork.sendToServer(new JumperNetwork.ShieldC2S(shown.jumper(), up));
        shieldHeard = up;
    }

    // ===== look ======================================================================================

    private static final float[] WHITE = {1f, 1f, 1f};

    /** What the layouts report for the dial key in the middle of the keypad. */
    private static final int DIAL_KEY = -2;

    /** Sockets for the address, with the origin's own, and their size in screen units. */
    private static final int MAX_SOCKETS = 9;
    /**
     * The seventh socket always holds the point of origin, whatever has been typed.
     */
    private static final int ORIGIN_SLOT = 6;
    private static final int SOCKET_SIZE = 18;
    private static final int SOCKET_GAP = 2;
    /** The glyph's size inside a socket, in screen units. */
    private static final float SOCKET_GLYPH = 10.216216f;
    /** Room above the hexagon for the address row and the caption. */
    private static final int HEAD = 47;
    private static final int MAX_HEXAGON_HEIGHT = 300;
    /** The narrowest hexagon worth keeping the known-gates list for. */
    private static final float MIN_HEXAGON_WITH_LIST = 150.0f;

    private static final DhdLayout RINGS = DhdLayout.MILKY_WAY;
    /**
     * Console layers are 1024-pixel square textures stretched over the area.
     */
    private static final int CONSOLE_TEXTURE = 1024;
    /** The console's size limits, in screen pixels. */
    private static final int MIN_CONSOLE = 100;
    private static final int MAX_CONSOLE = 320;
    /** The address bar's artwork, in its own units and in texture pixels. */
    private static final float BAR_UNITS_WIDTH = 700.0f;
    private static final float BAR_UNITS_HEIGHT = 74.0f;
    /**
     * The bar artwork's texture size, stretched whole to barWidth by barHeight.
     */
    private static final int BAR_TEXTURE_WIDTH = 1024;
    private static final int BAR_TEXTURE_HEIGHT = 108;

    /** The Milky Way DHD's text colours. */
    private static final int DHD_TEXT = 0xFFC9B795;
    private static final int DHD_TEXT_HOVER = 0xFFE6D2A8;
    private static final int DHD_CAPTION = 0xC9B99C;
    private static final int DHD_QUIET = 0x8F8270;

    private static final ResourceLocation DHD_CONSOLE = ConsoleLook.texture("dhd/console");
    private static final ResourceLocation DHD_CARVED = ConsoleLook.texture("dhd/glyphs_carved");
    private static final ResourceLocation DHD_DOME_GLOW = ConsoleLook.texture("dhd/dome_glow");

    private static final ResourceLocation DHD_ADDRESS_BAR = ConsoleLook.texture("dhd/address_bar");
    /** The key plates of the two rings. */
    private static final ResourceLocation DHD_KEY_INNER = ConsoleLook.texture("dhd/key_inner");
    private static final ResourceLocation DHD_KEY_OUTER = ConsoleLook.texture("dhd/key_outer");

    /** The plates the buttons wear beside the DHD. */
    private static final ResourceLocation DHD_BUTTON = ConsoleLook.texture("dhd/button");

    private static final ResourceLocation DHD_BUTTON_HOVER = ConsoleLook.texture("dhd/button_hover");

    /** The dark of the carved point of origin. */
    private static final float[] CARVED = {0.070f, 0.064f, 0.058f};
    /** The lit rim drawn just off the carved point of origin, so the carving reads in relief. */
    private static final float[] CARVED_EDGE = {0.460f, 0.430f, 0.380f};
    /** The gold the typed keys light with. */
    private static final float[] DHD_TYPED = {0.98f, 0.70f, 0.40f};
    private static final float[] DHD_GUIDE_KEY = {0.28f, 0.40f, 0.62f};
    private static final float[] DHD_GUIDE_GLYPH = {0.58f, 0.72f, 0.94f};
    /** The point of origin's socket at rest. */
    private static final float[] DHD_ORIGIN = {0.62f, 0.50f, 0.33f};

    private float[] typedLight() {
        return pegasus ? ConsoleLook.TYPED : DHD_TYPED;
    }

    private float[] guideGlyph() {
        return pegasus ? ConsoleLook.GUIDE_GLYPH : DHD_GUIDE_GLYPH;
    }

    private int text() {
        return pegasus ? ConsoleLook.TEXT : DHD_TEXT;
    }

    private int textHover() {
        return pegasus ? ConsoleLook.TEXT_HOVER : DHD_TEXT_HOVER;
    }

    private int caption() {
        return pegasus ? ConsoleLook.CAPTION : DHD_CAPTION;
    }

    private int quiet() {
        return pegasus ? ConsoleLook.QUIET : DHD_QUIET;
    }

    /** A button or list plate in the family's look. */
    private void plate(final GuiGraphics graphics, final boolean hovered, final int x, final int y, final int w,
                       final int h) {
        if (pegasus) {
            ConsoleLook.drawPlate(graphics, hovered, x, y, w, h);
        } else {
            ConsoleLook.drawPlate(graphics, hovered ? DHD_BUTTON_HOVER : DHD_BUTTON, x, y, w, h);
        }
    }

    // ===== rendering =================================================================================

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        renderBackground(graphics, mouseX, mouseY, partialTick);

        if (glyphs == null) {
            centred(graphics, Component.translatable("lantea.jumper.dial.no_gate"),
                    height / 2 - 12, ConsoleLook.NO_GATE);
            // Widgets are drawn directly, after any keypad layers and before the tooltip.
            renderWidgets(graphics, mouseX, mouseY, partialTick);
            return;
        }

        // Resolved once a frame and shared by every layer.
        DialGuide next = next();
        // One hit test per frame serves the hover lights and the tooltip.
        int key = keyAt(mouseX, mouseY);

        // The key lights and glyphs are translucent or additive, so blending must be on before
        // they draw.
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        // The two families draw different keypads and address rows; the caption is shared.
        if (pegasus) {
            drawHexagon(graphics, next, key);
            drawAddress(graphics, next);
        } else {
            drawRings(graphics, next, key);
            drawBar(graphics, next);
        }
        drawText(graphics, next);
        drawKnown(graphics, mouseX, mouseY);

        renderWidgets(graphics, mouseX, mouseY, partialTick);
        // The tooltip appears only over a symbol key, never over the dial key or empty space.
        if (key >= 0 && AddressComponents.numbersShown()) {
            graphics.renderTooltip(font, Component.translatable(AddressComponents.glyphKey(glyphs, key))
                    .append(" ")
                    .append(AddressComponents.numbers(List.of(key))), mouseX, mouseY);
        }
    }

    private void renderWidgets(final GuiGraphics graphics, final int mouseX, final int mouseY, final float partialTick) {
        for (Renderable widget : renderables) {
            widget.render(graphics, mouseX, mouseY, partialTick);
        }
    }

    /** The Pegasus hexagon: the frame, then each key's light and glyph. */
    private void drawHexagon(final GuiGraphics graphics, @Nullable final DialGuide next, final int hover) {
        // The hexagon artwork is 1024 by 899 texture pixels, stretched to the settled area.
        ConsoleLook.drawTexture(graphics, ConsoleLook.HEXAGON, ConsoleLook.HEXAGON_TEXTURE_WIDTH, ConsoleLook.HEXAGON_TEXTURE_HEIGHT, areaX, areaY, areaWidth, areaHeight, WHITE, 1f, false);

        List<Integer> typed = buffer.keys();
        int origin = glyphs.pointOfOrigin();
        for (GlyphPanel.Key panelKey : GlyphPanel.keys()) {
            // The dial key lights by precedence: the flash after a press, then a ready address,
            // then hover.
            if (panelKey.symbol() == DIAL_KEY) {
                if (Util.getMillis() < dialFlashUntil) {
                    drawTriangle(graphics, panelKey, ConsoleLook.TYPED, 0.6f, true);
                } else if (canDial()) {
                    drawTriangle(graphics, panelKey, ConsoleLook.GUIDE_KEY, 0.6f, false);
                } else if (hover == DIAL_KEY) {
                    drawTriangle(graphics, panelKey, ConsoleLook.TYPED, 0.18f, true);
                }
                continue;
            }
            // The glyph set stops short of the panel's keys.
            if (panelKey.symbol() >= glyphs.size()) {
                continue;
            }
            float centreX = (float) (areaX + panelKey.centreX() * unit);
            float centreY = (float) (areaY + panelKey.glyphY() * unit);
            float size = (float) GlyphPanel.GLYPH * unit;
            // The resting point of origin sits behind whatever the key is doing.
            if (panelKey.symbol() == origin) {
                glyph(graphics, originResting, origin, centreX, centreY, size, ConsoleLook.RESTING, 1.0f, false);
            }
            // A key lights by precedence: typed, then wanted by the guide, then hovered.
            if (typed.contains(panelKey.symbol())) {
                drawTriangle(graphics, panelKey, ConsoleLook.TYPED, 0.42f, true);
                glyph(graphics, null, panelKey.symbol(), centreX, centreY, size, ConsoleLook.TYPED, 1.0f, true);
            } else if (wanted(next, panelKey.symbol())) {
                drawTriangle(graphics, panelKey, ConsoleLook.GUIDE_KEY, 0.6f, false);
                glyph(graphics, null, panelKey.symbol(), centreX, centreY, size, ConsoleLook.GUIDE_GLYPH, 0.9f, true);
            } else if (hover == panelKey.symbol()) {
                drawTriangle(graphics, panelKey, ConsoleLook.TYPED, 0.18f, true);
            }
        }
    }

    /** One key's lit triangle, under the glyph that sits on it. */
    private void drawTriangle(final GuiGraphics graphics, final GlyphPanel.Key panelKey,
                              final float[] colour, final float alpha, final boolean additive) {
        // Key triangles come from 256-by-222 textures and span 100 image units by one panel row.
        ConsoleLook.drawTexture(graphics, panelKey.pointsUp() ? ConsoleLook.KEY_UP : ConsoleLook.KEY_DOWN,
                ConsoleLook.KEY_TEXTURE_WIDTH, ConsoleLook.KEY_TEXTURE_HEIGHT, (float) (areaX + panelKey.left() * unit), (float) (areaY + panelKey.top() * unit),
                (float) GlyphPanel.SIDE * unit, (float) (GlyphPanel.ROW * unit), colour, alpha, additive);
    }

    /** The Milky Way DHD: the console, each key's light and glyph, then the dome's glow. */
    private void drawRings(final GuiGraphics graphics, @Nullable final DialGuide next, final int hover) {
        consoleLayer(graphics, DHD_CONSOLE, 0f, WHITE, 1f, false);

        List<Integer> typed = buffer.keys();
        int origin = glyphs.pointOfOrigin();
        // Only symbols that both the layout and the set have are drawn.
        int symbols = Math.min(RINGS.symbols(), glyphs.size());
        for (int symbol = 0; symbol < symbols; symbol++) {
            if (symbol == origin) {
                // The carved point of origin: a lit rim shifted a little, then the dark cut over it.
                float edge = 0.9f * areaWidth / (float) DhdLayout.SIZE;
                ringGlyph(graphics, origin, true, CARVED_EDGE, 0.55f, false, edge);
                ringGlyph(graphics, origin, true, CARVED, 0.92f, false, 0f);
            }
            ResourceLocation key = RINGS.onInnerRing(symbol) ? DHD_KEY_INNER : DHD_KEY_OUTER;
            // Key plates are whole-console layers turned to the symbol's position.
            float turn = (float) Math.toRadians(RINGS.keyRotationDegrees(symbol));
            if (typed.contains(symbol)) {
                consoleLayer(graphics, key, turn, DHD_TYPED, 0.42f, true);
                ringGlyph(graphics, symbol, false, DHD_TYPED, 1.0f, true, 0f);
            } else if (wanted(next, symbol)) {
                consoleLayer(graphics, key, turn, DHD_GUIDE_KEY, 0.45f, false);
                ringGlyph(graphics, symbol, false, DHD_GUIDE_GLYPH, 0.9f, true, 0f);
            } else if (hover == symbol) {
                consoleLayer(graphics, key, turn, DHD_TYPED, 0.18f, true);
            }
        }
        // The dome: hot just after a dial, cool while an address is ready, faint under the cursor.
        if (Util.getMillis() < dialFlashUntil) {
            consoleLayer(graphics, DHD_DOME_GLOW, 0f, DHD_TYPED, 0.9f, true);
        } else if (canDial()) {
            consoleLayer(graphics, DHD_DOME_GLOW, 0f, DHD_GUIDE_GLYPH, 0.6f, true);
        } else if (hover == DIAL_KEY) {
            consoleLayer(graphics, DHD_DOME_GLOW, 0f, DHD_TYPED, 0.18f, true);
        }
    }

    /** A full-size console layer, turned about and centred in the console's area. */
    private void consoleLayer(final GuiGraphics graphics, final ResourceLocation texture, final float radians,
                              final float[] colour, final float alpha, final boolean additive) {
        ConsoleLook.drawTurned(graphics, texture, 0, 0, CONSOLE_TEXTURE, CONSOLE_TEXTURE, CONSOLE_TEXTURE, CONSOLE_TEXTURE,
                areaX + areaWidth / 2, areaY + areaHeight / 2, areaWidth, areaHeight, radians, colour, alpha, additive);
    }

    /** One glyph on its key, turned to face outward; {@code outward} shifts it on both axes. */
    private void ringGlyph(final GuiGraphics graphics, final int symbol, final boolean carved,
                           final float[] colour, final float alpha, final boolean additive, final float outward) {
        // Layout radii and sizes are in the 600-unit console space.
        float scale = areaWidth / (float) DhdLayout.SIZE;
        double angle = RINGS.angle(symbol);
        double radius = RINGS.radius(symbol) * scale;
        // The offset is added to both axes, so it shifts down and right rather than along the
        // radius.
        float x = areaX + areaWidth / 2 + (float) (radius * Math.cos(angle)) + outward;
        float y = areaY + areaHeight / 2 + (float) (radius * Math.sin(angle)) + outward;
        // The glyph turns by its angle plus a quarter turn.
        dhdGlyph(graphics, symbol, carved, x, y, (float) RINGS.glyphSize(symbol) * scale, (float) (angle + Math.PI / 2),
                colour, alpha, additive);
    }

    /** A Milky Way glyph centred on a point and turned by {@code turn}. */
    private void dhdGlyph(final GuiGraphics graphics, final int symbol, final boolean carved, final float x, final float y,
                          final float scaled, final float turn, final float[] colour,
                          final float alpha, final boolean additive) {
        // The glyph fills 96 of its 128-pixel cell.
        float size = scaled * ConsoleLook.GLYPH_CELL / ConsoleLook.GLYPH_BOX;
        if (symbol == glyphs.pointOfOrigin()) {
            ConsoleLook.drawTurned(graphics, carved ? originCarved : origin, 0, 0,
                    ConsoleLook.GLYPH_CELL, ConsoleLook.GLYPH_CELL, ConsoleLook.GLYPH_CELL, ConsoleLook.GLYPH_CELL, x, y, size, size, turn,
                    colour, alpha, additive);
        } else {
            // The atlas is 1024 by 640, eight 128-pixel cells across. Symbol 13 sits at column 5,
            // row 1, at (640, 128).
            ConsoleLook.drawTurned(graphics, carved ? DHD_CARVED : atlas,
                    symbol % ConsoleLook.GLYPH_COLUMNS * ConsoleLook.GLYPH_CELL, symbol / ConsoleLook.GLYPH_COLUMNS * ConsoleLook.GLYPH_CELL,
                    ConsoleLook.GLYPH_CELL, ConsoleLook.GLYPH_CELL, ConsoleLook.GLYPH_ATLAS_WIDTH, ConsoleLook.GLYPH_ATLAS_HEIGHT, x, y, size, size, turn,
                    colour, alpha, additive);
        }
    }

    // ===== the address ===============================================================================

    private void drawBar(final GuiGraphics graphics, @Nullable final DialGuide next) {
        graphics.blit(DHD_ADDRESS_BAR, barX, barY, barWidth, barHeight,
                0.0f, 0.0f, BAR_TEXTURE_WIDTH, BAR_TEXTURE_HEIGHT, BAR_TEXTURE_WIDTH, BAR_TEXTURE_HEIGHT);

        // The sockets sit at the artwork's own pitch, in its units.
        float barUnit = barWidth / BAR_UNITS_WIDTH;
        List<Integer> typed = buffer.symbols();
        // Guide ghosts show only while the typed keys still follow the guide.
        boolean followed = next != null && next != DialGuide.MISMATCH && guide != null;
        int origin = glyphs.pointOfOrigin();
        for (int slot = 0; slot < MAX_SOCKETS; slot++) {
            // Socket centres are 74 bar units apart from 54, so slot 8 sits at 646 of the 700
            // units. Each glyph is 42 units.
            float x = barX + (54.0f + slot * 74.0f) * barUnit;
            float y = barY + 38.0f * barUnit;
            float size = 42.0f * barUnit;
            if (slot == ORIGIN_SLOT) {
                if (buffer.origin()) {
                    dhdGlyph(graphics, origin, false, x, y, size, 0f, DHD_TYPED, 1.0f, true);
                } else if (wanted(next, origin)) {
                    dhdGlyph(graphics, origin, false, x, y, size, 0f, DHD_GUIDE_GLYPH, 0.8f, true);
                } else {
                    dhdGlyph(graphics, origin, false, x, y, size, 0f, DHD_ORIGIN, 0.55f, false);
                }
            } else if (slot < typed.size()) {
                dhdGlyph(graphics, typed.get(slot), false, x, y, size, 0f, DHD_TYPED, 1.0f, true);
            } else if (followed && slot < guide.symbols().size()) {
                // The socket to fill next is brighter than the ones after it.
                float fade = slot == typed.size() ? 0.8f : 0.35f;
                dhdGlyph(graphics, guide.symbols().get(slot), false, x, y, size, 0f, DHD_GUIDE_GLYPH, fade, true);
            }
        }
    }

    /** Whether the guide asks for this symbol next. */
    private boolean wanted(@Nullable final DialGuide next, final int symbol) {
        return next instanceof DialGuide.Press press && press.symbol() == symbol;
    }

    private void glyph(final GuiGraphics graphics, @Nullable final ResourceLocation texture, final int symbol,
                       final float cx, final float cy, final float size, final float[] colour, final float alpha,
                       final boolean additive) {
        if (symbol == glyphs.pointOfOrigin()) {
            ConsoleLook.drawGlyph(graphics, texture != null ? texture : origin,
                    0, 0, ConsoleLook.GLYPH_CELL, ConsoleLook.GLYPH_CELL, cx, cy, size, colour, alpha, additive);
        } else {
            ConsoleLook.drawGlyph(graphics, atlas, symbol % ConsoleLook.GLYPH_COLUMNS * ConsoleLook.GLYPH_CELL, symbol / ConsoleLook.GLYPH_COLUMNS * ConsoleLook.GLYPH_CELL,
                    ConsoleLook.GLYPH_ATLAS_WIDTH, ConsoleLook.GLYPH_ATLAS_HEIGHT, cx, cy, size, colour, alpha, additive);
        }
    }

    /** The Pegasus address row: a caption, the sockets, and the count of keys entered. */
    private void drawAddress(final GuiGraphics graphics, @Nullable final DialGuide next) {
        List<Integer> typed = buffer.symbols();
        boolean followed = next != null && next != DialGuide.MISMATCH && guide != null;

        // Nine 18-pixel sockets with 2-pixel gaps take 178 pixels.
        int sockets = MAX_SOCKETS * SOCKET_SIZE + (MAX_SOCKETS - 1) * SOCKET_GAP;
        // The point of origin counts as one of the seven entered keys.
        int entered = typed.size() + (buffer.origin() ? 1 : 0);
        Component label = Component.translatable("lantea.console.address");
        Component progress = Component.translatable("lantea.console.progress",
                entered, 7);
        int row = font.width(label) + 6 + sockets + 6 + font.width(progress);
        // The sockets centre on the keypad; the caption leads them.
        int start = Mth.clamp(middle - sockets / 2 - 6 - font.width(label), 4, Math.max(4, width - 4 - row));
        int socketsLeft = start + font.width(label) + 6;
        // This local shadows the textY field; it is the label's line inside the 18-pixel socket
        // row.
        int textY = rowY + 5;
        graphics.drawString(font, label, start, textY, caption(), false);
        graphics.drawString(font, progress, socketsLeft + sockets + 6, textY, caption(), false);

        for (int slot = 0; slot < MAX_SOCKETS; slot++) {
            int left = socketsLeft + slot * (SOCKET_SIZE + SOCKET_GAP);
            ConsoleLook.drawTexture(graphics, ConsoleLook.SOCKET, ConsoleLook.SOCKET_TEXTURE, ConsoleLook.SOCKET_TEXTURE, left, rowY,
                    SOCKET_SIZE, SOCKET_SIZE, WHITE, 1f, false);
            float cx = left + SOCKET_SIZE / 2f;
            float cy = rowY + SOCKET_SIZE / 2f;
            int origin = glyphs.pointOfOrigin();
            if (slot == ORIGIN_SLOT) {
                if (buffer.origin()) {
                    glyph(graphics, null, origin, cx, cy, SOCKET_GLYPH, ConsoleLook.TYPED, 1.0f, true);
                } else if (wanted(next, origin)) {
                    glyph(graphics, null, origin, cx, cy, SOCKET_GLYPH, ConsoleLook.GUIDE_GLYPH, 0.9f, true);
                } else {
                    glyph(graphics, null, origin, cx, cy, SOCKET_GLYPH, ConsoleLook.ORIGIN, 0.55f, false);
                }
            } else if (slot < typed.size()) {
                glyph(graphics, null, typed.get(slot), cx, cy, SOCKET_GLYPH, ConsoleLook.TYPED, 1.0f, true);
            } else if (followed && slot < guide.symbols().size()) {
                float fade = slot == typed.size() ? 0.9f : 0.35f;
                glyph(graphics, null, guide.symbols().get(slot), cx, cy, SOCKET_GLYPH, ConsoleLook.GUIDE_GLYPH, fade, true);
            }
        }
    }

    /** The gate's distance, and under it the note or the guide's status. */
    private void drawText(final GuiGraphics graphics, @Nullable final DialGuide next) {
        centred(graphics, Component.translatable("lantea.jumper.dial.gate", shown.distance()), textY, caption());
        Component tone = null;
        int colour = quiet();
        // The status line shows, in this order of precedence: a note, a mismatch, a ready address,
        // then a hint to follow the guide.
        if (!note.getString().isEmpty()) {
            tone = note;
            colour = ConsoleLook.WARNING;
        } else if (next == DialGuide.MISMATCH) {
            tone = Component.translatable("lantea.dhd.guide.mismatch");
            colour = ConsoleLook.WARNING;
        } else if (canDial()) {
            tone = Component.translatable(pegasus ? "lantea.console.guide.dial" : "lantea.dhd.guide.dial");
            colour = ConsoleLook.READY;
        } else if (next != null) {
            tone = Component.translatable("lantea.dhd.guide.follow");
            colour = ConsoleLook.FOLLOW;
        }
        if (tone != null) {
            centred(graphics, tone, textY + 12, colour);
        }
    }

    /** Centred on the keypad's middle, kept on the screen. */
    private void centred(final GuiGraphics graphics, final Component text, final int y, final int colour) {
        int width = font.width(text);
        // width here is the text's, and this.width is the screen's.
        graphics.drawString(font, text, Mth.clamp(middle - width / 2, 4, Math.max(4, this.width - 4 - width)), y, colour);
    }

    /** The list beside the keypad: every known gate, with the one the buffer holds outlined. */
    private void drawKnown(final GuiGraphics graphics, final int mouseX, final int mouseY) {
        if (listX < 0) {
            return;
        }
        List<JumperDial.Known> known = shown.known();
        graphics.drawString(font, Component.translatable("lantea.jumper.dial.known"),
                listX, listTop, caption(), false);
        if (known.isEmpty()) {
            graphics.drawString(font, Component.translatable("lantea.jumper.dial.known_none"),
                    listX, listTop + 16, quiet(), false);
            return;
        }
        int hover = knownAt(mouseX, mouseY);
        // Fewer rows are drawn when the list ends before the visible space does.
        int visible = Math.min(visibleRows(), known.size() - scroll);
        for (int row = 0; row < visible; row++) {
            int index = scroll + row;
            JumperDial.Known gate = known.get(index);
            int top = listTop + 14 + row * ROW;
            // A gate is outlined only when the buffer's keys equal its keys exactly.
            boolean selected = buffer.keys().equals(gate.keys());
            boolean lit = index == hover;
            plate(graphics, lit, listX, top, LIST_WIDTH, ROW - 2);
            if (selected) {
                graphics.renderOutline(listX, top, LIST_WIDTH, ROW - 2, ConsoleLook.CHOSEN_BORDER);
            }
            int shade = selected ? ConsoleLook.CHOSEN_TEXT : lit ? textHover() : text();
            Component far = far(gate);
            // The place takes what the distance leaves.
            int farWidth = font.width(far);
            graphics.drawString(font,
                    font.plainSubstrByWidth(world(gate).getString(), LIST_WIDTH - farWidth - 14),
                    listX + 5, top + 3, shade, false);
            graphics.drawString(font, far, listX + LIST_WIDTH - farWidth - 5, top + 3, quiet(), false);
            // The six place keys of the address, shown as glyphs under the name.
            List<Integer> through = gate.keys().subList(0, Math.min(6, gate.keys().size()));
            if (through.size() == 6) {
                graphics.drawString(font, AddressComponents.glyphs(new GateAddress(glyphs, through)),
                        listX + 5, top + 13, shade, false);
            }
        }
        if (scroll > 0) {
            graphics.drawString(font, "\u25B2", listX + LIST_WIDTH - 8, listTop, quiet(), false);
        }
        if (scroll + visible < known.size()) {
            // The down arrow sits just under the last visible row.
            graphics.drawString(font, "\u25BC", listX + LIST_WIDTH - 8, listTop + 14 + visible * ROW, quiet(), false);
        }
    }

    private static Component world(final JumperDial.Known gate) {
        if (!gate.planet().isEmpty()) {
            return Component.translatable("lantea.planet." + gate.planet());
        }
        // The namespace is dropped, and each underscore-separated word is capitalised:
        // "minecraft:the_nether" shows as "The Nether". With no colon, indexOf gives -1 and the
        // whole id is kept.
        String id = gate.dimension().substring(gate.dimension().indexOf(':') + 1);
        StringBuilder name = new StringBuilder();
        for (String word : id.split("_")) {
            // Empty pieces from doubled or edge underscores are skipped, so no stray spaces
            // appear.
            if (!word.isEmpty()) {
                name.append(name.isEmpty() ? "" : " ").append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
            }
        }
        return Component.literal(name.toString());
    }

    private static Component far(final JumperDial.Known gate) {
        // A distance in blocks wins over light years. A negative value means unknown, and with
        // both unknown nothing is shown.
        if (gate.distance() >= 0) {
            return Component.translatable("lantea.chair_gate.blocks", gate.distance());
        }
        if (gate.lightYears() >= 0) {
            return Component.translatable("lantea.chair_gate.light_years", NearbyStars.lightYearsText(gate.lightYears()));
        }
        return Component.empty();
    }

    /** One of the buttons under the keypad — label, width, what it does, and when it is live or lit. */
    private record Plate(Component label, int width, Button.OnPress onPress,
                         BooleanSupplier active, BooleanSupplier lit) {
    }

    private final class PlateButton extends Button {
        private final Plate plate;

        PlateButton(final int x, final int y, final Plate plate) {
            super(x, y, plate.width(), 20, plate.label(), plate.onPress(), DEFAULT_NARRATION);
            this.plate = plate;
        }

        @Override
        public void renderWidget(final GuiGraphics graphics, final int mouseX, final int mouseY, final float partialTick) {
            // The button's active state is read from its plate every frame.
            this.active = plate.active().getAsBoolean();
            boolean selected = plate.lit().getAsBoolean();
            boolean hovered = active && isHoveredOrFocused();
            JumperDialScreen.this.plate(graphics, hovered, getX(), getY(), width, height);
            if (selected) {
                // A lit plate (the raised shield) is outlined.
                graphics.renderOutline(getX(), getY(), width, height, ConsoleLook.CHOSEN_BORDER);
            }
            // Disabled buttons take the quiet colour with full alpha.
            int shade = !active ? 0xFF000000 | JumperDialScreen.this.quiet()
                    : selected ? ConsoleLook.CHOSEN_TEXT : hovered ? JumperDialScreen.this.textHover() : JumperDialScreen.this.text();
            graphics.drawCenteredString(JumperDialScreen.this.font, getMessage(),
                    getX() + width / 2, getY() + (height - 8) / 2, shade);
        }
    }
}

package io.github.branelia.lantea.client.screen;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;

import io.github.branelia.lantea.blockentity.DhdBlockEntity;
import io.github.branelia.lantea.chat.AddressComponents;
import io.github.branelia.lantea.core.console.GlyphPanel;
import io.github.branelia.lantea.core.dial.ConnectionLog;
import io.github.branelia.lantea.core.dial.DhdCrystal;
import io.github.branelia.lantea.core.dial.DialFailure;
import io.github.branelia.lantea.core.dial.DialGuide;
import io.github.branelia.lantea.core.id.AddressCodec;
import io.github.branelia.lantea.core.id.AddressNotes;
import io.github.branelia.lantea.core.id.GateAddress;
import io.github.branelia.lantea.item.AddressCardItem;
import io.github.branelia.lantea.item.GateAddressItem;
import io.github.branelia.lantea.network.LanteaNetwork;
import io.github.branelia.lantea.network.packet.DhdActionC2S;
import io.github.branelia.lantea.network.packet.DhdGuideC2S;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.function.BooleanSupplier;

import javax.annotation.Nullable;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;

/**
 * The Atlantis console: the DHD's hexagon panel drawn as one texture, with this class painting the
 * lit, guided and hovered keys on top of it, the address socket row and status text above it, the
 * button row below it, and the optional address-card (left) and dial-memory (right) panels.
 */
public class AtlantisConsoleScreen extends Screen {

    // --- textures (assets/lantea/textures/gui/...) ------------------------------------------

    /** The whole panel, every key with its glyph painted in. */
    private static final ResourceLocation HEXAGON = texture("console/hexagon");
    /** One address socket. */
    private static final ResourceLocation SOCKET = texture("console/socket");
    /** A key pointing up, the texture covering exactly that key. */
    private static final ResourceLocation KEY_UP = texture("console/key_up");
    /** A key pointing down. */
    private static final ResourceLocation KEY_DOWN = texture("console/key_down");
    /** The 8x5 glyph sheet, one cell per symbol number. */
    private static final ResourceLocation GLYPHS = texture("dhd/pegasus_glyphs");
    /** The plate behind every button and row ({@link #drawPlate}). */
    private static final ResourceLocation BUTTON = texture("console/button");
    private static final ResourceLocation BUTTON_HOVER = texture("console/button_hover");

    /** The hexagon texture's size; the panel is drawn at whatever size it is given. */
    private static final int HEXAGON_TEXTURE_WIDTH = 1024;
    private static final int HEXAGON_TEXTURE_HEIGHT = 899;
    /** The key textures' size: exactly one key's footprint. */
    private static final int KEY_TEXTURE_WIDTH = 256;
    private static final int KEY_TEXTURE_HEIGHT = 222;
    /** The socket texture, drawn whole into each slot. */
    private static final int SOCKET_TEXTURE = 256;

    // --- the glyph sheet (assets/lantea/textures/gui/dhd/pegasus_glyphs.png) ----------------
    //
    // The sheet is arranged by the symbol's number: symbol s sits in column s % 8, row s / 8.

    private static final int GLYPH_CELL = 128;
    private static final int GLYPH_COLUMNS = 8;
    private static final int GLYPH_ATLAS_WIDTH = GLYPH_COLUMNS * GLYPH_CELL;
    private static final int GLYPH_ATLAS_HEIGHT = 5 * GLYPH_CELL;
    /** The square, in the glyph's 128-cell, that a drawn glyph's requested size maps to. */
    private static final float GLYPH_BOX = 96f;

    // --- the button plate (assets/lantea/textures/gui/console/button.png) -------------------

    private static final int PLATE_WIDTH = 256;
    private static final int PLATE_HEIGHT = 80;
    private static final int PLATE_CORNER = 16;
    /** The on-screen size of the plate's corners and edges. */
    private static final int PLATE_EDGE = 4;

    // --- the console palette -----------------------------------------------------------------

    /** A typed key and its glyph. */
    private static final float[] GLYPH_LIT = {0.62f, 0.82f, 0.95f};

    /** The guided glyph, on the key and in the socket row. */
    private static final float[] GLYPH_TARGET = {0.45f, 0.64f, 0.98f};

    /** The guided key's cap. */
    private static final float[] GUIDE_KEY = {0.36f, 0.52f, 0.82f};

    /** The point of origin in its socket, before it is typed. */
    private static final float[] GLYPH_ORIGIN = {0.652f, 0.576f, 0.537f};

    /** The point of origin engraved on its key. */
    private static final float[] RESTING = {0.68f, 0.605f, 0.568f};

    // --- text colours ------------------------------------------------------------------------

    private static final int TEXT = 0xFFCFBFB7;
    private static final int TEXT_HOVER = 0xFFEFE2DC;
    private static final int CAPTION = 0xC8B7AF;
    private static final int QUIET = 0x968278;
    private static final int WARNING = 0xD9A27E;
    private static final int NO_GATE = 0xD48A78;
    private static final int FOLLOW = 0x98AECB;
    private static final int READY = 0xB4C6DE;

    /** A chosen button or row. */
    private static final int CHOSEN_BORDER = 0xFF6F86A8;
    private static final int CHOSEN_TEXT = 0xFFB9CBE2;

    // --- geometry ----------------------------------------------------------------------------

    private static final int SOCKET_SIZE = 18;
    private static final int SOCKET_GAP = 2;

    /** The size of a glyph drawn inside a socket. */
    private static final float SOCKET_GLYPH = 10.216216f;

    /** The socket row always has nine slots. */
    private static final int MAX_SOCKETS = 9;

    /** The header's height above the hexagon: the socket row and the two status lines. */
    private static final int HEAD = 47;

    /** The tallest the hexagon is drawn. */
    private static final int MAX_HEXAGON_HEIGHT = 300;

    /** Below this hexagon width the side panels are switched off rather than squeezed. */
    private static final float MIN_HEXAGON_WITH_PANELS = 150f;

    private static final int ROW_HEIGHT = 20;
    /** Height of the world-name line under a memory row. */
    private static final int WORLD_LINE_HEIGHT = 10;
    private static final int REDIAL_WIDTH = 40;
    private static final int MIN_MEMORY_WIDTH = 104;
    private static final int MAX_MEMORY_WIDTH = 160;
    private static final int MIN_CARD_WIDTH = 80;
    private static final int MAX_CARD_WIDTH = 160;

    // --- state -------------------------------------------------------------------------------

    /** This client's chosen address; static, so it survives closing and reopening the screen. */
    @Nullable
    private static GateAddress picked;
    /** The address the guide follows, in this DHD's glyph set: the pick itself when the sets match,
     *  otherwise the server's translation delivered through {@link #receiveTranslation}. */
    @Nullable
    private static GateAddress guide;

    private final DhdBlockEntity dhd;

    private float hexX;
    private float hexY;
    private float unit;
    /** The horizontal centre of the hexagon: socket row, status text and buttons share it. */
    private int mid;
    private int rowY;
    private int textY;

    /** A transient status shown instead of the guidance (e.g. "invalid address"), until {@link #noticeUntil}. */
    @Nullable
    private Component notice;
    private long noticeUntil;
    private long dialFlashUntil;
    /**
     * Set on the first layout only; see init.
     */
    private boolean opened;

    // The address-card panel (left): the held address card's entries. Width 0 when shut.
    private int cardX = -1;
    private int cardY;
    private int cardWidth;

    // The dial-memory panel (right): X -1 when shut.
    private int memoryX = -1;
    private int memoryY;
    private int memoryWidth;
    private boolean memoryFitted;

    /** The {@link DhdBlockEntity#connectionLog()} this screen last laid out. */
    private ConnectionLog shownLog = ConnectionLog.empty();
    /**
     * Planet names, matched by index to shownLog's entries.
     */
    private List<String> shownWorlds = List.of();

    public AtlantisConsoleScreen(DhdBlockEntity dhd) {
        super(Component.translatable("block.lantea.atlantis_console"));
        this.dhd = dhd;
    }

    private static ResourceLocation texture(String name) {
        return Objects.requireNonNull(ResourceLocation.tryBuild("lantea", "textures/gui/" + name + ".png"));
    }

    // --- lifecycle ---------------------------------------------------------------------------

    @Override
    protected void init() {
        // Recorded so tick() can notice the crystal being fitted or removed.
        memoryFitted = dhd.auxiliaryCrystals().contains(DhdCrystal.MEMORY);
        // Captured before memoryWidth() runs, which measures these log rows.
        shownLog = dhd.connectionLog();
        shownWorlds = dhd.memoryWorlds();
        AddressNotes heldNotes = heldCardNotes();
        // A width of 0 means the panel is shut. The fit checks below may still zero either width.
        memoryWidth = memoryFitted ? memoryWidth() : 0;
        cardWidth = heldNotes.isEmpty() ? 0 : cardWidth(heldNotes);

        // The height left after the header and the button row sizes the hexagon, within 60..300 px;
        // the side panels are dropped (card first) when they would squeeze it too narrow.
        int room = height - HEAD - 6 - ROW_HEIGHT - 8;
        // Example: a 240 px screen leaves 240 - 47 - 6 - 20 - 8 = 159 px of room, so the hexagon
        // is drawn 159 px tall and unit becomes 159 / GlyphPanel.HEIGHT px per panel unit. fit()
        // reads this unit, so it must be set before the checks below.
        unit = Mth.clamp(room, 60, MAX_HEXAGON_HEIGHT) / (float) GlyphPanel.HEIGHT;
        // Each check reads the current panel widths. The card is therefore dropped first, and the
        // memory panel is dropped only if the hexagon is still under 150 px wide without the card.
        if (fit(cardWidth, memoryWidth) < MIN_HEXAGON_WITH_PANELS && cardWidth > 0) cardWidth = 0;
        if (fit(cardWidth, memoryWidth) < MIN_HEXAGON_WITH_PANELS && memoryWidth > 0) memoryWidth = 0;

        // The width left beside the panels can shrink the hexagon further.
        unit = Math.min(unit, fit(cardWidth, memoryWidth) / (float) GlyphPanel.WIDTH);

        // 548 is the panel's width in panel units, the same figure fit(), the memory panel and the
        // texture scaling multiply by unit.
        float hexWidth = (float) GlyphPanel.WIDTH * unit;
        float hexHeight = (float) (GlyphPanel.HEIGHT * unit);
        // The side panels hang off the hexagon; the whole group is centred on the screen.
        float left = cardWidth > 0 ? cardWidth + 12 : 0f;
        // Each open panel adds its width plus a 12 px gap. Example: a 100 px card beside a 200 px
        // hexagon on a 400 px screen gives left 112 and hexX = 112 + (400 - 312) / 2 = 156.
        float right = memoryWidth > 0 ? memoryWidth + 12 : 0f;
        hexX = left + (width - (left + hexWidth + right)) / 2f;
        mid = Math.round(hexX + hexWidth / 2f);

        // Centre the whole stack when there is vertical room; clamp at the top when there isn't.
        int top = Math.max(4, Math.round((height - (HEAD + hexHeight + 6 + ROW_HEIGHT)) / 2f));
        rowY = top;
        // The first status line sits 5 px under the 18 px socket row, and drawText puts the second
        // 12 px below that. Both fit inside the 47 px header.
        textY = rowY + SOCKET_SIZE + 5;
        hexY = rowY + HEAD;
        // The 6 px gap here is the same 6 counted in room and in top above.
        int buttonsY = Math.round(hexY + hexHeight) + 6;

        // The button row is centred under the hexagon but kept fully on screen.
        int buttonLeft = Mth.clamp(mid, 99, width - 99);

        // The three buttons span buttonLeft - 95 to buttonLeft + 95, so clamping buttonLeft to
        // 99..width - 99 keeps 4 px free at both screen edges.
        addRenderableWidget(new ConsoleButton(buttonLeft - 95, buttonsY, 80, ROW_HEIGHT,
                Component.translatable("lantea.dhd.paste"), button -> paste(true)));
        addRenderableWidget(new ConsoleButton(buttonLeft - 13, buttonsY, 50, ROW_HEIGHT,
                Component.translatable("lantea.dhd.clear"), button -> send(DhdActionC2S.of(dhd.getBlockPos(), DhdActionC2S.Action.CLEAR))));

        // The shield button stays outlined while the shield is up.
        addRenderableWidget(new ConsoleButton(buttonLeft + 39, buttonsY, 56, ROW_HEIGHT,
                Component.translatable("lantea.dhd.shield"), button -> send(GateShieldView.press(dhd)),
                () -> GateShieldView.up(dhd)));

        // init runs again on every resize and on rebuildWidgets, so the held item and the
        // clipboard are read only on this screen's first layout. Later layouts keep the current
        // pick.
        if (!opened) {
            opened = true;
            // On first open, a held gate address seeds the guide; otherwise the clipboard is tried quietly.
            heldGateAddress().ifPresentOrElse(this::choose, () -> paste(false));
        }

        // Both panels place themselves from cardWidth, memoryWidth, hexX and hexY, so they are
        // added only after the layout above.
        addCardEntries(heldNotes);
        addMemoryEntries();
    }

    /**
     * The hexagon width that fits beside the given side panels, keeping 4 px at both screen edges.
     */
    private float fit(int card, int memory) {
        // Each open panel costs its width plus the 12 px gap init leaves beside the hexagon.
        float sides = (card > 0 ? card + 12 : 0) + (memory > 0 ? memory + 12 : 0);
        // Capped at the current unit's width, so fit can only shrink the hexagon, never grow it.
        // Subtracting 8 keeps 4 px at each screen edge.
        return Math.min((float) GlyphPanel.WIDTH * unit, width - 8f - sides);
    }

    @Override
    public void tick() {
        // Lay out again when the memory crystal, the connection log or its world names change.
        if (dhd.auxiliaryCrystals().contains(DhdCrystal.MEMORY) != memoryFitted || !dhd.connectionLog().equals(shownLog)
                || !dhd.memoryWorlds().equals(shownWorlds)) {
            // rebuildWidgets clears the widgets and runs init again, which re-reads all three
            // values. Each change therefore causes one rebuild.
            rebuildWidgets();
        }
    }

    // --- the dial memory panel ---------------------------------------------------------------

    /** The memory column's width: the wider of its two headings, or the widest row with its padding
     *  and redial button. */
    private int memoryWidth() {
        int widest = Math.max(font.width(Component.translatable("lantea.dhd.memory")),
                font.width(Component.translatable("lantea.dhd.memory.empty")));
        for (ConnectionLog.Entry entry : shownLog.entries()) {
            // A row needs its label, 10 px of inset and gap, and the 40 px redial button beside
            // it.
            widest = Math.max(widest, font.width(memoryLabel(entry)) + 5 + 3 + 2 + REDIAL_WIDTH);
        }
        // Labels wider than 160 px do not widen the column further.
        return Mth.clamp(widest, MIN_MEMORY_WIDTH, MAX_MEMORY_WIDTH);
    }

    /** The card's entry as the row shows it: its label, or failing that its address as glyphs. */
    private Component cardLabel(AddressNotes.Entry entry) {
        return entry.label().isEmpty() ? AddressComponents.glyphs(entry.address()) : Component.literal(entry.label());
    }

    /** The card panel's column: its heading or its widest entry, plus the padding the rows draw with. */
    private int cardWidth(AddressNotes notes) {
        int widest = font.width(Component.translatable("lantea.dhd.card"));
        for (AddressNotes.Entry entry : notes.entries()) {
            // The row draws its text 5 px in; the extra 10 px leaves that much on both sides.
            widest = Math.max(widest, font.width(cardLabel(entry)) + 10);
        }
        return Mth.clamp(widest, MIN_CARD_WIDTH, MAX_CARD_WIDTH);
    }

    private void addCardEntries(AddressNotes notes) {
        cardX = -1;
        if (cardWidth <= 0) {
            return;
        }
        // The card hangs 12 px left of the hexagon, top-aligned with it.
        cardX = Math.round(hexX) - 12 - cardWidth;
        cardY = Math.round(hexY);
        // At least one row is always listed; beyond that, only as many 20 px rows as the height
        // allows. Example: height 240 and cardY 100 give (240 - 100 - 16) / 20 = 6 rows.
        int rows = Math.min(notes.size(), Math.max(1, (height - cardY - 16) / ROW_HEIGHT));
        for (int i = 0; i < rows; i++) {
            AddressNotes.Entry entry = notes.entries().get(i);
            addRenderableWidget(new AddressRowButton(cardX, cardY + 14 + i * ROW_HEIGHT, cardWidth,
                    entry.address(), cardLabel(entry), button -> choose(entry.address())));
        }
    }

    /** The notes of the first address card in either hand that has any. */
    private AddressNotes heldCardNotes() {
        if (minecraft == null || minecraft.player == null) {
            return AddressNotes.empty();
        }
        // The main hand is checked before the off hand.
        for (InteractionHand hand : InteractionHand.values()) {
            ItemStack held = minecraft.player.getItemInHand(hand);
            if (held.getItem() instanceof AddressCardItem && !AddressCardItem.notes(held).isEmpty()) {
                return AddressCardItem.notes(held);
            }
        }
        return AddressNotes.empty();
    }

    /** The address of the first gate address item in either hand that carries one. */
    private Optional<GateAddress> heldGateAddress() {
        if (minecraft == null || minecraft.player == null) {
            return Optional.empty();
        }
        for (InteractionHand hand : InteractionHand.values()) {
            ItemStack held = minecraft.player.getItemInHand(hand);
            if (held.getItem() instanceof GateAddressItem && GateAddressItem.address(held).isPresent()) {
                return GateAddressItem.address(held);
            }
        }
        return Optional.empty();
    }

    /** A world name drawn under its memory row. */
    private record WorldName(int x, int y, Component name) {}

    /**
     * Filled by addMemoryEntries and drawn by render, since these names are not widgets.
     */
    private final List<WorldName> memoryNames = new ArrayList<>();

    private Component memoryLabel(ConnectionLog.Entry entry) {
        // Shown relative to this DHD's galaxy.
        GateAddress shown = entry.address().within(dhd.galaxySymbol());
        // The arrow marks the direction: up for outgoing, down for incoming.
        return Component.literal(entry.outgoing() ? "↑ " : "↓ ").append(AddressComponents.glyphs(shown));
    }

    private void addMemoryEntries() {
        memoryX = -1;
        memoryNames.clear();
        if (memoryWidth <= 0 || minecraft == null || minecraft.level == null) {
            return;
        }
        // The memory panel hangs 12 px right of the hexagon's right edge.
        int x = Math.round(hexX + (float) GlyphPanel.WIDTH * unit) + 12;
        memoryX = x;
        memoryY = Math.round(hexY);
        // The clock that when() measures each entry's age against.
        long now = minecraft.level.getGameTime();
        List<ConnectionLog.Entry> entries = shownLog.entries();
        int y = memoryY + 14;
        for (int i = 0; i < entries.size(); i++) {
            ConnectionLog.Entry entry = entries.get(i);
            // World names are matched to log entries by index. A missing or empty name gives a
            // plain 20 px row with no name line.
            String world = i < shownWorlds.size() ? shownWorlds.get(i) : "";
            // A row with a world name is one line taller; rows stop where the screen ends, but the
            // first row is always laid out.
            int rowHeight = ROW_HEIGHT + (world.isEmpty() ? 0 : WORLD_LINE_HEIGHT);
            // Example: on a 240 px screen a 30 px named row starting at y 200 would end at 230,
            // past 224, so listing stops there.
            if (i > 0 && y + rowHeight > height - 16) {
                break;
            }
            // The redial request names the entry by its position in the log as last laid out. A
            // tick rebuild after the log changes renumbers the rows.
            final int index = i;
            if (!world.isEmpty()) {
                // Drawn at y + 19, one pixel under the 18 px row button.
                memoryNames.add(new WorldName(x + 2, y + ROW_HEIGHT - 1, Component.translatable("lantea.planet." + world)));
            }
            // The row stops 2 px short of the 40 px redial button at its right end.
            AddressRowButton row = new AddressRowButton(x, y, memoryWidth - REDIAL_WIDTH - 2,
                    entry.address(), memoryLabel(entry), button -> choose(entry.address()));
            row.setTooltip(Tooltip.create(Component.empty()
                    .append(Component.translatable(entry.outgoing()
                            ? "lantea.dhd.memory.outgoing" : "lantea.dhd.memory.incoming",
                            AddressComponents.shown(entry.address())))
                    .append("\n").append(when(entry, now))));
            addRenderableWidget(row);
            addRenderableWidget(new ConsoleButton(x + memoryWidth - REDIAL_WIDTH, y, REDIAL_WIDTH, 18,
                    Component.translatable("lantea.dhd.memory.redial"), button -> {
                        // Redialling drops the current pick and its guide.
                        guide = null;
                        picked = null;
                        send(DhdActionC2S.redial(dhd.getBlockPos(), index));
                    }));
            y += rowHeight;
        }
    }

    /**
     * Example: an entry 3000 ticks old reads as 2 minutes, since the division rounds down. An
     * entry stamped after now reads as 0.
     */
    private static Component when(ConnectionLog.Entry entry, long now) {
        // An entry without a recorded time.
        if (entry.gameTime() <= 0) {
            return Component.translatable("lantea.dhd.memory.long_ago");
        }
        // whole minutes (1200 ticks)
        return Component.translatable("lantea.dhd.memory.ago", Math.max(0L, (now - entry.gameTime()) / 1200L));
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        renderBackground(graphics, mouseX, mouseY, partialTick);

        List<Integer> typed = dhd.buffer().keys();
        GateAddress target = target();
        DialGuide next = target == null ? null : DialGuide.next(target, typed);
        int hovered = keyAt(mouseX, mouseY);
        int origin = dhd.buffer().glyphSet().pointOfOrigin();

        // Blending must be on for the translucent key and glyph overlays drawn below.
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();

        PoseStack pose = graphics.pose();

        // The hexagon panel itself.
        pose.pushPose();
        pose.translate(hexX, hexY, 0f);
        // Maps the 1024 x 899 texture onto 548 x GlyphPanel.HEIGHT panel units at the current
        // unit.
        pose.scale((float) GlyphPanel.WIDTH * unit / HEXAGON_TEXTURE_WIDTH,
                (float) (GlyphPanel.HEIGHT * unit / HEXAGON_TEXTURE_HEIGHT), 1f);
        graphics.blit(HEXAGON, 0, 0, HEXAGON_TEXTURE_WIDTH, HEXAGON_TEXTURE_HEIGHT, 0, 0,
                HEXAGON_TEXTURE_WIDTH, HEXAGON_TEXTURE_HEIGHT, HEXAGON_TEXTURE_WIDTH, HEXAGON_TEXTURE_HEIGHT);
        pose.popPose();

        // Each key's state on top of the panel: typed beats guided beats hovered.
        for (GlyphPanel.Key key : GlyphPanel.keys()) {
            int symbol = key.symbol();
            // -2 is the dial key's number, the same value keyAt returns for it.
            if (symbol == GlyphPanel.DIAL) {
                // The dial key: flashes briefly after a click, lights when the guide says dial.
                if (Util.getMillis() < dialFlashUntil) {
                    drawKey(graphics, key, GLYPH_LIT, 0.60f, true);
                } else if (next == DialGuide.DIAL) {
                    drawKey(graphics, key, GUIDE_KEY, 0.60f, false);
                } else if (hovered == GlyphPanel.DIAL) {
                    drawKey(graphics, key, GLYPH_LIT, 0.18f, true);
                }
                continue;
            }
            // The engraving is drawn first, so a lit or guided glyph blends on top of it.
            if (symbol == origin) {
                // The point of origin is always engraved on its key.
                drawKeyGlyph(graphics, key, originTexture(true), RESTING, 1f, false);
            }
            // The order of these branches sets the precedence: typed first, then guided, then
            // hovered.
            if (typed.contains(symbol)) {
                drawKey(graphics, key, GLYPH_LIT, 0.42f, true);
                drawKeyGlyph(graphics, key, symbolGlyph(symbol, origin), GLYPH_LIT, 1f, true);
            } else if (next instanceof DialGuide.Press press && press.symbol() == symbol) {
                drawKey(graphics, key, GUIDE_KEY, 0.60f, false);
                drawKeyGlyph(graphics, key, symbolGlyph(symbol, origin), GLYPH_TARGET, 0.90f, true);
            } else if (hovered == symbol) {
                drawKey(graphics, key, GLYPH_LIT, 0.18f, true);
            }
        }

        drawAddress(graphics, next);
        drawText(graphics, next);

        // Panel headings, and the memory panel's empty text and world names.
        if (cardX >= 0) {
            graphics.drawString(font, Component.translatable("lantea.dhd.card"), cardX, cardY, CAPTION, false);
        }
        if (memoryX >= 0) {
            graphics.drawString(font, Component.translatable("lantea.dhd.memory"), memoryX, memoryY, CAPTION, false);
            if (shownLog.isEmpty()) {
                graphics.drawString(font, Component.translatable("lantea.dhd.memory.empty"), memoryX, memoryY + 16, QUIET, false);
            }
            for (WorldName name : memoryNames) {
                graphics.drawString(font, name.name, name.x, name.y, CAPTION, false);
            }
        }

        for (Renderable renderable : renderables) {
            renderable.render(graphics, mouseX, mouseY, partialTick);
        }
    }

    // --- drawing the texture panels ----------------------------------------------------------

    /**
     * Draws one key of the panel: the matching key texture, tinted, over that key's box.
     */
    private void drawKey(GuiGraphics graphics, GlyphPanel.Key key, float[] colour, float alpha, boolean additive) {
        PoseStack pose = graphics.pose();
        pose.pushPose();
        pose.translate(hexX + key.left() * unit, hexY + key.top() * unit, 0f);
        // A key's box is 100 panel units wide and one GlyphPanel.ROW tall. The key texture is
        // stretched to fill it.
        pose.scale((float) GlyphPanel.SIDE * unit / KEY_TEXTURE_WIDTH, (float) (GlyphPanel.ROW * unit / KEY_TEXTURE_HEIGHT), 1f);
        tint(graphics, colour, alpha, additive);
        graphics.blit(key.pointsUp() ? KEY_UP : KEY_DOWN,
                0, 0, KEY_TEXTURE_WIDTH, KEY_TEXTURE_HEIGHT, 0, 0, KEY_TEXTURE_WIDTH, KEY_TEXTURE_HEIGHT,
                KEY_TEXTURE_WIDTH, KEY_TEXTURE_HEIGHT);
        untint(graphics);
        pose.popPose();
    }

    /** One glyph drawn centred on a key. */
    private void drawKeyGlyph(GuiGraphics graphics, GlyphPanel.Key key, Glyph glyph, float[] colour,
                              float alpha, boolean additive) {
        // Glyphs on keys are 38 panel units across.
        drawGlyph(graphics, glyph, (float) (hexX + key.centreX() * unit), (float) (hexY + key.glyphY() * unit),
                (float) GlyphPanel.GLYPH * unit, colour, alpha, additive);
    }

    // --- the glyph sheet ---------------------------------------------------------------------

    /** A glyph's texture and its cell in it. */
    private record Glyph(ResourceLocation texture, int u, int v, int textureWidth, int textureHeight) {}

    /** A symbol's cell on the 8x5 sheet: column symbol % 8, row symbol / 8. */
    private static Glyph glyphTexture(int symbol) {
        // Example: symbol 13 sits in column 5, row 1, at u 640, v 128 of the 1024 x 640 sheet.
        return new Glyph(GLYPHS, symbol % GLYPH_COLUMNS * GLYPH_CELL, symbol / GLYPH_COLUMNS * GLYPH_CELL,
                GLYPH_ATLAS_WIDTH, GLYPH_ATLAS_HEIGHT);
    }

    /** This DHD's point-of-origin glyph, a texture of its own, in its resting or lit form. */
    private Glyph originTexture(boolean resting) {
        // The texture path is built from the DHD's origin id on every call.
        return new Glyph(texture("dhd/origin/" + dhd.origin().id() + (resting ? "_pegasus_resting" : "_pegasus")),
                0, 0, GLYPH_CELL, GLYPH_CELL);
    }

    /** The glyph for a symbol: the origin texture for the point of origin, otherwise the sheet's cell. */
    private Glyph symbolGlyph(int symbol, int origin) {
        return symbol == origin ? originTexture(false) : glyphTexture(symbol);
    }

    /**
     * Draws a glyph centred on ({@code centreX}, {@code centreY}), scaled so that its
     * {@link #GLYPH_BOX} square covers {@code size} px, and tinted.
     */
    private void drawGlyph(GuiGraphics graphics, Glyph glyph, float centreX, float centreY, float size,
                           float[] colour, float alpha, boolean additive) {
        PoseStack pose = graphics.pose();
        pose.pushPose();
        pose.translate(centreX, centreY, 0f);
        // The glyph fills 96 of its 128 px cell, so the whole cell is drawn at size * 4 / 3.
        // Example: a 38 px key glyph draws a cell of about 50.7 px.
        float cell = size * GLYPH_CELL / GLYPH_BOX;
        pose.scale(cell / GLYPH_CELL, cell / GLYPH_CELL, 1f);
        tint(graphics, colour, alpha, additive);
        // Drawing from minus half a cell centres the cell on the translated point.
        graphics.blit(glyph.texture(), -GLYPH_CELL / 2, -GLYPH_CELL / 2, GLYPH_CELL, GLYPH_CELL,
                glyph.u(), glyph.v(), GLYPH_CELL, GLYPH_CELL, glyph.textureWidth(), glyph.textureHeight());
        untint(graphics);
        pose.popPose();
    }

    /**
     * The socket row: typed symbols, the guided rest of the address, and the point of origin in
     * the slot after the address, with a caption and an "entered / slots" counter beside it.
     */
    private void drawAddress(GuiGraphics graphics, @Nullable DialGuide next) {
        List<Integer> typed = dhd.buffer().symbols();
        // A mismatched entry shows no guided target.
        GateAddress target = next == DialGuide.MISMATCH ? null : target();
        int origin = dhd.buffer().glyphSet().pointOfOrigin();

        // The origin sits after the longer of the typed and guided addresses, at slot 6 to 8.
        int originSlot = Math.min(MAX_SOCKETS - 1, Math.max(6,
                Math.max(typed.size(), target == null ? 0 : target.symbols().size())));
        // Example: three typed symbols and a seven-symbol guide put the origin in slot 7, giving 8
        // slots. With nothing typed or guided it sits in slot 6, giving 7.
        int slots = originSlot + 1;
        // Typed symbols at or past the origin's slot are not counted. The origin adds one once it
        // is typed.
        int entered = Math.min(typed.size(), originSlot) + (dhd.buffer().origin() ? 1 : 0);

        // label, sockets and progress as one run, centred on the sockets and kept on screen.
        Component label = Component.translatable("lantea.console.address");
        Component progress = Component.translatable("lantea.console.progress", entered, slots);
        // 9 sockets of 20 px less the trailing 2 px gap is 178 px.
        int rowWidth = MAX_SOCKETS * (SOCKET_SIZE + SOCKET_GAP) - SOCKET_GAP;
        int whole = font.width(label) + 6 + rowWidth + 6 + font.width(progress);
        // The Math.max keeps the upper bound at or above 4. On screens narrower than the run, the
        // run is pinned at the left edge.
        int left = Mth.clamp(mid - rowWidth / 2 - 6 - font.width(label), 4, Math.max(4, width - 4 - whole));
        int x0 = left + font.width(label) + 6;
        int textRow = rowY + 5;
        graphics.drawString(font, label, left, textRow, CAPTION, false);
        graphics.drawString(font, progress, x0 + rowWidth + 6, textRow, CAPTION, false);

        RenderSystem.enableBlend();
        for (int slot = 0; slot < MAX_SOCKETS; slot++) {
            int x = x0 + slot * (SOCKET_SIZE + SOCKET_GAP);
            graphics.blit(SOCKET, x, rowY, SOCKET_SIZE, SOCKET_SIZE, 0, 0, SOCKET_TEXTURE, SOCKET_TEXTURE,
                    SOCKET_TEXTURE, SOCKET_TEXTURE);
            float cx = x + SOCKET_SIZE / 2f;
            float cy = rowY + SOCKET_SIZE / 2f;

            // The origin's slot is checked first, so a typed symbol at that index is not drawn.
            if (slot == originSlot) {
                // The point of origin always shows: lit once typed, guided when next, dim otherwise.
                if (dhd.buffer().origin()) {
                    drawGlyph(graphics, originTexture(false), cx, cy, SOCKET_GLYPH, GLYPH_LIT, 1f, true);
                } else if (next instanceof DialGuide.Press press && press.symbol() == origin) {
                    drawGlyph(graphics, originTexture(false), cx, cy, SOCKET_GLYPH, GLYPH_TARGET, 0.90f, true);
                } else {
                    drawGlyph(graphics, originTexture(false), cx, cy, SOCKET_GLYPH, GLYPH_ORIGIN, 0.55f, false);
                }
            } else if (slot < typed.size()) {
                drawGlyph(graphics, symbolGlyph(typed.get(slot), origin), cx, cy, SOCKET_GLYPH, GLYPH_LIT, 1f, true);
            } else if (target != null && slot < target.symbols().size()) {
                // The next symbol to type is brighter than the rest of the guided address.
                float alpha = slot == typed.size() ? 0.9f : 0.35f;
                drawGlyph(graphics, symbolGlyph(target.symbols().get(slot), origin), cx, cy, SOCKET_GLYPH,
                        GLYPH_TARGET, alpha, true);
            }
        }
    }

    private void drawText(GuiGraphics graphics, @Nullable DialGuide next) {
        String label = dhd.gateLabel();
        // An empty gate label means no gate is in range.
        Component link = label.isEmpty()
                ? Component.translatable("lantea.dhd.link.no_gate_in_range")
                : Component.translatable("lantea.dhd.this_gate",
                AddressCodec.find(label).map(AddressComponents::of)
                        // A label that is not an address is passed as literal text.
                        .orElse(Component.literal(label)));
        centred(graphics, link, textY, label.isEmpty() ? NO_GATE : CAPTION);

        Component status;
        int colour;
        // An expired notice is not cleared; it is just no longer shown, and the guidance text
        // returns.
        if (notice != null && Util.getMillis() < noticeUntil) {
            status = notice;
            colour = WARNING;
        } else if (next == null) {
            status = Component.translatable("lantea.dhd.guide.none");
            colour = QUIET;
        } else if (next == DialGuide.MISMATCH) {
            status = Component.translatable("lantea.dhd.guide.mismatch");
            colour = WARNING;
        } else if (next == DialGuide.DIAL) {
            status = Component.translatable("lantea.console.guide.dial");
            colour = READY;
        } else {
            status = Component.translatable("lantea.dhd.guide.follow");
            colour = FOLLOW;
        }
        centred(graphics, status, textY + 12, colour);
    }

    // --- drawing -----------------------------------------------------------------------------

    private void centred(GuiGraphics graphics, Component text, int y, int colour) {
        int w = font.width(text);
        // As in drawAddress, the Math.max keeps the clamp's upper bound at or above 4 when the
        // text is wider than the screen.
        int x = Mth.clamp(mid - w / 2, 4, Math.max(4, width - 4 - w));
        graphics.drawString(font, text, x, y, colour);
    }

    /**
     * A button drawn on the console plate, outlined while {@code lit} holds.
     */
    private final class ConsoleButton extends Button {

        private final BooleanSupplier lit;

        ConsoleButton(int x, int y, int width, int height, Component message, Button.OnPress onPress) {
            // A plain button is never outlined.
            this(x, y, width, height, message, onPress, () -> false);
        }

        ConsoleButton(int x, int y, int width, int height, Component message, Button.OnPress onPress,
                      BooleanSupplier lit) {
            super(x, y, width, height, message, onPress, DEFAULT_NARRATION);
            this.lit = lit;
        }

        @Override
        public void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
            boolean on = lit.getAsBoolean();
            drawPlate(graphics, isHoveredOrFocused() ? BUTTON_HOVER : BUTTON, getX(), getY(), width, height);
            if (on) {
                graphics.renderOutline(getX(), getY(), width, height, CHOSEN_BORDER);
            }
            int colour = on ? CHOSEN_TEXT : isHoveredOrFocused() ? TEXT_HOVER : TEXT;
            // (height - 8) / 2 centres an 8 px text line. On a 20 px button the text starts 6 px
            // down.
            graphics.drawCenteredString(font, getMessage(), getX() + width / 2, getY() + (height - 8) / 2, colour);
        }
    }

    /** A card or memory row: a left-aligned label, outlined while its address is the current pick. */
    private final class AddressRowButton extends Button {

        private final GateAddress address;

        AddressRowButton(int x, int y, int width, GateAddress address, Component message,
                         Button.OnPress onPress) {
            super(x, y, width, 18, message, onPress, DEFAULT_NARRATION);
            this.address = address;
        }

        @Override
        public void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
            // With no pick, picked is null and no row is outlined.
            boolean chosen = address.equals(picked);
            drawPlate(graphics, isHoveredOrFocused() ? BUTTON_HOVER : BUTTON, getX(), getY(), width, height);
            if (chosen) {
                graphics.renderOutline(getX(), getY(), width, height, CHOSEN_BORDER);
            }
            int colour = chosen ? CHOSEN_TEXT : isHoveredOrFocused() ? TEXT_HOVER : TEXT;
            graphics.drawString(font, getMessage(), getX() + 5, getY() + (height - 8) / 2, colour, false);
        }
    }

    /**
     * A 3x3 nine-patch stretch of the plate texture: corners keep their size, sides stretch one
     * axis, the middle stretches both.
     */
    private static void drawPlate(GuiGraphics graphics, ResourceLocation texture, int x, int y, int width, int height) {
        // Edges shrink to half the smaller side so the corners never overlap. A 6 px tall plate
        // uses 3 px edges.
        final int edge = Math.min(PLATE_EDGE, Math.min(width, height) / 2);
        int[] xs = {x, x + edge, x + width - edge, x + width};
        int[] ys = {y, y + edge, y + height - edge, y + height};
        // The source corners are 16 px of the 256 x 80 plate, drawn on screen at PLATE_EDGE (4
        // px).
        int[] us = {0, PLATE_CORNER, PLATE_WIDTH - PLATE_CORNER, PLATE_WIDTH};
        int[] vs = {0, PLATE_CORNER, PLATE_HEIGHT - PLATE_CORNER, PLATE_HEIGHT};

        RenderSystem.enableBlend();
        for (int column = 0; column < 3; column++) {
            for (int row = 0; row < 3; row++) {
                graphics.blit(texture, xs[column], ys[row],
                        xs[column + 1] - xs[column], ys[row + 1] - ys[row],
                        us[column], vs[row], us[column + 1] - us[column], vs[row + 1] - vs[row],
                        PLATE_WIDTH, PLATE_HEIGHT);
            }
        }
    }

    /**
     * The colour and blend function set here are global render state. Each tint must be followed
     * by untint, or later draws inherit the tint.
     */
    private static void tint(GuiGraphics graphics, float[] colour, float alpha, boolean additive) {
        RenderSystem.enableBlend();
        if (additive) {
            // Additive blending: the tinted texture brightens what is under it.
            RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE);
        } else {
            RenderSystem.defaultBlendFunc();
        }
        graphics.setColor(colour[0], colour[1], colour[2], alpha);
    }

    private static void untint(GuiGraphics graphics) {
        // Restores the plain colour and blend state that tint changed.
        graphics.setColor(1f, 1f, 1f, 1f);
        RenderSystem.defaultBlendFunc();
    }

    // --- input -------------------------------------------------------------------------------

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Widgets first; the panel's keys only take what they leave.
        if (super.mouseClicked(mouseX, mouseY, button)) {
            return true;
        }
        // Only the left button presses keys.
        if (button != 0) {
            return false;
        }

        int key = keyAt(mouseX, mouseY);
        if (key == GlyphPanel.DIAL) {
            // The dial key stays lit for 600 ms after a click.
            dialFlashUntil = Util.getMillis() + 600;
            // Dialling a completed guided address ends the guide.
            if (guide != null && DialGuide.next(target(), dhd.buffer().keys()) == DialGuide.DIAL) {
                // The check uses the keys typed before this activation reaches the server.
                guide = null;
                picked = null;
            }
            send(DhdActionC2S.of(dhd.getBlockPos(), DhdActionC2S.Action.ACTIVATE));
            return true;
        } else if (key >= 0) {
            send(DhdActionC2S.press(dhd.getBlockPos(), key));
            return true;
        }
        return false;
    }

    /** The paste shortcut picks the clipboard's address. */
    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (Screen.isPaste(keyCode)) {
            paste(true);
            return true;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    /** Which key the cursor is over: a symbol, -2 for the dial key, or -1 for none. */
    private int keyAt(double mouseX, double mouseY) {
        // unit stays 0 until init has laid out the panel, so no key can be hit before then.
        if (unit <= 0f) {
            return GlyphPanel.NONE;
        }
        // Negative results (-1 and -2) are always below the set size and pass through unchanged.
        int key = GlyphPanel.keyAt((mouseX - hexX) / unit, (mouseY - hexY) / unit);
        // Keys past this DHD's glyph set are not pressable.
        return key < dhd.buffer().glyphSet().size() ? key : GlyphPanel.NONE;
    }

    /** The address the guide follows, rebased onto this DHD's galaxy. */
    @Nullable
    private GateAddress target() {
        return guide == null ? null : guide.within(dhd.galaxySymbol());
    }

    /**
     * Picks an address: it guides directly when it uses this DHD's glyph set, otherwise the server
     * is asked to translate it and the answer arrives through {@link #receiveTranslation}.
     */
    private void choose(GateAddress address) {
        picked = address;
        notice = null;
        // A matching glyph set needs no translation, so the pick guides straight away.
        if (address.glyphSet().equals(dhd.buffer().glyphSet())) {
            guide = address;
            return;
        }
        // The guide stays empty until receiveTranslation answers.
        guide = null;
        LanteaNetwork.sendToServer(new DhdGuideC2S(dhd.getBlockPos(), AddressCodec.format(address)));
    }

    /**
     * The server's translation for the DHD at {@code pos}; {@code null} means the address is
     * unknown, which drops the pick and shows a notice.
     */
    public static void receiveTranslation(BlockPos pos, @Nullable GateAddress translated) {
        // A reply is dropped unless this kind of screen is still open on the same DHD.
        if (!(Minecraft.getInstance().screen instanceof AtlantisConsoleScreen screen)
                || !screen.dhd.getBlockPos().equals(pos)) {
            return;
        }
        if (translated != null) {
            // picked is left as chosen; only the guide changes.
            guide = translated;
        } else {
            picked = null;
            screen.notice = Component.translatable(DialFailure.UNKNOWN_ADDRESS.translationKey());
            // The notice shows for 2.5 seconds.
            screen.noticeUntil = Util.getMillis() + 2500;
        }
    }

    /** Picks the address found in the clipboard, with a transient notice if there is none and
     *  {@code announce} is set. */
    private void paste(boolean announce) {
        if (minecraft == null) {
            return;
        }
        Optional<GateAddress> address = AddressCodec.find(minecraft.keyboardHandler.getClipboard());
        if (address.isPresent()) {
            choose(address.get());
        } else if (announce) {
            notice = Component.translatable("lantea.dhd.guide.invalid");
            noticeUntil = Util.getMillis() + 2500;
        }
    }

    private void send(DhdActionC2S action) {
        LanteaNetwork.sendToServer(action);
    }

    @Override
    public boolean isPauseScreen() {
        // The screen does not pause the game, so in single-player the world keeps running while
        // the console is open.
        return false;
    }
}

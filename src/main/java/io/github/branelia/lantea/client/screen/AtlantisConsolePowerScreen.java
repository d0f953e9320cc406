/*
 * Draws the Atlantis console's power window over a `DhdPowerMenu` and chooses between it and
 * `DhdPowerScreen` through `create`. `renderBg` draws the panel art, ghost icons in empty device
 * slots and up to three level cylinders. `renderLabels` then draws captions, the paying source's
 * and shield crystal's readings, and the linked gate's address, capacitor figure and charging
 * line. `render` adds hint or reading tooltips after the vanilla ones. All three passes read the
 * menu's slots and, each frame, the client-side block entity at the menu's position, so the panel
 * follows the device without its own stored state.
 */
package io.github.branelia.lantea.client.screen;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;

import io.github.branelia.lantea.blockentity.DhdBlockEntity;
import io.github.branelia.lantea.chat.AddressComponents;
import io.github.branelia.lantea.client.PowerCells;
import io.github.branelia.lantea.core.dial.DhdCrystal;
import io.github.branelia.lantea.core.energy.FeedKind;
import io.github.branelia.lantea.core.energy.GateFeed;
import io.github.branelia.lantea.core.id.AddressCodec;
import io.github.branelia.lantea.core.id.AddressParseException;
import io.github.branelia.lantea.core.shield.ShieldCrystal;
import io.github.branelia.lantea.energy.EnergyCell;
import io.github.branelia.lantea.energy.PowerSources;
import io.github.branelia.lantea.energy.PowerTooltip;
import io.github.branelia.lantea.item.DhdCrystalItem;
import io.github.branelia.lantea.menu.DhdPowerMenu;
import io.github.branelia.lantea.registry.LanteaBlocks;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/**
 * The Atlantis console's power window: the menu {@link DhdPowerMenu} holds, drawn on the console's
 * own panel, with its slots, the paying source's and the shield crystal's cylinders and a reading of
 * the linked gate's capacitor and charging source.
 */
public class AtlantisConsolePowerScreen extends AbstractContainerScreen<DhdPowerMenu> {

    /**
     * Panel art drawn once per frame as the window's whole background.
     */
    private static final ResourceLocation PANEL = texture("power_panel");
    /** The panel art's source size, scaled down to {@link #imageWidth}/{@link #imageHeight}. */
    private static final int PANEL_TEXTURE_WIDTH = 1072;
    /**
     * Kept separate from the drawn size, so `blit` samples the full 1072 by 908 source and shrinks
     * it.
     */
    private static final int PANEL_TEXTURE_HEIGHT = 908;
    /** The source size of each empty-slot ghost texture. */
    private static final int GHOST_TEXTURE = 64;

    /**
     * Panel-relative y offsets for each field. Captions sit at +3 and readings at +14, and
     * cylinders are drawn at +25.
     */
    private static final int CONTROL_Y0 = 18;
    private static final int ENERGY_Y0 = 56;
    /**
     * Right edge of the energy field. Both its reading and its cylinder stop 6 pixels short of it.
     */
    private static final int ENERGY_X1 = 136;
    /** The gate reading's area, which shows the paying source's tooltip when hovered. */
    private static final int READING_X0 = 142;
    private static final int READING_Y0 = CONTROL_Y0;
    private static final int READING_X1 = 260;
    /**
     * 56 + 34 = 90, so the shield field starts at y 94, 4 pixels below the gate reading.
     */
    private static final int READING_Y1 = ENERGY_Y0 + 34;
    private static final int SHIELD_Y0 = READING_Y1 + 4;
    private static final int SHIELD_X1 = 260;

    /**
     * x 56, the column where the energy and shield readings and cylinders begin.
     */
    private static final int TIER_READING_X = 10 + 46;
    /** Indented past each field's caption so the reading sits under its words. */
    private static final int TEXT_X = 148;
    private static final int TEXT_WIDTH = 106;

    /**
     * Colours as ARGB with full alpha, passed straight to `drawString`.
     */
    private static final int TEXT = 0xFFCFBFB7;
    private static final int CAPTION = 0xFFC8B7AF;
    private static final int QUIET = 0xFF968278;
    private static final int WARNING = 0xFFD9A27E;
    /** The colour the gate's glyphs and the shield cylinder are drawn in. */
    private static final int LIT = 0xFF9ED1F2;

    /**
     * The `title` argument is not used; the window is captioned with the console block's name.
     */
    public AtlantisConsolePowerScreen(DhdPowerMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, LanteaBlocks.ATLANTIS_CONSOLE.get().getName());
        this.imageWidth = DhdPowerMenu.CONSOLE_WIDTH;
        this.imageHeight = DhdPowerMenu.CONSOLE_HEIGHT;
        this.titleLabelX = 10;
        this.titleLabelY = 6;
        this.inventoryLabelX = 52;
        this.inventoryLabelY = 135;
    }

    /**
     * The screen a console menu opens with: the panel for a console, the Dynamic Nexus's own
     * window otherwise.
     */
    public static AbstractContainerScreen<DhdPowerMenu> create(DhdPowerMenu menu, Inventory inventory, Component title) {
        // A menu flagged as a console gets this panel, and any other gets the Dynamic Nexus
        // screen.
        return menu.console()
                ? new AtlantisConsolePowerScreen(menu, inventory, title)
                : new DhdPowerScreen(menu, inventory, title);
    }

    private static ResourceLocation texture(String name) {
        return ResourceLocation.fromNamespaceAndPath("lantea", "textures/gui/console/" + name + ".png");
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // `super.render` draws slots and the carried stack, and `renderTooltip` shows tooltips for
        // occupied slots. This screen's own tooltips are skipped while a stack is held, so they
        // never cover it.
        super.render(graphics, mouseX, mouseY, partialTick);
        this.renderTooltip(graphics, mouseX, mouseY);
        if (!menu.getCarried().isEmpty()) {
            return;
        }

        List<Component> lines = List.of();
        // An empty hovered slot gets its hint. The reading area's tooltip only shows when no slot
        // at all is hovered. Over an occupied slot `lines` stays empty, leaving that slot to the
        // vanilla tooltip.
        if (this.hoveredSlot != null && !this.hoveredSlot.hasItem()) {
            lines = emptySlotTooltip(menu.slots.indexOf(this.hoveredSlot));
        } else if (this.hoveredSlot == null && overReading(mouseX, mouseY)) {
            lines = readingTooltip();
        }
        if (!lines.isEmpty()) {
            graphics.renderTooltip(this.font, lines, java.util.Optional.empty(), mouseX, mouseY);
        }
    }

    @Override
    protected void renderBg(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        RenderSystem.enableBlend();
        // Stretches the full source texture to `imageWidth` by `imageHeight` at the window's
        // corner.
        graphics.blit(PANEL, leftPos, topPos, imageWidth, imageHeight,
                0, 0, PANEL_TEXTURE_WIDTH, PANEL_TEXTURE_HEIGHT,
                PANEL_TEXTURE_WIDTH, PANEL_TEXTURE_HEIGHT);

        // Only device slots get ghosts. A slot that is inactive, filled or unmatched by `ghost`
        // (null) is left bare.
        for (int index = 0; index < DhdPowerMenu.DEVICE_SLOTS; index++) {
            Slot slot = menu.getSlot(index);
            ResourceLocation ghost = ghost(index);
            if (ghost != null && slot.isActive() && !slot.hasItem()) {
                graphics.blit(ghost, leftPos + slot.x, topPos + slot.y, 16, 16,
                        0, 0, GHOST_TEXTURE, GHOST_TEXTURE, GHOST_TEXTURE, GHOST_TEXTURE);
            }
        }

        // The cylinder uses the crystal colour only when the paying stack is a power crystal, and
        // the ZPM colour for every other cell.
        ItemStack paying = payingSource();
        cell(paying).ifPresent(cell -> PowerCells.draw(graphics,
                leftPos + TIER_READING_X, leftPos + ENERGY_X1 - 6,
                topPos + ENERGY_Y0 + 13 + 12, 2,
                PowerTooltip.fraction(cell),
                DhdCrystalItem.is(paying, DhdCrystal.POWER) ? PowerCells.CRYSTAL : PowerCells.ZPM, 1F));

        // Fill is strength over `ShieldCrystal.STRENGTH`, so a crystal at half that strength fills
        // half the cylinder.
        shieldCrystal().ifPresent(stack -> PowerCells.draw(graphics,
                leftPos + TIER_READING_X, leftPos + SHIELD_X1 - 6,
                topPos + SHIELD_Y0 + 13 + 12, 2,
                DhdCrystalItem.strength(stack) / (double) ShieldCrystal.STRENGTH,
                LIT, 1F));

        // The capacitor cylinder needs both a gate label and a non-negative charge, since
        // `gateCharge` gives -1 when no device is found. 8,192,000 is treated as full here and in
        // the text reading.
        long charge = gateCharge();
        if (!gateLabel().isEmpty() && charge >= 0) {
            PowerCells.draw(graphics,
                    leftPos + TEXT_X, leftPos + READING_X1 - 6,
                    topPos + READING_Y0 + 42, 2,
                    charge / 8_192_000.0,
                    0xFFFFC266, 1F);
        }
    }

    @Override
    protected void renderLabels(GuiGraphics graphics, int mouseX, int mouseY) {
        // Vanilla calls `renderLabels` with the pose already moved to `leftPos`/`topPos`, so every
        // coordinate below is panel-relative.
        graphics.drawString(this.font, this.title, this.titleLabelX, this.titleLabelY, CAPTION);
        graphics.drawString(this.font, this.playerInventoryTitle, this.inventoryLabelX,
                this.inventoryLabelY, QUIET);

        graphics.drawString(this.font,
                Component.translatable("lantea.dhd.power.slot.master"), 10 + 3, 21, QUIET);
        // Aligned one pixel left of the first auxiliary slot's x.
        graphics.drawString(this.font,
                Component.translatable("lantea.dhd.power.slot.auxiliary"),
                DhdPowerMenu.CONSOLE_AUXILIARY_AT[0][0] - 1, 21, QUIET);
        graphics.drawString(this.font,
                Component.translatable("lantea.dhd.power.slot.energy"), 10 + 3, ENERGY_Y0 + 3, QUIET);
        graphics.drawString(this.font,
                Component.translatable("lantea.dhd.power.slot.shield"), 10 + 3, SHIELD_Y0 + 3, QUIET);

        // Width is 136 - 56 - 6 = 74 pixels, and `fitted` shrinks anything longer.
        ItemStack paying = payingSource();
        cell(paying).ifPresent(cell -> fitted(graphics, level(paying, cell),
                TIER_READING_X, ENERGY_Y0 + 14, ENERGY_X1 - TIER_READING_X - 6,
                TEXT));
        // `Locale.ROOT` keeps the decimal point a dot whatever the player's locale. A percent of
        // 42.36 reads "42.4".
        shieldCrystal().ifPresent(stack -> fitted(graphics,
                Component.translatable("lantea.crystal.shield.strength",
                        String.format(Locale.ROOT, "%.1f", ShieldCrystal.percent(DhdCrystalItem.strength(stack)))),
                TIER_READING_X, SHIELD_Y0 + 14, SHIELD_X1 - TIER_READING_X - 6,
                TEXT));

        String label = gateLabel();
        // With no gate label the warning is the whole reading, and capacitor, master and charging
        // lines are skipped.
        if (label.isEmpty()) {
            fitted(graphics, Component.translatable("lantea.dhd.power.no_gate"),
                    TEXT_X, READING_Y0 + 5, TEXT_WIDTH, WARNING);
            return;
        }
        Component glyphs = glyphs(label);
        // Shrinks the glyph line to `TEXT_WIDTH` but never enlarges it. `Math.max(1, …)` avoids a
        // division by zero on an empty line. A 212-pixel line gets scale 0.5.
        float scale = Math.min(1F, (float) TEXT_WIDTH / Math.max(1, this.font.width(glyphs)));
        graphics.pose().pushPose();
        graphics.pose().translate(TEXT_X, READING_Y0 + 5, 0);
        graphics.pose().scale(scale, scale, 1F);
        // Drawn without a shadow, unlike the other readings.
        graphics.drawString(this.font, glyphs, 0, 0, LIT, false);
        graphics.pose().popPose();
        long charge = gateCharge();
        // Capacitor caption and figure only appear when the device reported a charge.
        if (charge >= 0) {
            graphics.drawString(this.font,
                    Component.translatable("lantea.dhd.power.capacitor"), TEXT_X, READING_Y0 + 20, QUIET);
            fitted(graphics, Component.literal(PowerTooltip.compactFigure(charge) + " / "
                            + PowerTooltip.compactEnergy(8192000L)),
                    TEXT_X, READING_Y0 + 31, TEXT_WIDTH, TEXT);
        }
        // Without a master crystal this warning takes the charging line's place at y + 50.
        if (!menu.hasMasterCrystal()) {
            fitted(graphics, Component.translatable("lantea.dhd.power.no_master"),
                    TEXT_X, READING_Y0 + 50, TEXT_WIDTH, WARNING);
            return;
        }
        // A charging line shows only while the gate is charging, and `chargingSource` may still
        // give null.
        Component source = gateCharging() ? chargingSource() : null;
        if (source != null) {
            fitted(graphics, source, TEXT_X, READING_Y0 + 50, TEXT_WIDTH, QUIET);
        }
    }

    /**
     * Maps a device slot index to its ghost art. Indices outside the five slot roles give null.
     */
    private static ResourceLocation ghost(int index) {
        if (index == DhdPowerMenu.SOURCE_SLOT) {
            return texture("ghost_energy");
        }
        if (index == DhdPowerMenu.POWER_CRYSTAL_SLOT) {
            return texture("ghost_power");
        }
        if (index == DhdPowerMenu.MASTER_SLOT) {
            return texture("ghost_master");
        }
        if (index >= DhdPowerMenu.FIRST_AUXILIARY_SLOT && index < DhdPowerMenu.AUXILIARY_END) {
            return texture("ghost_auxiliary");
        }
        if (index == DhdPowerMenu.SHIELD_SLOT) {
            return texture("ghost_shield");
        }
        return null;
    }

    /**
     * Shells show the bare value. Zero-point modules use the entropy caption and every other cell
     * the charge caption.
     */
    private static Component level(ItemStack stack, EnergyCell cell) {
        String value = PowerTooltip.levelValue(stack, cell);
        if (PowerSources.isShell(stack)) {
            return Component.literal(value);
        }
        return Component.translatable(PowerSources.isZeroPointModule(stack)
                ? "lantea.power.entropy" : "lantea.power.charge", value);
    }

    /**
     * Picks the line by priority: node feed; a power crystal holding energy; hub or chair feed;
     * any other cell holding energy; cable feed; otherwise null. Example: empty crystal, charged
     * ZPM in the source slot and a cable feed. The paying stack is the ZPM, it holds energy but is
     * not a crystal, the feed is not hub or chair, so the ZPM line wins over cables.
     */
    private Component chargingSource() {
        GateFeed outside = outsideFeed();
        if (outside.kind() == FeedKind.NODES) {
            return outsideLine(outside);
        }
        ItemStack stack = payingSource();
        Optional<EnergyCell> cell = cell(stack);
        boolean holds = cell.isPresent() && cell.get().stored() > 0;
        if (holds && DhdCrystalItem.is(stack, DhdCrystal.POWER)) {
            return cellLine(stack, cell.get());
        }
        if (outside.kind() == FeedKind.HUB || outside.kind() == FeedKind.CHAIR) {
            return outsideLine(outside);
        }
        if (holds) {
            return cellLine(stack, cell.get());
        }
        return outside.kind() == FeedKind.CABLES ? outsideLine(outside) : null;
    }

    /**
     * The key comes from the feed kind's enum name, so `HUB` reads "lantea.dhd.power.outside.hub".
     */
    private static Component outsideLine(GateFeed outside) {
        return Component.translatable("lantea.dhd.power.outside."
                + outside.kind().name().toLowerCase(Locale.ROOT));
    }

    private static Component cellLine(ItemStack stack, EnergyCell cell) {
        return Component.empty().append(stack.getHoverName()).append(" ").append(level(stack, cell));
    }

    /**
     * Draws text at its natural size when it fits. Otherwise it scales uniformly to `maxWidth` and
     * centres the shorter line vertically. For 148 pixels into 74, scale is 0.5 and, with a line
     * height of 9, the text moves down 2.25.
     */
    private void fitted(GuiGraphics graphics, Component text,
                        int x, int y, int maxWidth, int colour) {
        int width = this.font.width(text);
        if (width <= maxWidth) {
            graphics.drawString(this.font, text, x, y, colour);
            return;
        }
        float scale = (float) maxWidth / width;
        PoseStack pose = graphics.pose();
        pose.pushPose();
        pose.translate(x, y + font.lineHeight * (1F - scale) / 2F, 0);
        pose.scale(scale, scale, 1F);
        graphics.drawString(this.font, text, 0, 0, colour);
        pose.popPose();
    }

    /**
     * A power crystal with charge pays. An uncharged or missing crystal yields to a non-empty
     * source slot. Failing both, an uncharged crystal is still returned, and with nothing at all
     * the result is `EMPTY`.
     */
    private ItemStack payingSource() {
        ItemStack crystal = menu.getSlot(DhdPowerMenu.POWER_CRYSTAL_SLOT).getItem();
        boolean fitted = DhdCrystalItem.is(crystal, DhdCrystal.POWER);
        if ((!fitted || DhdCrystalItem.charge(crystal) <= 0) && !menu.source().isEmpty()) {
            return menu.source();
        }
        return fitted ? crystal : ItemStack.EMPTY;
    }

    private Optional<ItemStack> shieldCrystal() {
        ItemStack stack = menu.getSlot(DhdPowerMenu.SHIELD_SLOT).getItem();
        return DhdCrystalItem.is(stack, DhdCrystal.SHIELD) ? Optional.of(stack) : Optional.empty();
    }

    /**
     * Power crystals expose their cell through `DhdCrystalItem`, and any other stack is left to
     * `PowerSources`, which may return empty.
     */
    private static Optional<EnergyCell> cell(ItemStack stack) {
        if (DhdCrystalItem.is(stack, DhdCrystal.POWER)) {
            return Optional.of(DhdCrystalItem.powerCell(stack));
        }
        return PowerSources.cell(stack);
    }

    /**
     * Looks up the block entity at the menu's position in the client level. A missing client,
     * missing level or other block entity gives empty.
     */
    private Optional<DhdBlockEntity> device() {
        if (this.minecraft == null || this.minecraft.level == null) {
            return Optional.empty();
        }
        return this.minecraft.level.getBlockEntity(menu.pos()) instanceof DhdBlockEntity dhd
                ? Optional.of(dhd) : Optional.empty();
    }

    /**
     * Each gate accessor falls back when no device is found: `NONE`, -1, false and ""
     * respectively.
     */
    private GateFeed outsideFeed() {
        return device().map(DhdBlockEntity::outsideFeed).orElse(GateFeed.NONE);
    }

    private long gateCharge() {
        return device().map(DhdBlockEntity::gateCharge).orElse(-1L);
    }

    private boolean gateCharging() {
        return device().map(DhdBlockEntity::gateCharging).orElse(false);
    }

    private String gateLabel() {
        return device().map(DhdBlockEntity::gateLabel).orElse("");
    }

    /**
     * A label that parses as an address is shown as glyphs. One that fails to parse is shown as
     * its raw text.
     */
    private static Component glyphs(String label) {
        try {
            return AddressComponents.glyphs(AddressCodec.parse(label));
        } catch (AddressParseException e) {
            return Component.literal(label);
        }
    }

    /**
     * Half-open test in panel coordinates, covering x 142 to 259 and y 18 to 89.
     */
    private boolean overReading(int mouseX, int mouseY) {
        int x = mouseX - leftPos;
        int y = mouseY - topPos;
        return x >= READING_X0 && x < READING_X1 && y >= READING_Y0 && y < READING_Y1;
    }

    /**
     * Indices with no device role, such as player inventory slots, get an empty list and so no
     * tooltip.
     */
    private static List<Component> emptySlotTooltip(int index) {
        if (index == DhdPowerMenu.SOURCE_SLOT) {
            return List.of(
                    Component.translatable("lantea.dhd.power.slot.energy"),
                    Component.translatable("lantea.dhd.power.empty_hint").withStyle(ChatFormatting.GRAY));
        }
        if (index == DhdPowerMenu.POWER_CRYSTAL_SLOT) {
            return List.of(
                    Component.translatable("lantea.dhd.power.slot.power"),
                    Component.translatable("lantea.console.power.slot.power.hint").withStyle(ChatFormatting.GRAY));
        }
        if (index == DhdPowerMenu.MASTER_SLOT) {
            return List.of(
                    Component.translatable("lantea.dhd.power.slot.master"),
                    Component.translatable("lantea.console.power.slot.master.hint").withStyle(ChatFormatting.GRAY));
        }
        if (index >= DhdPowerMenu.FIRST_AUXILIARY_SLOT && index < DhdPowerMenu.AUXILIARY_END) {
            return List.of(
                    Component.translatable("lantea.dhd.power.slot.auxiliary"),
                    Component.translatable("lantea.dhd.power.slot.auxiliary.hint").withStyle(ChatFormatting.GRAY));
        }
        if (index == DhdPowerMenu.SHIELD_SLOT) {
            return List.of(
                    Component.translatable("lantea.dhd.power.slot.shield"),
                    Component.translatable("lantea.dhd.power.slot.shield.hint").withStyle(ChatFormatting.GRAY));
        }
        return List.of();
    }

    /**
     * The list stays empty when the paying stack has no cell, which suppresses the reading
     * tooltip.
     */
    private List<Component> readingTooltip() {
        ItemStack stack = payingSource();
        List<Component> lines = new ArrayList<>();
        cell(stack).ifPresent(cell -> {
            lines.add(stack.getHoverName());
            PowerTooltip.append(stack, cell, lines);
            PowerTooltip.costs(cell.stored(), lines);
        });
        return lines;
    }
}

/*
 * Draws the DHD power screen: a stretched panel, additive glows behind filled device slots, a
 * capacitor bar for the paired gate, and a text column that names the gate, its charge and where
 * its energy is coming from. The DHD block entity at the menu's position is looked up again on
 * every frame. When the client level or that block entity is absent, the helpers fall back to an
 * empty label, a charge of -1, no feed, or not charging. plateSource picks the item the plate
 * stands for, and cell turns it into an EnergyCell; the background glow, the charging hint and the
 * plate tooltip all reuse this pair. render adds its own tooltips after the vanilla ones, and only
 * while nothing is carried on the cursor.
 */
package io.github.branelia.lantea.client.screen;

import com.mojang.blaze3d.platform.GlStateManager;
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
import io.github.branelia.lantea.energy.EnergyCell;
import io.github.branelia.lantea.energy.PowerSources;
import io.github.branelia.lantea.energy.PowerTooltip;
import io.github.branelia.lantea.item.DhdCrystalItem;
import io.github.branelia.lantea.menu.DhdPowerMenu;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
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
 * Tela de energia da DHD: slots de cristais, a placa com a fonte de energia e o capacitor do gate pareado.
 */
public class DhdPowerScreen extends AbstractContainerScreen<DhdPowerMenu> {

    private static final ResourceLocation PANEL = texture("power_panel");
    private static final ResourceLocation GLOW = texture("power_glow");

    /**
     * The panel image is 1160 by 852 texture pixels and is scaled down to imageWidth by
     * imageHeight in renderBg.
     */
    private static final int PANEL_TEXTURE_WIDTH = 1160;
    private static final int PANEL_TEXTURE_HEIGHT = 852;
    /**
     * The square glow texture is 128 pixels wide and is scaled to the size passed to glow.
     */
    private static final int GLOW_TEXTURE = 128;

    /** Area da placa, relativa ao canto da tela; o hover aqui mostra o tooltip da fonte. */
    private static final int PLATE_X0 = 195;
    private static final int PLATE_Y0 = 21;
    /**
     * overPlate treats X1 and Y1 as exclusive, so the hit area is 86 by 92 pixels.
     */
    private static final int PLATE_X1 = 281;
    private static final int PLATE_Y1 = 113;

    /** Sulco onde as celulas do capacitor sao desenhadas. */
    private static final int GROOVE_X0 = 202;
    private static final int GROOVE_Y0 = 102;

    /**
     * Capacitor cells are drawn across the 72 pixels from GROOVE_X0 to GROOVE_X1.
     */
    private static final int GROOVE_X1 = 274;
    private static final int GROOVE_Y1 = 106;

    /** Coluna de texto sobre a placa. */
    private static final int TEXT_X = 200;
    private static final int TEXT_WIDTH = 77;

    /**
     * Colours are ARGB. CARVED is opaque, while CARVED_EDGE has partial alpha so the highlight
     * under carved text stays faint.
     */
    private static final int CARVED = 0xFF2A241C;

    private static final int CARVED_EDGE = 0x55F4EEDD;
    private static final int READING = 0xFFF0E6CC;
    private static final int BRONZE = 0xFFD2B783;
    private static final int DIM = 0xFFA59C8C;

    private static final int BAD = 0xFFE05A4F;

    public DhdPowerScreen(DhdPowerMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        // The size comes from the menu constants so the slot positions and the panel art line up;
        // the label positions below are relative to leftPos and topPos.
        this.imageWidth = DhdPowerMenu.WIDTH;
        this.imageHeight = DhdPowerMenu.HEIGHT;
        this.titleLabelX = 14;
        this.titleLabelY = 8;
        this.inventoryLabelX = 64;
        this.inventoryLabelY = 119;
    }

    private static ResourceLocation texture(String name) {
        // tryBuild returns null for an invalid path, so a bad texture name fails when the class
        // loads rather than during rendering.
        return Objects.requireNonNull(ResourceLocation.tryBuild("lantea", "textures/gui/dhd/" + name + ".png"));
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);
        // This shows the vanilla tooltip for a hovered slot that holds an item; the custom
        // tooltips below cover only empty slots and the plate.
        renderTooltip(graphics, mouseX, mouseY);
        // Com item no cursor nao ha tooltip de slot vazio nem da placa.
        if (!menu.getCarried().isEmpty()) return;
        List<Component> lines = List.of();
        // The slot's index in menu.slots selects the hint, so player inventory slots fall through
        // to an empty list.
        if (hoveredSlot != null && !hoveredSlot.hasItem()) {
            lines = emptySlotTooltip(menu.slots.indexOf(hoveredSlot));
        } else if (hoveredSlot == null && overPlate(mouseX, mouseY)) {
            lines = plateTooltip();
        }
        if (!lines.isEmpty()) graphics.renderTooltip(this.font, lines, Optional.empty(), mouseX, mouseY);
    }

    @Override
    protected void renderBg(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        RenderSystem.enableBlend();
        // Because the source size equals the full texture size, the whole image is stretched into
        // the screen rectangle.
        graphics.blit(PANEL, leftPos, topPos, imageWidth, imageHeight,
                0.0F, 0.0F, PANEL_TEXTURE_WIDTH, PANEL_TEXTURE_HEIGHT, PANEL_TEXTURE_WIDTH, PANEL_TEXTURE_HEIGHT);
        // No console, copia o recorte do primeiro slot auxiliar do painel para a posicao extra.
        if (menu.console()) {
            int[] aux = DhdPowerMenu.AUXILIARY_SLOTS_AT[0];
            // This samples the panel at 4 texture pixels per screen pixel. For example, an
            // auxiliary slot at (x, y) is copied from (4(x-3), 4(y-3)), and its 22-pixel square
            // covers 88 texture pixels.
            graphics.blit(PANEL, leftPos + DhdPowerMenu.SHIELD_SLOT_X - 3, topPos + DhdPowerMenu.SHIELD_SLOT_Y - 3, 22, 22,
                    (aux[0] - 3) * 4.0F, (aux[1] - 3) * 4.0F, 88, 88,
                    PANEL_TEXTURE_WIDTH, PANEL_TEXTURE_HEIGHT);
        }
        ItemStack plate = plateSource();
        Optional<EnergyCell> cell = cell(plate);
        // Power counts only when there is a cell with positive stored energy; an empty battery
        // gets no source glow.
        boolean holdingPower = cell.isPresent() && cell.get().stored() > 0L;
        boolean master = DhdCrystalItem.is(plate, DhdCrystal.POWER);
        // Brilho aditivo por tras dos slots ocupados.
        RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE);
        graphics.setColor(1.0F, 1.0F, 1.0F, 0.35F);
        for (int index = DhdPowerMenu.POWER_CRYSTAL_SLOT; index < DhdPowerMenu.DEVICE_SLOTS; index++) {
            Slot slot = menu.getSlot(index);
            if (slot.hasItem()) glow(graphics, slot, 42);
        }
        // The source slot gets a stronger, larger glow only when the plate shows a charged item
        // that is not the power crystal.
        if (holdingPower && !master) {
            graphics.setColor(1.0F, 1.0F, 1.0F, 0.55F);
            glow(graphics, menu.getSlot(DhdPowerMenu.SOURCE_SLOT), 50);
        }
        // The colour and blend function must be reset here, or the slots and labels drawn
        // afterwards would be tinted and added.
        graphics.setColor(1.0F, 1.0F, 1.0F, 1.0F);
        RenderSystem.defaultBlendFunc();

        // Carga negativa: sem gate conhecido, sem celulas.
        long stored = gateCharge();
        // A negative charge means the DHD is not loaded on the client, so no cells are drawn at
        // all.
        if (stored < 0L) return;
        // The fill fraction uses the same 8,192,000 capacity shown in the labels. For example,
        // 4,096,000 stored gives 0.5, or half the groove.
        PowerCells.draw(graphics, leftPos + GROOVE_X0, leftPos + GROOVE_X1, topPos + GROOVE_Y0 + 1, 2,
                stored / 8.192E06, -15770, 1.0F);
    }

    private void glow(GuiGraphics graphics, Slot slot, int size) {
        // Centralizado no slot de 16 px.
        graphics.blit(GLOW, leftPos + slot.x + 8 - size / 2, topPos + slot.y + 8 - size / 2, size, size,
                0.0F, 0.0F, GLOW_TEXTURE, GLOW_TEXTURE, GLOW_TEXTURE, GLOW_TEXTURE);
    }

    @Override
    protected void renderLabels(GuiGraphics graphics, int mouseX, int mouseY) {
        carved(graphics, this.title, this.titleLabelX, this.titleLabelY);
        carved(graphics, this.playerInventoryTitle, this.inventoryLabelX, this.inventoryLabelY);

        // The text column starts at y 25 and advances 11 pixels per line.
        int y = 25;
        String label = gateLabel();
        if (label.isEmpty()) {
            fitted(graphics, Component.translatable("lantea.dhd.power.no_gate"), TEXT_X, y, TEXT_WIDTH, BAD);
        } else {
            fitted(graphics, gateComponent(label), TEXT_X, y, TEXT_WIDTH, BRONZE);
        }
        y += 11;
        long stored = gateCharge();
        // The capacitor reading takes two rows, but only when both a gate label and a known charge
        // exist; otherwise the master line moves up into that space.
        if (!label.isEmpty() && stored >= 0L) {
            fitted(graphics, Component.translatable("lantea.dhd.power.capacitor"), TEXT_X, y, TEXT_WIDTH, BRONZE);
            fitted(graphics, Component.literal(PowerTooltip.compactFigure(stored) + " / "
                    + PowerTooltip.compactEnergy(8192000L)), TEXT_X, y + 11, TEXT_WIDTH, READING);
            y += 22;
        }
        // Without a master crystal a red warning is shown. With one, a hint appears only while the
        // gate is charging and a source is found.
        if (!menu.hasMasterCrystal()) {
            fitted(graphics, Component.translatable("lantea.dhd.power.no_master"), TEXT_X, y, TEXT_WIDTH, BAD);
        } else {
            // Enquanto o gate carrega, mostra de onde vem a energia.
            Component hint = gateCharging() ? chargingSource() : null;
            if (hint != null) fitted(graphics, hint, TEXT_X, y, TEXT_WIDTH, DIM);
        }
    }

    /**
     * Fonte que alimenta o gate: nos externos primeiro, depois um cristal de energia carregado, depois
     * hub/cadeira, depois qualquer celula na placa e por fim cabos; {@code null} sem fonte.
     */
    private Component chargingSource() {
        GateFeed outside = outsideFeed();
        if (outside.kind() == FeedKind.NODES) return outsideLine(outside);
        ItemStack plate = plateSource();
        Optional<EnergyCell> cell = cell(plate);
        boolean holdingPower = cell.isPresent() && cell.get().stored() > 0L;
        // A charged power crystal outranks a hub or chair feed, while any other charged plate item
        // loses to them. For example, a charged battery together with a HUB feed yields the hub
        // line.
        if (holdingPower && DhdCrystalItem.is(plate, DhdCrystal.POWER)) return cellLine(plate, cell.get());
        if (outside.kind() == FeedKind.HUB || outside.kind() == FeedKind.CHAIR) return outsideLine(outside);
        if (holdingPower) return cellLine(plate, cell.get());
        return outside.kind() == FeedKind.CABLES ? outsideLine(outside) : null;
    }

    private static Component outsideLine(GateFeed outside) {
        // Locale.ROOT keeps the key independent of the user's locale, so CHAIR becomes
        // lantea.dhd.power.outside.chair.
        return Component.translatable("lantea.dhd.power.outside." + outside.kind().name().toLowerCase(Locale.ROOT));
    }

    /** Nome do item seguido do nivel de energia. */
    private static Component cellLine(ItemStack stack, EnergyCell cell) {
        return Component.empty()
                .append(stack.getHoverName())
                .append(" ")
                .append(PowerTooltip.level(stack, cell));
    }

    /** Texto entalhado: borda clara um pixel abaixo, texto escuro por cima. */
    private void carved(GuiGraphics graphics, Component text, int x, int y) {
        // Order matters here: the edge is drawn first, so the dark text covers it and only its
        // lower pixel row shows.
        graphics.drawString(font, text, x, y + 1, CARVED_EDGE, false);
        graphics.drawString(font, text, x, y, CARVED, false);
    }

    /** Desenha o texto, reduzindo a escala quando ele nao cabe em {@code maxWidth}. */
    private void fitted(GuiGraphics graphics, Component text, int x, int y, int maxWidth, int colour) {
        int width = font.width(text);
        if (width <= maxWidth) {
            graphics.drawString(font, text, x, y, colour, false);
            return;
        }
        // For example, a 110-pixel text in the 77-pixel column gets a scale of 0.7 and is shifted
        // down by 9 * 0.3 / 2 = 1.35 to stay centred on the 9-pixel line. pushPose and popPose
        // keep the transform from leaking.
        float scale = maxWidth / (float) width;
        PoseStack pose = graphics.pose();
        pose.pushPose();
        pose.translate(x, y + 9.0F * (1.0F - scale) / 2.0F, 0.0F);
        pose.scale(scale, scale, 1.0F);
        graphics.drawString(font, text, 0, 0, colour, false);
        pose.popPose();
    }

    /**
     * Item mostrado na placa: o cristal de energia se estiver carregado ou se nao houver outra fonte,
     * senao a fonte do menu.
     */
    private ItemStack plateSource() {
        ItemStack input = menu.getSlot(DhdPowerMenu.POWER_CRYSTAL_SLOT).getItem();
        boolean master = DhdCrystalItem.is(input, DhdCrystal.POWER);
        // Because && binds before ||, this reads as (charged crystal) or (empty source). So a
        // charged crystal wins; an empty source gives the crystal if one is present, otherwise
        // EMPTY; and an uncharged crystal next to a source yields the source.
        if (master && DhdCrystalItem.charge(input) > 0L || menu.source().isEmpty()) {
            return master ? input : ItemStack.EMPTY;
        }
        return menu.source();
    }

    private static Optional<EnergyCell> cell(ItemStack stack) {
        // The power crystal supplies its own cell. Any other item depends on PowerSources, which
        // may return empty, for example for ItemStack.EMPTY.
        return DhdCrystalItem.is(stack, DhdCrystal.POWER)
                ? Optional.of(DhdCrystalItem.powerCell(stack))
                : PowerSources.cell(stack);
    }

    private GateFeed outsideFeed() {
        // Like the three lookups below, this guards against a missing client or level before
        // querying the block entity.
        if (minecraft == null || minecraft.level == null) return GateFeed.NONE;
        return minecraft.level.getBlockEntity(menu.pos()) instanceof DhdBlockEntity dhd
                ? dhd.outsideFeed() : GateFeed.NONE;
    }

    /** Carga do gate, ou {@code -1} quando a DHD nao esta carregada no cliente. */
    private long gateCharge() {
        if (minecraft == null || minecraft.level == null) return -1L;
        return minecraft.level.getBlockEntity(menu.pos()) instanceof DhdBlockEntity dhd ? dhd.gateCharge() : -1L;
    }

    private boolean gateCharging() {
        if (minecraft == null || minecraft.level == null) return false;
        // The gate counts as not charging when the DHD is not loaded.
        return minecraft.level.getBlockEntity(menu.pos()) instanceof DhdBlockEntity dhd && dhd.gateCharging();
    }

    /** Endereco do gate pareado; {@code ""} significa sem gate. */
    private String gateLabel() {
        if (minecraft == null || minecraft.level == null) return "";
        return minecraft.level.getBlockEntity(menu.pos()) instanceof DhdBlockEntity dhd ? dhd.gateLabel() : "";
    }

    /** Endereco em glifos quando valido, senao o texto cru. */
    private static Component gateComponent(String id) {
        try {
            // If the label does not parse as an address, the raw string is shown instead of
            // glyphs.
            return AddressComponents.shown(AddressCodec.parse(id));
        } catch (AddressParseException noGlyphs) {
            return Component.literal(id);
        }
    }

    private boolean overPlate(int mouseX, int mouseY) {
        int x = mouseX - this.leftPos;
        // Mouse coordinates are converted to screen-relative ones before being compared with the
        // plate bounds.
        int y = mouseY - this.topPos;
        return x >= PLATE_X0 && x < PLATE_X1 && y >= PLATE_Y0 && y < PLATE_Y1;
    }

    /**
     * Dica para slot vazio, pela ordem do menu: 0 energia, 1 cristal de energia, 2 mestre,
     * 3 a 6 auxiliares, 7 escudo.
     */
    private static List<Component> emptySlotTooltip(int index) {
        // If the slot is not found, indexOf returns -1, which matches none of these constants and
        // ends in an empty list.
        if (index == DhdPowerMenu.SOURCE_SLOT) {
            return List.of(
                    Component.translatable("lantea.dhd.power.slot.energy"),
                    Component.translatable("lantea.dhd.power.empty_hint").withStyle(ChatFormatting.GRAY));
        }
        if (index == DhdPowerMenu.POWER_CRYSTAL_SLOT) {
            return List.of(
                    Component.translatable("lantea.dhd.power.slot.power"),
                    Component.translatable("lantea.dhd.power.slot.power.hint").withStyle(ChatFormatting.GRAY));
        }
        if (index == DhdPowerMenu.MASTER_SLOT) {
            return List.of(
                    Component.translatable("lantea.dhd.power.slot.master"),
                    Component.translatable("lantea.dhd.power.slot.master.hint").withStyle(ChatFormatting.GRAY));
        }
        // The auxiliary range is half-open, so AUXILIARY_END itself is excluded.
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

    /** Tooltip da placa: nome da fonte, sua energia e os custos; vazio sem celula. */
    private List<Component> plateTooltip() {
        ItemStack stack = plateSource();
        List<Component> lines = new ArrayList<>();
        // When the plate item has no cell, the list stays empty and render shows no tooltip.
        cell(stack).ifPresent(cell -> {
            lines.add(stack.getHoverName());
            PowerTooltip.append(stack, cell, lines);
            PowerTooltip.costs(cell.stored(), lines);
        });
        return lines;
    }
}

package io.github.branelia.lantea.client;

import com.mojang.blaze3d.systems.RenderSystem;

import io.github.branelia.lantea.blockentity.DhdBlockEntity;
import io.github.branelia.lantea.core.dial.DhdCrystal;
import io.github.branelia.lantea.core.energy.Entropy;
import io.github.branelia.lantea.core.energy.FeedKind;
import io.github.branelia.lantea.core.energy.GateFeed;
import io.github.branelia.lantea.core.energy.PowerLack;
import io.github.branelia.lantea.core.hub.HubPlan;
import io.github.branelia.lantea.energy.EnergyCell;
import io.github.branelia.lantea.energy.PowerSources;
import io.github.branelia.lantea.energy.PowerTooltip;
import io.github.branelia.lantea.item.DhdCrystalItem;
import io.github.branelia.lantea.registry.LanteaItems;

import java.util.Locale;
import java.util.Objects;
import java.util.Optional;

import javax.annotation.Nullable;

import net.minecraft.Util;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;

/**
 * The gate's power gauge: a bar at the top of the screen that fades in while the player faces a DHD, naming
 * the power source and its charge, with a smaller tab underneath for a second source held in the DHD.
 */
public final class DhdPowerOverlay {
    private DhdPowerOverlay() {}

    private static final ResourceLocation BAR = texture("power_hud");
    private static final ResourceLocation TAB = texture("power_tab");
    private static final int WIDTH = 182;
    private static final int HEIGHT = 30;
    private static final int BAR_TEXTURE_WIDTH = 728;
    private static final int BAR_TEXTURE_HEIGHT = 120;
    /** Centre of the socket the source's icon sits in. */
    private static final int SOCKET = 15;
    /** Horizontal bounds and top of the text line. */
    private static final int TEXT_X0 = 33;
    private static final int TEXT_X1 = 175;
    private static final int TEXT_Y = 6;
    /** The groove the charge bar fills. */
    private static final int GROOVE_X0 = 31;
    private static final int GROOVE_Y0 = 19;
    private static final int GROOVE_X1 = 176;
    private static final int GROOVE_Y1 = 24;
    /** Where the plate rests, below the top of the screen. */
    private static final int TOP = 4;
    private static final int TAB_WIDTH = 84;
    private static final int TAB_HEIGHT = 15;
    private static final int TAB_TEXTURE_WIDTH = 336;
    private static final int TAB_TEXTURE_HEIGHT = 60;
    /** The crystal's well on the tail, in tail coordinates. */
    private static final int TAB_WELL_X = 8;
    private static final int TAB_WELL_Y = 7;
    private static final int TAB_GROOVE_X0 = 17;
    private static final int TAB_GROOVE_Y0 = 6;
    private static final int TAB_GROOVE_X1 = 54;
    private static final int TAB_GROOVE_Y1 = 9;
    private static final int TAB_TEXT_X0 = 57;
    private static final int TAB_TEXT_X1 = 80;
    /** How far the tail overlaps the strip it hangs under. */
    private static final int TAB_TUCK = 3;
    private static final int NAME = 0xCDB88F;
    private static final int READING = 0xF0E6CC;
    private static final int BAD = 0xD4705F;
    /** Colour of the figure on the tab while its cell holds charge. */
    private static final int CRYSTAL = 0xE6C66A;

    private static float visibility;
    private static float tabVisibility;
    private static long lastFrame;
    /** What the gauge last knew, kept so the fade-out can still draw it. */
    private static ItemStack shown = ItemStack.EMPTY;
    private static ItemStack tab = ItemStack.EMPTY;
    private static GateFeed outside = GateFeed.NONE;
    private static PowerLack lack = PowerLack.NONE;

    private static ResourceLocation texture(String name) {
        return Objects.requireNonNull(ResourceLocation.tryBuild("lantea", "textures/gui/dhd/" + name + ".png"));
    }

    public static void render(GuiGraphics graphics, DeltaTracker delta) {
        render(graphics, delta.getGameTimeDeltaPartialTick(false), graphics.guiWidth(), graphics.guiHeight());
    }

    private static void render(GuiGraphics graphics, float partialTick, int screenWidth, int screenHeight) {
        Minecraft minecraft = Minecraft.getInstance();
        long now = Util.getMillis();
        // The first frame has no previous time and moves nothing. Steps are capped at 0.25 s so a
        // stall does not jump the fades. At 60 fps a step is about 0.017 s.
        float delta = lastFrame == 0L ? 0.0F : Math.min(0.25F, (now - lastFrame) / 1000.0F);
        lastFrame = now;

        DhdBlockEntity dhd = lookedAt(minecraft);
        if (dhd != null) {
            ItemStack module = dhd.powerSource();
            ItemStack crystal = dhd.powerCrystal().orElse(ItemStack.EMPTY);
            /* A charged crystal is shown on the bar with the module on the tab; otherwise the module is
               shown (or the crystal, if there is no module), with the crystal on the tab. */
            boolean crystalPays = !crystal.isEmpty() && DhdCrystalItem.charge(crystal) > 0L;
            // The stacks are copied so the fade-out can keep drawing them after the player looks
            // away.
            shown = (!crystalPays && !module.isEmpty() ? module : crystal).copy();
            tab = (crystalPays ? module : (module.isEmpty() ? ItemStack.EMPTY : crystal)).copy();
            outside = dhd.outsideFeed();
            lack = dhd.powerLack();
        }
        /* Charged power nodes feed first, so they take the bar and no tab is shown. */
        boolean nodesFirst = outside.kind() == FeedKind.NODES && outside.stored() > 0L;
        if (nodesFirst) {
            tab = ItemStack.EMPTY;
        }
        // Outside power takes the bar only when the DHD shows nothing itself or charged nodes come
        // first, and even then only if the feed reports power.
        boolean fedFromOutside = (shown.isEmpty() || nodesFirst) && outside.powered();
        // Fades in at 6 per second, taking about 0.17 s, and out at 4 per second, taking 0.25 s.
        // The state above is updated before the early return below, so fades keep running even
        // while nothing is drawn.
        visibility = Mth.clamp(visibility + (dhd != null ? delta * 6.0F : -delta * 4.0F), 0.0F, 1.0F);
        /* The tab only appears once the plate is mostly visible. */
        boolean wantsTab = dhd != null && !tab.isEmpty() && visibility > 0.5F;
        tabVisibility = Mth.clamp(tabVisibility + (wantsTab ? delta * 4.0F : -delta * 6.0F), 0.0F, 1.0F);
        if (visibility <= 0.02F || minecraft.options.hideGui) {
            return;
        }

        /* Smoothstep easing for the slide and fade. */
        float ease = visibility * visibility * (3 - 2 * visibility);
        int x = (screenWidth - WIDTH) / 2;
        // At ease 0 the plate sits 8 px higher, at y = -4, and it slides down to TOP.
        int y = TOP - Math.round((1 - ease) * 8.0F);
        RenderSystem.enableBlend();
        // The tab is drawn first so the bar covers its tucked-in edge.
        if (tabVisibility > 0.02F && !tab.isEmpty()) {
            drawTab(graphics, minecraft.font, x, y, ease);
        }
        graphics.setColor(1.0F, 1.0F, 1.0F, ease);
        // The 728x120 texture is drawn at a quarter size, 182x30.
        graphics.blit(BAR, x, y, WIDTH, HEIGHT, 0.0F, 0.0F, BAR_TEXTURE_WIDTH, BAR_TEXTURE_HEIGHT,
                BAR_TEXTURE_WIDTH, BAR_TEXTURE_HEIGHT);
        Optional<EnergyCell> cell = fedFromOutside ? Optional.empty() : cell(shown);
        // && binds tighter than ||, so outside feeding counts as powered without any cell.
        boolean powered = cell.isPresent() && cell.get().stored() > 0L || fedFromOutside;
        if (powered) {
            double fraction = cell.map(PowerTooltip::fraction)
                    .orElse(outside.capacity() > 0L ? (double) outside.stored() / outside.capacity() : 1.0);
            int colour = fedFromOutside ? (outside.kind() == FeedKind.NODES ? PowerCells.NODES : PowerCells.ZPM)
                    : (isCrystal(shown) ? PowerCells.CRYSTAL : PowerCells.ZPM);
            PowerCells.draw(graphics, x + GROOVE_X0, x + GROOVE_X1, y + GROOVE_Y0 + 1, 2, fraction, colour, ease);
        }
        // The tint is reset so the item and text below are not drawn with the plate's fade.
        graphics.setColor(1.0F, 1.0F, 1.0F, 1.0F);
        /* Outside power shows the block that supplies it. */
        ItemStack icon = fedFromOutside ? icon(outside.kind()) : shown;
        // The icon does not fade with the plate. It appears only once ease passes 0.6.
        if (ease > 0.6F && !icon.isEmpty()) {
            graphics.renderItem(icon, x + SOCKET - 8, y + SOCKET - 8);
        }
        // Font treats a near-zero alpha as fully opaque, so alpha never drops below 5.
        int alpha = Math.max(5, Math.round(ease * 255.0F)) << 24;
        Font font = minecraft.font;
        if (fedFromOutside) {
            MutableComponent line = Component.translatable("lantea.dhd.power.outside." + outside.kind().name().toLowerCase(Locale.ROOT))
                    .withStyle(s -> s.withColor(NAME));
            if (outside.kind().modules()) {
                line.append(Component.literal("  " + PowerTooltip.compactEnergy(outside.stored()) + "  ")
                                .withStyle(s -> s.withColor(READING)))
                        .append(Component.literal(Entropy.format(outside.stored(), outside.capacity()))
                                .withStyle(s -> s.withColor(READING)));
            } else if (outside.kind() == FeedKind.NODES || outside.kind() == FeedKind.CAPACITOR) {
                /* Nodes and capacitors report only the stored energy. */
                line.append(Component.literal("  " + PowerTooltip.compactEnergy(outside.stored()))
                        .withStyle(s -> s.withColor(READING)));
            }
            fitted(graphics, font, line, x, y, READING | alpha);
        } else if (cell.isEmpty()) {
            Component reason = lackLine(lack);
            /* Centred in the text box when it fits, otherwise scaled down. */
            if (font.width(reason) <= (TEXT_X1 - TEXT_X0)) {
                graphics.drawString(font, reason,
                        x + (TEXT_X0 + TEXT_X1 - font.width(reason)) / 2, y + TEXT_Y, BAD | alpha, false);
            } else {
                fitted(graphics, font, reason, x, y, BAD | alpha);
            }
        } else {
            EnergyCell energy = cell.get();
            // A cell that holds nothing shows its level in BAD.
            int levelColour = powered ? (PowerTooltip.levelColour(energy) & 0x00FFFFFF) : BAD;
            MutableComponent line = Component.literal(shown.getHoverName().getString() + "  ").withStyle(s -> s.withColor(NAME))
                    .append(Component.literal(PowerTooltip.compactEnergy(energy.stored()) + "  ").withStyle(s -> s.withColor(READING)))
                    .append(Component.literal(PowerTooltip.levelValue(shown, energy)).withStyle(s -> s.withColor(levelColour)));
            fitted(graphics, font, line, x, y, READING | alpha);
        }
    }

    /**
     * Draws a line in the text box, scaled down and vertically centred when it is wider than the box.
     */
    private static void fitted(GuiGraphics graphics, Font font, Component line, int x, int y, int colour) {
        int maxWidth = TEXT_X1 - TEXT_X0;
        int width = font.width(line);
        // A line of width 0 gives an infinite ratio, which the min turns into 1. A 284 px line
        // gets scale 0.5 and is shifted down by a quarter of the line height so it stays centred.
        float scale = Math.min(1.0F, (float) maxWidth / width);
        graphics.pose().pushPose();
        graphics.pose().translate(x + TEXT_X0, y + TEXT_Y + font.lineHeight * (1 - scale) / 2.0F, 0.0F);
        graphics.pose().scale(scale, scale, 1.0F);
        graphics.drawString(font, line, 0, 0, colour, false);
        graphics.pose().popPose();
    }

    public static Component lackLine(PowerLack lack) {
        return switch (lack.kind()) {
            // The hub distance and the fixed 64 fill the translation's two arguments.
            case HUB_FAR -> Component.translatable("lantea.dhd.power.hud.hub_far", lack.metres(), HubPlan.GATE_REACH);
            case HUB_EMPTY -> Component.translatable("lantea.dhd.power.hud.hub_empty");
            case NO_GATE -> Component.translatable("lantea.dhd.power.hud.no_gate");
            case NONE -> Component.translatable("lantea.dhd.power.hud.none");
        };
    }

    /** The icon for what feeds the gate from outside, or empty when there is none to show. */
    private static ItemStack icon(FeedKind kind) {
        // Kinds with no item here give an empty stack, and the bar then draws no icon.
        return switch (kind) {
            case NODES -> new ItemStack(LanteaItems.POWER_NODE.get());
            case CHAIR -> new ItemStack(LanteaItems.CONTROL_CHAIR.get());
            case CABLES -> new ItemStack(LanteaItems.POWER_CABLE.get());
            case HUB -> new ItemStack(LanteaItems.ZPM_HUB.get());
            default -> ItemStack.EMPTY;
        };
    }

    /**
     * The second source's tab hanging under the bar. Drawn before the bar so the bar covers the overlap.
     */
    private static void drawTab(GuiGraphics graphics, Font font, int barX, int barY, float ease) {
        float slide = tabVisibility * tabVisibility * (3 - 2 * tabVisibility);
        // The tab fades with both the plate and its own slide.
        float fade = ease * slide;
        // The tab's left edge sits 49 px in from the bar's left edge, since 182 - 133 = 49.
        int x = barX + WIDTH - 133;
        // The tab overlaps the bar by TAB_TUCK and rises 12 px behind it while hidden.
        int y = barY + HEIGHT - TAB_TUCK - Math.round((1 - slide) * 12.0F);
        graphics.setColor(1.0F, 1.0F, 1.0F, fade);
        graphics.blit(TAB, x, y, TAB_WIDTH, TAB_HEIGHT, 0.0F, 0.0F,
                TAB_TEXTURE_WIDTH, TAB_TEXTURE_HEIGHT, TAB_TEXTURE_WIDTH, TAB_TEXTURE_HEIGHT);
        /* Without a readable cell the tab stays bare. */
        Optional<EnergyCell> tabCell = cell(tab);
        if (tabCell.isEmpty()) {
            graphics.setColor(1.0F, 1.0F, 1.0F, 1.0F);
            return;
        }
        EnergyCell energy = tabCell.get();
        if (energy.stored() > 0L) {
            PowerCells.draw(graphics, x + TAB_GROOVE_X0, x + TAB_GROOVE_X1, y + TAB_GROOVE_Y0 + 1, 1,
                    PowerTooltip.fraction(energy), isCrystal(tab) ? PowerCells.CRYSTAL : PowerCells.ZPM, fade);
        }
        graphics.setColor(1.0F, 1.0F, 1.0F, 1.0F);
        if (fade > 0.6F) {
            graphics.pose().pushPose();
            // The 16 px item is drawn at 5/8 size, 10 px wide. It is offset by 5 px so that it
            // centres on the well.
            graphics.pose().translate(x + TAB_WELL_X - 8 * 5 / 8.0F, y + TAB_WELL_Y - 8 * 5 / 8.0F, 0.0F);
            graphics.pose().scale(5 / 8.0F, 5 / 8.0F, 1.0F);
            graphics.renderItem(tab, 0, 0);
            graphics.pose().popPose();
        }
        String figure = PowerTooltip.levelValue(tab, energy);
        int colour = energy.stored() > 0L ? CRYSTAL : BAD;
        /* At most three-quarter size, and smaller still if needed to fit the tab's text box. */
        float scale = Math.min(0.75F, 23.0F / font.width(figure));
        graphics.pose().pushPose();
        graphics.pose().translate(x + (TAB_TEXT_X0 + TAB_TEXT_X1) / 2.0F - font.width(figure) * scale / 2.0F,
                y + TAB_HEIGHT / 2.0F - font.lineHeight * scale / 2.0F, 0.0F);
        graphics.pose().scale(scale, scale, 1.0F);
        // The shift binds tighter than |, so the alpha lands in the top byte before it is combined
        // with the colour.
        graphics.drawString(font, figure, 0, 0, colour | Math.max(5, Math.round(fade * 255.0F)) << 24, false);
        graphics.pose().popPose();
    }

    private static boolean isCrystal(ItemStack stack) {
        return DhdCrystalItem.is(stack, DhdCrystal.POWER);
    }

    private static Optional<EnergyCell> cell(ItemStack stack) {
        // Power crystals always give a cell. Other stacks give one only if PowerSources reads
        // them.
        return isCrystal(stack) ? Optional.of(DhdCrystalItem.powerCell(stack)) : PowerSources.cell(stack);
    }

    @Nullable
    private static DhdBlockEntity lookedAt(Minecraft minecraft) {
        // No gauge is shown while any screen is open.
        if (minecraft.level == null || minecraft.player == null || minecraft.screen != null) {
            return null;
        }
        HitResult hit = minecraft.hitResult;
        // A miss can still be a BlockHitResult, so the type is checked as well.
        if (!(hit instanceof BlockHitResult blockHit) || hit.getType() != HitResult.Type.BLOCK) {
            return null;
        }
        return minecraft.level.getBlockEntity(blockHit.getBlockPos()) instanceof DhdBlockEntity dhd ? dhd : null;
    }
}

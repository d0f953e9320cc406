/*
 * Draws a heads-up panel while the crosshair rests on a ZPM hub block and no screen is open.
 * render checks the hide-GUI option and resolves the hub through lookedAt. pane then draws, inside
 * one managed draw, a charge ring and status for each socket, the total energy of sealed modules,
 * and the list from hub.gates(). The panel's height is the fixed socket area plus listHeight, so
 * listHeight and reached must use the same header and row spacing. shown repeats render's checks
 * so other code can tell whether the panel is up.
 */
package io.github.branelia.lantea.client;

import com.mojang.blaze3d.systems.RenderSystem;

import io.github.branelia.lantea.block.ZpmHubBlock;
import io.github.branelia.lantea.blockentity.ZpmHubBlockEntity;
import io.github.branelia.lantea.core.hub.HubMotion;
import io.github.branelia.lantea.core.hub.HubPlan;
import io.github.branelia.lantea.core.hub.HubSight;
import io.github.branelia.lantea.energy.EnergyCell;
import io.github.branelia.lantea.energy.PowerSources;
import io.github.branelia.lantea.energy.PowerTooltip;

import java.util.List;
import java.util.Optional;

import javax.annotation.Nullable;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;

public final class ZpmHubOverlay {
    /**
     * Vertical distance between socket rows, starting 24 pixels below the panel top.
     */
    private static final float ROW_STEP = 22;
    private static final float RING_RADIUS = 7;
    private static final int WIDTH = 116;
    private static final int HEIGHT = 96;
    /**
     * Height of one entry in the reached list; SECTION_TOP is the height of a header and
     * SECTION_GAP the space before a second header.
     */
    private static final float SIGHT_STEP = 9;
    private static final float SECTION_TOP = 10;
    private static final float SECTION_GAP = 4;
    /**
     * Horizontal offset of the distance column from the entry name.
     */
    private static final float METRES_X = 62;

    private ZpmHubOverlay() {
    }

    public static void render(GuiGraphics graphics, DeltaTracker delta) {
        render(graphics, delta.getGameTimeDeltaPartialTick(false), graphics.guiWidth(), graphics.guiHeight());
    }

    /**
     * Runs every frame, so each check returns early and nothing is drawn unless a hub with a
     * loaded level is under the crosshair.
     */
    private static void render(GuiGraphics graphics, float partialTick, int screenWidth, int screenHeight) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.options.hideGui) return;
        ZpmHubBlockEntity hub = lookedAt(minecraft);
        if (hub == null || hub.getLevel() == null) return;
        graphics.drawManaged(() -> pane(graphics, minecraft.font, hub, screenHeight));
    }

    private static void pane(GuiGraphics graphics, Font font, ZpmHubBlockEntity hub, int screenHeight) {
        long tick = hub.getLevel().getGameTime();
        List<HubSight> seen = hub.gates();
        // The two 4-pixel terms are the gap above the list and the padding below it. With three
        // entries in both sections, listHeight is 51 and the panel is 96 + 4 + 51 + 4 = 155 pixels
        // tall.
        int height = HEIGHT + 4 + Math.round(listHeight(seen)) + 4;
        // LeftPane.place returns the panel's left and top as a two-element array.
        float[] at = LeftPane.place(14, 8, WIDTH, height, screenHeight);
        float left = at[0], top = at[1];

        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        LeftPane.take();
        ChairHud.glass(graphics, (int) left - 6, (int) top, WIDTH, height);
        ChairHud.caps(graphics, font, "lantea.zpm_hub.hud.title", left, top + 6);

        // Only modules that have fully sealed count towards the held energy
        long held = 0;
        for (int socket = 0; socket < HubPlan.SOCKETS; socket++) {
            float cy = top + 24 + socket * ROW_STEP;
            ItemStack module = hub.module(socket);
            Optional<EnergyCell> cell = PowerSources.cell(module);
            // A capacity of zero or less reads as empty instead of dividing by zero. For example,
            // 50 stored of 1000 gives 0.05, which is under 0.1, so the ring takes the low colour.
            double fraction = cell.map(c -> c.capacity() <= 0 ? 0.0 : (double) c.stored() / c.capacity()).orElse(0.0);
            ChairHud.ring(graphics, left + RING_RADIUS, cy, RING_RADIUS, fraction,
                    fraction < 0.1 ? ChairHud.RING_LOW : ChairHud.RING);
            float textX = left + RING_RADIUS * 2 + 6;
            // An empty socket gets a label but no value or state line, and it adds nothing to
            // held.
            if (cell.isEmpty()) {
                ChairHud.caps(graphics, font, "lantea.zpm_hub.hud.empty", textX, cy - 2);
                continue;
            }
            EnergyCell energy = cell.get();
            // The state key doubles as the label and as the test for whether this module's energy
            // counts.
            String state = state(hub, socket, tick);
            if ("lantea.zpm_hub.hud.sealed".equals(state)) held += energy.stored();
            ChairHud.text(graphics, font, PowerTooltip.levelValue(module, energy), textX, cy - 6, ChairHud.VALUE_SCALE, ChairHud.VALUE);
            ChairHud.caps(graphics, font, state, textX, cy + 1.5f);
        }

        ChairHud.caps(graphics, font, "lantea.zpm_hub.hud.held", left, top + HEIGHT - 16);
        ChairHud.text(graphics, font, PowerTooltip.compactEnergy(held), left, top + HEIGHT - 11, ChairHud.VALUE_SCALE, ChairHud.VALUE);

        // The list starts just below the fixed socket area, matching the 4-pixel gap counted in
        // the height.
        reached(graphics, font, seen, left, top + HEIGHT + 4);
        RenderSystem.disableBlend();
    }

    /**
     * An empty list still reserves one header's height for the "none" line that reached draws.
     */
    private static float listHeight(List<HubSight> seen) {
        if (seen.isEmpty()) return SECTION_TOP;
        // Two section headers when the list holds both powering and merely connected entries
        boolean both = seen.get(0).powering() && !seen.get(seen.size() - 1).powering();
        // This matches reached only while all powering entries come before the connected ones;
        // reached adds a header at every change of powering. For example, two powering and one
        // connected entry give 10 * 2 + 4 + 3 * 9 = 51.
        return SECTION_TOP * (both ? 2 : 1) + (both ? SECTION_GAP : 0) + seen.size() * SIGHT_STEP;
    }

    private static void reached(GuiGraphics graphics, Font font, List<HubSight> seen, float left, float y) {
        if (seen.isEmpty()) {
            ChairHud.caps(graphics, font, "lantea.zpm_hub.hud.none", left, y);
            return;
        }
        // Null means no header is drawn yet, so the first entry always opens a section, and only
        // later headers get SECTION_GAP above them.
        Boolean section = null;
        for (HubSight sight : seen) {
            if (section == null || section != sight.powering()) {
                if (section != null) y += SECTION_GAP;
                section = sight.powering();
                ChairHud.caps(graphics, font,
                        section ? "lantea.zpm_hub.hud.powering" : "lantea.zpm_hub.hud.connected", left, y);
                y += SECTION_TOP;
            }
            // An entry that is drawing energy shows amber whatever its section. Other powering
            // entries use the value colour, and connected ones a translucent white.
            int colour = sight.drawing() ? 0xFFFFC266 : sight.powering() ? ChairHud.VALUE : 0x99FFFFFF;
            String s;
            switch (sight.thing()) {
                case DHD -> s = "lantea.zpm_hub.hud.dhd";
                case JUMPER_PAD -> s = "lantea.zpm_hub.hud.jumper_pad";
                case JUMPER_PAD_SLIM -> s = "lantea.zpm_hub.hud.jumper_pad_slim";
                // Any other kind of thing is labelled as a stargate.
                default -> s = "lantea.zpm_hub.hud.stargate";
            }
            String name = Component.translatable(s).getString();
            ChairHud.text(graphics, font, name, left, y, ChairHud.VALUE_SCALE, colour);
            ChairHud.text(graphics, font, sight.metres() + " m", left + METRES_X, y, ChairHud.VALUE_SCALE, colour);
            y += SIGHT_STEP;
        }
    }

    /**
     * The key depends on whether the socket's module is leaving and on how many ticks have passed
     * since hub.since(socket), as judged by HubMotion.
     */
    private static String state(ZpmHubBlockEntity hub, int socket, long tick) {
        if (hub.leaving(socket))
            return HubMotion.released(tick - hub.since(socket))
                    ? "lantea.zpm_hub.hud.raised"
                    : "lantea.zpm_hub.hud.releasing";
        return HubMotion.sealed(tick - hub.since(socket))
                ? "lantea.zpm_hub.hud.sealed"
                : "lantea.zpm_hub.hud.sealing";
    }

    @Nullable
    public static boolean shown(Minecraft minecraft) {
        // Mirrors render's own early returns, so it is true exactly when render would draw the
        // panel.
        return !minecraft.options.hideGui && lookedAt(minecraft) != null;
    }

    /**
     * Returns null unless there is a level and player, no screen is open, and the crosshair hits a
     * block.
     */
    private static ZpmHubBlockEntity lookedAt(Minecraft minecraft) {
        if (minecraft.level == null || minecraft.player == null) return null;
        if (minecraft.screen != null) return null;
        if (!(minecraft.hitResult instanceof BlockHitResult hit)
                || hit.getType() != HitResult.Type.BLOCK) return null;
        BlockState state = minecraft.level.getBlockState(hit.getBlockPos());
        if (!(state.getBlock() instanceof ZpmHubBlock)) return null;
        // The hub may span several blocks, so the hit position is mapped to the origin block that
        // holds the block entity.
        BlockPos origin = ZpmHubBlock.origin(hit.getBlockPos(), state);
        return minecraft.level.getBlockEntity(origin) instanceof ZpmHubBlockEntity hub ? hub : null;
    }
}

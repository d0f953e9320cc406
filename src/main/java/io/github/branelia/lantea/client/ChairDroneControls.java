package io.github.branelia.lantea.client;

import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.systems.RenderSystem;

import io.github.branelia.lantea.block.DroneLaunchPadBlock;
import io.github.branelia.lantea.blockentity.ControlChairBlockEntity;
import io.github.branelia.lantea.client.archive.ArchiveNavigator;
import io.github.branelia.lantea.client.render.AtomHologram;
import io.github.branelia.lantea.client.render.StarMap;
import io.github.branelia.lantea.client.screen.PadNameScreen;
import io.github.branelia.lantea.core.chair.LaunchPads;
import io.github.branelia.lantea.entity.ControlChairSeat;
import io.github.branelia.lantea.network.LanteaNetwork;
import io.github.branelia.lantea.network.packet.AtomsC2S;
import io.github.branelia.lantea.network.packet.ChairPadC2S;
import io.github.branelia.lantea.network.packet.DroneLaunchC2S;
import io.github.branelia.lantea.network.packet.StarMapC2S;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.RenderGuiLayerEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;

/**
 * What the chair turns the mouse, keys and crosshair into while a player sits
 * in an awake chair: right click on a mob locks it, left click launches drones
 * at the locked marks or the aim point, the wheel drives the open page or picks
 * the launch pad, and the ordinary crosshair is replaced by the chair's reticle.
 */
@EventBusSubscriber(modid = "lantea", value = Dist.CLIENT)
public final class ChairDroneControls {
    /**
     * Entity ids of locked mobs, at most eight. Each tick drops the dead or unloaded, and standing
     * up clears them all.
     */
    private static final List<Integer> LOCKED = new ArrayList<>();
    /** The chair's own reticle, drawn in place of the vanilla crosshair. */
    public static final ResourceLocation RETICLE =
            Objects.requireNonNull(ResourceLocation.tryBuild("lantea", "textures/gui/chair_reticle.png"));

    /** Drawn and sampled size of the reticle texture, in pixels. */
    private static final int RETICLE_SIZE = 16;

    /** Opens the gate archive while seated. */
    public static final KeyMapping ARCHIVE = new KeyMapping("key.lantea.archive",
            LanteaKeyContexts.CHAIR, InputConstants.Type.KEYSYM, InputConstants.KEY_H,
            "key.categories.lantea");

    /** Renames the chosen launch pad. */
    public static final KeyMapping PAD_NAME = new KeyMapping("key.lantea.pad_name",
            LanteaKeyContexts.CHAIR, InputConstants.Type.KEYSYM, InputConstants.KEY_R,
            "key.categories.lantea");

    /** Toggles the gate panel while seated. */
    public static final KeyMapping GATES = new KeyMapping("key.lantea.gates",
            LanteaKeyContexts.CHAIR, InputConstants.Type.KEYSYM, InputConstants.KEY_G,
            "key.categories.lantea");

    private ChairDroneControls() {}

    /** Launch pads in reach, and the one the chair is set to. */
    private static List<BlockPos> pads = List.of();
    @Nullable
    private static BlockPos chosenPad;
    private static int padsAge;
    /**
     * In ticks. See the rescan below for the real spacing.
     */
    private static final int PADS_EVERY = 20;
    /** Round-robin start over the locked marks, so launches rotate through them. */
    private static int nextLocked;
    /** Minimum time between two zooms, so each animation can play out. */
    private static final long ZOOM_PAUSE_NANOS = 700_000_000L;
    private static long lastZoom;
    /** After a wheel zoom, stray smooth pixels are ignored this long — one
     *  scroll never slides through two levels. */
    private static final long SETTLE_NANOS = 350_000_000L;
    private static long settleUntil;

    /** Locked marks. */
    static int lockedCount() {
        return LOCKED.size();
    }

    /** Launch pads in reach. */
    static int padCount() {
        return pads.size();
    }

    /** The pad the chair is set to, in the order it was found. */
    static int padIndex() {
        // This is -1 both when no pad is chosen and when the chosen pad has dropped off the list.
        return chosenPad == null ? -1 : pads.indexOf(chosenPad);
    }

    /** Drones docked on the chosen pad. */
    static int padDrones() {
        Minecraft minecraft = Minecraft.getInstance();
        return chosenPad == null || minecraft.level == null ? 0
                : DroneLaunchPadBlock.drones(minecraft.level, chosenPad);
    }

    /** The chosen pad's name, if anyone cared to name it. */
    @Nullable
    static String padName() {
        Minecraft minecraft = Minecraft.getInstance();
        if (chosenPad == null || minecraft.level == null) return null;
        Component name = DroneLaunchPadBlock.name(minecraft.level, chosenPad);
        return name == null ? null : name.getString();
    }

    /** Whether something sits on the chosen pad. */
    static boolean padObstructed() {
        Minecraft minecraft = Minecraft.getInstance();
        return chosenPad != null && minecraft.level != null
                && DroneLaunchPadBlock.obstructed(minecraft.level, chosenPad);
    }

    /** Drones in reach across every clear pad. */
    static int dronesInReach() {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null) return 0;
        int drones = 0;
        for (BlockPos pad : pads) {
            if (!DroneLaunchPadBlock.obstructed(minecraft.level, pad)) {
                drones += DroneLaunchPadBlock.drones(minecraft.level, pad);
            }
        }
        return drones;
    }

    /**
     * The wheel belongs to the chair while seated: it moves through the open
     * panel or page, zooms the atom hologram or the star map, and otherwise
     * picks the launch pad.
     */
    @SubscribeEvent
    public static void onScroll(InputEvent.MouseScrollingEvent event) {
        Minecraft minecraft = Minecraft.getInstance();
        Optional<ControlChairBlockEntity> chair = awakeChair(minecraft.player);
        // With a screen open, the event is left alone and the screen keeps the wheel.
        if (minecraft.screen != null || chair.isEmpty()) return;
        // Seated, the wheel is the chair's: it never switches the hotbar slot
        // or zooms, whatever page is open.
        event.setCanceled(true);
        if (ChairGatePanel.open()) {
            // Wheel up (positive delta) moves back one entry, and wheel down moves forward.
            if (event.getScrollDeltaY() != 0) ChairGatePanel.move(event.getScrollDeltaY() > 0 ? -1 : 1);
            return;
        }
        if (ArchiveNavigator.open()) {
            if (event.getScrollDeltaY() != 0) ArchiveNavigator.move(event.getScrollDeltaY() > 0 ? -1 : 1);
            return;
        }
        if (chair.get().atomsOpen()) {
            if (event.getScrollDeltaY() > 0) atomsIn(chair.get());
            else if (event.getScrollDeltaY() < 0) atomsOut(chair.get());
            return;
        }
        if (chair.get().mapOpen()) {
            long now = System.nanoTime();
            // One move per settle: the smooth wheel must not slide through two
            // levels, and every zoom must let the previous animation land.
            if (now < settleUntil) {
                settleUntil = now + SETTLE_NANOS;
                return;
            }
            // "Deepest" means the bottom level with no crossing in reach. Only then does wheel-up
            // magnify instead of zooming.
            boolean deepest = chair.get().mapLevel() >= StarMap.deepest(chair.get().mapGalaxy())
                    && StarMap.crossingIn(chair.get(), false) < 0;
            boolean changed = false;
            if (event.getScrollDeltaY() > 0) {
                // Magnifying leaves changed false, so it never starts a settle window.
                if (deepest) MapMagnifier.closer();
                else changed = zoomIn(chair.get(), false);
            } else if (event.getScrollDeltaY() < 0) {
                // At the deepest level, first clear the magnification, then
                // zoom out.
                if (MapMagnifier.magnified()) {
                    MapMagnifier.farther();
                    // The scroll that ENDS the magnification does that and
                    // nothing else — one move per settle.
                    changed = !MapMagnifier.magnified();
                } else {
                    changed = zoomOut(chair.get());
                }
            }
            // Settle starts only after a real move. A zoom refused by the cadence leaves the wheel
            // free.
            if (changed) settleUntil = now + SETTLE_NANOS;
            return;
        }
        // With no page open, the wheel picks which pad the drones rise from.
        if (!pads.isEmpty()) {
            // The server is told at once, so the chair's stored pad follows the wheel.
            chosenPad = pads.get(LaunchPads.step(padIndex(), pads.size(), event.getScrollDeltaY()));
            LanteaNetwork.sendToServer(new ChairPadC2S(chosenPad));
        }
    }

    /**
     * One zoom IN: across a crossing if one is in reach, else one level
     * deeper. Returns whether a zoom was sent.
     */
    private static boolean zoomIn(ControlChairBlockEntity chair, boolean needsGaze) {
        // A negative index means no crossing.
        int crossing = StarMap.crossingIn(chair, needsGaze);
        if (crossing >= 0) {
            if (readyToZoom()) {
                MapMagnifier.reset();
                LanteaNetwork.sendToServer(new StarMapC2S(true, 0, chair.mapSystem(), crossing));
                return true;
            }
            // A crossing waits but the animation has not landed: hold still.
            return false;
        }
        boolean deeper = chair.mapLevel() < StarMap.deepest(chair.mapGalaxy());
        // A click (needsGaze) also needs StarMap.canZoomIn to agree. The wheel only needs a deeper
        // level to exist.
        boolean allowed = deeper && (!needsGaze || StarMap.canZoomIn(chair.mapGalaxy(), chair.mapLevel()));
        if (allowed && readyToZoom()) {
            LanteaNetwork.sendToServer(new StarMapC2S(true, chair.mapLevel() + 1,
                    StarMap.diveInto(chair.mapSystem())));
            return true;
        }
        return false;
    }

    /** One zoom OUT: back across a crossing, else one level up. */
    private static boolean zoomOut(ControlChairBlockEntity chair) {
        int crossing = StarMap.crossingOut(chair);
        // A crossing out comes before stepping up a level. readyToZoom is checked last, so the
        // cadence is only spent when a zoom is sent.
        if (crossing >= 0 && readyToZoom()) {
            MapMagnifier.reset();
            LanteaNetwork.sendToServer(new StarMapC2S(true, 0, chair.mapSystem(), crossing));
            return true;
        }
        if (chair.mapLevel() > 0 && readyToZoom()) {
            MapMagnifier.reset();
            LanteaNetwork.sendToServer(new StarMapC2S(true, chair.mapLevel() - 1, chair.mapSystem()));
            return true;
        }
        return false;
    }

    /**
     * One zoom IN of the atom hologram: from the overview into the hovered
     * element, then one level deeper into that element.
     */
    private static void atomsIn(ControlChairBlockEntity chair) {
        int level = chair.atomLevel();
        if (level == 0) {
            int element = AtomHologram.hovered();
            // Only a positive hovered element is zoomed into. readyToZoom comes last so a miss
            // does not spend the cadence.
            if (element > 0 && readyToZoom()) LanteaNetwork.sendToServer(new AtomsC2S(true, 1, element));
        } else if (level == 1 && readyToZoom()) {
            LanteaNetwork.sendToServer(new AtomsC2S(true, 2, chair.atomElement()));
        }
    }

    /** One zoom OUT of the atom hologram, one level at a time. */
    private static void atomsOut(ControlChairBlockEntity chair) {
        if (chair.atomLevel() > 0 && readyToZoom()) {
            LanteaNetwork.sendToServer(new AtomsC2S(true, chair.atomLevel() - 1, chair.atomElement()));
        }
    }

    /** A fixed cadence shared by all four directions — one wheel, one pace. */
    private static boolean readyToZoom() {
        long now = System.nanoTime();
        // 700 ms shared between map and atom zooms, wheel and click alike.
        if (now - lastZoom < ZOOM_PAUSE_NANOS) return false;
        // The clock is stamped only when a zoom is allowed, so refused attempts never push the
        // next one back.
        lastZoom = now;
        return true;
    }

    /**
     * The awake chair the local player is actually sitting in, if any, so the
     * chair controls turn off the instant the player stands up.
     */
    static Optional<ControlChairBlockEntity> awakeChair(@Nullable LocalPlayer player) {
        if (player != null && player.getVehicle() instanceof ControlChairSeat seat) {
            // A chair that is not awake yields empty, so every control here goes off even while
            // still seated.
            return seat.chair().filter(ControlChairBlockEntity::awake);
        }
        return Optional.empty();
    }

    /** Left click launches the drones, right click locks onto what is watched. */
    @SubscribeEvent
    public static void onInteract(InputEvent.InteractionKeyMappingTriggered event) {
        Minecraft minecraft = Minecraft.getInstance();
        var player = minecraft.player;
        // With a screen open, the click stays vanilla's.
        if (awakeChair(player).isEmpty() || minecraft.screen != null) return;
        // Other interaction keys, like pick block, pass through untouched.
        if (!event.isAttack() && !event.isUseItem()) return;

        // The click is fully the chair's: no vanilla action and no arm swing.
        event.setCanceled(true);
        event.setSwingHand(false);
        // One press is one move: holding the button does not repeat it.
        if (event.isAttack() ? attackHeld : useHeld) return;
        if (event.isAttack()) attackHeld = true; else useHeld = true;

        if (ChairGatePanel.open()) {
            if (event.isAttack()) ChairGatePanel.enter(); else ChairGatePanel.back();
            return;
        }
        if (ArchiveNavigator.open()) {
            // The page is the click's whole world: going back is going back on
            // the page.
            if (event.isAttack()) ArchiveNavigator.enter(); else ArchiveNavigator.back();
            return;
        }
        ControlChairBlockEntity atomsChair = awakeChair(player)
                .filter(ControlChairBlockEntity::atomsOpen).orElse(null);
        if (atomsChair != null) {
            if (event.isAttack()) atomsIn(atomsChair); else atomsOut(atomsChair);
            return;
        }
        ControlChairBlockEntity chair = awakeChair(player)
                .filter(ControlChairBlockEntity::mapOpen).orElse(null);
        if (chair != null) {
            if (event.isAttack()) {
                // The network page owns the click while it is up: a hovered
                // address copies, a hovered gate selects, and neither one may
                // also fall through to a zoom underneath the card.
                if (chair.networkShown()
                        && (GateNetworkView.copyHovered() || GateNetworkView.selectHovered())) return;
                zoomIn(chair, true);
            }
            else zoomOut(chair);
            return;
        }
        // Mark/unmark — right click toggles the lock on the mob under the sight.
        Entity looked = DroneSight.lookedAt(player, 1.0F, entity -> true);
        if (event.isUseItem()) {
            if (looked != null) {
                // Boxed on purpose: remove(Integer) removes by value. An int would remove by
                // index.
                Integer id = looked.getId();
                // If the id was locked, the right click unlocks it. Otherwise it is added, up to
                // eight; a ninth is ignored.
                if (!LOCKED.remove(id) && LOCKED.size() < 8) {
                    LOCKED.add(id);
                }
            }
            return;
        }
        if (chosenPad == null) {
            // Shown above the hotbar (the action bar), not in chat.
            player.displayClientMessage(Component.translatable("lantea.control_chair.no_pad")
                    .withStyle(ChatFormatting.GOLD), true);
            return;
        }
        // All marks are sent, starting one further round the list each launch;
        // without marks the mob under the sight is the target.
        int[] targets;
        if (!LOCKED.isEmpty()) {
            // floorMod keeps the start valid as the list shrinks or the counter wraps. With 3
            // marks and nextLocked at 4, the order is 1, 2, 0.
            int first = Math.floorMod(nextLocked++, LOCKED.size());
            targets = new int[LOCKED.size()];
            for (int i = 0; i < targets.length; i++) {
                targets[i] = LOCKED.get((first + i) % LOCKED.size());
            }
        } else if (looked != null) {
            targets = new int[] { looked.getId() };
        } else {
            // With no target, the launch still goes out toward the aim point.
            targets = new int[0];
        }
        LanteaNetwork.sendToServer(new DroneLaunchC2S(targets,
                DroneSight.aimPoint(player, 1.0F), chosenPad));
    }

    /** The chair's reticle replaces the crosshair while seated. */
    @SubscribeEvent
    public static void onCrosshair(RenderGuiLayerEvent.Pre event) {
        if (!event.getName().equals(VanillaGuiLayers.CROSSHAIR)) return;
        if (awakeChair(Minecraft.getInstance().player).isEmpty()) return;
        event.setCanceled(true);
        GuiGraphics graphics = event.getGuiGraphics();
        // The reticle is centred. On a 427-wide GUI, x = 213 − 8 = 205.
        int x = graphics.guiWidth() / 2 - RETICLE_SIZE / 2;
        int y = graphics.guiHeight() / 2 - RETICLE_SIZE / 2;
        // Blend so the reticle's transparent pixels stay see-through.
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        graphics.blit(RETICLE, x, y, 0, 0, RETICLE_SIZE, RETICLE_SIZE,
                RETICLE_SIZE, RETICLE_SIZE);
        // Blend is turned off again so later layers draw as they expect.
        RenderSystem.disableBlend();
    }

    private static boolean attackHeld;
    private static boolean useHeld;

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft minecraft = Minecraft.getInstance();
        // The held state follows the real buttons each tick, so releasing a
        // button re-arms its next click.
        attackHeld = minecraft.options.keyAttack.isDown();
        useHeld = minecraft.options.keyUse.isDown();
        Optional<ControlChairBlockEntity> chair = awakeChair(minecraft.player);
        // Every queued press is consumed. Without a chair, presses are drained and dropped.
        while (ARCHIVE.consumeClick()) {
            chair.ifPresent(found -> {
                // Opening the archive closes the gate panel first. Only one page owns the clicks.
                ChairGatePanel.leave();
                ArchiveNavigator.press(found);
            });
        }
        while (GATES.consumeClick()) {
            chair.ifPresent(found -> {
                // The network view closes on the server before the panel toggles.
                if (found.networkShown()) {
                    LanteaNetwork.sendToServer(new StarMapC2S(false, 0, 0));
                }
                ChairGatePanel.press();
            });
        }
        while (PAD_NAME.consumeClick()) {
            // Needs a pad, which is cleared on any tick without an awake chair.
            if (chosenPad != null && minecraft.player != null
                    && minecraft.player.getVehicle() instanceof ControlChairSeat) {
                minecraft.setScreen(new PadNameScreen(chosenPad, padName()));
            }
        }
        // Runs even with no chair, so views can close when the player stands up.
        GateNetworkView.tick(chair);
        chair.ifPresentOrElse(ArchiveNavigator::tick, ArchiveNavigator::leave);
        if (chair.isPresent()) {
            ChairGatePanel.tick();
        } else {
            ChairGatePanel.leave();
        }

        // Standing up or leaving the level resets everything. padsAge 0 makes the next seating
        // rescan on its first tick.
        if (minecraft.level == null || chair.isEmpty()) {
            LOCKED.clear();
            pads = List.of();
            chosenPad = null;
            padsAge = 0;
            return;
        }
        // The post-decrement rescans when padsAge reads 0, then skips 20 ticks. Rescans come 21
        // ticks apart.
        if (padsAge-- <= 0) {
            padsAge = PADS_EVERY;
            pads = DroneLaunchPadBlock.forChair(minecraft.level, chair.get().axis());
            // Prefer what the server already chose — but only a pad still on
            // the list.
            if (chosenPad == null || !pads.contains(chosenPad)) {
                BlockPos kept = chair.get().launchPad();
                // The fallback order is the server's stored pad, then the first pad found, then
                // none.
                chosenPad = kept != null && pads.contains(kept) ? kept
                        : (pads.isEmpty() ? null : pads.get(0));
            }
        }
        // Locks on entities the client no longer sees alive are dropped, so launches name only
        // living ones.
        LOCKED.removeIf(id -> {
            Entity entity = minecraft.level.getEntity(id);
            return entity == null || !entity.isAlive();
        });
    }

    /** Locked mobs and the one under the sight are framed in the world while seated. */
    @SubscribeEvent
    public static void onRenderLevel(RenderLevelStageEvent event) {
        // Drawn once a frame, at this stage only.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS) return;
        Minecraft minecraft = Minecraft.getInstance();
        var player = minecraft.player;
        if (minecraft.level == null || awakeChair(player).isEmpty()) return;
        DroneSight.frames(event, LOCKED,
                DroneSight.lookedAt(player, event.getPartialTick().getGameTimeDeltaPartialTick(false),
                entity -> true));
    }
}

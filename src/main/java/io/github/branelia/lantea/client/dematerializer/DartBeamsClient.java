/*
 * Mirrors the beam state the server reports for each dart and turns the pilot's keys into beam
 * packets. accept stores each report in SHOWN, keyed by dart id. Each client tick resolves those
 * ids to loaded darts, ticks their sound and view, and drops entries whose entity is no longer a
 * loaded dart. controls then sends hold and switch packets. pane, anyLit and drawAll read the same
 * map, and each Shown entry works out its beam's position from its live dart.
 */
package io.github.branelia.lantea.client.dematerializer;

import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.vertex.PoseStack;

import io.github.branelia.lantea.client.dart.DartHud;
import io.github.branelia.lantea.core.dematerializer.Beam;
import io.github.branelia.lantea.core.dematerializer.BeamCone;
import io.github.branelia.lantea.core.jumper.JumperFrame;
import io.github.branelia.lantea.core.jumper.JumperTilt;
import io.github.branelia.lantea.dart.WraithDart;
import io.github.branelia.lantea.dematerializer.BeamShown;
import io.github.branelia.lantea.dematerializer.DartBeams;
import io.github.branelia.lantea.dematerializer.DematerializerNetwork;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.settings.IKeyConflictContext;
import net.neoforged.neoforge.client.settings.KeyConflictContext;

import org.lwjgl.glfw.GLFW;

/**
 * Client side of the dart's beam: keeps the beam state the server reports per dart,
 * ticks its sound and view, shows it in the dart HUD, draws it, and turns the
 * pilot's held use key and the switch key into packets.
 */
@EventBusSubscriber(modid = "lantea", value = Dist.CLIENT)
public final class DartBeamsClient {

    private DartBeamsClient() {}

    /**
     * Active only with no screen open and the player riding a dart. It reports a conflict with
     * itself and with IN_GAME, so the switch key is flagged when it shares a key with ordinary
     * in-game bindings.
     */
    private static final IKeyConflictContext
            FLYING_A_DART = new IKeyConflictContext() {
        @Override
        public boolean isActive() {
            Minecraft mc = Minecraft.getInstance();
            return mc.screen == null && mc.player != null
                    && mc.player.getVehicle() instanceof WraithDart;
        }

        @Override
        public boolean conflicts(
                IKeyConflictContext other) {
            return other == this
                    || other == KeyConflictContext.IN_GAME;
        }
    };

    public static final KeyMapping SWITCH = new KeyMapping(
            "key.lantea.dart.beam_switch", FLYING_A_DART, InputConstants.Type.KEYSYM,
            GLFW.GLFW_KEY_R, "key.categories.lantea");

    /** Server-reported beam state, by dart id. */
    private static final Map<Integer, Shown> SHOWN = new HashMap<>();

    /** The dart whose use key is currently holding the beam; -1 when none. */
    private static int heldOn = -1;

    /** Whether the use key has been released since flying began, so a press held from before does not hold the beam. */
    private static boolean armed;

    /** What the client shows of one dart's beam. */
    static final class Shown implements BeamShown {
        final int id;
        /**
         * Null until the next client tick resolves the id. beamGone treats null as gone, which
         * keeps callers from reaching drawnMouth without a dart.
         */
        WraithDart dart;
        Beam.State state = Beam.State.IDLE;
        int count;
        boolean giving;
        BeamCone.Reach reach = BeamCone.Reach.open();
        /**
         * Starts true, so a dart counts as fitted until a report says otherwise.
         */
        boolean fitted = true;

        Shown(int id) {
            this.id = id;
        }

        @Override
        public Level beamLevel() {
            return dart == null ? null : dart.level();
        }

        @Override
        public BlockPos beamOrigin() {
            return DartBeams.origin(dart);
        }

        @Override
        public BeamCone.Face beamFace() {
            return BeamCone.Face.DOWN;
        }

        @Override
        public Vec3 beamCorner(float partialTick) {
            Vec3 mouth = drawnMouth(partialTick);
            // The corner sits half a block back in x and z from the mouth, at the floor of the
            // mouth's block.
            return new Vec3(mouth.x - 0.5, drawnBlock(mouth), mouth.z - 0.5);
        }

        @Override
        public double beamThroat(float partialTick) {
            Vec3 mouth = drawnMouth(partialTick);
            // The mouth's height above that block floor. For a mouth at y 64.3 the block is 64 and
            // the throat is 0.3. For a mouth at exactly 64.0 the block is 63 and the throat is
            // 1.0.
            return mouth.y - drawnBlock(mouth);
        }

        /**
         * The height of the block the beam is drawn from, taken from the same mouth
         * as the position; the small offset puts a mouth sitting exactly on a block
         * boundary in the block below.
         */
        private static double drawnBlock(Vec3 mouth) {
            return Math.floor(mouth.y - 0.001);
        }

        /** Where the beam's mouth is drawn, interpolated for the partial tick. */
        private Vec3 drawnMouth(float partialTick) {
            // Requires a non-null dart. Position and yaw are interpolated between the previous and
            // current tick.
            double x = Mth.lerp(partialTick, dart.xo, dart.getX());
            double y = Mth.lerp(partialTick, dart.yo, dart.getY());
            double z = Mth.lerp(partialTick, dart.zo, dart.getZ());
            float yaw = Mth.rotLerp(partialTick, dart.yRotO, dart.getYRot());
            // A fixed point in the dart's own frame is tilted by the interpolated bank and nose,
            // then placed in the world through the dart's position and yaw.
            double[] p = JumperTilt.point(0, 0.84, 3.357,
                    dart.bank(partialTick), dart.nose(partialTick), 1.46, 2.08);
            JumperFrame frame = JumperFrame.of(x, y, z, yaw);
            return new Vec3(frame.worldX(p[0], p[2]), frame.worldY(p[1]),
                    frame.worldZ(p[0], p[2]));
        }

        @Override
        public Beam.State shownState() {
            return state;
        }

        @Override
        public BeamCone.Reach shownReach() {
            return reach;
        }

        @Override
        public boolean shownGiving() {
            return giving;
        }

        @Override
        public int shownCount() {
            return count;
        }

        @Override
        public boolean beamGone() {
            return dart == null || dart.isRemoved();
        }
    }

    /** Whether this dart has its beam fitted; darts without reported state count as fitted. */
    public static boolean fitted(Entity dart) {
        Shown shown = SHOWN.get(dart.getId());
        return shown == null || shown.fitted;
    }

    public static BeamShown shownFor(Entity dart) {
        return SHOWN.get(dart.getId());
    }

    /**
     * Adds nothing when a report says the beam is unfitted. A dart with no report yet shows take
     * mode and an empty buffer.
     */
    static void pane(WraithDart dart, List<DartHud.Line> systems, List<DartHud.Key> keys) {
        Shown shown = SHOWN.get(dart.getId());
        if (shown != null && !shown.fitted) {
            return;
        }
        boolean giving = shown != null && shown.giving;
        int count = shown == null ? 0 : shown.count;
        systems.add(new DartHud.Line("lantea.dart.hud.beam",
                I18n.get(giving ? "lantea.dart.hud.give" : "lantea.dart.hud.take"), false));
        systems.add(new DartHud.Line("lantea.dart.hud.buffer", count + " / 8", false));
        // The null mapping labels the beam key, which is the use key handled in controls rather
        // than a registered mapping.
        keys.add(new DartHud.Key(null, I18n.get("lantea.dart.hud.key.beam")));
        keys.add(new DartHud.Key(SWITCH, I18n.get("lantea.dart.hud.key.switch")));
    }

    /* ---- Network receipt ---- */

    static void accept(DartBeams.ShownS2C message) {
        // Creates the entry even when the dart is not loaded on this client yet. The next tick
        // removes it if the id does not resolve to a dart.
        Shown shown = SHOWN.computeIfAbsent(message.dart(), Shown::new);
        Beam.State[] states = Beam.State.values();
        // Clamps the ordinal into the enum's range. With three states, a reported 5 becomes the
        // last state and -1 becomes the first.
        shown.state = states[Math.max(0, Math.min(states.length - 1, message.state()))];
        shown.count = message.count();
        shown.giving = message.giving();
        shown.reach = BeamCone.Reach.of(message.reach());
        shown.fitted = message.fitted();
    }

    /* ---- Wiring ---- */

    @SubscribeEvent
    public static void onRegisterKeys(RegisterKeyMappingsEvent event) {
        event.register(SWITCH);
    }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft minecraft = Minecraft.getInstance();
        Level level = minecraft.level;
        // With no level, all beam state and key tracking resets, so nothing carries over to the
        // next world.
        if (level == null) {
            SHOWN.clear();
            heldOn = -1;
            armed = false;
            return;
        }
        // Resolve client entities and tick the per-dart sound and view.
        Iterator<Shown> it = SHOWN.values().iterator();
        while (it.hasNext()) {
            Shown shown = it.next();
            Entity entity = level.getEntity(shown.id);
            if (entity instanceof WraithDart dart) {
                shown.dart = dart;
                BeamSounds.tick(shown);
                BeamView.tick(shown);
            } else {
                it.remove(); // gone from our sight means the beam is too
            }
        }
        controls(minecraft);
    }

    private static void controls(Minecraft minecraft) {
        LocalPlayer player = minecraft.player;
        // Only the controlling passenger counts as flying. Other riders never send beam packets.
        WraithDart flown = player != null && player.getVehicle() instanceof WraithDart dart
                && dart.getControllingPassenger() == player ? dart : null;
        boolean down = minecraft.options.keyUse.isDown();
        // Armed resets whenever the player is not flying, and sets once the use key is seen up
        // while flying. A use key already held when boarding therefore holds nothing until it is
        // released and pressed again.
        if (flown == null) {
            armed = false;
        } else if (!down) {
            armed = true;
        }
        boolean arming = flown != null && armed && minecraft.screen == null && down;
        int holding = arming ? flown.getId() : -1;
        // Packets are sent only on a change. The old dart is released before the new one is held,
        // so going from dart 12 to no dart sends a single HoldC2S(12, false).
        if (holding != heldOn) {
            if (heldOn >= 0) {
                DematerializerNetwork.sendToServer(new DartBeams.HoldC2S(heldOn, false));
            }
            if (holding >= 0) {
                DematerializerNetwork.sendToServer(new DartBeams.HoldC2S(holding, true));
            }
            heldOn = holding;
        }
        // Drains every queued press. Each one sends a switch while flying and is discarded
        // otherwise, so presses don't pile up for later.
        while (SWITCH.consumeClick()) {
            if (flown != null) {
                DematerializerNetwork.sendToServer(new DartBeams.SwitchC2S(flown.getId()));
            }
        }
    }

    /**
     * While piloting a dart, the use key holds the beam instead of using the held
     * item, so the item use is cancelled without a swing.
     */
    @SubscribeEvent
    public static void onInteraction(InputEvent.InteractionKeyMappingTriggered event) {
        LocalPlayer p = Minecraft.getInstance().player;
        // Only the use action is cancelled, and only for the dart's controlling passenger. Attacks
        // and passengers pass through.
        if (!event.isUseItem() || p == null || !(p.getVehicle() instanceof WraithDart dart)
                || dart.getControllingPassenger() != p) {
            return;
        }
        event.setCanceled(true);
        event.setSwingHand(false);
    }

    static boolean anyLit() {
        Minecraft minecraft = Minecraft.getInstance();
        for (Shown shown : SHOWN.values()) {
            // Uses the same filter as drawAll: the dart is loaded, it is in the current level, and
            // its view is lit.
            if (!shown.beamGone() && shown.dart.level() == minecraft.level
                    && BeamView.of(shown).lit()) {
                return true;
            }
        }
        return false;
    }

    static void drawAll(PoseStack poseStack, Vec3 camera, float partialTick,
            MultiBufferSource buffers) {
        Minecraft minecraft = Minecraft.getInstance();
        for (Shown shown : SHOWN.values()) {
            if (!shown.beamGone() && shown.dart.level() == minecraft.level
                    && BeamView.of(shown).lit()) {
                Vec3 corner = shown.beamCorner(partialTick);
                // Beams whose corner is more than 192 blocks from the camera are skipped.
                // Comparing squared distances avoids a square root.
                if (corner.distanceToSqr(camera) > 192.0 * 192.0) {
                    continue;
                }
                poseStack.pushPose();
                // The pose is moved to the corner relative to the camera, so BeamLook draws in
                // coordinates local to the corner. The push and pop keep each beam's translation
                // from leaking into the next.
                poseStack.translate(corner.x - camera.x, corner.y - camera.y, corner.z - camera.z);
                BeamLook.beam(shown, partialTick, poseStack, buffers);
                poseStack.popPose();
            }
        }
    }
}

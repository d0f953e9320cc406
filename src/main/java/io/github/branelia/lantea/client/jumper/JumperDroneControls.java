/*
 * Client-side drone input for a player piloting a jumper with its drives out. The click handler
 * turns use into marking or unmarking an entity, and attack into a fire request sent to the
 * server. The tick handler records whether the attack and use keys are held and drops the mark
 * once it no longer applies. The render handler draws frames around the marked and looked-at
 * entities. All three share the marked id and the held flags.
 */
package io.github.branelia.lantea.client.jumper;

import io.github.branelia.lantea.client.DroneSight;
import io.github.branelia.lantea.jumper.JumperNetwork;
import io.github.branelia.lantea.jumper.PuddleJumper;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

/**
 * Client input for the jumper's drones: use marks or unmarks a target, attack fires at the marked
 * or looked-at entity.
 */
@EventBusSubscriber(modid = "lantea", value = Dist.CLIENT)
public final class JumperDroneControls {
    /**
     * Entity id of the marked target, or -1 for none; set by use and cleared by firing or by the
     * tick check.
     */
    private static int marked = -1;
    /**
     * Key states from the last client tick; a click arriving while its key was already down is a
     * repeat and does nothing.
     */
    private static boolean attackHeld;
    private static boolean useHeld;

    private JumperDroneControls() {}

    /** The jumper the player pilots with its drives out, or null. */
    @Nullable
    private static PuddleJumper armed(@Nullable LocalPlayer player) {
        // Armed means riding a jumper, being its controlling passenger, and having its drives out;
        // anything else yields null.
        return player != null
                        && player.getVehicle() instanceof PuddleJumper jumper
                        && jumper.getControllingPassenger() == player
                        && jumper.drivesOut()
                ? jumper
                : null;
    }

    /** Turns attack and use clicks into drone marking and firing while armed. */
    @SubscribeEvent
    public static void onInteract(InputEvent.InteractionKeyMappingTriggered event) {
        Minecraft minecraft = Minecraft.getInstance();
        LocalPlayer player = minecraft.player;
        PuddleJumper jumper = armed(player);

        // Piloting with the drives folded: say which key brings them out.
        if (jumper == null
                && minecraft.screen == null
                && event.isAttack()
                && !attackHeld
                && player != null
                && player.getVehicle() instanceof PuddleJumper flown
                && flown.getControllingPassenger() == player) {
            minecraft.gui.setOverlayMessage(
                    Component.translatable("lantea.jumper.drones.folded", Component.keybind(JumperControls.DRIVES.getName())),
                    false);
        }

        // Only clicks with no screen open and while armed are taken over.
        if (jumper == null || minecraft.screen != null || !(event.isAttack() || event.isUseItem())) return;
        // Using the jumper's controls is left to them.
        if (event.isUseItem() && jumper.looksAtControls(player)) return;
        // Cancelled before the held check, so held-key repeats are swallowed too instead of
        // reaching the world.
        event.setCanceled(true);
        event.setSwingHand(false);

        if (event.isAttack() ? attackHeld : useHeld) return;
        DroneSight.Line line = JumperSight.line(minecraft.gameRenderer.getMainCamera(), player, 1.0F);
        Entity looked = DroneSight.lookedAt(player, line, entity -> jumper.mayMark(entity, player));
        if (event.isUseItem()) {
            // Use toggles: with 12 marked, looking at 12 clears it, looking at 7 marks 7, and
            // looking at nothing keeps 12.
            if (looked != null) marked = looked.getId() == marked ? -1 : looked.getId();
            return;
        }
        // Only fire with the launchers out.
        if (!jumper.launchersOut()) return;
        // A mark wins over the looked-at entity; with neither, -1 is sent and the shot goes only
        // to the aim point.
        int target = marked >= 0 ? marked : (looked == null ? -1 : looked.getId());
        JumperNetwork.sendToServer(new JumperNetwork.DroneC2S(target, DroneSight.aimPoint(player, line)));
        // A mark lasts for one shot.
        marked = -1;
    }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft minecraft = Minecraft.getInstance();
        attackHeld = minecraft.options.keyAttack.isDown();
        useHeld = minecraft.options.keyUse.isDown();
        // The mark is dropped when there is no level, the jumper is not armed, or the entity is
        // missing or dead.
        Entity entity = minecraft.level == null || armed(minecraft.player) == null || marked < 0
                ? null
                : minecraft.level.getEntity(marked);
        if (entity == null || !entity.isAlive()) marked = -1;
    }

    @SubscribeEvent
    public static void onRenderLevel(RenderLevelStageEvent event) {
        // Drawn once per frame at this stage.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS) return;
        LocalPlayer player = Minecraft.getInstance().player;
        PuddleJumper jumper = armed(player);
        if (jumper == null) return;
        // The partial tick keeps the sight line smooth between ticks.
        DroneSight.Line line = JumperSight.line(
                event.getCamera(),
                player,
                event.getPartialTick().getGameTimeDeltaPartialTick(false));
        DroneSight.frames(
                event,
                marked < 0 ? List.of() : List.of(marked),
                DroneSight.lookedAt(player, line, entity -> jumper.mayMark(entity, player)));
    }
}

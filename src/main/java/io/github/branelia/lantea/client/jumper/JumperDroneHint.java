package io.github.branelia.lantea.client.jumper;

import io.github.branelia.lantea.jumper.PuddleJumper;
import io.github.branelia.lantea.registry.LanteaItems;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;

/**
 * Il suggerimento sull'action bar che insegna a riarmare un jumper di droni.
 *
 * <p>Compare quando si tiene un drone in mano accanto a un jumper che lo
 * accetta, e dice quanti droni ha già. Quando non serve più, se si cambia slot
 * o la mano non è vuota, la riga viene svuotata.</p>
 */
@EventBusSubscriber(modid = "lantea", value = Dist.CLIENT)
public final class JumperDroneHint {
    /**
     * Radius in blocks by which the player's bounding box is grown on each side to look for
     * jumpers.
     */
    private static final double NEAR = 12.0;

    /** Se al tick precedente il suggerimento era in onda. */
    private static boolean shown;

    /** Lo slot selezionato mentre il suggerimento era in onda. */
    private static int slot;

    private JumperDroneHint() {
    }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft minecraft = Minecraft.getInstance();
        LocalPlayer player = minecraft.player;
        Component line = line(minecraft);
        if (line != null) {
            minecraft.gui.setOverlayMessage(line, false);
            // The player is non-null here, because line() returns null without one. Remembering
            // the slot lets a later tick tell whether the selection moved.
            slot = player.getInventory().selected;
        } else if (shown
                && (player == null
                        || player.getInventory().selected != slot
                        || !player.getMainHandItem().isEmpty())) {
            // Only a hint this class put up is cleared, and only if the slot changed or the hand
            // holds something. An empty hand on the same slot leaves the message to fade by
            // itself.
            minecraft.gui.setOverlayMessage(Component.empty(), false);
        }
        // Only the previous tick is remembered, so the clearing happens at most once after the
        // hint goes away.
        shown = line != null;
    }

    /**
     * Il testo da mettere in onda, o {@code null} se non c'è nulla da dire.
     */
    @Nullable
    private static Component line(Minecraft minecraft) {
        LocalPlayer player = minecraft.player;
        if (player == null || minecraft.level == null || minecraft.screen != null
                || !player.getMainHandItem().is(LanteaItems.DRONE.get())) return null;

        // The first jumper in the box that accepts drones from this player decides the text. Any
        // others are ignored.
        for (PuddleJumper jumper : minecraft.level.getEntitiesOfClass(PuddleJumper.class,
                player.getBoundingBox().inflate(NEAR))) {
            if (!jumper.takesDroneBy(player)) continue;
            // At 12 drones or more the full message is shown in gold. Below that it shows the
            // count against 12.
            return jumper.drones() >= 12
                    ? Component.translatable("lantea.jumper.drones.full").withStyle(ChatFormatting.GOLD)
                    : Component.translatable("lantea.jumper.drones.hint", jumper.drones(), 12);
        }
        return null;
    }
}

package io.github.branelia.lantea.client;

import io.github.branelia.lantea.block.HeliopolisDaisBlock;
import io.github.branelia.lantea.blockentity.HeliopolisDeviceBlockEntity;
import io.github.branelia.lantea.core.heliopolis.Book;
import io.github.branelia.lantea.network.LanteaNetwork;
import io.github.branelia.lantea.network.packet.BookC2S;
import io.github.branelia.lantea.server.heliopolis.HeliopolisStorm;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.RenderHighlightEvent;

/** The device's controls, caught in two events. A click turns the page, a sneaking
    click turns one back, and a click on the daises touches the device. */
@EventBusSubscriber(modid = "lantea", value = Dist.CLIENT)
public final class HeliopolisBookControls {
    private HeliopolisBookControls() {
    }

    /** Ticks within which a further click counts as the same one. */
    private static final int REPEAT = 6;
    /**
     * Starts far enough in the past that the first click is never a repeat, and now - lastClick
     * cannot overflow for a non-negative game time.
     */
    private static long lastClick = Long.MIN_VALUE / 2;

    @SubscribeEvent
    public static void onInteract(InputEvent.InteractionKeyMappingTriggered event) {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;
        // Only attack and use clicks count, with no screen open, in Heliopolis, with the device at
        // BookC2S.DEVICE, and with the player inside its room.
        if (player == null || mc.level == null || mc.screen != null
                || !mc.level.dimension().equals(HeliopolisStorm.HELIOPOLIS)
                || !(event.isAttack() || event.isUseItem())
                || !(mc.level.getBlockEntity(BookC2S.DEVICE) instanceof HeliopolisDeviceBlockEntity device)
                || !device.room().contains(player.position())) {
            return;
        }
        Book.State book = device.book();
        long now = mc.level.getGameTime();
        // Either flag counts as shut: the book never opened, or it has closed by this game time.
        boolean shut = !book.open() || book.closed(now);
        boolean onDevice = onDevice(mc);
        if (shut && !onDevice)
            return; // closed: clicks away from the device stay the world's
        // Cancelled before the repeat check, so rapid repeat clicks are still kept from the world.
        // The hand swings only on the daises.
        event.setCanceled(true);
        event.setSwingHand(onDevice);
        // lastClick <= now keeps a game time that went backwards from reading as a repeat.
        // lastClick moves on every click, so steady rapid clicking sends only the first one.
        boolean repeat = lastClick <= now && now - lastClick < REPEAT;
        lastClick = now;
        if (repeat)
            return;
        BookC2S.Action action;
        // Sneaking turns back only while the book is open. A shut sneaking click on the daises
        // still touches.
        if (player.isShiftKeyDown() && !shut) {
            action = BookC2S.Action.BACK;
        } else if (onDevice) {
            action = BookC2S.Action.TOUCH;
        } else {
            action = BookC2S.Action.NEXT;
        }
        LanteaNetwork.sendToServer(new BookC2S(action));
    }

    /** No selection box is drawn over the daises. */
    @SubscribeEvent
    public static void onHighlight(RenderHighlightEvent.Block event) {
        Minecraft mc = Minecraft.getInstance();
        // This applies to every dais block in any dimension, not only those of the device.
        if (mc.level != null && mc.level.getBlockState(event.getTarget().getBlockPos()).getBlock() instanceof HeliopolisDaisBlock) {
            event.setCanceled(true);
        }
    }

    /** Whether the cursor rests on one of the daises. */
    private static boolean onDevice(Minecraft mc) {
        return mc.level != null
                && mc.hitResult instanceof BlockHitResult hit
                && hit.getType() == HitResult.Type.BLOCK
                && mc.level.getBlockState(hit.getBlockPos()).getBlock() instanceof HeliopolisDaisBlock;
    }
}

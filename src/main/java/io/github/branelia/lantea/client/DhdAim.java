package io.github.branelia.lantea.client;

import com.mojang.blaze3d.platform.InputConstants;

import io.github.branelia.lantea.block.DhdBlock;
import io.github.branelia.lantea.blockentity.DhdBlockEntity;
import io.github.branelia.lantea.client.screen.DhdScreen;
import io.github.branelia.lantea.config.LanteaClientConfig;
import io.github.branelia.lantea.core.dhd.DhdKeyPresses;
import io.github.branelia.lantea.core.dhd.DhdKeys;
import io.github.branelia.lantea.core.id.AddressCodec;
import io.github.branelia.lantea.core.id.GateAddress;
import io.github.branelia.lantea.item.AddressCardItem;
import io.github.branelia.lantea.item.GateAddressItem;
import io.github.branelia.lantea.network.LanteaNetwork;
import io.github.branelia.lantea.network.packet.DhdActionC2S;
import io.github.branelia.lantea.registry.LanteaBlocks;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.RenderHighlightEvent;

/** Aiming at the panel: which key the player points at, and the per-tick guidance. */
@EventBusSubscriber(modid = "lantea", value = Dist.CLIENT)
public final class DhdAim {

    private DhdAim() {}

    /**
     * The device aimed at on the last handled tick, or null. A change from this value is what
     * counts as a new look.
     */
    private static BlockPos lookedAt;

    /** The address held last tick — detects a fresh hold/withdraw. */
    private static GateAddress lastHeld;

    /** The clipboard we last consulted — re-scanned only when it changes. */
    private static String lastClipboard = "";

    /** A use (right-click) is pending — set on the mouse/key down-press. */
    private static boolean fresh;

    /** Arms a use on the mouse/key down-press alone, so holding the use key does not keep pressing keys. */
    @SubscribeEvent
    public static void onMouse(InputEvent.MouseButton.Pre event) {
        // Only PRESS arms a use, not REPEAT, so holding the button arms nothing more. onUse clears
        // the flag when it takes a press.
        if (event.getAction() == InputConstants.PRESS && Minecraft.getInstance().options.keyUse.matchesMouse(event.getButton())) {
            fresh = true;
        }
    }

    @SubscribeEvent
    public static void onKey(InputEvent.Key event) {
        // The keyboard twin of onMouse, for a use binding on a key.
        if (event.getAction() == InputConstants.PRESS && Minecraft.getInstance().options.keyUse.matches(event.getKey(), event.getScanCode())) {
            fresh = true;
        }
    }

    private static boolean isDhd(net.minecraft.world.level.block.state.BlockState state) {
        return state.is(LanteaBlocks.DHD.get()) || state.is(LanteaBlocks.PEGASUS_DHD.get());
    }

    /** The key the player points at on {@code pos}, in their device-local space. Both the hover
     *  highlight and the use resolve through here, so an aimed key is highlighted in place. */
    private static int keyAt(LocalPlayer player, net.minecraft.world.level.block.state.BlockState state, BlockPos pos, float partial) {
        Vec3 eye = player.getEyePosition(partial);
        Vec3 look = player.getViewVector(partial).scale(player.blockInteractionRange());
        // The eye is made relative to the block's corner, and the look is scaled to the player's
        // reach, so the ray test runs in block-local space over interaction range.
        int key = DhdKeys.of(state.is(LanteaBlocks.PEGASUS_DHD.get())).keyOnRay(
                DhdBlock.index(state),
                new double[] {eye.x - pos.getX(), eye.y - pos.getY(), eye.z - pos.getZ()},
                new double[] {look.x, look.y, look.z}, 1.0);
        // -2 is the dial key; anything below it counts as no key.
        return key < DhdKeys.DOME ? DhdKeys.NONE : key;
    }

    /**
     * The carried address: a gate address item's, else an address card's first entry, from either hand.
     */
    private static GateAddress heldAddress(LocalPlayer player) {
        // Gate address items win over cards in either hand: an address item in the off hand beats
        // a card in the main hand.
        for (InteractionHand hand : InteractionHand.values()) {
            ItemStack held = player.getItemInHand(hand);
            if (held.getItem() instanceof GateAddressItem && GateAddressItem.address(held).isPresent()) {
                return GateAddressItem.address(held).get();
            }
        }
        for (InteractionHand hand : InteractionHand.values()) {
            ItemStack held = player.getItemInHand(hand);
            if (held.getItem() instanceof AddressCardItem && !AddressCardItem.notes(held).isEmpty()) {
                // Only the card's first entry is offered; the isEmpty check above keeps get(0) in
                // range.
                return AddressCardItem.notes(held).entries().get(0).address();
            }
        }
        return null;
    }

    @SubscribeEvent
    public static void onTick(ClientTickEvent.Post event) {
        Minecraft minecraft = Minecraft.getInstance();
        LocalPlayer player = minecraft.player;
        if (!LanteaClientConfig.immersiveDhd() || player == null || minecraft.level == null) {
            // Clearing here makes the first aimed tick after re-enabling count as a new look.
            lookedAt = null;
            return;
        }
        // While the DHD's own screen is open, it keeps the aimed device and the held address current.
        if (minecraft.screen != null) {
            // Other screens return without touching lastHeld. A hold change made under such a
            // screen is then seen as fresh once it closes.
            if (minecraft.screen instanceof DhdScreen open) {
                lookedAt = open.devicePos();
                lastHeld = heldAddress(player);
            }
            return;
        }
        BlockPos device = deviceLookedAt(minecraft);
        if (device == null || !(minecraft.level.getBlockEntity(device) instanceof DhdBlockEntity dhd)) {
            lookedAt = null;
            return;
        }
        // Also true when lookedAt is null, so looking away and back is a new look.
        boolean newLook = !device.equals(lookedAt);
        GateAddress held = heldAddress(player);
        if (held != null) {
            // A fresh hold always offers its address; a held one is re-offered when the look moves
            // to another device, unless a pick made in the screen already guides this one.
            boolean picked = DhdScreen.pickedInScreen()
                    && (DhdScreen.guideFor(dhd) != null || DhdScreen.awaitsTranslation(dhd));
            if (!held.equals(lastHeld) || (newLook && !picked)) DhdScreen.offerGuide(dhd, held);
        } else if (newLook) {
            // Empty-handed: only the clipboard may offer an address, once per look. The scan
            // runs only when the clipboard actually changed.
            String clipboard = minecraft.keyboardHandler.getClipboard();
            // lastClipboard is kept across looks, so unchanged clipboard text is not offered again
            // on a later look.
            if (!clipboard.equals(lastClipboard)) {
                lastClipboard = clipboard;
                AddressCodec.find(clipboard).ifPresent(found -> DhdScreen.offerGuide(dhd, found));
            }
        }
        // Updated on every aimed tick, so a steady hold is offered only once per look.
        lastHeld = held;
        lookedAt = device;
    }

    /**
     * The DHD panel the player points at, or {@code null}.
     */
    private static BlockPos deviceLookedAt(Minecraft minecraft) {
        // The caller has already checked that level is non-null.
        return minecraft.hitResult instanceof BlockHitResult hit && hit.getType() == HitResult.Type.BLOCK
                && isDhd(minecraft.level.getBlockState(hit.getBlockPos())) ? hit.getBlockPos() : null;
    }

    /**
     * The next key the guide wants pressed on {@code dhd}, {@code -2} when it wants the dial, or
     * {@code -1} when nothing is guided for this device.
     */
    public static int guidedKey(DhdBlockEntity dhd) {
        GateAddress target = DhdScreen.guideFor(dhd);
        if (target == null) return DhdKeys.NONE;
        io.github.branelia.lantea.core.dial.DialGuide next =
                io.github.branelia.lantea.core.dial.DialGuide.next(target, dhd.buffer().keys());
        // Compared by identity: DIAL is a single shared value, while presses are Press instances.
        if (next == io.github.branelia.lantea.core.dial.DialGuide.DIAL) return DhdKeys.DOME;
        return next instanceof io.github.branelia.lantea.core.dial.DialGuide.Press press ? press.symbol() : DhdKeys.NONE;
    }

    /**
     * The key the local player is aiming at, or {@code -1} when aim does not target that device.
     * Resolves through the same ray test as {@link #onUse}, so what lights is what fires.
     */
    public static int hovered(DhdBlockEntity dhd, float partial) {
        Minecraft minecraft = Minecraft.getInstance();
        LocalPlayer player = minecraft.player;
        // Sneaking shows no hover, matching onUse, which leaves a sneaking use to vanilla.
        if (player == null || player.isShiftKeyDown()) return DhdKeys.NONE;
        if (!(minecraft.hitResult instanceof BlockHitResult hit) || hit.getType() != HitResult.Type.BLOCK
                || !hit.getBlockPos().equals(dhd.getBlockPos()) || !dhd.hasMasterCrystal() || !dhd.allows(player)
                || DhdBlock.isBehind(dhd.getBlockState(), dhd.getBlockPos(), player)) {
            return DhdKeys.NONE;
        }
        return keyAt(player, dhd.getBlockState(), dhd.getBlockPos(), partial);
    }

    /**
     * Presses the aimed DHD key on a use, in place of the vanilla block use.
     */
    @SubscribeEvent
    public static void onUse(net.neoforged.neoforge.client.event.InputEvent.InteractionKeyMappingTriggered event) {
        Minecraft minecraft = Minecraft.getInstance();
        LocalPlayer player = minecraft.player;
        if (!event.isUseItem() || !LanteaClientConfig.immersiveDhd() || player == null || minecraft.level == null
                || player.isShiftKeyDown()
                || !(minecraft.hitResult instanceof BlockHitResult hit) || hit.getType() != HitResult.Type.BLOCK) return;
        BlockPos pos = hit.getBlockPos();
        net.minecraft.world.level.block.state.BlockState state = minecraft.level.getBlockState(pos);
        // From behind, the use is left to vanilla.
        if (!isDhd(state) || DhdBlock.isBehind(state, pos, player)) return;
        // Only a fresh press may use the panel; a held use does nothing and does not swing.
        if (!fresh) {
            // Cancelled so that vanilla does not use the block either while the button is held.
            event.setCanceled(true);
            event.setSwingHand(false);
            return;
        }
        fresh = false;
        // Without a master crystal or access, the use is refused with a message.
        if (minecraft.level.getBlockEntity(pos) instanceof DhdBlockEntity device
                && (!device.hasMasterCrystal() || !device.allows(player))) {
            event.setCanceled(true);
            player.displayClientMessage(net.minecraft.network.chat.Component
                    .translatable(device.hasMasterCrystal() ? "lantea.dhd.security.denied" : "lantea.dhd.no_master")
                    .withStyle(net.minecraft.ChatFormatting.RED), true);
            return;
        }
        // Uses the same partial tick as the render path, so the key fired is the one that was
        // highlighted.
        int key = keyAt(player, state, pos, minecraft.getTimer().getGameTimeDeltaPartialTick(false));
        // The use is always consumed; the hand swings only when a key is hit.
        event.setCanceled(true);
        event.setSwingHand(key != DhdKeys.NONE);
        if (key == DhdKeys.DOME) {
            // The dial key activates; if the guide was waiting for it, the screen is told.
            if (minecraft.level.getBlockEntity(pos) instanceof DhdBlockEntity dhd && guidedKey(dhd) == DhdKeys.DOME) {
                DhdScreen.guideDialed();
            }
            LanteaNetwork.sendToServer(DhdActionC2S.of(pos, DhdActionC2S.Action.ACTIVATE));
        } else if (key >= 0) {
            LanteaNetwork.sendToServer(DhdActionC2S.press(pos, key));
        }
        // Records the press locally.
        if (key != DhdKeys.NONE) DhdKeyPresses.press(pos.asLong(), key, minecraft.level.getGameTime());
    }

    /** The vanilla block outline is hidden on DHDs. */
    @SubscribeEvent
    public static void onHighlight(RenderHighlightEvent.Block event) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null || minecraft.player == null) return;
        net.minecraft.world.level.block.state.BlockState state = minecraft.level.getBlockState(event.getTarget().getBlockPos());
        // Cancelling removes the outline, so the per-key highlight stands alone.
        if (isDhd(state)) event.setCanceled(true);
    }

}

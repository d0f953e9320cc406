package io.github.branelia.lantea.client.lifesigns;

import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import io.github.branelia.lantea.core.lifesigns.LifeSigns;
import io.github.branelia.lantea.registry.LanteaItems;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.player.Player;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.settings.KeyConflictContext;

/**
 * The detector's hand-held pose and its two keys.
 *
 * Holding "use" with the detector in hand raises it by a smoothstep.
 * Sneak + "use" steps the contact reach through {@link #REACHES}, as does
 * the reach key; the animals key hides or shows the animal glyphs.
 */
@EventBusSubscriber(modid = "lantea", value = Dist.CLIENT)
public final class DetectorHand {

    /** The contact reaches the player steps through, shortest first, in blocks. */
    public static final int[] REACHES = {24, 48, 96};

    /**
     * Four ticks at 1/4 per tick takes the raise from 0 to 1.
     */
    private static final float UP_TICKS = 4; // the raise takes a fifth of a second
    private static final float DOWN_TICKS = 5; // lowering takes a little longer

    /** Steps the detector's contact reach. */
    public static final KeyMapping REACH = new KeyMapping(
            "key.lantea.life_signs.reach",
            KeyConflictContext.IN_GAME,
            InputConstants.Type.KEYSYM,
            InputConstants.KEY_N,
            "key.categories.lantea");

    /** Hide or unhide the animal glyphs on the sign panel. */
    public static final KeyMapping ANIMALS = new KeyMapping(
            "key.lantea.life_signs.animals",
            KeyConflictContext.IN_GAME,
            InputConstants.Type.KEYSYM,
            InputConstants.KEY_O,
            "key.categories.lantea");

    /**
     * Starts at the longest reach, 96 blocks. Every step wraps modulo REACHES.length, so the index
     * always stays valid.
     */
    private static int reach = REACHES.length - 1;
    private static boolean animalsHidden;

    private static float raise; // 0 at the hip, 1 raised
    /**
     * The raise at the start of the current tick. place() lerps from here to raise by the partial
     * tick, so the pose moves smoothly between ticks.
     */
    private static float raiseBefore;
    private static boolean useWasDown;

    /** The hand the detector is in, kept from the raise so it lowers the hand it left. */
    private static InteractionHand hand = InteractionHand.MAIN_HAND;

    private DetectorHand() {}

    @SubscribeEvent
    public static void onRegisterKeys(RegisterKeyMappingsEvent event) {
        event.register(REACH);
        event.register(ANIMALS);
    }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft client = Minecraft.getInstance();
        LocalPlayer player = client.player;
        // Taken before any early return, so raiseBefore keeps tracking raise even with no player
        // or no detector.
        raiseBefore = raise;

        // With no player the hand snaps to rest and "use" counts as up, so a new session neither
        // starts raised nor reads a held key as a fresh press.
        if (player == null) {
            raise = 0;
            useWasDown = false;
            return;
        }

        InteractionHand held = held(player);
        // An open screen counts as "use" released, so closing it while the key is still held
        // registers a new press.
        boolean useDown = client.screen == null && client.options.keyUse.isDown();
        // Only the rising edge counts: holding sneak + use steps the reach once, not every tick.
        boolean usePressed = useDown && !useWasDown;
        useWasDown = useDown;

        // Each click is one step, and several in one tick add up: from 48, two steps give index 3
        // % 3 = 0, which is 24.
        int steps = 0;
        while (REACH.consumeClick()) steps++;
        int flips = 0;
        while (ANIMALS.consumeClick()) flips++;

        if (held == null) {
            // Keypresses without the detector in hand are dropped, not queued for later.
            raise = Math.max(0, raise - 1 / DOWN_TICKS);
            return;
        }
        // Recorded only while the detector is held.
        hand = held;

        // Sneak + use steps the reach too.
        if (usePressed && player.isShiftKeyDown()) steps++;

        if (steps > 0) {
            // Wraps, so from 96 (index 2) one more step goes back to 24.
            reach = (reach + steps) % REACHES.length;
            client.gui.setOverlayMessage(
                    Component.translatable("lantea.life_signs.reach", REACHES[reach]), false);
        }

        // Only the parity matters: two presses in one tick cancel out and show no message.
        if (flips % 2 == 1) {
            animalsHidden = !animalsHidden;
            client.gui.setOverlayMessage(
                    Component.translatable(animalsHidden ? "lantea.life_signs.animals_hidden"
                            : "lantea.life_signs.animals_shown"),
                    false);
        }

        // Sneaking keeps the detector at the hip, since sneak + use is the reach step. It also
        // stays down while an item is being used.
        boolean raised = useDown && !player.isShiftKeyDown() && !player.isUsingItem();
        // Raising takes 4 ticks and lowering takes 5. Both are clamped to [0, 1].
        raise = raised ? Math.min(1, raise + 1 / UP_TICKS) : Math.max(0, raise - 1 / DOWN_TICKS);
    }

    /** The hand presenting the detector, or {@code null}. Main wins a tie. */
    public static InteractionHand held(Player player) {
        if (player.getMainHandItem().is(LanteaItems.LIFE_SIGNS_DETECTOR.get())) {
            return InteractionHand.MAIN_HAND;
        }
        return player.getOffhandItem().is(LanteaItems.LIFE_SIGNS_DETECTOR.get())
                ? InteractionHand.OFF_HAND
                : null;
    }

    /** Whether the panel should carry a glyph of this kind. */
    public static boolean shows(LifeSigns.Kind kind) {
        // Only animals can be hidden; every other kind is always shown.
        return kind != LifeSigns.Kind.ANIMAL || !animalsHidden;
    }

    /** The current contact reach, in blocks. */
    public static int reach() {
        return REACHES[reach];
    }

    /**
     * Places the device in the hand, between its rest pose and its raised
     * pose, relative to the arm it is drawn for. Always returns true.
     */
    public static boolean place(
            PoseStack pose, LocalPlayer player, HumanoidArm arm, float partial, float equip, float swing) {
        // The raise belongs to a hand. Only the side the device is in answers
        // for it; the opposite arm stays at rest.
        HumanoidArm raisedArm = hand == InteractionHand.MAIN_HAND
                ? player.getMainArm()
                : player.getMainArm().getOpposite();
        // Zero unless this is the arm of the recorded hand and the detector is still in that hand.
        float move =
                arm == raisedArm && held(player) == hand ? Mth.lerp(partial, raiseBefore, raise) : 0;
        // For move 0.5 this gives 0.5, and for 0.25 it gives 0.15625, so the motion eases at both
        // ends.
        float p = move * move * (3 - 2 * move); // smoothstep
        // Mirrors the X offset and the Y and Z turns for the left arm.
        int side = arm == HumanoidArm.RIGHT ? 1 : -1;

        // At rest (p = 0) the device sits 0.5 out to the arm's side; raised (p = 1) it is centred.
        // Each unit of equip lowers it by 0.6.
        pose.translate(
                Mth.lerp(p, side * 0.5f, 0f), Mth.lerp(p, -0.5f, -0.17f) + equip * -0.6f, Mth.lerp(p, -0.78f, -0.8f));

        // Use-swing stroke, faded out with the raise.
        float down = 1 - p;
        // When fully raised, down is 0 and every turn would be zero, so the whole stroke is
        // skipped.
        if (swing > 0 && down > 0) {
            float sway = Mth.sin(swing * swing * Mth.PI);
            float arc = Mth.sin(Mth.sqrt(swing) * Mth.PI);
            pose.mulPose(Axis.YP.rotationDegrees(side * (45 + sway * -20) * down));
            pose.mulPose(Axis.ZP.rotationDegrees(side * arc * -20 * down));
            pose.mulPose(Axis.XP.rotationDegrees(arc * -80 * down));
            pose.mulPose(Axis.YP.rotationDegrees(side * -45 * down));
        }

        // Tilt and scale, from the rest pose to the raised one.
        pose.mulPose(Axis.XP.rotationDegrees(Mth.lerp(p, -55f, -12f)));
        pose.mulPose(Axis.YP.rotationDegrees(Mth.lerp(p, side * -15f, 0f)));
        // Grows from 0.86 at rest to 1.155 when raised; at p = 0.5 it is about 1.008.
        float size = Mth.lerp(p, 0.86f, 1.155f);
        pose.scale(size, size, size);
        return true;
    }
}

/*
 * Thickens and greys the fog while the client is in the Nox dimension, scaled by how much of the
 * surrounding ground is Nox forest. Each client tick samples a small grid of biomes around the
 * player into a forest fraction and eases the stored value toward it through Mist.settle. The two
 * fog events read that shared value to pull the fog planes in and blend the colour, but only when
 * clear allows it. The value drops back to -1 whenever the player or the dimension is gone, which
 * switches both fog hooks off.
 */
package io.github.branelia.lantea.client;

import io.github.branelia.lantea.core.nox.Mist;

import java.util.Objects;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.level.material.FogType;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;

/**
 * Closes the fog in and greys its colour while the player is in Nox, more so the more of the
 * ground around them is Nox forest.
 */
@EventBusSubscriber(modid = "lantea", value = Dist.CLIENT)
public final class NoxMistView {
    private static final ResourceLocation NOX = Objects.requireNonNull(ResourceLocation.tryParse("lantea:nox"));
    private static final ResourceLocation FOREST = Objects.requireNonNull(ResourceLocation.tryParse("lantea:nox_forest"));
    /** The spacing, in blocks, between the sampled columns. */
    private static final int ROUND = 12;
    /** The smoothed forest fraction; negative while the player is not in Nox. */
    private static float forest = -1.0F;

    private NoxMistView() {}

    private static boolean onNox(final ClientLevel level) {
        return level != null && level.dimension().location().equals(NOX);
    }

    @SubscribeEvent
    public static void onClientTick(final ClientTickEvent.Post event) {
        final Minecraft minecraft = Minecraft.getInstance();
        // Leaving Nox or losing the player resets the sentinel, so the next visit starts fresh
        // instead of easing from a stale value.
        if (minecraft.player == null || !onNox(minecraft.level)) {
            forest = -1.0F;
            return;
        }
        final float now = forestRound(minecraft.level, minecraft.player.blockPosition());
        // On the first tick in Nox the stored value is negative, so it takes the sampled fraction
        // directly rather than settling from -1.
        forest = forest < 0.0F ? now : Mist.settle(forest, now);
    }

    /** The fraction of a fixed nine-column round of the ground the player stands over that is Nox forest. */
    private static float forestRound(final ClientLevel level, final BlockPos at) {
        // Samples a 3 by 3 grid at offsets -12, 0 and 12 on each axis, giving nine columns. If
        // three of them are forest, the result is 3 / 9 ≈ 0.33.
        int trees = 0;
        int seen = 0;
        for (int dx = -ROUND; dx <= ROUND; dx += ROUND) {
            for (int dz = -ROUND; dz <= ROUND; dz += ROUND) {
                seen++;
                if (level.getBiome(at.offset(dx, 0, dz)).is(FOREST)) {
                    trees++;
                }
            }
        }
        return (float) trees / seen;
    }

    @SubscribeEvent
    public static void onFog(final ViewportEvent.RenderFog event) {
        final Minecraft minecraft = Minecraft.getInstance();
        // Only plain air fog is changed; water, lava and powder snow fog keep their own distances.
        if (clear(minecraft) && event.getType() == FogType.NONE) {
            final float far = Mist.far(forest, event.getFarPlaneDistance());
            event.setFarPlaneDistance(far);
            event.setNearPlaneDistance(Mist.near(forest, far));
            // Cancelling the event is what makes the adjusted plane distances take effect.
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onFogColour(final ViewportEvent.ComputeFogColor event) {
        if (clear(Minecraft.getInstance()) && event.getCamera().getFluidInCamera() == FogType.NONE) {
            // The grey target is scaled by the brightest channel, so dark night fog stays dark
            // rather than being lifted to a fixed grey.
            final float bright = Math.max(event.getRed(), Math.max(event.getGreen(), event.getBlue()));
            // Each channel moves 18% of the way to its target. For example, red 0.5 with a target
            // of 0.7 becomes 0.5 + 0.2 × 0.18 = 0.536.
            event.setRed(event.getRed() + (Mist.GREY[0] * bright - event.getRed()) * 0.18F);
            event.setGreen(event.getGreen() + (Mist.GREY[1] * bright - event.getGreen()) * 0.18F);
            event.setBlue(event.getBlue() + (Mist.GREY[2] * bright - event.getBlue()) * 0.18F);
        }
    }

    private static boolean clear(final Minecraft minecraft) {
        final LocalPlayer player = minecraft.player;
        // Blindness and darkness draw their own fog, so the mist stays out of the way while either
        // effect is on.
        return player != null && onNox(minecraft.level) && forest >= 0.0F
                && !player.hasEffect(MobEffects.BLINDNESS) && !player.hasEffect(MobEffects.DARKNESS);
    }
}

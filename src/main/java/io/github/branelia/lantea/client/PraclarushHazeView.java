package io.github.branelia.lantea.client;

import io.github.branelia.lantea.core.praclarush.PraclarushQuakes;
import io.github.branelia.lantea.core.praclarush.TaonasAlarm;
import io.github.branelia.lantea.core.praclarush.TaonasLayout;
import io.github.branelia.lantea.integration.iris.ShaderPacks;

import java.util.Objects;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.level.material.FogType;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;

import org.joml.Vector3f;

/**
 * The haze of the Praclarush dimension on the client: fog distance and colour, the rain level,
 * wind dust and smoke motes.
 *
 * <p>The fog closes in as the alarm darkens the dimension, and fades back out once it ends.
 */
@EventBusSubscriber(modid = "lantea", value = Dist.CLIENT)
public final class PraclarushHazeView {
    private static final ResourceLocation PRACLARUSH =
            Objects.requireNonNull(ResourceLocation.tryParse("lantea:praclarush"));

    /** The fog's far plane when nothing darkens it. */
    private static final float FAR = 104.0F;

    /** The fog's near plane, as a fraction of the far plane. */
    private static final float NEAR = 0.06F;

    /** The rain level while no alarm stands. */
    private static final float DUST = 0.65F;

    /** The rain level while no alarm stands and a shader pack is in use. */
    private static final float DUST_WITH_PACK = 0.8F;

    /** The rain level while the alarm stands and no shader pack is in use. */
    private static final float STORM = 0.85F;

    /** How far the fog colour is pulled toward maroon. */
    private static final float SMOKE = 0.85F;

    /** The fog colour. */
    private static final float[] MAROON = {0.4F, 0.13F, 0.08F};

    /** The ember-coloured body of a smoke mote. */
    private static final DustParticleOptions MOTE = new DustParticleOptions(new Vector3f(0.55F, 0.07F, 0.04F), 1.4F);

    private PraclarushHazeView() {}

    /**
     * When the alarm ended, and how dark it was then, so the darkness can fade out from there.
     * Cleared again when a new alarm is heard.
     */
    private static long calmedAt = Long.MIN_VALUE;

    private static double darkAtCalm;

    /** The fog's far plane at full darkness. */
    private static final float FAR_DARKEST = 40.0F;

    /** Records the alarm ending, or a new one starting. */
    public static void heard(long since) {
        Minecraft minecraft = Minecraft.getInstance();
        // Without a level, the time is taken as 0.
        long now = minecraft.level == null ? 0 : minecraft.level.getGameTime();
        // An end is only recorded while PraclarushQuakes still reports the alarm that is ending.
        // The fade starts from its darkness at that moment, worked out as if no calm had begun.
        if (since == Long.MIN_VALUE && PraclarushQuakes.alarm() != Long.MIN_VALUE) {
            darkAtCalm = TaonasAlarm.darkness(PraclarushQuakes.alarm(), Long.MIN_VALUE, 0.0, now);
            calmedAt = now;
        } else if (since != Long.MIN_VALUE) {
            calmedAt = Long.MIN_VALUE;
        }
    }

    /** How dark the dimension is right now; zero anywhere else. */
    public static double darkness(Minecraft minecraft) {
        if (minecraft.level == null || !onPraclarush(minecraft)) {
            return 0.0;
        }
        // The partial tick is added so the darkness moves smoothly between ticks, not in steps.
        return TaonasAlarm.darkness(
                PraclarushQuakes.alarm(), calmedAt, darkAtCalm, (double) minecraft.level.getGameTime() + minecraft.getTimer().getGameTimeDeltaPartialTick(false));
    }

    /** Sets the rain level and spawns the wind dust and smoke motes. */
    @SubscribeEvent
    public static void onTick(ClientTickEvent.Post event) {
        Minecraft minecraft = Minecraft.getInstance();
        LocalPlayer player = minecraft.player;
        if (player == null || minecraft.level == null || !onPraclarush(minecraft)) {
            return;
        }

        boolean waking = PraclarushQuakes.alarm() != Long.MIN_VALUE;

        // The rain level thickens while the alarm stands.
        minecraft.level.setRainLevel(waking ? ShaderPacks.inUse() ? 1.0F : STORM : ShaderPacks.inUse() ? DUST_WITH_PACK : DUST);

        // Wind dust runs on the same tick, after the rain level is set. It makes its own pause and
        // smoke checks.
        PraclarushWindDust.tick(minecraft, player);

        // Smoke motes drift around a player inside the smoke.
        if (!minecraft.isPaused() && TaonasLayout.inSmoke(player.getX(), player.getEyeY(), player.getZ())) {
            RandomSource random = player.getRandom();
            // Two motes per tick, within 6 blocks of the player sideways and 2.5 above or below
            // the eyes. They rise at 0.004 per tick.
            for (int i = 0; i < 2; i++) {
                double x = player.getX() + (random.nextDouble() - 0.5) * 12.0;
                double y = player.getEyeY() + (random.nextDouble() - 0.5) * 5.0;
                double z = player.getZ() + (random.nextDouble() - 0.5) * 12.0;
                minecraft.level.addParticle(MOTE, x, y, z, 0.0, 0.004, 0.0);
            }
        }
    }

    /** Closes the fog in, further as the darkness grows. */
    @SubscribeEvent
    public static void onFog(ViewportEvent.RenderFog event) {
        // Only for open-air fog. Water, lava and powder snow keep their own fog.
        if (!clear(Minecraft.getInstance()) || event.getType() != FogType.NONE) {
            return;
        }

        // Never further than the client's own fog.
        float dark = (float) (darkness(Minecraft.getInstance()) / TaonasAlarm.DARKEST);
        float far = Math.min(event.getFarPlaneDistance(), Mth.lerp(dark, FAR, FAR_DARKEST));
        event.setFarPlaneDistance(far);
        event.setNearPlaneDistance(far * NEAR);
        // The new plane distances only take effect when the event is cancelled.
        event.setCanceled(true);
    }

    /** Pulls the fog colour toward maroon. */
    @SubscribeEvent
    public static void onFogColour(ViewportEvent.ComputeFogColor event) {
        // Skipped while the camera is in a fluid, so underwater and lava colours stay as they are.
        if (!clear(Minecraft.getInstance()) || event.getCamera().getFluidInCamera() != FogType.NONE) {
            return;
        }

        event.setRed(Mth.lerp(SMOKE, event.getRed(), MAROON[0]));
        event.setGreen(Mth.lerp(SMOKE, event.getGreen(), MAROON[1]));
        event.setBlue(Mth.lerp(SMOKE, event.getBlue(), MAROON[2]));
    }

    /**
     * False without a level.
     */
    private static boolean onPraclarush(Minecraft minecraft) {
        return minecraft.level != null
                && minecraft.level.dimension().location().equals(PRACLARUSH);
    }

    /** Not while blindness or darkness already owns how the screen is drawn. */
    private static boolean clear(Minecraft minecraft) {
        LocalPlayer player = minecraft.player;
        return player != null
                && onPraclarush(minecraft)
                && !player.hasEffect(MobEffects.BLINDNESS)
                && !player.hasEffect(MobEffects.DARKNESS);
    }
}

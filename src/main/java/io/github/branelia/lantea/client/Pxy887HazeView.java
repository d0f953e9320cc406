/*
 * Controls fog distance and fog colour on the pxy887 dimension on the client. Each client tick
 * samples biomes on a 3×3 grid around the player, smooths the share of old forest into the static
 * forest value through Haze.settle, and counts down any mist started by mist(). The fog-distance
 * handler draws terrain fog closer according to that share and pulls fog in further while a mist
 * runs. The colour handler tints the vanilla colour toward Haze.colour, warms it toward the low
 * sun when no shader pack is in use, and greys it for mist or blindness. Leaving the dimension or
 * logging out resets forest to -1, and clear() then turns both fog handlers off until the next
 * tick samples again.
 */
package io.github.branelia.lantea.client;

import io.github.branelia.lantea.core.pxy887.Haze;
import io.github.branelia.lantea.core.pxy887.LowSun;
import io.github.branelia.lantea.integration.iris.ShaderPacks;

import java.util.Objects;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.FogRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.material.FogType;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;

import org.joml.Vector3f;

/**
 * Shrouds the world in haze while the player is on pxy-887, thicker where old forest surrounds them.
 */
@EventBusSubscriber(modid = "lantea", value = Dist.CLIENT)
public final class Pxy887HazeView {

    /**
     * The id is compared with the current level's dimension location; requireNonNull makes class
     * initialisation fail if the literal does not parse.
     */
    private static final ResourceLocation PXY887 =
            Objects.requireNonNull(ResourceLocation.tryParse("lantea:pxy887"));

    private static final ResourceKey<Biome> OLD_FOREST =
            ResourceKey.create(Registries.BIOME,
                    Objects.requireNonNull(ResourceLocation.tryParse("lantea:pxy887_old_forest")));

    /**
     * Offset in blocks between samples: the loops visit -12, 0 and 12 on each axis, which gives
     * nine points.
     */
    private static final int ROUND = 12;

    /** How far looking toward the low sun warms the fog colour. */
    private static final float SUN_IN_HAZE = 0.6f;

    /** -1 = not known, the dimension is not loaded; otherwise how much of the surroundings are forest. */
    private static float forest = -1f;
    /**
     * Length of the current mist in ticks; 0 means no mist, and the tick handler, logout and
     * leaving the dimension all end a mist by setting it to 0.
     */
    private static int mistLength;
    /**
     * Ticks since mist() was called; it only advances while a mist runs and the game is not
     * paused.
     */
    private static int mistAge;
    /**
     * Kept as given and only passed to Haze.mistEnd, which sets how close the mist's far distance
     * gets.
     */
    private static int mistTurn;

    private Pxy887HazeView() {
    }

    /** Starts a mist lasting the given number of ticks. */
    public static void mist(int ticks, int turn) {
        // A negative count becomes 0 and starts nothing. Resetting the age means a new call
        // restarts any mist already running.
        mistLength = Math.max(0, ticks);
        mistAge = 0;
        mistTurn = turn;
    }

    public static boolean onPxyNow() {
        return onPxy(Minecraft.getInstance().level);
    }

    static boolean onPxy(ClientLevel level) {
        return level != null && level.dimension().location().equals(PXY887);
    }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || !onPxy(mc.level)) {
            forest = -1f;
            mistLength = 0;
            return;
        }

        float now = forestRound(mc.level, mc.player.blockPosition());
        // The first sample after a reset is taken directly so the -1 sentinel is never blended
        // into the smoothed value.
        forest = forest < 0f ? now : Haze.settle(forest, now);

        /* The mist timer stands still while the game is paused. */
        if (mistLength > 0 && !mc.isPaused() && ++mistAge >= mistLength) {
            // The mist ends on the unpaused tick where the age reaches the length; for example,
            // mist(40, t) ends on the 40th counted tick.
            mistLength = 0;
        }
    }

    @SubscribeEvent
    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut e) {
        forest = -1f;
        mistLength = 0;
    }

    /** Share of nine sample points around the player that lie in old forest. */
    private static float forestRound(ClientLevel level, BlockPos at) {
        int trees = 0;
        int seen = 0;
        for (int dx = -ROUND; dx <= ROUND; dx += ROUND) {
            for (int dz = -ROUND; dz <= ROUND; dz += ROUND) {
                seen++;
                if (level.getBiome(at.offset(dx, 0, dz)).is(OLD_FOREST)) {
                    trees++;
                }
            }
        }
        // seen is always 9, so the result steps in ninths; five forest points give 5/9 ≈ 0.56.
        // Points are sampled at the player's own height.
        return (float) trees / (float) seen;
    }

    private static float mistNow(float partialTick) {
        // Adding the partial tick lets the mist ease smoothly between ticks. Once the mist ends,
        // Haze.mist receives a length of 0.
        return Haze.mist(mistAge + partialTick, mistLength);
    }

    @SubscribeEvent
    public static void onFog(ViewportEvent.RenderFog event) {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;
        // clear() also ensures the player is non-null before hasEffect is called. Fog inside
        // fluids or under blindness keeps its vanilla distances.
        if (!clear(mc) || event.getType() != FogType.NONE || player.hasEffect(MobEffects.BLINDNESS)) {
            return;
        }

        float mist = mistNow((float) event.getPartialTick());
        boolean terrain = event.getMode() == FogRenderer.FogMode.FOG_TERRAIN;
        // Sky fog is only changed while a mist runs; for sky fog the vanilla near and far
        // distances serve as the base.
        if (!terrain && mist <= 0f) {
            return;
        }

        float drawn = event.getFarPlaneDistance();
        float end = terrain ? Haze.end(forest, drawn) : drawn;
        float start = terrain ? Haze.start(forest, end) : event.getNearPlaneDistance();

        /* A passing mist pulls the fog in closer than the planet's own haze. */
        if (mist > 0f) {
            // At full mist the far distance becomes min(end, Haze.mistEnd(turn)), so it never
            // moves outward, and the near distance reaches 0.
            end = Mth.lerp(mist, end, Math.min(end, Haze.mistEnd(mistTurn)));
            start = Mth.lerp(mist, start, 0f);
        }

        event.setFarPlaneDistance(end);
        event.setNearPlaneDistance(start);
        // Cancelling the event is what makes NeoForge apply the changed near and far distances.
        event.setCanceled(true);
    }

    @SubscribeEvent
    public static void onFogColour(ViewportEvent.ComputeFogColor event) {
        Minecraft mc = Minecraft.getInstance();
        if (!clear(mc) || event.getCamera().getFluidInCamera() != FogType.NONE) {
            return;
        }

        float partial = (float) event.getPartialTick();
        float mist = mistNow(partial);
        boolean blind = mc.player.hasEffect(MobEffects.BLINDNESS);
        // Blindness with no mist leaves the vanilla colour, which is already dark.
        if (blind && mist <= 0f) {
            return;
        }

        /*
         * Brightness follows the fog colour itself, or under blindness the darkening of the sky.
         */
        float bright = blind ? Mth.clamp((mc.level.getSkyDarken(partial) - 0.2f) / 0.8f, 0.05f, 1f)
                : Math.max(event.getRed(), Math.max(event.getGreen(), event.getBlue()));

        // The gold colour is scaled by brightness so the tint keeps the vanilla fog's brightness.
        // With a weight of 0.85, a vanilla red of 0.4, gold 1.0 and brightness 0.6 give red = 0.4
        // + 0.85 × (0.6 − 0.4) = 0.57.
        float[] gold = Haze.colour(forest);
        float red = Mth.lerp(0.85f, event.getRed(), gold[0] * bright);
        float green = Mth.lerp(0.85f, event.getGreen(), gold[1] * bright);
        float blue = Mth.lerp(0.85f, event.getBlue(), gold[2] * bright);

        // Sun warming is skipped while a shader pack is in use.
        if (!ShaderPacks.inUse()) {
            /* Warm the fog toward the low sun's glow when looking its way. */
            float day = mc.level.getTimeOfDay(partial);
            double[] sun = LowSun.sun(day);
            Vector3f look = event.getCamera().getLookVector();
            double flatSun = Math.hypot(sun[0], sun[2]);
            double flatLook = Math.hypot(look.x(), look.z());
            // Only horizontal headings are compared; when the sun or the look direction is almost
            // vertical there is no usable heading, so no warming is applied.
            if (flatSun > 1.0e-4 && flatLook > 1.0e-4) {
                // This is the cosine of the horizontal angle, clamped at 0: it is 1 when facing
                // the sun and 0 when looking sideways or away.
                float toward = (float) Math.max(0.0,
                        (sun[0] * look.x() + sun[2] * look.z()) / (flatSun * flatLook));
                float warm = LowSun.glow(day) * toward * SUN_IN_HAZE;
                red = Mth.lerp(warm, red, LowSun.GLOW[0] * bright);
                green = Mth.lerp(warm, green, LowSun.GLOW[1] * bright);
                blue = Mth.lerp(warm, blue, LowSun.GLOW[2] * bright);
            }
        }

        /* Mist pulls the colour toward grey; blindness pulls it all the way. */
        float grey = blind ? 1f : mist;
        // Under blindness grey is 1, so the colour becomes grey scaled by the sky-darkening
        // brightness.
        event.setRed(Mth.lerp(grey, red, Haze.GREY[0] * bright));
        event.setGreen(Mth.lerp(grey, green, Haze.GREY[1] * bright));
        event.setBlue(Mth.lerp(grey, blue, Haze.GREY[2] * bright));
    }

    /**
     * Both fog handlers need a player on pxy887, a forest sample already taken, and no Darkness
     * effect.
     */
    private static boolean clear(Minecraft mc) {
        LocalPlayer player = mc.player;
        return player != null
                && onPxy(mc.level)
                && forest >= 0f
                && !player.hasEffect(MobEffects.DARKNESS);
    }
}

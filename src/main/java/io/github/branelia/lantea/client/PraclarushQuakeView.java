package io.github.branelia.lantea.client;

import io.github.branelia.lantea.core.praclarush.PraclarushQuakes;
import io.github.branelia.lantea.core.praclarush.TaonasAlarm;
import io.github.branelia.lantea.core.praclarush.TaonasLayout;
import io.github.branelia.lantea.registry.LanteaSounds;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;

/**
 * Quake sounds, falling dust and camera shake in the Praclarush dimension.
 *
 * <p>Everything here is read from {@link PraclarushQuakes} and the game time, and the sounds are
 * seeded from the shock or alarm they belong to, so players in the same place hear and see the
 * same shocks.
 */
@EventBusSubscriber(modid = "lantea", value = Dist.CLIENT)
public final class PraclarushQuakeView {
    /** Camera yaw per unit of heave, in degrees. */
    private static final float HEAVE_YAW = 0.345F;

    /**
     * Camera pitch and roll per unit of heave, in degrees.
     */
    private static final float HEAVE_PITCH = 0.2875F;

    private static final float HEAVE_ROLL = 0.2875F;

    /** Camera turn per unit of shiver, on top of the heave. */
    private static final float SHIVER = 0.1725F;

    /** How far below the player a near sound is placed. */
    private static final double DEPTH = 6.0;

    /** Volume scale for a near sound. */
    private static final double NEAR = 0.85;

    /** Volume scale for a far sound. */
    private static final double FAR = 0.5;

    /** How many ticks after a shock begins it may still be heard. */
    private static final long FRESH = 10;

    /** Falling deepslate dust shaken loose by a quake. */
    private static final BlockParticleOption DUST =
            new BlockParticleOption(ParticleTypes.FALLING_DUST, Blocks.DEEPSLATE.defaultBlockState());

    /** The start of the shock most recently played, so it is never played twice. */
    private static long heard = Long.MIN_VALUE;

    /** The alarm whose opening sounds have already played, so they are never played twice. */
    private static long heardTaking = Long.MIN_VALUE;

    /** Ticks between rumbles at the alarm's calmest. */
    private static final double RUMBLE_SLOWEST = 90.0;

    /** Ticks between rumbles at the alarm's fiercest. */
    private static final double RUMBLE_FASTEST = 40.0;

    private PraclarushQuakeView() {}

    @SubscribeEvent
    public static void onTick(ClientTickEvent.Post event) {
        Minecraft minecraft = Minecraft.getInstance();
        LocalPlayer player = minecraft.player;
        ClientLevel level = minecraft.level;
        if (player == null
                || level == null
                || minecraft.isPaused()
                || !onPraclarush(level)) {
            return;
        }
        long now = level.getGameTime();
        rumble(level, player, now);

        PraclarushQuakes.Event ground = PraclarushQuakes.around(now);
        if (ground == null) {
            return;
        }
        // The player's own random is used only for the dust, which does not need to match between
        // clients.
        RandomSource random = player.getRandom();

        // Played once, shortly after the shock begins, seeded by the shock itself.
        if (ground.start() != heard && now - ground.start() < FRESH) {
            heard = ground.start();
            sound(
                    level,
                    player,
                    ground,
                    RandomSource.create(ground.start() * 31 + ground.kind().ordinal()));
        }

        // A quake shakes dust down on a player inside the smoke.
        double strength = ground.at(now);
        if (ground.kind() != PraclarushQuakes.Kind.QUAKE
                || strength <= 0.0
                || !TaonasLayout.inSmoke(player.getX(), player.getEyeY(), player.getZ())) {
            return;
        }
        // Any strength above zero gives at least one mote. Strength 0.3 gives ceil(1.2) = 2, and
        // strength 1 gives 4.
        int motes = (int) Math.ceil(strength * 4.0);
        for (int i = 0; i < motes; i++) {
            double x = player.getX() + (random.nextDouble() - 0.5) * 10.0;
            double z = player.getZ() + (random.nextDouble() - 0.5) * 10.0;
            level.addParticle(
                    DUST, x, player.getEyeY() + 2.0 + random.nextDouble() * 3.0, z, 0.0, 0.0, 0.0);
        }
    }

    /**
     * Plays the alarm's opening sounds once, then rumbles that come quicker as its fury grows.
     */
    private static void rumble(ClientLevel level, LocalPlayer player, long now) {
        long since = PraclarushQuakes.alarm();
        // No alarm, or one that has not started yet, means no sound.
        if (since == Long.MIN_VALUE || now < since) {
            return;
        }

        // The opening plays once per alarm start, and only within FRESH ticks of it.
        if (now - since < FRESH && heardTaking != since) {
            heardTaking = since;
            // Both opening sounds draw from one source seeded by the alarm start, so their places
            // and pitches follow from that alone.
            RandomSource taking = RandomSource.create(since);
            grind(
                    level,
                    player,
                    taking,
                    LanteaSounds.PRACLARUSH_QUAKE_THUMP.get(),
                    1.0,
                    false);
            grind(
                    level,
                    player,
                    taking,
                    LanteaSounds.PRACLARUSH_QUAKE_ROAR.get(),
                    1.0,
                    false);
        }

        // The rumble comes quicker as the alarm's fury grows.
        double fury = TaonasAlarm.fury(since, now);
        // Fury 0 gives a rumble every 90 ticks, 0.5 every 65, and 1 every 40. The modulo needs
        // every to stay above zero, which holds only while fury stays below 1.8.
        long every = Math.round(RUMBLE_SLOWEST - (RUMBLE_SLOWEST - RUMBLE_FASTEST) * fury);
        // At now == since the remainder is 0, so a rumble also plays on the alarm's first tick,
        // alongside the opening.
        if ((now - since) % every != 0) {
            return;
        }

        // Seeded by the time since the alarm alone, so every client plays the same rumble.
        RandomSource beat = RandomSource.create(since * 31 + (now - since));
        grind(
                level,
                player,
                beat,
                deep(beat),
                0.25 + 0.6 * fury,
                true);
    }

    /** Plays the sounds of one shock, by its kind and strength. */
    private static void sound(
            ClientLevel level, LocalPlayer player, PraclarushQuakes.Event ground, RandomSource random) {
        double strength = ground.strength();

        switch (ground.kind()) {
            case QUAKE -> {
                grind(
                        level,
                        player,
                        random,
                        deep(random),
                        0.6 + 0.4 * strength,
                        false);
                // Shocks above 0.9 always thump. Weaker ones thump on a seeded coin toss, so all
                // clients agree.
                if (strength > 0.9 || random.nextDouble() < 0.5) {
                    grind(
                            level,
                            player,
                            random,
                            LanteaSounds.PRACLARUSH_QUAKE_THUMP.get(),
                            0.4 + 0.4 * strength,
                            false);
                }
            }
            case TREMOR ->
                grind(
                        level,
                        player,
                        random,
                        LanteaSounds.PRACLARUSH_QUAKE_ROLL.get(),
                        0.35 + 0.35 * strength,
                        false);
            // Every kind other than QUAKE and TREMOR roars, played as far.
            default ->
                grind(
                        level,
                        player,
                        random,
                        LanteaSounds.PRACLARUSH_QUAKE_ROAR.get(),
                        0.35 + 0.3 * strength,
                        true);
        }
    }

    private static net.minecraft.sounds.SoundEvent deep(RandomSource random) {
        return random.nextBoolean()
                ? LanteaSounds.PRACLARUSH_QUAKE_ROLL.get()
                : LanteaSounds.PRACLARUSH_QUAKE_ROAR.get();
    }

    /**
     * Plays a sound below the player and off to a random side, without attenuation, with a slightly
     * varied pitch.
     */
    private static void grind(ClientLevel level, LocalPlayer player, RandomSource random, SoundEvent sound, double volume,
            boolean far) {
        // The sound is placed 4 to 12 blocks off to a side. It sits 6 blocks below the player when
        // near and 12 when far.
        double side = 4.0 + random.nextDouble() * 8.0;
        double angle = random.nextDouble() * Math.PI * 2;
        float pitch = 0.94F + random.nextFloat() * 0.12F;
        double depth = far ? 12.0 : DEPTH;

        // Scaled for near or far, and never above full volume.
        float loudness = (float) Math.min(1.0, volume * (far ? FAR : NEAR));
        Minecraft.getInstance()
                .getSoundManager()
                .play(new SimpleSoundInstance(
                        sound.getLocation(),
                        SoundSource.AMBIENT,
                        loudness,
                        pitch,
                        RandomSource.create(random.nextLong()),
                        false,
                        0,
                        SoundInstance.Attenuation.NONE,
                        player.getX() + Math.cos(angle) * side,
                        player.getY() - depth,
                        player.getZ() + Math.sin(angle) * side,
                        false));
    }

    /**
     * Shakes the camera on top of the player's own turning.
     *
     * <p>Read from time alone, so players shake together, and scaled by the screen effect scale
     * setting.
     */
    @SubscribeEvent
    public static void onCamera(ViewportEvent.ComputeCameraAngles event) {
        Minecraft minecraft = Minecraft.getInstance();
        ClientLevel level = minecraft.level;
        if (level == null || !onPraclarush(level)) {
            return;
        }

        double time = level.getGameTime() + event.getPartialTick();
        // A screen effect scale of 0 zeroes both heave and shiver, so the camera does not shake.
        double scale = minecraft.options.screenEffectScale().get();
        double heave = PraclarushQuakes.heave(time) * scale;
        double shiver = PraclarushQuakes.shiver(time) * scale;
        // Gated on the shiver alone, so without shiver the heave is not applied either.
        if (shiver <= 0.0) {
            return;
        }

        // A slow heave on a few sines.
        float yaw = (float) (HEAVE_YAW * heave) * (wave(time, 1.3, 0.0) + 0.5f * wave(time, 2.9, 1.0));
        // The sine paces and phases differ per axis, so the axes do not move in step.
        float pitch = (float) (HEAVE_PITCH * heave) * (wave(time, 1.7, 2.0) + 0.5f * wave(time, 3.3, 0.0));
        float roll = (float) (HEAVE_ROLL * heave) * wave(time, 2.1, 0.7);

        // And a faster shiver on top of it.
        yaw += (float) (SHIVER * shiver) * (wave(time, 4.1, 0.0) + 0.6f * wave(time, 6.7, 2.0));
        pitch += (float) (SHIVER * shiver) * (wave(time, 5.3, 1.0) + 0.6f * wave(time, 7.9, 0.0));
        roll += (float) (SHIVER * shiver * 0.6) * wave(time, 4.7, 0.3);

        // Added to the angles already computed, so the player's own turning is kept.
        event.setYaw(event.getYaw() + yaw);
        event.setPitch(event.getPitch() + pitch);
        event.setRoll(event.getRoll() + roll);
    }

    /** A sine of time at the given pace and phase. */
    private static float wave(double time, double pace, double from) {
        return Mth.sin((float) (time * pace + from));
    }

    private static boolean onPraclarush(ClientLevel level) {
        return "lantea:praclarush".equals(level.dimension().location().toString());
    }
}

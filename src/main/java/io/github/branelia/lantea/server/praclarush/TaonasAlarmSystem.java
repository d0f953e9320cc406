package io.github.branelia.lantea.server.praclarush;

import com.mojang.logging.LogUtils;

import io.github.branelia.lantea.blockentity.ControlChairBlockEntity;
import io.github.branelia.lantea.blockentity.StargateControllerBlockEntity;
import io.github.branelia.lantea.core.id.GateId;
import io.github.branelia.lantea.core.praclarush.TaonasAlarm;
import io.github.branelia.lantea.core.state.GateEvent;
import io.github.branelia.lantea.core.state.GatePhase;
import io.github.branelia.lantea.jumper.JumperShelter;
import io.github.branelia.lantea.jumper.PuddleJumper;
import io.github.branelia.lantea.network.LanteaNetwork;
import io.github.branelia.lantea.network.packet.PraclarushAlarmS2C;
import io.github.branelia.lantea.registry.LanteaEntities;
import io.github.branelia.lantea.registry.LanteaSounds;
import io.github.branelia.lantea.server.LanteaServerServices;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.item.FallingBlockEntity;
import net.minecraft.world.food.FoodData;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

/**
 * The server side of the Taonas alarm: one saved state, the toxic air, the tower crumbling,
 * the lightning and the gate locks slipping while the alarm runs.
 */
public final class TaonasAlarmSystem {
    /** Damage dealt by the toxic air while the alarm runs. */
    public static final ResourceKey<DamageType> TOXIC_AIR =
            ResourceKey.create(Registries.DAMAGE_TYPE,
                    ResourceLocation.fromNamespaceAndPath("lantea", "toxic_air"));

    /** How close to the Taonas chair position a chair must be to count as that chair (blocks). */
    private static final double CHAIR_REACH = 16.0;
    /** Ticks between crumble passes. */
    private static final int CRUMBLE_LOOK = 5;
    /** Marks a player this system has poisoned, so clearing lifts only what was put on. */
    private static final String KEY_POISONED = "LanteaToxicAir";
    /** How many ticks that player has breathed this air. */
    private static final String KEY_BREATHED = "LanteaToxicAirBreathed";
    /** Duration of the applied slowness, in ticks. */
    private static final int SLOW_HELD = 40;

    // FoodData keeps its regen timer in a private field, so holding food healing in the toxic
    // air needs reflection. One failed lookup latches it off; it is logged once and never retried.
    private static Field foodTimer;
    private static boolean foodTimerMissing;

    private TaonasAlarmSystem() {
    }

    /** The module was taken out of the Taonas chair: the alarm starts here. */
    public static void moduleTaken(ControlChairBlockEntity chair) {
        if (chair.getLevel() instanceof ServerLevel level && taonas(level, chair.getBlockPos())) {
            var state = State.of(level);
            if (state.since != State.NEVER) return; // a running alarm stays running until a module is set
            state.since = level.getGameTime();
            state.setDirty();
            level.playSound(null, chair.getBlockPos(), SoundEvents.BEACON_DEACTIVATE,
                    SoundSource.BLOCKS, 2.0f, 0.5f);
            tellEveryone(level.getServer(), state);
        }
    }

    /** A charged module was set back: the alarm ends. */
    public static void moduleSet(ControlChairBlockEntity chair) {
        if (chair.getLevel() instanceof ServerLevel level && taonas(level, chair.getBlockPos())) {
            var state = State.of(level);
            // Setting an uncharged module leaves the alarm running.
            if (state.since == State.NEVER || !chair.moduleCharged()) return;
            state.since = State.NEVER;
            state.setDirty();
            level.playSound(null, chair.getBlockPos(), SoundEvents.BEACON_ACTIVATE,
                    SoundSource.BLOCKS, 2.0f, 0.6f);
            tellEveryone(level.getServer(), state);
        }
    }

    /**
     * Is the alarm running right now?
     */
    public static boolean interferes(ServerLevel level) {
        // The dimension check comes first, so State.of never creates alarm data in other
        // dimensions.
        return praclarush(level) && State.of(level).since != State.NEVER;
    }

    private static boolean taonas(ServerLevel level, BlockPos pos) {
        // Only chair changes on the server thread count as taking or setting the module.
        return level.getServer().isSameThread() && praclarush(level)
                && pos.closerToCenterThan(new Vec3(-139.5, 76.0, -14.5), CHAIR_REACH);
    }

    private static boolean praclarush(Level level) {
        return "lantea:praclarush".equals(level.dimension().location().toString());
    }

    // ------- the heartbeat ------------------------------------------------------------------

    public static void onLevelTick(LevelTickEvent.Post event) {
        if (!(event.getLevel() instanceof ServerLevel level) || !praclarush(level)) return;
        var state = State.of(level);
        // Read once, so every player this tick is measured against the same timestamp.
        long since = state.since;
        long now = level.getGameTime();
        boolean toxic = TaonasAlarm.toxic(since, now);

        // This runs even while the alarm is off, so players still marked as poisoned are cleared
        // on the first tick the air is clean.
        for (var player : level.players()) {
            breathe(player, toxic && breathes(player));
        }

        // This comes after the breathing pass so that clearing still happens once the alarm has
        // ended.
        if (since == State.NEVER) return;

        if (TaonasAlarm.harmsNow(since, now)) {
            for (var player : level.players()) {
                // Creative players, spectators and players sheltered in a jumper are spared.
                if (breathes(player)) {
                    player.hurt(level.damageSources().source(TOXIC_AIR), TaonasAlarm.HARM);
                }
            }
        }

        if (now % CRUMBLE_LOOK == 0) crumble(level, state);

        // Scarring happens once, 20 ticks into the alarm. The flag is set and saved before scar
        // runs, so a reload never repeats it.
        if (!state.scarred && now - since >= TaonasAlarm.SCAR_AFTER) {
            state.scarred = true;
            state.setDirty();
            scar(level);
        }

        unsteadyLocks(level);
        lightning(level, since, now);

        // Once a second, jumpers on autopilot lose their course and the pilot is told.
        if (now % 20 == 0) {
            for (var jumper : level.getEntities(LanteaEntities.PUDDLE_JUMPER.get(), PuddleJumper::onAutopilot)) {
                jumper.steerTo(null);
                if (jumper.getControllingPassenger() instanceof ServerPlayer pilot) {
                    pilot.displayClientMessage(Component.translatable(
                            "lantea.jumper.autopilot.interference").withStyle(ChatFormatting.GOLD), true);
                }
            }
        }
    }

    // ------- the air-quality warning ----------------------------------------------------------

    private static void breathe(ServerPlayer player, boolean inAir) {
        var data = player.getPersistentData();
        if (!inAir) {
            if (data.getBoolean(KEY_POISONED)) clear(player);
            return;
        }

        // Counts one per tick spent in the air; clear resets it.
        int breathed = data.getInt(KEY_BREATHED) + 1;
        data.putInt(KEY_BREATHED, breathed);
        data.putBoolean(KEY_POISONED, true);
        holdFoodHealing(player.getFoodData());

        var poison = player.getEffect(MobEffects.POISON);
        // && binds tighter than ||, so an infinite poison is never overwritten; only a missing or
        // finite, running-low poison is replaced.
        if (poison == null || !poison.isInfiniteDuration() && TaonasAlarm.poisonRunsLow(poison.getDuration())) {
            // Poison I, refreshed before it runs out.
            player.addEffect(new MobEffectInstance(MobEffects.POISON, TaonasAlarm.POISON_HELD, 0,
                    false, true, true));
        }

        // Slowness grows with the time breathed. It is refreshed only while the player is still
        // in the air, so it wears off soon after they leave it.
        int slow = TaonasAlarm.slowness(breathed);
        if (slow >= 0) {
            var current = player.getEffect(MobEffects.MOVEMENT_SLOWDOWN);
            // A stronger slowness is never replaced. The same level is refreshed once 20 or fewer
            // ticks remain, so the 40-tick effect is renewed about every 20 ticks.
            if (current == null || current.getAmplifier() < slow
                    || current.getAmplifier() == slow && !current.isInfiniteDuration() && current.getDuration() <= 20) {
                player.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, SLOW_HELD, slow,
                        false, true, true));
            }
        }
    }

    /**
     * Holds food healing while the air poisons: pins {@code FoodData}'s health-regen tick timer
     * at zero every tick the player is in the air. Returns {@code false} – reported once – when
     * the field can't be found.
     */
    public static boolean holdFoodHealing(FoodData food) {
        if (foodTimerMissing) return false;
        try {
            // Cached only after a successful lookup.
            if (foodTimer == null) {
                foodTimer = FoodData.class.getDeclaredField("tickTimer");
                foodTimer.setAccessible(true);
            }
            // Resetting the timer every tick keeps it from ever reaching the point where FoodData
            // heals.
            foodTimer.setInt(food, 0);
            return true;
        } catch (ReflectiveOperationException | RuntimeException e) {
            foodTimerMissing = true;
            LogUtils.getLogger()
                    .warn("Praclarush: cannot hold food healing in the toxic air", e);
            return false;
        }
    }

    /** Lifts only the poison this system puts on. */
    private static void clear(ServerPlayer player) {
        var data = player.getPersistentData();
        // Dropping the breathed count means slowness escalates from zero on the next exposure.
        data.remove(KEY_POISONED);
        data.remove(KEY_BREATHED);
        var poison = player.getEffect(MobEffects.POISON);
        // This matches what breathe applies (level I, at most 49 ticks). A stronger, longer or
        // infinite poison is left in place.
        if (poison != null && !poison.isInfiniteDuration()
                && poison.getAmplifier() == 0 && poison.getDuration() <= TaonasAlarm.POISON_HELD) {
            player.removeEffect(MobEffects.POISON);
        }
        // The slowness is left to wear off on its own.
    }

    /** Leaving the dimension lifts the toxic air's effects. */
    public static void onChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer player
                && player.getPersistentData().getBoolean(KEY_POISONED)) {
            clear(player);
        }
    }

    private static boolean breathes(ServerPlayer player) {
        return player.isAlive() && !player.isCreative() && !player.isSpectator()
                && !JumperShelter.dry(player);
    }

    // ------- the tower falling --------------------------------------------------------------

    private static void crumble(ServerLevel level, State state) {
        for (var piece : TaonasAlarm.pieces()) {
            // Each piece owns one bit of an int, so piece indices must stay below 32; Java masks
            // the shift distance, so index 32 would share bit 0 with index 0.
            if ((state.fallen & (1 << piece.index())) != 0) continue;

            boolean near = false;
            for (var player : level.players()) {
                // This is the squared horizontal distance: 64 means within 8 blocks sideways.
                double horizontal = (player.getX() - piece.x()) * (player.getX() - piece.x())
                        + (player.getZ() - piece.z()) * (player.getZ() - piece.z());
                if (breathes(player) && horizontal <= 64.0 && Math.abs(player.getY() - piece.y()) <= TaonasAlarm.CRUMBLE_HEIGHT) {
                    near = true;
                    break;
                }
            }
            if (!near) continue;

            // The piece is marked and saved before its blocks fall, so it comes down only once
            // even if nothing actually falls.
            state.fallen |= 1 << piece.index();
            state.setDirty();

            // The deck first, then the pier from the first solid block below the deck downward,
            // until a block fails to fall.
            for (int[] block : piece.deck()) fall(level, new BlockPos(block[0], block[1], block[2]));
            // This scans at most 15 blocks below the deck. With deckY 80 it stops at y 64 even if
            // that is still air.
            int top = piece.deckY() - 1;
            while (top > piece.deckY() - 16 && level.getBlockState(
                    new BlockPos(piece.pierX(), top, piece.pierZ())).isAir()) top--;
            // fall sits in the loop condition, so the column ends at the first air or fluid block,
            // or at the minimum build height.
            for (int y = top; y > level.getMinBuildHeight()
                    && fall(level, new BlockPos(piece.pierX(), y, piece.pierZ())); y--) { }

            // The break, a quake thump and smoke at the piece's middle.
            var centre = BlockPos.containing(piece.x(), piece.y(), piece.z());
            level.playSound(null, centre, SoundEvents.DEEPSLATE_BREAK, SoundSource.BLOCKS, 2.0f, 0.5f);
            level.playSound(null, centre, LanteaSounds.PRACLARUSH_QUAKE_THUMP.get(), SoundSource.BLOCKS,
                    1.0f, 0.94f + level.random.nextFloat() * 0.12f);
            level.sendParticles(ParticleTypes.LARGE_SMOKE, piece.x(), piece.y(), piece.z(),
                    24, 1.2, 0.6, 0.8, 0.02);
        }
    }

    /**
     * Sets one block falling as a {@link FallingBlockEntity}. Returns whether anything was
     * knocked loose, so the columns know how far to reach.
     */
    private static boolean fall(ServerLevel level, BlockPos pos) {
        var here = level.getBlockState(pos);
        // Air and blocks holding fluid stay put.
        if (here.isAir() || !here.getFluidState().isEmpty()) return false;
        // Removes the block from the world and spawns the falling entity in its place.
        FallingBlockEntity.fall(level, pos, here);
        return true;
    }

    /** The cave-in comes down and a few spots turn to lava. */
    private static void scar(ServerLevel level) {
        BlockPos centre = null;
        for (int[] block : TaonasAlarm.caveIn()) {
            var pos = new BlockPos(block[0], block[1], block[2]);
            // centre ends at the last block that fell, and the effects play there once.
            if (fall(level, pos)) centre = pos;
        }
        if (centre != null) {
            level.playSound(null, centre, SoundEvents.DEEPSLATE_BREAK, SoundSource.BLOCKS, 2.0f, 0.5f);
            level.sendParticles(ParticleTypes.LARGE_SMOKE, centre.getX() + 0.5, centre.getY(),
                    centre.getZ() + 0.5, 30, 1.5, 0.5, 1.5, 0.02);
        }
        // lavaBreaks gets a random argument from 0 to 3.
        for (int[] block : TaonasAlarm.lavaBreaks(level.random.nextInt(4))) {
            var pos = new BlockPos(block[0], block[1], block[2]);
            level.setBlock(pos, Blocks.LAVA.defaultBlockState(), Block.UPDATE_ALL);
            level.playSound(null, pos, SoundEvents.LAVA_POP, SoundSource.BLOCKS, 1.5f, 0.6f);
            level.sendParticles(ParticleTypes.LAVA, pos.getX() + 0.5, pos.getY() + 1, pos.getZ() + 0.5,
                    12, 0.4, 0.2, 0.4, 0.0);
        }
    }

    // ------- the city losing its gates ------------------------------------------------------

    /** Each gate's chevron count as last seen, so the tick can spot one that just gained a chevron. */
    private static final Map<GateId, Integer> LOCKED = new HashMap<>();

    /**
     * A Praclarush gate that just locked another chevron may lose that lock again, or now and
     * then abort the dial outright.
     */
    private static void unsteadyLocks(ServerLevel level) {
        LanteaServerServices.get(level.getServer()).ifPresent(services -> {
            for (var record : services.registry().all()) {
                if (!"lantea:praclarush".equals(record.location().dimension())) continue;
                var pos = new BlockPos(record.location().x(), record.location().y(), record.location().z());
                if (!level.isLoaded(pos)) continue;
                if (!(level.getBlockEntity(pos) instanceof StargateControllerBlockEntity gate)) continue;
                var controller = gate.controller();
                // Any gate that isn't encoding loses its entry, so the next dial starts without
                // history.
                if (controller == null || !(controller.phase() instanceof GatePhase.Encoding encoding)) {
                    LOCKED.remove(record.id());
                    continue;
                }

                int locked = encoding.chevronsLocked();
                var before = LOCKED.put(record.id(), locked);
                // A gate seen for the first time only records its count; only a rise can slip.
                if (before == null || locked <= before) continue;
                // A new chevron slips 35% of the time. Of those, 8% abort the dial, so about 2.8%
                // of chevrons abort and 32.2% slip.
                if (level.random.nextDouble() >= TaonasAlarm.LOCK_LOST) continue;

                // Event timestamps come from the services' tick count, not the level's game time.
                long now = services.tickCount();
                // Rarely the dial aborts outright; otherwise the lock slips and comes back.
                if (level.random.nextDouble() < TaonasAlarm.LOCK_FAILS) {
                    controller.apply(new GateEvent.AbortRequested(now));
                    LOCKED.remove(record.id());
                    level.playSound(null, pos, LanteaSounds.LOCK_FAIL.get(), SoundSource.BLOCKS, 3.0f, 1.0f);
                    tellNear(level, pos, Component.translatable("lantea.gate.lock_failed"));
                    continue;
                }

                // The chevron relocks after 30 to 50 ticks.
                int relock = 30 + level.random.nextInt(21);
                controller.apply(new GateEvent.LockLost(now, relock));
                // Recording one fewer means the returning lock counts as a rise again and gets
                // another roll.
                LOCKED.put(record.id(), locked - 1);
                // The slipping chevron's own sound.
                level.playSound(null, pos, LanteaSounds.CHEVRON_SLIP.get(), SoundSource.BLOCKS,
                        2.5f, 0.9f + level.random.nextFloat() * 0.2f);
                // The message carries the count from before the slip.
                tellNear(level, pos, Component.translatable("lantea.gate.lock_lost", locked));
            }
        });
    }

    /** Actionbar to everyone close enough to be watching this gate, not the whole dimension. */
    private static void tellNear(ServerLevel level, BlockPos pos, Component line) {
        for (var player : level.players()) {
            if (player.blockPosition().closerThan(pos, 48)) {
                player.displayClientMessage(
                        line.copy().withStyle(ChatFormatting.GOLD), true);
            }
        }
    }

    // ------- the city crying ----------------------------------------------------------------

    private static void lightning(ServerLevel level, long since, long now) {
        // At fury 0 this is a 1-in-500 chance per tick; at fury 1 it is 1-in-120.
        double every = 500.0 - 380.0 * TaonasAlarm.fury(since, now);
        // The empty check must come first: nextInt(0) below would throw.
        if (level.players().isEmpty() || level.random.nextDouble() >= 1.0 / every) return;

        // A visual-only bolt on the surface 40 to 110 blocks from a random player.
        var near = level.players().get(level.random.nextInt(level.players().size()));
        double angle = level.random.nextDouble() * Math.PI * 2;
        double distance = 40 + level.random.nextDouble() * 70;
        int x = (int) Math.floor(near.getX() + Math.cos(angle) * distance);
        int z = (int) Math.floor(near.getZ() + Math.sin(angle) * distance);
        var column = new BlockPos(x, 0, z);
        // Columns that aren't loaded are skipped, so a bolt never loads a chunk.
        if (!level.isLoaded(column)) return;
        int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING, x, z);

        var bolt = EntityType.LIGHTNING_BOLT.create(level);
        if (bolt == null) return;
        bolt.moveTo(x + 0.5, y, z + 0.5);
        // A visual-only bolt sets no fire and deals no damage.
        bolt.setVisualOnly(true);
        level.addFreshEntity(bolt);
    }

    // ------- the one fact on the wire -------------------------------------------------------

    /** A joining player is told the current alarm state too. */
    public static void onLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            // Every player gets the state on login, in any dimension, matching tellEveryone.
            var level = praclarush(player.getServer());
            if (level != null) {
                LanteaNetwork.sendTo(player,
                        new PraclarushAlarmS2C(State.of(level).since));
            }
        }
    }

    private static void tellEveryone(MinecraftServer server, State state) {
        var message = new PraclarushAlarmS2C(state.since);
        for (var player : server.getPlayerList().getPlayers()) {
            LanteaNetwork.sendTo(player, message);
        }
    }

    /**
     * Returns null when there is no server or the dimension isn't loaded.
     */
    private static ServerLevel praclarush(MinecraftServer server) {
        return server == null ? null
                : server.getLevel(ResourceKey.create(Registries.DIMENSION, ResourceLocation.parse("lantea:praclarush")));
    }

    /** The alarm state, kept once, in the Praclarush. */
    static final class State extends SavedData {
        /**
         * The sentinel for "not running". It is never saved; an absent key loads back as NEVER.
         */
        static final long NEVER = Long.MIN_VALUE;

        private static final String NAME = "lantea_taonas_alarm";
        private static final int VERSION = 1;
        private static final String KEY_VERSION = "Version";
        private static final String KEY_SINCE = "TakenAt";
        private static final String KEY_FALLEN = "Fallen";
        private static final String KEY_SCARRED = "Scarred";

        private long since = NEVER;
        private int fallen;
        private boolean scarred;

        /**
         * Created on first use and kept by the level's data storage afterwards.
         */
        static State of(ServerLevel level) {
            return level.getDataStorage().computeIfAbsent(
                    new Factory<>(State::new, (tag, registries) -> load(tag)), NAME);
        }

        private static State load(CompoundTag tag) {
            var state = new State();
            state.since = tag.contains(KEY_SINCE) ? tag.getLong(KEY_SINCE) : NEVER;
            // Missing keys read as 0 and false: nothing fallen, not scarred.
            state.fallen = tag.getInt(KEY_FALLEN);
            state.scarred = tag.getBoolean(KEY_SCARRED);
            return state;
        }

        @Override
        public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
            tag.putInt(KEY_VERSION, VERSION);
            if (since != NEVER) tag.putLong(KEY_SINCE, since);
            tag.putInt(KEY_FALLEN, fallen);
            tag.putBoolean(KEY_SCARRED, scarred);
            return tag;
        }
    }
}

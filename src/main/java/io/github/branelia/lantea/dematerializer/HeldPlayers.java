package io.github.branelia.lantea.dematerializer;

import io.github.branelia.lantea.mixin.ChunkMapAccess;
import io.github.branelia.lantea.mixin.TrackedEntityAccess;
import io.github.branelia.lantea.registry.LanteaItems;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.protocol.game.ClientboundPlayerInfoUpdatePacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.ICancellableEvent;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingChangeTargetEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

@EventBusSubscriber(modid = "lantea")
public final class HeldPlayers {

    /** PersistentData key stamping a dematerialized player, for recovery after a crash. */
    private static final String KEY_MARK = "lantea_dematerialized";

    /** How far above the world's top a suspended player waits. */
    private static final double ABOVE = 32.0D;

    /**
     * How long a carried-away player stays held before waking far away, in ticks.
     */
    public static final long CARRIED_TICKS = 20L * 30L;

    /**
     * The closest and the farthest a waking player is put from where they were taken.
     */
    static final double WAKE_FROM = 800.0D;
    static final double WAKE_TO = 1500.0D;

    /** UUIDs of players currently put away. */
    private static final Set<UUID> AWAY = new HashSet<>();

    /** Announced release times of held players; these are not saved with the holds. */
    private static final Map<UUID, Expected> EXPECTED = new HashMap<>();

    /**
     * A release expected at game time {@code at}, last announced at game time {@code renewed}.
     */
    private record Expected(long at, long renewed) {}
    /**
     * 40 ticks, two seconds at 20 ticks per second.
     */
    private static final long RENEWED_WITHIN = 40L;

    /** The release time each player's client was last told. */
    private static final Map<UUID, Long> TOLD = new HashMap<>();

    /**
     * How far a release time may move, in ticks, before the client is told again.
     */
    private static final long TOLD_SLACK = 100L;

    private HeldPlayers() {}

    /** Whether the entity is a player currently put away. */
    public static boolean hidden(Object entity) {
        // Offline players are never hidden, because only ServerPlayer instances pass.
        return entity instanceof ServerPlayer player && AWAY.contains(player.getUUID());
    }

    /**
     * Whether the player has a hold that is not lost.
     */
    public static boolean isHeld(MinecraftServer server, @Nullable UUID player) {
        Holds.Hold hold = player == null ? null : Holds.of(server).get(player);
        return hold != null && !hold.lost();
    }

    /**
     * Held and online.
     */
    public static boolean ready(MinecraftServer server, @Nullable UUID player) {
        // A held player who is offline is not ready.
        return player != null && isHeld(server, player)
                && server.getPlayerList().getPlayer(player) != null;
    }

    /**
     * Records that the held player is expected to be released in {@code ticks} ticks.
     */
    public static void expect(MinecraftServer server, UUID player, long ticks) {
        long now = server.overworld().getGameTime();
        // Negative ticks count as 0, so the expected time is never before now.
        EXPECTED.put(player, new Expected(now + Math.max(0L, ticks), now));
    }

    /**
     * When the held player is released: the hold's wake time if it has one, otherwise a recently
     * renewed expectation, otherwise {@link Holds#AWAKE}.
     */
    private static long releaseAt(MinecraftServer server, UUID id, Holds.Hold hold) {
        if (hold.wakeAt() != Holds.AWAKE) return hold.wakeAt();
        Expected expected = EXPECTED.get(id);
        long now = server.overworld().getGameTime();
        // An expectation counts only while it was renewed within RENEWED_WITHIN ticks. For
        // example, renewed at 1000 and read at 1041 gives AWAKE, so callers must call expect again
        // at least every 40 ticks.
        return expected != null && now - expected.renewed() <= RENEWED_WITHIN
                ? expected.at() : Holds.AWAKE;
    }

    /**
     * Tells the client that it is held and when it will be released, unless it was already told
     * about nearly the same time.
     */
    private static void tellRelease(ServerPlayer player, Holds.Hold hold) {
        long at = releaseAt(player.server, player.getUUID(), hold);
        Long told = TOLD.get(player.getUUID());
        // Nothing is sent when both the new and the last told time are unknown, or when both are
        // known and differ by at most TOLD_SLACK. For example, told 1000 and now 1080 stays quiet,
        // while 1150 is sent. A change between unknown and known is always sent.
        if (told != null && (at == Holds.AWAKE) == (told == Holds.AWAKE)
                && (at == Holds.AWAKE || Math.abs(at - told) <= TOLD_SLACK)) return;
        TOLD.put(player.getUUID(), at);
        long now = player.server.overworld().getGameTime();
        // Remaining ticks are clamped to 0..Integer.MAX_VALUE, and -1 stands for no known release.
        // For example, at 1200 and now 1000 sends 200. The second flag is set only in a dart with
        // no wake time.
        DematerializerNetwork.sendTo(player,
                new DematerializerNetwork.HeldS2C(true, hold.inDart() && hold.wakeAt() == Holds.AWAKE,
                at == Holds.AWAKE ? -1 : (int) Math.min(Integer.MAX_VALUE, Math.max(0L, at - now))));
    }

    /**
     * Note the hold and put the player away. The old position and gravity are taken from the
     * player.
     */
    static void hold(ServerPlayer player, boolean inDart) {
        Holds holds = Holds.of(player.server);
        // Position and gravity are read before putAway moves the player into the air and turns
        // gravity off. Reordering these steps would save the waiting spot instead.
        Holds.Hold hold = new Holds.Hold(player.position(), player.level().dimension(),
                player.isNoGravity(), false, inDart, Holds.AWAKE);
        holds.put(player.getUUID(), hold);
        // The mark mirrors the hold in the player's own data, so onJoin can still bring them back
        // when the saved holds have no entry for them.
        CompoundTag mark = new CompoundTag();
        mark.putDouble("X", hold.at().x);
        mark.putDouble("Y", hold.at().y);
        mark.putDouble("Z", hold.at().z);
        mark.putString("Dim", hold.dim().location().toString());
        mark.putBoolean("NoGravity", hold.noGravity());
        player.getPersistentData().put(KEY_MARK, mark);
        putAway(player, hold);
    }

    /**
     * Updates whether the held player is in a dart and, if they are online, tells their client.
     */
    static void moved(MinecraftServer server, @Nullable UUID id, boolean inDart) {
        if (id == null) return;
        Holds holds = Holds.of(server);
        Holds.Hold hold = holds.get(id);
        // An unchanged dart state sends nothing.
        if (hold == null || hold.lost() || hold.inDart() == inDart) return;
        Holds.Hold now = hold.heldInDart(inDart);
        holds.put(id, now);
        ServerPlayer player = server.getPlayerList().getPlayer(id);
        if (player == null) return;
        long at = releaseAt(server, id, now);
        // A change of dart always reaches the client, without the slack check in tellRelease.
        TOLD.put(id, at);
        long time = server.overworld().getGameTime();
        DematerializerNetwork.sendTo(player, new DematerializerNetwork.HeldS2C(true,
                now.inDart() && now.wakeAt() == Holds.AWAKE,
                at == Holds.AWAKE ? -1 : (int) Math.min(Integer.MAX_VALUE, Math.max(0L, at - time))));
    }

    /** Removes the hold and brings the player back at the given position. */
    static void release(ServerPlayer player, ServerLevel level, Vec3 at) {
        Holds.Hold hold = Holds.of(player.server).remove(player.getUUID());
        // Without a hold, keep the player's own no-gravity unless it was only set by being put away.
        boolean noGravity = hold == null ? player.isNoGravity() && !AWAY.contains(player.getUUID()) : hold.noGravity();
        bringBack(player, level, at, noGravity);
        level.sendParticles(ParticleTypes.END_ROD, at.x, at.y + 1.0D, at.z, 24, 0.3D, 0.6D, 0.3D, 0.05D);
    }

    /**
     * Releases the player where they were taken. Returns whether they were held.
     */
    static boolean releaseWhereTaken(ServerPlayer player) {
        Holds.Hold hold = Holds.of(player.server).get(player.getUUID());
        if (hold == null) return false;
        ServerLevel level = player.server.getLevel(hold.dim());
        // If the hold's dimension is gone, the player is released in their current level.
        release(player, level == null ? player.serverLevel() : level, hold.at());
        return true;
    }

    /** Kills a held player, or marks their hold lost if they are offline. */
    static void lose(MinecraftServer server, @Nullable UUID id) {
        if (id == null) return;
        Holds holds = Holds.of(server);
        Holds.Hold hold = holds.get(id);
        if (hold == null || hold.lost()) return;
        ServerPlayer player = server.getPlayerList().getPlayer(id);
        if (player == null) {
            // Offline: the player dies when they next log in.
            holds.put(id, hold.asLost());
            return;
        }
        // The hold is removed before dying, so a later lose or login finds nothing to undo.
        holds.remove(id);
        die(player, hold);
    }

    /**
     * The held player is carried off: they wake far away after {@link #CARRIED_TICKS}.
     */
    static void carriedAway(MinecraftServer server, @Nullable UUID id) {
        if (id == null) return;
        Holds holds = Holds.of(server);
        Holds.Hold hold = holds.get(id);
        if (hold == null || hold.lost()) return;
        long wakeAt = server.overworld().getGameTime() + CARRIED_TICKS;
        holds.put(id, hold.carried(wakeAt));
        // The wake time now takes precedence in releaseAt, so the expectation is dropped.
        EXPECTED.remove(id);
        ServerPlayer player = server.getPlayerList().getPlayer(id);
        if (player != null) {
            TOLD.put(id, wakeAt);
            DematerializerNetwork.sendTo(player,
                    new DematerializerNetwork.HeldS2C(true, false, (int) CARRIED_TICKS));
        }
    }

    /** Whether the hold's wake time has come. */
    private static boolean wakes(MinecraftServer server, Holds.Hold hold) {
        return hold.wakeAt() != Holds.AWAKE && server.overworld().getGameTime() >= hold.wakeAt();
    }

    private static void wake(ServerPlayer player, Holds.Hold hold) {
        // The hold is removed first. bringBack does not touch the saved holds.
        Holds.of(player.server).remove(player.getUUID());
        ServerLevel level = player.server.getLevel(hold.dim());
        if (level == null) level = player.serverLevel();
        // Only Athosian necklaces are kept; the rest of the inventory is lost.
        Inventory inventory = player.getInventory();
        java.util.List<ItemStack> kept = new java.util.ArrayList<>();
        // Only necklace stacks are copied. After clearing, they are added back into the first free
        // slots, not necessarily their old ones.
        for (int slot = 0; slot < inventory.getContainerSize(); slot++) {
            ItemStack stack = inventory.getItem(slot);
            if (stack.is(LanteaItems.ATHOSIAN_NECKLACE.get())) {
                kept.add(stack.copy());
            }
        }
        inventory.clearContent();
        kept.forEach(inventory::add);
        // Sends the changed inventory to the client.
        player.containerMenu.broadcastChanges();
        // Far from where they were taken.
        bringBack(player, level, farFrom(level, hold.at(), player.getRandom()), hold.noGravity());
    }

    /** A dry spot between {@link #WAKE_FROM} and {@link #WAKE_TO} blocks from {@code from}. */
    private static Vec3 farFrom(ServerLevel level, Vec3 from, RandomSource random) {
        for (int attempt = 0; attempt < 16; attempt++) {
            double angle = random.nextDouble() * Math.PI * 2.0D;
            double far = WAKE_FROM + random.nextDouble() * (WAKE_TO - WAKE_FROM);
            int x = Mth.floor(from.x + Math.cos(angle) * far);
            int z = Mth.floor(from.z + Math.sin(angle) * far);
            // x >> 4 turns a block coordinate into a chunk coordinate, for example x = -17 gives
            // chunk -2. The chunk is fetched before its heightmap is read.
            level.getChunk(x >> 4, z >> 4);
            int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
            BlockPos feet = new BlockPos(x, y - 1, z);
            // y is the first free block above the surface, so feet is the top solid block. A
            // column at the bottom of the world, or fluid at feet or just above, is rejected.
            if (y <= level.getMinBuildHeight() + 1 || !level.getFluidState(feet).isEmpty()
                    || !level.getFluidState(feet.above()).isEmpty()) continue;
            // Centring in the block adds 0.5 on x and z.
            return new Vec3(x + 0.5D, y, z + 0.5D);
        }
        // After 16 rejected attempts the player wakes where they were taken.
        return from; // no dry spot found
    }

    /**
     * Brings the player back where they were taken, then kills them.
     */
    private static void die(ServerPlayer player, Holds.Hold hold) {
        ServerLevel level = player.server.getLevel(hold.dim());
        bringBack(player, level == null ? player.serverLevel() : level, hold.at(), hold.noGravity());
        // The kill comes after bringBack, so the player dies at the taken position rather than
        // above the world.
        player.kill();
    }

    private static Vec3 waiting(ServerLevel level, Vec3 at) {
        // For example, a max build height of 320 makes the waiting height 352.
        return new Vec3(at.x, level.getMaxBuildHeight() + ABOVE, at.z);
    }

    private static void putAway(ServerPlayer player, Holds.Hold hold) {
        // The player is added first, so hidden() already holds for events fired by the steps
        // below.
        AWAY.add(player.getUUID());
        player.stopRiding();
        player.ejectPassengers();
        player.stopUsingItem();
        player.stopFallFlying();
        player.closeContainer();
        player.setNoGravity(true);
        player.setDeltaMovement(Vec3.ZERO);
        ServerLevel level = player.server.getLevel(hold.dim());
        if (level == null) level = player.serverLevel();
        Vec3 away = waiting(level, hold.at());
        player.teleportTo(level, away.x, away.y, away.z, player.getYRot(), player.getXRot());
        // Mobs near where the player was taken stop targeting them.
        for (net.minecraft.world.entity.Mob mob : level.getEntitiesOfClass(
                net.minecraft.world.entity.Mob.class, new AABB(hold.at(), hold.at()).inflate(64.0D),
                mob -> mob.getTarget() == player)) {
            mob.setTarget(null);
        }
        // The teleport changes who should see the player, so tracking is refreshed before the
        // tab-list entry is hidden from everyone.
        retrack(player);
        player.server.getPlayerList().broadcastAll(listed(player, false));
        // Forgetting the last told time makes tellRelease always send on being put away.
        TOLD.remove(player.getUUID());
        tellRelease(player, hold);
    }

    private static void bringBack(ServerPlayer player, ServerLevel level, Vec3 at, boolean noGravity) {
        AWAY.remove(player.getUUID());
        player.getPersistentData().remove(KEY_MARK);
        player.setNoGravity(noGravity);
        player.setDeltaMovement(Vec3.ZERO);
        player.fallDistance = 0; // Falling from standing in the air must never become damage.
        player.teleportTo(level, at.x, at.y, at.z, player.getYRot(), player.getXRot());
        retrack(player);
        player.server.getPlayerList().broadcastAll(listed(player, true));
        EXPECTED.remove(player.getUUID());
        TOLD.remove(player.getUUID());
        DematerializerNetwork.sendTo(player, new DematerializerNetwork.HeldS2C(false, false, -1));
    }

    /**
     * Refreshes which players of the player's level track the player's entity.
     */
    private static void retrack(ServerPlayer player) {
        ServerLevel level = player.serverLevel();
        Object tracked = ((ChunkMapAccess) level.getChunkSource().chunkMap).lantea$entityMap()
                .get(player.getId());
        if (tracked == null) return;
        ((TrackedEntityAccess) tracked).lantea$updatePlayers(level.players());
    }

    /**
     * A tab-list update that shows or hides the player. The packet that hides them is decoded from
     * hand-written bytes, as the packet's constructor offers no way to build an unlisted entry.
     */
    private static ClientboundPlayerInfoUpdatePacket listed(ServerPlayer player, boolean listed) {
        if (listed) {
            return new ClientboundPlayerInfoUpdatePacket(
                    ClientboundPlayerInfoUpdatePacket.Action.UPDATE_LISTED, player);
        }
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(
                io.netty.buffer.Unpooled.buffer(), player.server.registryAccess(),
                net.neoforged.neoforge.network.connection.ConnectionType.NEOFORGE);
        try {
            // The write order must match what STREAM_CODEC reads: the action set, the entry count,
            // then for each entry the UUID and the listed flag that UPDATE_LISTED carries.
            // Changing the actions means changing these writes too.
            buf.writeEnumSet(java.util.EnumSet.of(ClientboundPlayerInfoUpdatePacket.Action.UPDATE_LISTED),
                    ClientboundPlayerInfoUpdatePacket.Action.class);
            buf.writeVarInt(1);
            buf.writeUUID(player.getUUID());
            buf.writeBoolean(false);
            return ClientboundPlayerInfoUpdatePacket.STREAM_CODEC.decode(buf);
        } finally {
            // The buffer is released even when decoding throws.
            buf.release();
        }
    }

    /** Puts a held player back at the hold position, so the next load has nothing to undo. */
    private static void setDown(ServerPlayer player, Holds.Hold hold) {
        // In another dimension only the gravity is restored.
        if (player.level().dimension() == hold.dim()) {
            player.moveTo(hold.at().x, hold.at().y, hold.at().z, player.getYRot(), player.getXRot());
        }
        player.setNoGravity(hold.noGravity());
    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        if (AWAY.isEmpty()) return;
        MinecraftServer server = event.getServer();
        Holds holds = Holds.of(server);
        // The set is copied because bringBack and wake remove entries from AWAY during the loop.
        for (UUID id : List.copyOf(AWAY)) {
            ServerPlayer player = server.getPlayerList().getPlayer(id);
            Holds.Hold hold = holds.get(id);
            // An offline player, or one without a hold, is dropped. An online player without a
            // hold is let down where they are, with gravity on.
            if (player == null || hold == null) {
                AWAY.remove(id);
                if (player != null) bringBack(player, player.serverLevel(), player.position(), false);
                continue;
            }
            if (wakes(server, hold)) {
                wake(player, hold);
                continue;
            }
            ServerLevel level = server.getLevel(hold.dim());
            // With the hold's level missing, pinning is skipped, but the wake check above still
            // runs.
            if (level == null) continue;
            Vec3 away = waiting(level, hold.at());
            // The player is teleported only after drifting more than 0.01 block (1.0E-4 squared)
            // or changing level, not every tick.
            if (player.level() != level || player.position().distanceToSqr(away) > 1.0E-4D) {
                player.teleportTo(level, away.x, away.y, away.z, player.getYRot(), player.getXRot());
            }
            // These are reapplied each tick, so no outside change to gravity, motion, fall
            // distance or fire can last.
            player.setNoGravity(true);
            player.setDeltaMovement(Vec3.ZERO);
            player.fallDistance = 0;
            player.clearFire();
            tellRelease(player, hold);
        }
    }

    @SubscribeEvent
    public static void onJoin(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        Holds holds = Holds.of(player.server);
        Holds.Hold hold = holds.get(player.getUUID());
        CompoundTag data = player.getPersistentData();
        // A lost hold is handled before a due wake, and a due wake before putting the player away
        // again.
        if (hold != null && hold.lost()) {
            // The hold was lost while they were offline.
            holds.remove(player.getUUID());
            die(player, hold);
        } else if (hold != null && wakes(player.server, hold)) {
            wake(player, hold);
        } else if (hold != null) {
            putAway(player, hold);
        } else if (data.contains(KEY_MARK, Tag.TAG_COMPOUND)) {
            // Marked but without a saved hold: bring them back at the marked position.
            CompoundTag mark = data.getCompound(KEY_MARK);
            ResourceLocation dim = ResourceLocation.tryParse(mark.getString("Dim"));
            // An unparsable or unknown dimension falls back to the player's current level.
            ServerLevel level = dim == null ? null : player.server.getLevel(ResourceKey.create(Registries.DIMENSION, dim));
            Vec3 at = new Vec3(mark.getDouble("X"), mark.getDouble("Y"), mark.getDouble("Z"));
            bringBack(player, level == null ? player.serverLevel() : level, at, mark.getBoolean("NoGravity"));
        } else if (data.contains(KEY_MARK)) {
            // A malformed mark: bring them back where they are.
            bringBack(player, player.serverLevel(), player.position(), player.isNoGravity());
        }
        // Hide the players already put away from the newcomer's tab list.
        for (UUID id : AWAY) {
            ServerPlayer held = player.server.getPlayerList().getPlayer(id);
            if (held != null && held != player) {
                player.connection.send(listed(held, false));
            }
        }
    }

    @SubscribeEvent
    public static void onLeave(PlayerEvent.PlayerLoggedOutEvent event) {
        // The last told time is forgotten for every leaving player, held or not.
        if (event.getEntity() instanceof ServerPlayer player) TOLD.remove(player.getUUID());
        // The hold is kept, so the next login puts the player away again.
        if (!(event.getEntity() instanceof ServerPlayer player) || !AWAY.remove(player.getUUID())) return;
        Holds.Hold hold = Holds.of(player.server).get(player.getUUID());
        if (hold != null) setDown(player, hold);
    }

    @SubscribeEvent
    public static void onStopping(ServerStoppingEvent event) {
        Holds holds = Holds.of(event.getServer());
        // setDown does not change AWAY, so iterating it here is fine. It is cleared only
        // afterwards.
        for (UUID id : AWAY) {
            ServerPlayer player = event.getServer().getPlayerList().getPlayer(id);
            Holds.Hold hold = holds.get(id);
            if (player != null && hold != null) setDown(player, hold);
        }
        AWAY.clear();
        EXPECTED.clear();
        TOLD.clear();
    }

    // Players put away can't be hurt, targeted, or act on the world.

    @SubscribeEvent
    public static void onDamage(LivingIncomingDamageEvent event) {
        if (hidden(event.getEntity())) event.setCanceled(true);
    }

    @SubscribeEvent
    public static void onTarget(LivingChangeTargetEvent event) {
        if (hidden(event.getNewAboutToBeSetTarget())) event.setCanceled(true);
    }

    @SubscribeEvent
    public static void onAttack(AttackEntityEvent event) {
        refuse(event, event.getEntity());
    }

    @SubscribeEvent
    public static void onUseBlock(PlayerInteractEvent.RightClickBlock event) {
        refuse(event, event.getEntity());
    }

    @SubscribeEvent
    public static void onUseItem(PlayerInteractEvent.RightClickItem event) {
        refuse(event, event.getEntity());
    }

    @SubscribeEvent
    public static void onHitBlock(PlayerInteractEvent.LeftClickBlock event) {
        refuse(event, event.getEntity());
    }

    @SubscribeEvent
    public static void onUseEntity(PlayerInteractEvent.EntityInteract event) {
        refuse(event, event.getEntity());
    }

    @SubscribeEvent
    public static void onUseEntityAt(PlayerInteractEvent.EntityInteractSpecific event) {
        refuse(event, event.getEntity());
    }

    @SubscribeEvent
    public static void onBreak(BlockEvent.BreakEvent event) {
        refuse(event, event.getPlayer());
    }

    private static void refuse(ICancellableEvent event, @Nullable Entity who) {
        if (hidden(who)) event.setCanceled(true);
    }

    /** The saved holds: a map of who is held and where. */
    static final class Holds extends SavedData {

        private static final String NAME = "lantea_dematerializer_held";
        private static final String KEY_VERSION = "Version";
        private static final String KEY_PLAYERS = "Players";
        private static final int VERSION = 2;

        /** A hold with no scheduled wake time. */
        static final long AWAKE = -1L;

        /** Where the player stood when taken, their gravity, whether the hold is lost, whether they are in a dart, and when they wake. */
        record Hold(Vec3 at, ResourceKey<Level> dim, boolean noGravity, boolean lost, boolean inDart, long wakeAt) {
            /**
             * Each of these returns a new hold with only one field changed.
             */
            Hold asLost() { return new Hold(at, dim, noGravity, true, inDart, wakeAt); }
            Hold carried(long wake) { return new Hold(at, dim, noGravity, lost, inDart, wake); }
            Hold heldInDart(boolean dart) { return new Hold(at, dim, noGravity, lost, dart, wakeAt); }
        }

        private final Map<UUID, Hold> holds = new HashMap<>();

        static Holds of(MinecraftServer server) {
            // The holds always live in the overworld's storage, whatever dimension the player was
            // taken from.
            return server.overworld().getDataStorage()
                    .computeIfAbsent(new Factory<>(Holds::new, (tag, registries) -> read(tag)), NAME);
        }

        @Nullable
        Hold get(UUID player) {
            return holds.get(player);
        }

        void put(UUID player, Hold hold) {
            holds.put(player, hold);
            // Marking dirty makes the change part of the next save.
            this.setDirty();
        }

        @Nullable
        Hold remove(UUID player) {
            Hold hold = holds.remove(player);
            // A remove that finds nothing leaves the data clean.
            if (hold != null) this.setDirty();
            return hold;
        }

        private static Holds read(CompoundTag tag) {
            Holds holds = new Holds();
            ListTag list = tag.getList(KEY_PLAYERS, Tag.TAG_COMPOUND);
            for (int i = 0; i < list.size(); i++) {
                CompoundTag one = list.getCompound(i);
                // Entries without a player UUID are dropped.
                if (!one.hasUUID("Player")) continue;
                ResourceLocation dim = ResourceLocation.tryParse(one.getString("Dim"));
                // An unparsable dimension reads as the overworld, and a missing WakeAt reads as
                // AWAKE. The version is not read.
                holds.holds.put(one.getUUID("Player"), new Hold(new Vec3(one.getDouble("X"), one.getDouble("Y"), one.getDouble("Z")),
                    dim == null ? Level.OVERWORLD : ResourceKey.create(Registries.DIMENSION, dim),
                    one.getBoolean("NoGravity"), one.getBoolean("Lost"), one.getBoolean("InDart"),
                    one.contains("WakeAt") ? one.getLong("WakeAt") : AWAKE));
            }
            return holds;
        }

        @Override
        public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
            tag.putInt(KEY_VERSION, VERSION);
            ListTag list = new ListTag();
            this.holds.forEach((player, hold) -> {
                CompoundTag one = new CompoundTag();
                one.putUUID("Player", player);
                one.putDouble("X", hold.at().x);
                one.putDouble("Y", hold.at().y);
                one.putDouble("Z", hold.at().z);
                one.putString("Dim", hold.dim().location().toString());
                one.putBoolean("NoGravity", hold.noGravity());
                one.putBoolean("Lost", hold.lost());
                one.putBoolean("InDart", hold.inDart());
                // AWAKE is saved as -1 and reads back as AWAKE.
                one.putLong("WakeAt", hold.wakeAt());
                list.add(one);
            });
            tag.put(KEY_PLAYERS, list);
            return tag;
        }
    }
}

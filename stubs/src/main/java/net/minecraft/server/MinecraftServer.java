// Part of the stand-in for the game.
package net.minecraft.server;

import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.CompletableFuture;
import java.util.function.BooleanSupplier;
import javax.annotation.Nullable;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.resources.ClassPathResourceManager;
import net.minecraft.server.players.PlayerList;
import net.minecraft.tags.TagStore;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.level.storage.WorldData;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.event.EventHooks;

/**
 * The server: its levels by dimension (added with addLevel), player list, world data and world folder. A tick posts the
 * tick events, runs the queued tasks and ticks each level.
 */
public class MinecraftServer implements java.util.concurrent.Executor {
    private final Path worldFolder;
    private final WorldData worldData;
    private final RegistryAccess.Frozen registryAccess;
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList;
    private final Queue<Runnable> tasks = new ArrayDeque<>();
    private final Thread serverThread;
    private ServerAdvancementManager advancements;
    private int tickCount;
    private volatile boolean stopped;
    @Nullable private com.mojang.authlib.GameProfile singleplayerProfile;
    private boolean allowFlight;

    public MinecraftServer(Path worldFolder, WorldData worldData, RegistryAccess.Frozen registryAccess) {
        this.worldFolder = worldFolder;
        this.worldData = worldData;
        this.registryAccess = registryAccess;
        this.playerList = new PlayerList(this);
        this.serverThread = Thread.currentThread();
    }

    public void addLevel(ServerLevel level) { levels.put(level.dimension(), level); }

    @Nullable
    public ServerLevel getLevel(ResourceKey<Level> dimension) { return levels.get(dimension); }

    public ServerLevel overworld() { return levels.get(Level.OVERWORLD); }

    public Iterable<ServerLevel> getAllLevels() { return levels.values(); }

    public java.util.Set<ResourceKey<Level>> levelKeys() { return levels.keySet(); }

    public PlayerList getPlayerList() { return playerList; }

    public WorldData getWorldData() { return worldData; }

    public GameRules getGameRules() { return worldData.getGameRules(); }

    public RegistryAccess.Frozen registryAccess() { return registryAccess; }

    public Path getWorldPath(LevelResource resource) { return worldFolder.resolve(resource.getId()).normalize(); }

    public Path getServerDirectory() { return worldFolder.getParent() == null ? worldFolder : worldFolder.getParent(); }

    public ServerAdvancementManager getAdvancements() { return advancements; }

    public void setAdvancements(ServerAdvancementManager advancements) { this.advancements = advancements; }

    /**
     * Reads the data again, as {@code /reload} does: the class path's packs and the folder packs of the world's datapacks
     * folder, their tags, advancements and the mods' reload listeners; then the players' advancements and the data pack sync.
     */
    public CompletableFuture<Void> reloadResources() {
        ClassPathResourceManager data = new ClassPathResourceManager(PackType.SERVER_DATA, Thread.currentThread().getContextClassLoader(),
                getWorldPath(LevelResource.DATAPACK_DIR));
        TagStore.clear();
        TagStore.load(data);
        return ReloadableServerResources.loadResources(data, registryAccess, Runnable::run, Runnable::run).thenAccept(resources -> {
            setAdvancements(resources.getAdvancements());
            resources.updateRegistryTags();
            playerList.reloadResources();
        });
    }

    public int getTickCount() { return tickCount; }

    public boolean isSameThread() { return Thread.currentThread() == serverThread; }

    public boolean isStopped() { return stopped; }

    public boolean isRunning() { return !stopped; }

    public boolean isDedicatedServer() { return singleplayerProfile == null; }

    /** Whether players may fly without being kicked for it: an integrated server lets them, a dedicated one by default not. */
    public boolean isFlightAllowed() { return allowFlight; }

    public void setFlightAllowed(boolean allowFlight) { this.allowFlight = allowFlight; }

    /** Runs the task now on the server thread, or queues it for the next tick from another thread. */
    @Override
    public void execute(Runnable task) {
        if (isSameThread()) task.run();
        else synchronized (tasks) { tasks.add(task); }
    }

    /** Posts the server tick events around the queued tasks, the reload of changed config files and the level ticks. */
    public void tickServer(BooleanSupplier hasTimeLeft) {
        EventHooks.fireServerTickPre(hasTimeLeft, this);
        tickCount++;
        runQueuedTasks();
        ModConfig.reloadChanged();
        tickChildren(hasTimeLeft);
        EventHooks.fireServerTickPost(hasTimeLeft, this);
    }

    protected void runQueuedTasks() {
        while (true) {
            Runnable task;
            synchronized (tasks) { task = tasks.poll(); }
            if (task == null) return;
            task.run();
        }
    }

    /** Ticks each level (every second telling its players the time), then the players' connections. */
    public void tickChildren(BooleanSupplier hasTimeLeft) {
        for (ServerLevel level : levels.values()) {
            if (tickCount % 20 == 0) playerList.broadcastAll(new net.minecraft.network.protocol.game.ClientboundSetTimePacket(level.getGameTime(),
                    level.getDayTime(), level.getGameRules().getBoolean(GameRules.RULE_DAYLIGHT)), level.dimension());
            EventHooks.fireLevelTickPre(level, hasTimeLeft);
            level.tick(hasTimeLeft);
            EventHooks.fireLevelTickPost(level, hasTimeLeft);
        }
        for (ServerPlayer player : List.copyOf(playerList.getPlayers())) if (player.connection != null) player.connection.tick();
    }

    /** Makes this the integrated server of a single-player world, owned by the profile. */
    public void setSingleplayerProfile(@Nullable com.mojang.authlib.GameProfile profile) { singleplayerProfile = profile; }

    public boolean isSingleplayerOwner(com.mojang.authlib.GameProfile profile) {
        return singleplayerProfile != null && singleplayerProfile.getId().equals(profile.getId());
    }

    /** The owner of a single-player world may use every command; no one else is an operator here. */
    public int getProfilePermissions(com.mojang.authlib.GameProfile profile) { return isSingleplayerOwner(profile) ? 4 : 0; }

    /** Writes every level's saved data to the world folder. */
    public boolean saveAllChunks(boolean suppressLog, boolean flush, boolean forced) {
        for (ServerLevel level : levels.values()) level.save(flush);
        return true;
    }

    public void halt(boolean waitForShutdown) { stopped = true; }

    public void stopServer() {
        saveAllChunks(false, true, false);
        for (ServerLevel level : levels.values()) net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.level.LevelEvent.Unload(level));
        stopped = true;
    }

    private net.minecraft.world.item.alchemy.PotionBrewing potionBrewing;
    private final net.minecraft.commands.Commands commands = new net.minecraft.commands.Commands();

    /** The command tree the mods register on, which players' commands run through. */
    public net.minecraft.commands.Commands getCommands() { return commands; }
    private final net.minecraft.world.item.crafting.RecipeManager recipeManager = new net.minecraft.world.item.crafting.RecipeManager();

    /** The brewing mixes, built (and the mods asked for theirs) the first time they are asked for. */
    public net.minecraft.world.item.alchemy.PotionBrewing potionBrewing() {
        if (potionBrewing == null) potionBrewing = net.minecraft.world.item.alchemy.PotionBrewing.bootstrap();
        return potionBrewing;
    }

    public net.minecraft.world.item.crafting.RecipeManager getRecipeManager() { return recipeManager; }
}

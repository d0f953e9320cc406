// Part of the stand-in for the NeoForge loader.
package net.neoforged.neoforge.server;

import java.nio.file.Path;
import java.util.List;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.world.BiomeModifier;
import net.neoforged.neoforge.event.server.ServerAboutToStartEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStartingEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

/**
 * Keeps the running server and posts its lifecycle events, in the order the server goes through them; before the server
 * is about to start, the data's biome modifiers are applied to its biomes. The
 * server configs are loaded from the world's serverconfig folder before the server is about to start, and
 * unloaded once it stopped.
 */
public class ServerLifecycleHooks {
    private static volatile MinecraftServer currentServer;

    private ServerLifecycleHooks() {
    }

    public static MinecraftServer getCurrentServer() { return currentServer; }

    public static void handleServerAboutToStart(MinecraftServer server) {
        currentServer = server;
        runModifiers(server);
        ModConfig.loadConfigs(ModConfig.Type.SERVER, getServerConfigPath(server));
        NeoForge.EVENT_BUS.post(new ServerAboutToStartEvent(server));
    }

    public static void handleServerStarting(MinecraftServer server) {
        NeoForge.EVENT_BUS.post(new ServerStartingEvent(server));
    }

    public static void handleServerStarted(MinecraftServer server) {
        NeoForge.EVENT_BUS.post(new ServerStartedEvent(server));
    }

    public static void handleServerStopping(MinecraftServer server) {
        NeoForge.EVENT_BUS.post(new ServerStoppingEvent(server));
    }

    public static void handleServerStopped(MinecraftServer server) {
        NeoForge.EVENT_BUS.post(new ServerStoppedEvent(server));
        ModConfig.unloadConfigs(ModConfig.Type.SERVER);
        currentServer = null;
    }

    /** Has each biome rebuilt by the biome modifiers of the data, phase by phase. */
    private static void runModifiers(MinecraftServer server) {
        List<BiomeModifier> modifiers = server.registryAccess().registry(NeoForgeRegistries.Keys.BIOME_MODIFIERS)
                .map(registry -> registry.stream().toList()).orElse(List.of());
        server.registryAccess().registry(Registries.BIOME).ifPresent(biomes -> biomes.holders()
                .forEach(biome -> biome.value().modifiableBiomeInfo().applyBiomeModifiers(biome, modifiers)));
    }

    /** The world's serverconfig folder. */
    public static Path getServerConfigPath(MinecraftServer server) {
        return server.getWorldPath(new LevelResource("serverconfig"));
    }
}

// Part of the stand-in for the NeoForge loader: the start-up that plays the loader's and the dedicated server's part.
package net.neoforged.fml.loading;

import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.toml.TomlFormat;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.gregtechceu.gtceu.api.addon.AddonFinder;
import com.gregtechceu.gtceu.api.addon.GTAddon;
import com.gregtechceu.gtceu.api.addon.IGTAddon;
import com.mojang.authlib.GameProfile;
import com.mojang.logging.LogUtils;
import com.mojang.serialization.Codec;
import com.mojang.serialization.JsonOps;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.JarURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.OptionalLong;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.UnaryOperator;
import java.util.jar.JarFile;
import java.util.stream.Stream;

import net.minecraft.client.ClientRegistration;
import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.core.BlockPos;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.RegistryOps;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.ReloadableServerResources;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.resources.ClassPathResourceManager;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimpleReloadInstance;
import net.minecraft.tags.TagKey;
import net.minecraft.tags.TagStore;
import net.minecraft.util.profiling.InactiveProfiler;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeGenerationSettings;
import net.minecraft.world.level.biome.CheckerboardColumnBiomeSource;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.dimension.LevelStem;
import net.minecraft.world.level.levelgen.DensityFunction;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;
import net.minecraft.world.level.levelgen.WorldOptions;
import net.minecraft.world.level.levelgen.feature.ConfiguredFeature;
import net.minecraft.world.level.levelgen.placement.PlacedFeature;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureSet;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.level.storage.PrimaryLevelData;
import net.minecraft.world.phys.Vec2;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.IModBusEvent;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.NeoForgeMod;
import net.neoforged.neoforge.common.world.BiomeModifier;
import net.neoforged.neoforge.common.world.chunk.ForcedChunkManager;
import net.neoforged.neoforge.common.world.chunk.RegisterTicketControllersEvent;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.registries.NeoForgeRegistries;
import net.neoforged.neoforge.registries.RegisterEvent;
import net.neoforged.neoforge.server.ServerLifecycleHooks;
import net.neoforged.neoforgespi.language.IModInfo;

import org.slf4j.Logger;

import snownee.jade.api.IWailaPlugin;
import snownee.jade.api.WailaPlugin;
import snownee.jade.impl.WailaPlugins;

/**
 * Loads the mod named in {@code META-INF/neoforge.mods.toml} and runs it as the game would: the
 * mod's {@code @Mod} class is constructed with its bus and container, its subscribers are
 * registered, the loader's events are fired in order, and a server is started with the overworld
 * and the dimensions of the mod's data. The server ticks twenty times a second; each line on
 * standard input runs as a console command, and {@code stop} ends it.
 *
 * <p>Arguments: {@code --client} starts a client too, whose player joins the world as in single player and which ticks
 * with the server (nothing is drawn; a line beginning with a slash is typed in its chat); {@code --mods a,b} reports
 * stand-in mods as loaded; {@code --dir path} is the run folder (default {@code run}).
 */
public final class StandInLauncher {
    private static final Logger LOGGER = LogUtils.getLogger();
    /** The biome regions of the overworld, the nether and the end are 2^(this + 4) blocks wide. */
    private static final int OVERWORLD_REGIONS = 5;

    private final boolean client;
    private final List<String> extraMods;
    private final Path runDir;
    private final IEventBus modBus = BusBuilder.builder().markerType(IModBusEvent.class).build();
    private MinecraftServer server;
    private Commands commands;

    private StandInLauncher(boolean client, List<String> extraMods, Path runDir) {
        this.client = client;
        this.extraMods = extraMods;
        this.runDir = runDir;
    }

    public static void main(String[] args) throws Exception {
        boolean client = false;
        List<String> mods = List.of();
        Path dir = Path.of("run");
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "--client" -> client = true;
                case "--mods" -> mods = Arrays.stream(args[++i].split(",")).filter(s -> !s.isBlank()).toList();
                case "--dir" -> dir = Path.of(args[++i]);
                default -> throw new IllegalArgumentException("unknown argument " + args[i]);
            }
        }
        if (!(StandInLauncher.class.getClassLoader() instanceof MixinClassLoader)) {
            MixinClassLoader.runInside(client, StandInLauncher.class.getName(), args); // the game runs with its mixins applied
            return;
        }
        start(client, mods, dir).run(new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8)));
    }

    /** Loads the mod and starts its server, for a caller that then drives it (the console, or a test). */
    public static StandInLauncher start(boolean client, List<String> mods, Path dir) throws Exception {
        StandInLauncher launcher = new StandInLauncher(client, mods, dir);
        launcher.load();
        launcher.startServer();
        return launcher;
    }

    /** Finds, constructs and sets up the mod, as the loader does before a world is opened. */
    public void load() throws Exception {
        FMLEnvironment.dist = client ? Dist.CLIENT : Dist.DEDICATED_SERVER;
        Files.createDirectories(runDir);
        FMLPaths.setGameDir(runDir);
        ClassLoader loader = Thread.currentThread().getContextClassLoader();

        URL toml = loader.getResource("META-INF/neoforge.mods.toml");
        if (toml == null) throw new IllegalStateException("no META-INF/neoforge.mods.toml on the class path");
        Config modFile;
        try (Reader reader = new InputStreamReader(toml.openStream(), StandardCharsets.UTF_8)) {
            modFile = TomlFormat.instance().createParser().parse(reader);
        }
        List<Config> mods = modFile.get("mods");
        // Only the first [[mods]] entry of the file is read here, so any other mod that the same
        // mods.toml lists is never found or constructed; NeoForge loads every mod a mods.toml
        // lists.
        Config mod = mods.get(0);
        String modId = mod.get("modId");
        IModInfo info = info(modId, mod.getOrElse("displayName", modId), mod.getOrElse("version", "0"));

        List<Class<?>> classes = classesBeside(toml, loader);
        Class<?> modClass = classes.stream()
                .filter(c -> c.isAnnotationPresent(Mod.class) && c.getAnnotation(Mod.class).value().equals(modId))
                .findFirst().orElseThrow(() -> new IllegalStateException("no @Mod(\"" + modId + "\") class"));

        ModContainer container = new ModContainer(info, modBus);
        ModList.get().add(container);
        for (String extra : extraMods) {
            ModList.get().add(new ModContainer(info(extra, extra, "0"), BusBuilder.builder().build()));
            // The stand-in mods' own items, registered as each mod would register them.
            if (extra.equals("gtceu")) com.gregtechceu.gtceu.data.item.GTItems.init();
            if (extra.equals("patchouli")) vazkii.patchouli.common.item.PatchouliItems.init();
        }
        NeoForgeMod.register(modBus);

        // Only a constructor taking exactly (IEventBus, ModContainer) in that order is looked up
        // here. NeoForge also accepts @Mod constructors that take any combination of those
        // parameters and Dist, including none.
        modClass.getConstructor(IEventBus.class, ModContainer.class).newInstance(modBus, container);
        int subscribers = 0;
        for (Class<?> type : classes) {
            EventBusSubscriber subscriber = type.getAnnotation(EventBusSubscriber.class);
            if (subscriber == null || !(subscriber.modid().isEmpty() || subscriber.modid().equals(modId))) continue;
            if (!Arrays.asList(subscriber.value()).contains(FMLEnvironment.dist)) continue;
            subscribe(type);
            subscribers++;
        }
        modBus.start();

        int registries = 0;
        for (Registry<?> registry : BuiltInRegistries.REGISTRY) {
            modBus.post(new RegisterEvent(registry.key(), registry));
            registries++;
        }
        modBus.post(new EntityAttributeCreationEvent());
        modBus.post(new RegisterCapabilitiesEvent());
        modBus.post(new RegisterPayloadHandlersEvent());
        modBus.post(new RegisterTicketControllersEvent());
        ModConfig.loadConfigs(ModConfig.Type.STARTUP, FMLPaths.CONFIGDIR.get());
        ModConfig.loadConfigs(ModConfig.Type.COMMON, FMLPaths.CONFIGDIR.get());
        FMLCommonSetupEvent common = modBus.post(new FMLCommonSetupEvent());
        common.runEnqueuedWork();
        plugins(classes);
        LOGGER.info("Loaded {} {}: {} subscriber classes, {} registries filled, {} configs",
                modId, info.getVersion(), subscribers, registries, container.getConfigs().size());
        LOGGER.info("Mixin configurations applied: {}", StandInMixinService.applied());

        if (client) {
            ModConfig.loadConfigs(ModConfig.Type.CLIENT, FMLPaths.CONFIGDIR.get());
            FMLClientSetupEvent setup = modBus.post(new FMLClientSetupEvent());
            setup.runEnqueuedWork();
            Minecraft minecraft = new Minecraft(runDir.toFile());
            ClassPathResourceManager assets = new ClassPathResourceManager(PackType.CLIENT_RESOURCES, loader);
            minecraft.setResourceManager(assets);
            Language language = language(assets);
            I18n.setLanguage(language);
            Language.inject(language);
            ClientRegistration registered = minecraft.registerClient(modBus, assets::getResource);
            SimpleReloadInstance.run(assets, registered.reloadListeners(), InactiveProfiler.INSTANCE, Runnable::run, Runnable::run).join();
            LOGGER.info("Client registered: {} key mappings, {} layers, {} entity and {} block-entity renderers, {} shaders, "
                            + "{} sky effects, {} GUI layers, {} menu screens, {} reload listeners",
                    registered.keyMappings().size(), registered.layerDefinitions().size(), registered.entityRenderers().size(),
                    registered.blockEntityRenderers().size(), registered.shaders().size(), registered.dimensionEffects().size(),
                    registered.guiLayers().size(), registered.menuScreens().size(), registered.reloadListeners().size());
        }
    }

    /** Hands the other mods the mod's plugins they would find themselves, when those mods are loaded. */
    private void plugins(List<Class<?>> classes) throws ReflectiveOperationException {
        for (Class<?> type : classes) {
            if (ModList.get().isLoaded("gtceu") && type.isAnnotationPresent(GTAddon.class)) {
                AddonFinder.add((IGTAddon) type.getConstructor().newInstance());
            }
            if (ModList.get().isLoaded("jade") && type.isAnnotationPresent(WailaPlugin.class)) {
                WailaPlugins.load((IWailaPlugin) type.getConstructor().newInstance(), client);
            }
        }
        AddonFinder.initComplete();
        AddonFinder.addRecipes((id, recipe, advancement) -> { });
    }

    /** Registers each static {@code @SubscribeEvent} method: on the mod bus for a mod-bus event, else on the game bus. */
    @SuppressWarnings("unchecked")
    private void subscribe(Class<?> type) {
        for (Method method : type.getDeclaredMethods()) {
            SubscribeEvent subscribe = method.getAnnotation(SubscribeEvent.class);
            if (subscribe == null || !Modifier.isStatic(method.getModifiers()) || method.getParameterCount() != 1) continue;
            Class<? extends Event> event = (Class<? extends Event>) method.getParameterTypes()[0];
            IEventBus bus = IModBusEvent.class.isAssignableFrom(event) ? modBus : NeoForge.EVENT_BUS;
            method.setAccessible(true);
            bus.addListener(subscribe.priority(), subscribe.receiveCanceled(), (Class<Event>) event, e -> {
                try {
                    method.invoke(null, e);
                } catch (ReflectiveOperationException failure) {
                    throw new IllegalStateException(method + " failed", failure.getCause() != null ? failure.getCause() : failure);
                }
            });
        }
    }

    /**
     * Starts the server: the overworld, the nether, the end and one level per dimension in the mod's data, then the
     * lifecycle events. The view distance is read from the run folder's server.properties, as a dedicated server does.
     */
    public void startServer() throws IOException {
        Path world = runDir.resolve("world");
        Files.createDirectories(world);
        ClassPathResourceManager data = new ClassPathResourceManager(PackType.SERVER_DATA,
                Thread.currentThread().getContextClassLoader(), world.resolve(LevelResource.DATAPACK_DIR.getId()));
        TagStore.load(data);
        // The data-driven registries the dimensions need: their types, their worldgen, and a biome for each biome named.
        MappedRegistry<DimensionType> types = new MappedRegistry<>(Registries.DIMENSION_TYPE);
        MappedRegistry<Biome> biomes = new MappedRegistry<>(Registries.BIOME);
        types.register(ResourceKey.create(Registries.DIMENSION_TYPE, ResourceLocation.withDefaultNamespace("overworld")),
                new DimensionType(OptionalLong.empty(), true, false, 1.0, -64, 384, 384, DimensionType.OVERWORLD_EFFECTS, 0.0F));
        types.register(ResourceKey.create(Registries.DIMENSION_TYPE, ResourceLocation.withDefaultNamespace("the_nether")), new DimensionType(
                OptionalLong.of(18000L), false, true, 8.0, 0, 256, 128, ResourceLocation.withDefaultNamespace("the_nether"), 0.1F));
        types.register(ResourceKey.create(Registries.DIMENSION_TYPE, ResourceLocation.withDefaultNamespace("the_end")), new DimensionType(
                OptionalLong.of(6000L), false, false, 1.0, 0, 256, 256, ResourceLocation.withDefaultNamespace("the_end"), 0.0F));
        data.listResources("dimension_type", id -> id.getPath().endsWith(".json")).forEach((file, resource) ->
                types.register(ResourceKey.create(Registries.DIMENSION_TYPE, dimensionId(file, "dimension_type/")), dimensionType(read(resource))));
        Map<ResourceLocation, JsonObject> dimensions = jsonFiles(data, "dimension");
        Map<ResourceLocation, JsonObject> structureFiles = jsonFiles(data, "worldgen/structure");
        Map<ResourceLocation, JsonObject> setFiles = jsonFiles(data, "worldgen/structure_set");
        Map<ResourceLocation, JsonObject> modifierFiles = jsonFiles(data, "neoforge/biome_modifier");
        Set<String> nether = biomesOf("is_nether");
        Set<String> end = biomesOf("is_end");
        Set<String> overworld = overworldBiomes(structureFiles, setFiles, modifierFiles);
        Set<String> named = new TreeSet<>(overworld);
        named.addAll(nether);
        named.addAll(end);
        named.add("minecraft:plains"); // the biome a client answers where it holds no chunk
        dimensions.values().forEach(dimension -> biomesNamed(dimension.getAsJsonObject("generator").get("biome_source"), named));
        structureFiles.values().forEach(structure -> biomesNamed(structure.get("biomes"), named));
        MappedRegistry<DensityFunction> densities = new MappedRegistry<>(Registries.DENSITY_FUNCTION);
        MappedRegistry<NoiseGeneratorSettings> noises = new MappedRegistry<>(Registries.NOISE_SETTINGS);
        MappedRegistry<ConfiguredFeature<?, ?>> configuredFeatures = new MappedRegistry<>(Registries.CONFIGURED_FEATURE);
        MappedRegistry<PlacedFeature> placedFeatures = new MappedRegistry<>(Registries.PLACED_FEATURE);
        MappedRegistry<Structure> structures = new MappedRegistry<>(Registries.STRUCTURE);
        MappedRegistry<StructureSet> structureSets = new MappedRegistry<>(Registries.STRUCTURE_SET);
        MappedRegistry<DamageType> damageTypes = new MappedRegistry<>(Registries.DAMAGE_TYPE);
        MappedRegistry<BiomeModifier> modifiers = new MappedRegistry<>(NeoForgeRegistries.Keys.BIOME_MODIFIERS);
        RegistryAccess.Frozen access = new RegistryAccess.ImmutableRegistryAccess(List.of(types, biomes, structures, structureSets,
                densities, noises, configuredFeatures, placedFeatures, modifiers, damageTypes));
        RegistryOps<JsonElement> ops = RegistryOps.create(JsonOps.INSTANCE, access);
        decode(jsonFiles(data, "damage_type"), damageTypes, DamageType.DIRECT_CODEC, ops);
        decode(jsonFiles(data, "worldgen/density_function"), densities, DensityFunction.HOLDER_HELPER_CODEC, ops);
        decode(jsonFiles(data, "worldgen/noise_settings"), noises, NoiseGeneratorSettings.DIRECT_CODEC, ops);
        decode(jsonFiles(data, "worldgen/configured_feature"), configuredFeatures, ConfiguredFeature.DIRECT_CODEC, ops);
        decode(jsonFiles(data, "worldgen/placed_feature"), placedFeatures, PlacedFeature.DIRECT_CODEC, ops);
        decode(jsonFiles(data, "worldgen/biome"), biomes, Biome.DIRECT_CODEC, ops);
        named.stream().map(ResourceLocation::parse).filter(id -> !biomes.containsKey(id))
                .forEach(id -> biomes.register(ResourceKey.create(Registries.BIOME, id), new Biome(BiomeGenerationSettings.EMPTY)));
        decode(structureFiles, structures, Structure.DIRECT_CODEC, ops);
        decode(setFiles, structureSets, StructureSet.DIRECT_CODEC, ops);
        decode(modifierFiles, modifiers, BiomeModifier.DIRECT_CODEC, ops);

        // The level name is always "world" and the seed always 0 here. A dedicated server takes
        // both from server.properties (level-name, level-seed); here only view-distance is read
        // from that file, further down.
        server = new MinecraftServer(world, new PrimaryLevelData("world", new WorldOptions(0L, true)), access);
        addLevel(Level.OVERWORLD, gameLevel(types, biomes, overworld, "overworld", "minecraft:overworld", ops));
        addLevel(Level.NETHER, gameLevel(types, biomes, nether, "the_nether", "minecraft:nether", ops));
        addLevel(Level.END, gameLevel(types, biomes, end, "the_end", "minecraft:end", ops));
        dimensions.forEach((id, json) -> LevelStem.CODEC.parse(ops, json)
                .ifSuccess(stem -> addLevel(ResourceKey.create(Registries.DIMENSION, id), stem))
                .ifError(error -> LOGGER.error("Dimension {} is left out: {}", id, error)));

        server.getPlayerList().setViewDistance(Integer.parseInt(serverProperties().getProperty("view-distance", "10").trim()));
        ServerLifecycleHooks.handleServerAboutToStart(server);
        commands = server.getCommands();
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(commands.getDispatcher()));
        ReloadableServerResources resources = ReloadableServerResources.loadResources(data, server.registryAccess(), Runnable::run, Runnable::run).join();
        server.setAdvancements(resources.getAdvancements());
        resources.updateRegistryTags();
        for (ServerLevel level : server.getAllLevels()) {
            NeoForge.EVENT_BUS.post(new LevelEvent.Load(level));
            ForcedChunkManager.reinstatePersistentChunks(level);
        }
        // The world's spawn, on the overworld's ground at its middle.
        server.overworld().setDefaultSpawnPos(server.overworld().getHeightmapPos(Heightmap.Types.MOTION_BLOCKING, BlockPos.ZERO), 0.0F);
        ServerLifecycleHooks.handleServerStarting(server);
        ServerLifecycleHooks.handleServerStarted(server);
        LOGGER.info("Server started: {} levels, {} commands, {} reload listeners",
                server.levelKeys().size(), commands.getDispatcher().getRoot().getChildren().size(), resources.listeners().size());
        if (client) Minecraft.getInstance().joinSingleplayer(server,
                new GameProfile(UUID.nameUUIDFromBytes("OfflinePlayer:Player".getBytes(StandardCharsets.UTF_8)), "Player"));
    }

    /** The settings of the run folder's server.properties, none when it has no such file. */
    private Properties serverProperties() throws IOException {
        Properties properties = new Properties();
        Path file = runDir.resolve("server.properties");
        if (Files.exists(file)) {
            try (Reader reader = Files.newBufferedReader(file)) {
                properties.load(reader);
            }
        }
        return properties;
    }

    /** A level of the game's own: its dimension type, its biomes in regions, and the game's own noise settings. */
    private static LevelStem gameLevel(MappedRegistry<DimensionType> types, MappedRegistry<Biome> biomes, Set<String> members, String type,
                                       String settings, RegistryOps<JsonElement> ops) {
        // Every level made here lays its biomes out in a checkerboard of square regions, 2^(5 + 4)
        // = 512 blocks wide. The game's overworld and nether use a multi-noise biome source and
        // its end uses the end's own biome source.
        return new LevelStem(types.getHolder(ResourceLocation.withDefaultNamespace(type)).orElseThrow(),
                new NoiseBasedChunkGenerator(new CheckerboardColumnBiomeSource(HolderSet.direct(members.stream()
                        .map(id -> (Holder<Biome>) biomes.getHolder(ResourceLocation.parse(id)).orElseThrow()).toList()), OVERWORLD_REGIONS),
                        NoiseGeneratorSettings.CODEC.parse(ops, new JsonPrimitive(settings)).getOrThrow()));
    }

    /** The game's biomes in its biome tag of that name. */
    private static Set<String> biomesOf(String tag) {
        Set<String> biomes = new TreeSet<>();
        biomesNamed(new JsonPrimitive("#minecraft:" + tag), biomes);
        return biomes;
    }

    private void addLevel(ResourceKey<Level> key, LevelStem stem) {
        server.addLevel(new ServerLevel(server, key, stem.type().value(), (PrimaryLevelData) server.getWorldData(),
                stem.generator(), null));
    }

    /**
     * The overworld's biomes, in regions of their own: the game's biomes that the structures of no planet, the structure
     * sets and the biome modifiers name, but the nether's and the end's (plains when they name none).
     */
    private static Set<String> overworldBiomes(Map<ResourceLocation, JsonObject> structures, Map<ResourceLocation, JsonObject> sets,
                                               Map<ResourceLocation, JsonObject> modifiers) {
        Set<String> biomes = new TreeSet<>();
        structures.values().stream().filter(structure -> !structure.has("planet")).forEach(structure -> biomesNamed(structure.get("biomes"), biomes));
        sets.values().forEach(set -> biomesNamed(set.getAsJsonObject("placement").get("biomes"), biomes));
        modifiers.values().forEach(modifier -> biomesNamed(modifier.get("biomes"), biomes));
        biomes.removeIf(id -> !ResourceLocation.parse(id).getNamespace().equals(ResourceLocation.DEFAULT_NAMESPACE));
        biomes.removeAll(biomesOf("is_nether"));
        biomes.removeAll(biomesOf("is_end"));
        if (biomes.isEmpty()) biomes.add("minecraft:plains");
        return biomes;
    }

    /** Every biome id named in a biome source or a biome list: its strings and the members of its tags, a type excepted. */
    private static void biomesNamed(JsonElement named, Set<String> into) {
        if (named == null) return;
        if (named.isJsonPrimitive() && !named.getAsString().startsWith("#")) into.add(named.getAsString());
        if (named.isJsonPrimitive() && named.getAsString().startsWith("#")) {
            TagStore.members(TagKey.create(Registries.BIOME, ResourceLocation.parse(named.getAsString().substring(1)))).forEach(id -> into.add(id.toString()));
        }
        if (named.isJsonArray()) named.getAsJsonArray().forEach(element -> biomesNamed(element, into));
        if (named.isJsonObject()) {
            for (Map.Entry<String, JsonElement> field : named.getAsJsonObject().entrySet()) {
                if (!field.getKey().equals("type")) biomesNamed(field.getValue(), into);
            }
        }
    }

    /** The JSON files under a folder of the data, by id. */
    private static Map<ResourceLocation, JsonObject> jsonFiles(ClassPathResourceManager data, String folder) {
        Map<ResourceLocation, JsonObject> files = new LinkedHashMap<>();
        data.listResources(folder, id -> id.getPath().endsWith(".json")).forEach((file, resource) ->
                files.put(dimensionId(file, folder + "/"), read(resource)));
        return files;
    }

    /** Decodes each file into the registry; a file that does not decode is left out with an error. */
    private static <T> void decode(Map<ResourceLocation, JsonObject> files, MappedRegistry<T> registry,
                                   Codec<T> codec, RegistryOps<JsonElement> ops) {
        files.forEach((id, json) -> codec.parse(ops, json)
                .ifSuccess(value -> registry.register(ResourceKey.create(registry.key(), id), value))
                .ifError(error -> LOGGER.error("{} {} is left out: {}", registry.key().location(), id, error)));
    }

    private static ResourceLocation dimensionId(ResourceLocation file, String folder) {
        String path = file.getPath();
        return ResourceLocation.fromNamespaceAndPath(file.getNamespace(),
                path.substring(folder.length(), path.length() - ".json".length()));
    }

    private static JsonObject read(Resource resource) {
        try (Reader reader = resource.openAsReader()) {
            return JsonParser.parseReader(reader).getAsJsonObject();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The client's language: the default language file of every namespace, {@code assets/<namespace>/lang/en_us.json}. */
    private static Language language(ResourceManager assets) {
        Map<String, String> lines = new HashMap<>();
        for (String namespace : assets.getNamespaces()) {
            for (Resource file : assets.getResourceStack(ResourceLocation.fromNamespaceAndPath(namespace, "lang/" + Language.DEFAULT + ".json"))) {
                read(file).entrySet().forEach(line -> lines.put(line.getKey(), line.getValue().getAsString()));
            }
        }
        return Language.fromMap(lines);
    }

    private static DimensionType dimensionType(JsonObject json) {
        // A missing field takes a default here: no fixed time, skylight on, no ceiling, coordinate
        // scale 1, min_y -64, height and logical_height 384, overworld effects, no ambient light.
        // Any other fields in the file are ignored. The game's codec instead rejects a dimension
        // type that lacks a required field.
        OptionalLong fixed = json.has("fixed_time") ? OptionalLong.of(json.get("fixed_time").getAsLong()) : OptionalLong.empty();
        return new DimensionType(fixed,
                !json.has("has_skylight") || json.get("has_skylight").getAsBoolean(),
                json.has("has_ceiling") && json.get("has_ceiling").getAsBoolean(),
                json.has("coordinate_scale") ? json.get("coordinate_scale").getAsDouble() : 1.0,
                json.has("min_y") ? json.get("min_y").getAsInt() : -64,
                json.has("height") ? json.get("height").getAsInt() : 384,
                json.has("logical_height") ? json.get("logical_height").getAsInt() : 384,
                json.has("effects") ? ResourceLocation.parse(json.get("effects").getAsString()) : DimensionType.OVERWORLD_EFFECTS,
                json.has("ambient_light") ? json.get("ambient_light").getAsFloat() : 0.0F);
    }

    /** Ticks the server twenty times a second and runs each input line as a console command until {@code stop}. */
    public void run(BufferedReader input) throws Exception {
        ScheduledExecutorService ticker = Executors.newSingleThreadScheduledExecutor();
        Object lock = new Object();
        ticker.scheduleAtFixedRate(() -> {
            synchronized (lock) {
                try {
                    tickOnce();
                } catch (RuntimeException e) {
                    LOGGER.error("Tick failed", e);
                }
            }
        }, 50, 50, TimeUnit.MILLISECONDS);
        String line;
        while ((line = input.readLine()) != null && !line.trim().equals("stop")) {
            if (line.isBlank()) continue;
            synchronized (lock) {
                // On a client start a line with a slash is typed in the player's chat; any other is the console's.
                if (client && line.trim().startsWith("/") && Minecraft.getInstance().player != null)
                    Minecraft.getInstance().player.connection.sendCommand(line.trim().substring(1));
                else command(line.trim());
            }
        }
        ticker.shutdown();
        ticker.awaitTermination(1, TimeUnit.SECONDS);
        stop();
    }

    /** Runs one console command, printing what it sends back; returns those lines. */
    public List<String> command(String line) {
        return command(UnaryOperator.identity(), line);
    }

    /** Runs one command from a source made from the console's (a player as issuer, a place), returning what it sent back. */
    public List<String> command(UnaryOperator<CommandSourceStack> as, String line) {
        List<String> said = new ArrayList<>();
        commands.performPrefixedCommand(as.apply(console(said)), line);
        return said;
    }

    /** Runs the server (and the client, on a client start) for this many ticks. */
    public void tick(int ticks) {
        for (int i = 0; i < ticks; i++) tickOnce();
    }

    private void tickOnce() {
        server.tickServer(() -> true);
        if (client) Minecraft.getInstance().runTick();
    }

    private CommandSourceStack console(List<String> said) {
        CommandSource out = new CommandSource() {
            @Override public void sendSystemMessage(Component message) {
                String line = ConsoleText.of(message);
                System.out.println(line);
                said.add(line);
            }
            @Override public boolean acceptsSuccess() { return true; }
            @Override public boolean acceptsFailure() { return true; }
            // Returning false keeps console commands from being echoed to operators. A dedicated
            // server informs them unless broadcast-console-to-ops is turned off in
            // server.properties.
            @Override public boolean shouldInformAdmins() { return false; }
        };
        return new CommandSourceStack(out, Vec3.ZERO, Vec2.ZERO, server.overworld(), 4, "Server",
                Component.literal("Server"), server, null);
    }

    /** Stops the server: the stopping event, a save, the stopped event. */
    public void stop() {
        if (client) Minecraft.getInstance().disconnect();
        ServerLifecycleHooks.handleServerStopping(server);
        server.stopServer();
        ServerLifecycleHooks.handleServerStopped(server);
        LOGGER.info("Server stopped");
    }

    public MinecraftServer server() {
        return server;
    }

    /** The classes in the folder or jar that holds the mod file. */
    private static List<Class<?>> classesBeside(URL toml, ClassLoader loader) throws Exception {
        List<String> names = new ArrayList<>();
        if (toml.getProtocol().equals("jar")) {
            try (JarFile jar = ((JarURLConnection) toml.openConnection()).getJarFile()) {
                jar.stream().map(e -> e.getName()).filter(n -> n.endsWith(".class")).forEach(names::add);
            }
        } else {
            Path root = new File(toml.toURI()).toPath().getParent().getParent();
            try (Stream<Path> files = Files.walk(root)) {
                files.filter(p -> p.toString().endsWith(".class"))
                        .forEach(p -> names.add(root.relativize(p).toString().replace(File.separatorChar, '/')));
            }
        }
        List<Class<?>> classes = new ArrayList<>();
        for (String name : names) {
            if (name.contains("-")) continue;
            try {
                classes.add(Class.forName(name.substring(0, name.length() - ".class".length()).replace('/', '.'), false, loader));
            } catch (LinkageError | ClassNotFoundException e) {
                // A class that cannot be loaded here (a mixin, a part for an absent mod) is no start point.
            }
        }
        return classes;
    }

    private static IModInfo info(String modId, String name, String version) {
        return new IModInfo() {
            @Override public String getModId() { return modId; }
            @Override public String getDisplayName() { return name; }
            @Override public String getVersion() { return version; }
        };
    }
}

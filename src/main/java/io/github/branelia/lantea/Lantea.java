/*
 * Bootstraps the mod. The loader builds this class once, passing the mod's own event bus and
 * container. The constructor attaches registries, configs, networking and mod-bus listeners, then
 * subscribes feature handlers on the global NeoForge game bus, adding optional integrations only
 * when the named mod is loaded. The server lifecycle handlers bracket a per-server services
 * object: it is started before the server starts, shut down while the server is stopping, and
 * static state is cleared once it has stopped. Tick, damage and logout handlers look it up through
 * an Optional, so they do nothing while no services exist for that server.
 */
package io.github.branelia.lantea;

import com.mojang.logging.LogUtils;

import io.github.branelia.lantea.block.ChamberGuard;
import io.github.branelia.lantea.block.DhdBlock;
import io.github.branelia.lantea.block.GateCover;
import io.github.branelia.lantea.block.Overhangs;
import io.github.branelia.lantea.blockentity.GateFrameBlockEntity;
import io.github.branelia.lantea.command.LanteaCommands;
import io.github.branelia.lantea.config.LanteaClientConfig;
import io.github.branelia.lantea.config.LanteaConfig;
import io.github.branelia.lantea.core.structure.GateFrameRecipes;
import io.github.branelia.lantea.entity.ControlChairSeat;
import io.github.branelia.lantea.integration.patchouli.EnergyBookFlag;
import io.github.branelia.lantea.integration.patchouli.PlanetBookFlags;
import io.github.branelia.lantea.integration.sgjourney.SgjGates;
import io.github.branelia.lantea.item.PowerNodeItem;
import io.github.branelia.lantea.jumper.ForeignGates;
import io.github.branelia.lantea.jumper.JumperGate;
import io.github.branelia.lantea.network.LanteaNetwork;
import io.github.branelia.lantea.registry.LanteaBiomeModifiers;
import io.github.branelia.lantea.registry.LanteaBlockEntities;
import io.github.branelia.lantea.registry.LanteaBlocks;
import io.github.branelia.lantea.registry.LanteaBrewing;
import io.github.branelia.lantea.registry.LanteaCapabilities;
import io.github.branelia.lantea.registry.LanteaChairShows;
import io.github.branelia.lantea.registry.LanteaCreativeTabs;
import io.github.branelia.lantea.registry.LanteaEntities;
import io.github.branelia.lantea.registry.LanteaItems;
import io.github.branelia.lantea.registry.LanteaLootModifiers;
import io.github.branelia.lantea.registry.LanteaMenus;
import io.github.branelia.lantea.registry.LanteaParticles;
import io.github.branelia.lantea.registry.LanteaRecipes;
import io.github.branelia.lantea.registry.LanteaSounds;
import io.github.branelia.lantea.registry.LanteaStructures;
import io.github.branelia.lantea.registry.RemovedEntries;
import io.github.branelia.lantea.server.LanteaServerServices;
import io.github.branelia.lantea.server.abydos.AbydosSites;
import io.github.branelia.lantea.server.abydos.NagadaBarrels;
import io.github.branelia.lantea.server.arkhan.ArkhanJumper;
import io.github.branelia.lantea.server.arkhan.ArkhanSites;
import io.github.branelia.lantea.server.brotherhood.BuildLight;
import io.github.branelia.lantea.server.brotherhood.CastleAnimals;
import io.github.branelia.lantea.server.brotherhood.CastleGuard;
import io.github.branelia.lantea.server.brotherhood.CatacombGuard;
import io.github.branelia.lantea.server.brotherhood.CryptAlcoveGuard;
import io.github.branelia.lantea.server.brotherhood.LostPieces;
import io.github.branelia.lantea.server.brotherhood.QuietBuild;
import io.github.branelia.lantea.server.brotherhood.SpringMap;
import io.github.branelia.lantea.server.brotherhood.SudariaCatacombs;
import io.github.branelia.lantea.server.brotherhood.SudariaChest;
import io.github.branelia.lantea.server.brotherhood.SudariaCrypt;
import io.github.branelia.lantea.server.brotherhood.SudariaMonastery;
import io.github.branelia.lantea.server.brotherhood.SudariaSettlement;
import io.github.branelia.lantea.server.brotherhood.SudariaSpring;
import io.github.branelia.lantea.server.chunk.ChunkTicketService;
import io.github.branelia.lantea.server.galaxy.GalaxyHereSync;
import io.github.branelia.lantea.server.galaxy.GalaxyLoader;
import io.github.branelia.lantea.server.galaxy.PlanetLoader;
import io.github.branelia.lantea.server.galaxy.PlanetSites;
import io.github.branelia.lantea.server.galaxy.PlanetSleep;
import io.github.branelia.lantea.server.gene.AncientGenes;
import io.github.branelia.lantea.server.guide.GuideBookGift;
import io.github.branelia.lantea.server.heliopolis.DamagedDhd;
import io.github.branelia.lantea.server.heliopolis.HeliopolisFarewell;
import io.github.branelia.lantea.server.heliopolis.HeliopolisPiece;
import io.github.branelia.lantea.server.journey.JourneyAdvancements;
import io.github.branelia.lantea.server.lights.AncientLights;
import io.github.branelia.lantea.server.nox.KeptBelongings;
import io.github.branelia.lantea.server.nox.NoxGuides;
import io.github.branelia.lantea.server.nox.NoxSites;
import io.github.branelia.lantea.server.nox.RitualOfLife;
import io.github.branelia.lantea.server.people.Arrivals;
import io.github.branelia.lantea.server.people.Census;
import io.github.branelia.lantea.server.praclarush.TaonasAlarmSystem;
import io.github.branelia.lantea.server.praclarush.TaonasChairGuard;
import io.github.branelia.lantea.server.pxy887.Pxy887Hunting;
import io.github.branelia.lantea.server.pxy887.Spirits;
import io.github.branelia.lantea.server.site.KeptSites;
import io.github.branelia.lantea.server.structure.GateFrameRecipeLoader;
import io.github.branelia.lantea.worldgen.pxy887.Pxy887Ground;
import io.github.branelia.lantea.worldgen.site.SingleSites;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerAboutToStartEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.slf4j.Logger;

@Mod(Lantea.MOD_ID)
public final class Lantea {
	public static final String MOD_ID = "lantea";
	private static final Logger LOGGER = LogUtils.getLogger();

	/**
	 * Runs once on the mod loading thread, before any registry event fires, so everything that
	 * must join a registry or the mod bus is attached here.
	 */
	public Lantea(IEventBus modBus, ModContainer container) {
		RemovedEntries.register();
		// Attaching each DeferredRegister to modBus only queues its entries; they are created when
		// the loader later fires the registry events, which is why this must happen in the
		// constructor and not in a later handler.
		LanteaBlocks.BLOCKS.register(modBus);
		LanteaItems.ITEMS.register(modBus);
		LanteaBlockEntities.BLOCK_ENTITIES.register(modBus);
		LanteaMenus.MENUS.register(modBus);
		LanteaCreativeTabs.TABS.register(modBus);
		LanteaSounds.SOUNDS.register(modBus);
		LanteaRecipes.SERIALIZERS.register(modBus);
		LanteaBiomeModifiers.SERIALIZERS.register(modBus);
		LanteaEntities.ENTITY_TYPES.register(modBus);
		LanteaParticles.PARTICLES.register(modBus);
		// Structures and loot modifiers are attached through their own register(modBus) methods
		// rather than through a public register field like the lines above.
		LanteaStructures.register(modBus);
		LanteaLootModifiers.register(modBus);

		// The book listeners are added only when patchouli is present; without it, PlanetBookFlags
		// and EnergyBookFlag never receive these events.
		if (ModList.get().isLoaded("patchouli")) {
			modBus.addListener(PlanetBookFlags::onLoading);
			modBus.addListener(PlanetBookFlags::onReloading);
			modBus.addListener(PlanetBookFlags::onUnloading);
			// addListener works out the event type from the listener's parameter type, so this
			// lambda must declare FMLCommonSetupEvent explicitly; a bare lambda would leave the
			// bus unable to tell which event to deliver.
			modBus.addListener((FMLCommonSetupEvent event) -> PlanetBookFlags.open());
			modBus.addListener(EnergyBookFlag::onLoading);
			modBus.addListener(EnergyBookFlag::onReloading);
		}

		// When sgjourney is loaded, a factory is offered to ForeignGates under the "sgjourney"
		// key, and ForeignGates' server tick handler goes on the game bus; without the mod,
		// neither exists.
		if (ModList.get().isLoaded("sgjourney")) {
			ForeignGates.offer("sgjourney", SgjGates::new);
			NeoForge.EVENT_BUS.addListener(ForeignGates::onServerTick);
		}
		// Attributes, capabilities and chunk ticket controllers are events on the mod bus, unlike
		// the game bus events subscribed further down.
		modBus.addListener(LanteaEntities::onAttributes);
        modBus.addListener(LanteaCapabilities::register);
        modBus.addListener(ChunkTicketService::onRegisterTicketControllers);

		// SERVER configs are read per world when a server starts, so LanteaConfig.SPEC holds no
		// world values during construction; the lifecycle handlers below manage the per-world
		// file.
		container.registerConfig(ModConfig.Type.SERVER, LanteaConfig.SPEC);
		LanteaConfig.moveOldZpmDefaults();
		container.registerConfig(ModConfig.Type.CLIENT, LanteaClientConfig.SPEC);
		LanteaNetwork.register(modBus);
		LanteaChairShows.register();

		// Every listener from here on is on the game bus and fires for each server and level,
		// including each singleplayer world opened in the same process.
		IEventBus forgeBus = NeoForge.EVENT_BUS;
		// The four lifecycle events fire in this order for a server: about to start, started,
		// stopping, stopped.
		forgeBus.addListener(Lantea::onServerAboutToStart);
		forgeBus.addListener(Lantea::onServerStarted);
		forgeBus.addListener(Lantea::onServerStopping);
		forgeBus.addListener(Lantea::onServerStopped);

		forgeBus.addListener(Lantea::onRegisterCommands);
		forgeBus.addListener(GalaxyLoader::onAddReloadListeners);
		forgeBus.addListener(PlanetLoader::onAddReloadListeners);
		forgeBus.addListener(GateFrameRecipeLoader::onAddReloadListeners);
		forgeBus.addListener(GateFrameRecipeLoader::onTagsUpdated);
		forgeBus.addListener(PlanetSleep::onSleepFinished);
        // The handler takes ServerTickEvent.Post, so it runs once per server tick after the tick's
        // work; the Pre phase is not handled.
        forgeBus.addListener(Lantea::onServerTick);
		forgeBus.addListener(Lantea::onLivingAttack);
		forgeBus.addListener(Lantea::onPlayerLoggedOut);
		forgeBus.addListener(Lantea::onPlayerLoggedIn);
        forgeBus.addListener(LanteaBrewing::onRegister);
        forgeBus.addListener(SingleSites::onLevelLoad);
		// Higher priority runs first, so on level load SingleSites (NORMAL) runs first, then
		// KeptSites and PlanetSites (LOW), and the Abydos, Nox, Arkhan and Sudaria catacomb
		// handlers (LOWEST) run last.
		forgeBus.addListener(EventPriority.LOW, KeptSites::onLevelLoad);
		forgeBus.addListener(EventPriority.LOW, PlanetSites::onLevelLoad);
		forgeBus.addListener(EventPriority.LOWEST, AbydosSites::onLevelLoad);
		forgeBus.addListener(Census::onLevelTick);
		forgeBus.addListener(Arrivals::onChangedDimension);
		// Census::onDeath is LOWEST while RitualOfLife::onDeath is HIGH; listeners added with the
		// default flags skip cancelled events, so if a higher-priority handler cancels, Census and
		// KeptBelongings do not see it.
		forgeBus.addListener(EventPriority.LOWEST, Census::onDeath);
        forgeBus.addListener(EventPriority.LOWEST, NoxSites::onLevelLoad);
		forgeBus.addListener(EventPriority.LOWEST, ArkhanSites::onLevelLoad);
		forgeBus.addListener(ArkhanJumper::onLevelTick);
		forgeBus.addListener(NoxGuides::onLevelTick);
		forgeBus.addListener(NoxGuides::onClone);
		// HIGH lets RitualOfLife handle a death before the LOWEST death handlers of Census and
		// KeptBelongings.
		forgeBus.addListener(EventPriority.HIGH, RitualOfLife::onDeath);
		forgeBus.addListener(RitualOfLife::onAttack);
		forgeBus.addListener(RitualOfLife::onChangeTarget);
		forgeBus.addListener(RitualOfLife::onServerTick);
		forgeBus.addListener(RitualOfLife::onLoggedOut);
		forgeBus.addListener(RitualOfLife::onServerStopping);
		forgeBus.addListener(EventPriority.LOWEST, KeptBelongings::onDeath);
		forgeBus.addListener(KeptBelongings::onClone);
        forgeBus.addListener(DamagedDhd::onChangedDimension);
		forgeBus.addListener(DamagedDhd::onLevelTick);
		forgeBus.addListener(HeliopolisFarewell::onLevelTick);
		forgeBus.addListener(AncientLights::onLevelTick);
		forgeBus.addListener(ChamberGuard::onLeftClick);
		forgeBus.addListener(ChamberGuard::onBreak);
		forgeBus.addListener(SudariaCrypt::onLevelTick);
		forgeBus.addListener(SudariaChest::onLevelTick);
		forgeBus.addListener(SudariaMonastery::onLevelTick);
		forgeBus.addListener(SudariaSettlement::onLevelTick);
		forgeBus.addListener(SudariaSpring::onLevelTick);
		forgeBus.addListener(EventPriority.LOWEST, SudariaCatacombs::onLevelLoad);
		forgeBus.addListener(CatacombGuard::onRightClickBlock);
		forgeBus.addListener(CatacombGuard::onRightClickItem);
		forgeBus.addListener(CatacombGuard::onPlace);
		forgeBus.addListener(SpringMap::onLevelTick);
		forgeBus.addListener(CastleAnimals::onSpawnCheck);
		forgeBus.addListener(SpringMap::onEntityInteract);
		forgeBus.addListener(LostPieces::onEntityLeave);
		forgeBus.addListener(LostPieces::onCommand);
		forgeBus.addListener(LostPieces::onServerTick);
		forgeBus.addListener(SudariaChest::onRightClickBlock);
		forgeBus.addListener(CryptAlcoveGuard::onLeftClick);
		forgeBus.addListener(CryptAlcoveGuard::onBreak);
		forgeBus.addListener(CastleGuard::onLeftClick);
		forgeBus.addListener(CastleGuard::onBreak);
		forgeBus.addListener(CastleGuard::onDetonate);
		forgeBus.addListener(QuietBuild::onEntityJoin);
		forgeBus.addListener(BuildLight::onLevelTick);
		forgeBus.addListener(TaonasChairGuard::onLeftClick);
		forgeBus.addListener(TaonasChairGuard::onBreak);
		forgeBus.addListener(TaonasChairGuard::onDetonate);
		forgeBus.addListener(TaonasAlarmSystem::onLevelTick);
		forgeBus.addListener(TaonasAlarmSystem::onLoggedIn);
		forgeBus.addListener(TaonasAlarmSystem::onChangedDimension);
		forgeBus.addListener(JourneyAdvancements::onDatapackSync);
		forgeBus.addListener(JourneyAdvancements::onChangedDimension);
		forgeBus.addListener(JourneyAdvancements::onLoggedIn);
		forgeBus.addListener(GalaxyHereSync::onDatapackSync);
		forgeBus.addListener(GalaxyHereSync::onChangedDimension);
		forgeBus.addListener(GalaxyHereSync::onRespawn);
		forgeBus.addListener(HeliopolisPiece::onLevelTick);
		forgeBus.addListener(Overhangs::onRightClick);
		forgeBus.addListener(Overhangs::onPlace);
		forgeBus.addListener(GateCover::onRightClick);
		forgeBus.addListener(DhdBlock::onSneakUse);
		forgeBus.addListener(PowerNodeItem::onRightClick);
		forgeBus.addListener(GateCover::onPlace);
		forgeBus.addListener(NagadaBarrels::onRightClick);
		forgeBus.addListener(NagadaBarrels::onBreak);
		forgeBus.addListener(Spirits::onBreak);
		forgeBus.addListener(Spirits::onServerTick);
		forgeBus.addListener(Spirits::onLoggedOut);
		forgeBus.addListener(Spirits::onServerStopping);
		forgeBus.addListener(Pxy887Hunting::onChangeTarget);
		// The version comes from the container's mod info, as declared in the mod metadata.
		LOGGER.info("Lantea {} loaded", container.getModInfo().getVersion());
	}

	/**
	 * Fires before the server's levels are created, so the world seed reaches Pxy887Ground before
	 * any level load handler above runs for this server.
	 */
	private static void onServerAboutToStart(ServerAboutToStartEvent event) {
		// Called before LanteaServerServices.start, so the per-world config file is set up first.
		LanteaConfig.giveWorldItsOwnFile(event.getServer());
		LanteaServerServices.start(event.getServer());
		Pxy887Ground.worldSeed(event.getServer().getWorldData().worldGenOptions().seed());
	}

	/**
	 * Fires once the levels are loaded and the server is ready, after onServerAboutToStart has
	 * created the services.
	 */
	private static void onServerStarted(ServerStartedEvent event) {
		LanteaConfig.startNewWorldFromSharedFile(event.getServer());
		LanteaConfig.moveOldGalaxyCost(event.getServer());
	}

	private static void onServerStopping(ServerStoppingEvent event) {
		// get returns an Optional, so shutdown runs only when services were started for this
		// server; at this point the server still has its levels.
		LanteaServerServices.get(event.getServer()).ifPresent(LanteaServerServices::shutdown);
	}

	/**
	 * Runs after the server has fully stopped. The holders cleared here are static and
	 * process-wide, so clearing them lets a later server in the same process, such as a second
	 * singleplayer world, start without this world's gate frame recipes or block entity entries.
	 */
	private static void onServerStopped(ServerStoppedEvent event) {
		LanteaServerServices.stop();
		LanteaConfig.forgetWorldFile();
		GateFrameRecipes.clear();
		GateFrameBlockEntity.forgetAll();
	}

	/**
	 * RegisterCommandsEvent fires each time the server builds its command tree, on start and again
	 * on a datapack reload, so registration must be repeatable.
	 */
	private static void onRegisterCommands(RegisterCommandsEvent event) {
        LanteaCommands.register(event.getDispatcher());
    }

	private static void onServerTick(ServerTickEvent.Post event) {
		// Ticks the services only while they exist for this server; before start and after stop
		// nothing happens.
		LanteaServerServices.get(event.getServer()).ifPresent(LanteaServerServices::tick);
	}

	/**
	 * Cancels incoming damage when the transit service shields the entity from that source. For
	 * example, a ServerPlayer hit while services exist and shields(...) returns true takes no
	 * damage; a mob, an entity with no server, or a server without services is left alone.
	 */
	private static void onLivingAttack(LivingIncomingDamageEvent event) {
		LivingEntity entity = event.getEntity();
		MinecraftServer server = entity.getServer();
		// The getServer() null check keeps client-side entities out, and only players are checked
		// against transit.
		if (entity instanceof ServerPlayer && server != null) {
			// filter keeps the services only when shields returns true, so ifPresent cancels the
			// event in exactly that case.
			LanteaServerServices.get(server).filter(services -> services.transit().shields(entity, event.getSource()))
					.ifPresent(services -> event.setCanceled(true));
		}
	}

	private static void onPlayerLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
		// Runs only for server-side players, calling the gene roll, the guide book gift and the
		// chair release in this order.
		if (event.getEntity() instanceof ServerPlayer player) {
			AncientGenes.rollOnce(player);
			GuideBookGift.giveOnce(player);
			ControlChairSeat.freeFromChair(player);
		}
	}

	private static void onPlayerLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
		// Called for every leaving player before the ServerPlayer check, so it also receives
		// entities that are not ServerPlayer.
		ControlChairSeat.standUpOnLeaving(event.getEntity());
		if (event.getEntity() instanceof ServerPlayer player && player.getServer() != null) {
			// JumperGate is told first, then the transit service if services exist for this
			// server; a player without a server skips both.
			JumperGate.playerLeft(player);
			LanteaServerServices.get(player.getServer()).ifPresent(services -> services.transit().playerLeft(player));
		}
	}
}

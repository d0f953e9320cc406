// Part of the stand-in for the game.
package net.minecraft.client;

import com.mojang.authlib.GameProfile;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexSorting;
import com.mojang.logging.LogUtils;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.function.Function;
import net.minecraft.client.color.block.BlockColors;
import net.minecraft.client.color.item.ItemColors;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.toasts.ToastComponent;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.advancements.AdvancementsScreen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.gui.screens.inventory.tooltip.ClientTooltipComponent;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.DimensionSpecialEffects;
import net.minecraft.client.renderer.FogRenderer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.RenderBuffers;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.resources.model.ModelBakery;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.ResourceProvider;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.inventory.tooltip.TooltipComponent;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.loading.ConsoleText;
import net.neoforged.neoforge.client.event.ClientChatReceivedEvent;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.ModelEvent;
import net.neoforged.neoforge.client.event.RegisterClientReloadListenersEvent;
import net.neoforged.neoforge.client.event.RegisterClientTooltipComponentFactoriesEvent;
import net.neoforged.neoforge.client.event.RegisterColorHandlersEvent;
import net.neoforged.neoforge.client.event.RegisterDimensionSpecialEffectsEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.client.event.RegisterParticleProvidersEvent;
import net.neoforged.neoforge.client.event.RegisterShadersEvent;
import net.neoforged.neoforge.client.event.RenderHandEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;
import net.neoforged.neoforge.client.extensions.common.IClientBlockExtensions;
import net.neoforged.neoforge.client.extensions.common.IClientFluidTypeExtensions;
import net.neoforged.neoforge.client.extensions.common.IClientItemExtensions;
import net.neoforged.neoforge.client.extensions.common.RegisterClientExtensionsEvent;
import net.neoforged.neoforge.common.NeoForge;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.slf4j.Logger;

public class Minecraft {
    private static final Logger LOGGER = LogUtils.getLogger();
    public static final boolean ON_OSX = System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("mac");
    private static Minecraft instance;

    public final File gameDirectory;
    public final Options options;
    public final Font font;
    public final Gui gui;
    public final GameRenderer gameRenderer;
    public final LevelRenderer levelRenderer;
    public final ParticleEngine particleEngine;
    public final KeyboardHandler keyboardHandler;
    public final MouseHandler mouseHandler;
    public ClientLevel level;
    public MultiPlayerGameMode gameMode;
    public LocalPlayer player;
    public Screen screen;
    public HitResult hitResult;
    public Entity crosshairPickEntity;
    private Entity cameraEntity;
    private final Window window;
    private final DeltaTracker.Timer timer = new DeltaTracker.Timer();
    private final RenderBuffers renderBuffers = new RenderBuffers();
    private final TextureManager textureManager = new TextureManager();
    private final SoundManager soundManager;
    private final ModelManager modelManager = new ModelManager();
    private final BlockColors blockColors = new BlockColors();
    private final ItemColors itemColors = new ItemColors();
    private final EntityModelSet entityModels = new EntityModelSet();
    private final BlockRenderDispatcher blockRenderer;
    private final ItemRenderer itemRenderer;
    private final EntityRenderDispatcher entityRenderDispatcher;
    private final BlockEntityRenderDispatcher blockEntityRenderDispatcher;
    private final ToastComponent toasts = new ToastComponent(this);
    private final RenderTarget mainRenderTarget;
    private final Map<Class<? extends TooltipComponent>, Function<TooltipComponent, ClientTooltipComponent>> tooltipFactories = new HashMap<>();
    private ResourceManager resourceManager;
    private MinecraftServer singleplayerServer;
    private ClientPacketListener connection;
    private boolean paused;

    public Minecraft(File gameDirectory) {
        this.gameDirectory = gameDirectory;
        instance = this;
        MenuScreens.SCREENS.clear();
        MenuScreens.registerGameScreens();
        DimensionSpecialEffects.EFFECTS.clear();
        IClientBlockExtensions.EXTENSIONS.clear();
        IClientItemExtensions.EXTENSIONS.clear();
        IClientFluidTypeExtensions.EXTENSIONS.clear();
        window = new Window(854, 480);
        window.setGuiScale(2.0);
        mainRenderTarget = new TextureTarget(window.getWidth(), window.getHeight(), true, ON_OSX);
        options = new Options(this);
        soundManager = new SoundManager(this);
        font = new Font();
        gui = new Gui(this);
        gameRenderer = new GameRenderer(this);
        levelRenderer = new LevelRenderer(this);
        particleEngine = new ParticleEngine();
        keyboardHandler = new KeyboardHandler(this);
        mouseHandler = new MouseHandler(this);
        blockRenderer = new BlockRenderDispatcher(modelManager.getBlockModelShaper(), blockColors);
        itemRenderer = new ItemRenderer(this, textureManager, modelManager);
        entityRenderDispatcher = new EntityRenderDispatcher(this, itemRenderer, font, entityModels);
        blockEntityRenderDispatcher = new BlockEntityRenderDispatcher(font, entityModels, blockRenderer, itemRenderer, entityRenderDispatcher);
    }

    public static Minecraft getInstance() {
        return instance;
    }

    /**
     * Posts the client-side registration events on the mod's bus and hands what the mod registered to the
     * parts of the client that use it: key mappings to the options, layer definitions to the model set,
     * renderers to the dispatchers, colours, particles, shaders, sky effects, GUI layers, menu screens,
     * tooltip factories and client extensions. Models are not loaded, so the baking events see the models
     * the model manager holds.
     */
    public ClientRegistration registerClient(IEventBus modBus, ResourceProvider resources) {
        List<KeyMapping> before = List.of(options.keyMappings);
        modBus.post(new RegisterKeyMappingsEvent(options));
        List<KeyMapping> keys = new ArrayList<>(List.of(options.keyMappings));
        keys.removeAll(before);
        RegisterClientReloadListenersEvent reload = modBus.post(new RegisterClientReloadListenersEvent());
        modBus.post(new RegisterClientExtensionsEvent());
        EntityRenderersEvent.RegisterLayerDefinitions layers = modBus.post(new EntityRenderersEvent.RegisterLayerDefinitions());
        layers.layers().forEach((location, definition) -> entityModels.register(location, definition.get()));
        modBus.post(new RegisterColorHandlersEvent.Block(blockColors));
        modBus.post(new RegisterColorHandlersEvent.Item(itemColors, blockColors));
        modBus.post(new RegisterParticleProvidersEvent(particleEngine));
        RegisterShadersEvent shaders = modBus.post(new RegisterShadersEvent(resources));
        for (RegisterShadersEvent.Registered shader : shaders.shaders()) shader.onLoaded().accept(shader.shader());
        modBus.post(new RegisterDimensionSpecialEffectsEvent(DimensionSpecialEffects.EFFECTS));
        RegisterGuiLayersEvent gui = modBus.post(new RegisterGuiLayersEvent(this.gui.layers()));
        modBus.post(new RegisterMenuScreensEvent(MenuScreens.SCREENS));
        modBus.post(new RegisterClientTooltipComponentFactoriesEvent(tooltipFactories));
        ModelEvent.RegisterAdditional models = modBus.post(new ModelEvent.RegisterAdditional());
        modelManager.bakeEmpty(models.models());
        modBus.post(new ModelEvent.ModifyBakingResult(modelManager.getModels(), new ModelBakery()));
        modBus.post(new ModelEvent.BakingCompleted(modelManager, modelManager.getModels(), new ModelBakery()));
        EntityRenderersEvent.RegisterRenderers renderers = modBus.post(new EntityRenderersEvent.RegisterRenderers());
        registerRenderers(renderers);
        entityRenderDispatcher.registerPlayerRenderers();
        return new ClientRegistration(keys, reload.listeners(), layers.layers(), renderers.entityRenderers(),
                renderers.blockEntityRenderers(), shaders.shaders(), DimensionSpecialEffects.EFFECTS, gui.layers(),
                MenuScreens.SCREENS, tooltipFactories, particleEngine.providers(), models.models());
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private void registerRenderers(EntityRenderersEvent.RegisterRenderers renderers) {
        renderers.entityRenderers().forEach((type, provider) -> entityRenderDispatcher.register((EntityType) type, (EntityRendererProvider) provider));
        renderers.blockEntityRenderers().forEach((type, provider) ->
                blockEntityRenderDispatcher.register((BlockEntityType) type, (BlockEntityRendererProvider) provider));
    }

    public Map<Class<? extends TooltipComponent>, Function<TooltipComponent, ClientTooltipComponent>> tooltipFactories() {
        return tooltipFactories;
    }

    /**
     * Draws one frame: sets the camera up behind the camera entity, posts the viewport events, draws the level and
     * then the GUI. Nothing reaches a display; what the renderers compute runs.
     */
    public void renderFrame(int mouseX, int mouseY) {
        float partialTick = timer.getGameTimeDeltaPartialTick(true);
        Entity viewer = getCameraEntity();
        if (level != null && viewer != null) {
            Camera camera = gameRenderer.getMainCamera();
            camera.setup(level, viewer, !options.getCameraType().isFirstPerson(), options.getCameraType().isMirrored(), partialTick);
            ViewportEvent.ComputeCameraAngles angles = NeoForge.EVENT_BUS.post(new ViewportEvent.ComputeCameraAngles(gameRenderer,
                    camera, partialTick, camera.getYRot(), camera.getXRot(), 0.0F));
            camera.setAnglesInternal(angles.getYaw(), angles.getPitch());
            ViewportEvent.ComputeFov fov = NeoForge.EVENT_BUS.post(new ViewportEvent.ComputeFov(gameRenderer, camera, partialTick,
                    options.fov().get(), true));
            float far = gameRenderer.getRenderDistance();
            Matrix4f projection = new Matrix4f().perspective((float) Math.toRadians(fov.getFOV()),
                    (float) window.getWidth() / window.getHeight(), 0.05F, far * 4.0F);
            Matrix4f modelView = new Matrix4f().rotationZ((float) Math.toRadians(angles.getRoll()))
                    .rotate(camera.rotation().conjugate(new Quaternionf()));
            NeoForge.EVENT_BUS.post(new ViewportEvent.ComputeFogColor(camera, partialTick, 0.7F, 0.8F, 1.0F));
            FogRenderer.setupFog(camera, FogRenderer.FogMode.FOG_TERRAIN, far, false, partialTick);
            NeoForge.EVENT_BUS.post(new ViewportEvent.RenderFog(FogRenderer.FogMode.FOG_TERRAIN, camera.getFluidInCamera(), camera,
                    partialTick, FogRenderer.fogStart(), FogRenderer.fogEnd()));
            RenderSystem.setProjectionMatrix(projection, VertexSorting.DISTANCE_TO_ORIGIN);
            levelRenderer.renderLevel(timer, camera, modelView, projection);
            if (player != null && options.getCameraType().isFirstPerson()) {
                for (InteractionHand hand : InteractionHand.values()) {
                    NeoForge.EVENT_BUS.post(new RenderHandEvent(hand, new PoseStack(), renderBuffers.bufferSource(),
                            LevelRenderer.getLightColor(level, player.blockPosition()), partialTick, player.getXRot(), 0.0F, 0.0F,
                            player.getItemInHand(hand)));
                }
            }
        }
        renderGui(mouseX, mouseY);
    }

    /** Draws one frame of the GUI: its layers, then the open screen. Nothing reaches a display. */
    public void renderGui(int mouseX, int mouseY) {
        GuiGraphics graphics = new GuiGraphics(this, renderBuffers.bufferSource());
        if (!options.hideGui || screen != null) gui.render(graphics, timer);
        if (screen != null) {
            float partialTick = timer.getGameTimeDeltaPartialTick(false);
            if (!NeoForge.EVENT_BUS.post(new ScreenEvent.Render.Pre(screen, graphics, mouseX, mouseY, partialTick)).isCanceled()) {
                screen.render(graphics, mouseX, mouseY, partialTick);
                NeoForge.EVENT_BUS.post(new ScreenEvent.Render.Post(screen, graphics, mouseX, mouseY, partialTick));
            }
        }
        graphics.flush();
    }

    /** A chat line arriving at the client: posted for mods to change or cancel, then kept by the chat (and logged). */
    public Component receiveChat(Component message, UUID sender) {
        ClientChatReceivedEvent event = NeoForge.EVENT_BUS.post(new ClientChatReceivedEvent(message, sender));
        if (event.isCanceled()) return null;
        gui.addChatMessage(event.getMessage());
        LOGGER.info("[CHAT] {}", ConsoleText.of(event.getMessage()));
        return event.getMessage();
    }

    /**
     * Joins the server as single player does: the two ends of a connection in memory, the client's listening for the
     * profile's player, and a server player placed through the server's player list, which logs the client in.
     */
    public ServerPlayer joinSingleplayer(MinecraftServer server, GameProfile profile) {
        setSingleplayerServer(server);
        server.setSingleplayerProfile(profile);
        server.setFlightAllowed(true);
        Connection toServer = new Connection(PacketFlow.CLIENTBOUND);
        Connection toClient = new Connection(PacketFlow.SERVERBOUND);
        toServer.connectTo(toClient);
        new ClientPacketListener(this, toServer, profile, server.registryAccess());
        ServerPlayer player = new ServerPlayer(server, server.overworld(), profile);
        server.getPlayerList().placeNewPlayer(toClient, player);
        return player;
    }

    /** Puts the player into the level as the client sees it, and posts the logging-in event. */
    public void joinLevel(ClientPacketListener connection, ClientLevel level, LocalPlayer player) {
        this.connection = connection;
        this.player = player;
        this.gameMode = new MultiPlayerGameMode(this, connection);
        setLevel(level);
        level.addEntity(player);
        setScreen(null);
        NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingIn(player));
    }

    /** The level the client shows from now on. */
    public void setLevel(ClientLevel level) {
        this.level = level;
        particleEngine.setLevel(level);
        entityRenderDispatcher.level = level;
    }

    /** Leaves the level: posts the logging-out event, drops the level, the player and the screen, and closes the connection. */
    public void disconnect() {
        ClientPacketListener leaving = connection;
        if (player != null) NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut(player));
        setScreen(null);
        soundManager.stop();
        particleEngine.setLevel(null);
        level = null;
        player = null;
        gameMode = null;
        connection = null;
        if (leaving != null) leaving.getConnection().disconnect(Component.translatable("disconnect.quitting"));
    }

    /**
     * Given null, the game opens the title screen when no level is loaded, or the death screen
     * when the player is dead. Here null simply closes the screen.
     */
    public void setScreen(Screen next) {
        if (next != null) {
            ScreenEvent.Opening opening = new ScreenEvent.Opening(screen, next);
            if (NeoForge.EVENT_BUS.post(opening).isCanceled()) return;
            next = opening.getNewScreen();
        }
        Screen old = screen;
        if (old != null && next != old) {
            old.removed();
            NeoForge.EVENT_BUS.post(new ScreenEvent.Closing(old));
        }
        screen = next;
        if (next != null) {
            mouseHandler.releaseMouse();
            KeyMapping.releaseAll();
            next.init(this, window.getGuiScaledWidth(), window.getGuiScaledHeight());
        } else if (level != null) {
            mouseHandler.grabMouse();
        }
    }

    /** One turn of the game's loop: a tick, then a frame drawn with the mouse where the mouse handler has it on the GUI. */
    public void runTick() {
        tick();
        renderFrame((int) (mouseHandler.xpos() * window.getGuiScaledWidth() / window.getScreenWidth()),
                (int) (mouseHandler.ypos() * window.getGuiScaledHeight() / window.getScreenHeight()));
    }

    public void tick() {
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Pre());
        gameRenderer.pick(1.0F);
        if (gameMode != null && !paused) gameMode.tick();
        if (screen != null) screen.tick();
        else if (player != null) handleKeybinds();
        if (player != null) player.updateInput();
        if (level != null && !paused) level.tick();
        gui.tick(paused);
        particleEngine.tick();
        levelRenderer.tick();
        soundManager.tick(paused);
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
    }

    /** The clicks since the last tick, in the game's order: attacks, uses, picks; then mining goes on while attack is held. */
    private void handleKeybinds() {
        // First, as in the game, a hotbar number selects its slot.
        for (int slot = 0; slot < 9; slot++) {
            if (options.keyHotbarSlots[slot].consumeClick()) player.getInventory().selected = slot;
        }
        // Keys the game also handles at this point, such as perspective, drop, swap hands and
        // chat, do nothing in this stub.
        boolean attacked = false;
        while (options.keyAttack.consumeClick()) {
            startAttack();
            attacked = true;
        }
        while (options.keyUse.consumeClick()) startUseItem();
        while (options.keyPickItem.consumeClick()) interact(2, options.keyPickItem, InteractionHand.MAIN_HAND);
        while (options.keyInventory.consumeClick()) setScreen(new InventoryScreen(player));
        while (options.keyAdvancements.consumeClick()) setScreen(new AdvancementsScreen(player.connection.getAdvancements()));
        if (!attacked) continueAttack(options.keyAttack.isDown());
    }

    private InputEvent.InteractionKeyMappingTriggered interact(int button, KeyMapping key, InteractionHand hand) {
        InputEvent.InteractionKeyMappingTriggered event =
                NeoForge.EVENT_BUS.post(new InputEvent.InteractionKeyMappingTriggered(button, key, hand));
        if (event.isCanceled() && event.shouldSwingHand() && player != null) player.swing(event.getHand());
        return event;
    }

    /** A left click: unless the loader's event is cancelled, the entity looked at is attacked or the block's mining starts. */
    private void startAttack() {
        InputEvent.InteractionKeyMappingTriggered event = interact(0, options.keyAttack, InteractionHand.MAIN_HAND);
        if (event.isCanceled()) return;
        // On a miss the game also resets the attack strength and may hold off further attacks for
        // some ticks; here a miss only swings.
        if (hitResult instanceof EntityHitResult hit) gameMode.attack(player, hit.getEntity());
        else if (hitResult instanceof BlockHitResult hit && hit.getType() == HitResult.Type.BLOCK && !level.getBlockState(hit.getBlockPos()).isAir())
            gameMode.startDestroyBlock(hit.getBlockPos(), hit.getDirection());
        if (event.shouldSwingHand()) player.swing(InteractionHand.MAIN_HAND);
    }

    /** The attack key held: the block looked at is mined on; else mining under way is left off. */
    private void continueAttack(boolean down) {
        if (down && hitResult instanceof BlockHitResult hit && hit.getType() == HitResult.Type.BLOCK && !level.getBlockState(hit.getBlockPos()).isAir()) {
            if (gameMode.continueDestroyBlock(hit.getBlockPos(), hit.getDirection())) player.swing(InteractionHand.MAIN_HAND);
        } else {
            gameMode.stopDestroyBlock();
        }
    }

    /**
     * A right click, with each hand in turn until one acts: the loader's event (a cancel ends the click), then the use of
     * the entity or block looked at, then the use of the item held.
     */
    private void startUseItem() {
        // Unlike the game, no right-click delay is set, a held use key does not repeat the use,
        // and an item in use is never released when the key goes up.
        for (InteractionHand hand : InteractionHand.values()) {
            InputEvent.InteractionKeyMappingTriggered event = interact(1, options.keyUse, hand);
            if (event.isCanceled()) return;
            InteractionResult result = InteractionResult.PASS;
            if (hitResult instanceof EntityHitResult hit) {
                result = gameMode.interactAt(player, hit.getEntity(), hit, hand);
                if (!result.consumesAction()) result = gameMode.interact(player, hit.getEntity(), hand);
            } else if (hitResult instanceof BlockHitResult hit && hit.getType() == HitResult.Type.BLOCK) {
                result = gameMode.useItemOn(player, hand, hit);
                if (result == InteractionResult.FAIL) return;
            }
            if (!result.consumesAction() && !player.getItemInHand(hand).isEmpty()) result = gameMode.useItem(player, hand);
            if (result.consumesAction()) {
                if (result.shouldSwing() && event.shouldSwingHand()) player.swing(hand);
                return;
            }
        }
    }

    public void keyPress(int key, int scanCode, int action, int modifiers) {
        InputConstants.setKeyDown(key, action != InputConstants.RELEASE);
        NeoForge.EVENT_BUS.post(new InputEvent.Key(key, scanCode, action, modifiers));
        InputConstants.Key pressed = InputConstants.getKey(key, scanCode);
        if (screen != null) {
            if (action != InputConstants.RELEASE) {
                if (!screen.keyPressed(key, scanCode, modifiers) && key == InputConstants.KEY_ESCAPE && screen.shouldCloseOnEsc())
                    screen.onClose();
            } else {
                screen.keyReleased(key, scanCode, modifiers);
            }
            return;
        }
        KeyMapping.set(pressed, action != InputConstants.RELEASE);
        if (action == InputConstants.PRESS) KeyMapping.click(pressed);
    }

    public void mouseClick(double mouseX, double mouseY, int button, boolean press) {
        int action = press ? InputConstants.PRESS : InputConstants.RELEASE;
        if (NeoForge.EVENT_BUS.post(new InputEvent.MouseButton.Pre(button, action, 0)).isCanceled()) return;
        if (screen != null) {
            if (press) {
                if (!NeoForge.EVENT_BUS.post(new ScreenEvent.MouseButtonPressed.Pre(screen, mouseX, mouseY, button)).isCanceled())
                    screen.mouseClicked(mouseX, mouseY, button);
            } else {
                screen.mouseReleased(mouseX, mouseY, button);
            }
        } else {
            InputConstants.Key key = InputConstants.Type.MOUSE.getOrCreate(button);
            KeyMapping.set(key, press);
            if (press) KeyMapping.click(key);
        }
        NeoForge.EVENT_BUS.post(new InputEvent.MouseButton.Post(button, action, 0));
    }

    public void mouseScroll(double mouseX, double mouseY, double scrollX, double scrollY) {
        if (screen != null) {
            screen.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
            return;
        }
        if (NeoForge.EVENT_BUS.post(new InputEvent.MouseScrollingEvent(scrollX, scrollY, false, false, false, mouseX, mouseY)).isCanceled())
            return;
        // Unless the loader's event was cancelled, the wheel moves the hotbar selection one slot per notch.
        if (player != null && scrollY != 0) player.getInventory().swapPaint(scrollY);
    }

    public Window getWindow() {
        return window;
    }

    public DeltaTracker getTimer() {
        return timer;
    }

    public DeltaTracker.Timer timer() {
        return timer;
    }

    public boolean isPaused() {
        return paused;
    }

    /**
     * Sets the flag directly. The game's method of this name opens the pause menu instead.
     */
    public void pauseGame(boolean paused) {
        this.paused = paused;
        timer.updatePauseState(paused);
    }

    public Entity getCameraEntity() {
        return cameraEntity != null ? cameraEntity : player;
    }

    public void setCameraEntity(Entity entity) {
        cameraEntity = entity;
    }

    public RenderBuffers renderBuffers() {
        return renderBuffers;
    }

    public RenderTarget getMainRenderTarget() {
        return mainRenderTarget;
    }

    public TextureManager getTextureManager() {
        return textureManager;
    }

    public Function<ResourceLocation, TextureAtlasSprite> getTextureAtlas(ResourceLocation location) {
        // A location with no atlas gets a new one, made and registered here. The game looks the
        // atlas up in its model manager.
        if (!(textureManager.getTexture(location) instanceof TextureAtlas atlas)) {
            TextureAtlas made = new TextureAtlas(location);
            textureManager.register(location, made);
            return made::getSprite;
        }
        return atlas::getSprite;
    }

    public SoundManager getSoundManager() {
        return soundManager;
    }

    public ModelManager getModelManager() {
        return modelManager;
    }

    public BlockColors getBlockColors() {
        return blockColors;
    }

    public ItemColors getItemColors() {
        return itemColors;
    }

    public EntityModelSet getEntityModels() {
        return entityModels;
    }

    public BlockRenderDispatcher getBlockRenderer() {
        return blockRenderer;
    }

    public ItemRenderer getItemRenderer() {
        return itemRenderer;
    }

    public EntityRenderDispatcher getEntityRenderDispatcher() {
        return entityRenderDispatcher;
    }

    public BlockEntityRenderDispatcher getBlockEntityRenderDispatcher() {
        return blockEntityRenderDispatcher;
    }

    public ToastComponent getToasts() {
        return toasts;
    }

    public ResourceManager getResourceManager() {
        return resourceManager;
    }

    public void setResourceManager(ResourceManager resourceManager) {
        this.resourceManager = resourceManager;
    }

    public MinecraftServer getSingleplayerServer() {
        return singleplayerServer;
    }

    public void setSingleplayerServer(MinecraftServer server) {
        singleplayerServer = server;
    }

    public ClientPacketListener getConnection() {
        return connection;
    }

    public void setConnection(ClientPacketListener connection) {
        this.connection = connection;
    }

    public static boolean useAmbientOcclusion() {
        return instance != null && instance.options.ambientOcclusion().get();
    }

    public static boolean useShaderTransparency() {
        // Always false here; the game returns true under its fabulous graphics setting.
        return false;
    }

    /**
     * Always true here, so code that checks the thread before doing work does it at once.
     */
    public boolean isSameThread() {
        return true;
    }

    /**
     * Runs the task at once on the calling thread. The game queues it for its loop when called
     * from another thread.
     */
    public void execute(Runnable task) {
        task.run();
    }

    /**
     * The game always queues this task for its loop; here it runs at once.
     */
    public void tell(Runnable task) {
        task.run();
    }
}

// Part of the stand-in for the game.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.BossHealthOverlay;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.event.RenderGuiLayerEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;
import net.neoforged.neoforge.common.NeoForge;

public class Gui {
    private final Minecraft minecraft;
    private final BossHealthOverlay bossOverlay;
    public int leftHeight = 39;
    public int rightHeight = 39;
    private Component overlayMessageString;
    private int overlayMessageTime;
    private boolean animateOverlayMessageColor;
    private int tickCount;

    private final List<RegisterGuiLayersEvent.Entry> layers = new ArrayList<>();
    private final List<Component> chat = new ArrayList<>();

    public Gui(Minecraft minecraft) {
        this.minecraft = minecraft;
        this.bossOverlay = new BossHealthOverlay(minecraft);
        // Each built-in layer gets an empty render lambda, so drawing them does nothing, whereas
        // the game's layers draw the hotbar, chat and the rest.
        for (ResourceLocation name : List.of(VanillaGuiLayers.CAMERA_OVERLAYS, VanillaGuiLayers.CROSSHAIR, VanillaGuiLayers.HOTBAR,
                VanillaGuiLayers.JUMP_METER, VanillaGuiLayers.EXPERIENCE_BAR, VanillaGuiLayers.PLAYER_HEALTH,
                VanillaGuiLayers.ARMOR_LEVEL, VanillaGuiLayers.FOOD_LEVEL, VanillaGuiLayers.VEHICLE_HEALTH,
                VanillaGuiLayers.AIR_LEVEL, VanillaGuiLayers.SELECTED_ITEM_NAME, VanillaGuiLayers.EXPERIENCE_LEVEL,
                VanillaGuiLayers.EFFECTS, VanillaGuiLayers.BOSS_OVERLAY, VanillaGuiLayers.SLEEP_OVERLAY,
                VanillaGuiLayers.DEMO_OVERLAY, VanillaGuiLayers.DEBUG_OVERLAY, VanillaGuiLayers.SCOREBOARD_SIDEBAR,
                VanillaGuiLayers.OVERLAY_MESSAGE, VanillaGuiLayers.TITLE, VanillaGuiLayers.CHAT, VanillaGuiLayers.TAB_LIST,
                VanillaGuiLayers.SUBTITLE_OVERLAY, VanillaGuiLayers.SAVING_INDICATOR))
            layers.add(new RegisterGuiLayersEvent.Entry(name, (graphics, deltaTracker) -> {
            }));
    }

    /** The layers in drawing order, the game's own and those registered by mods. */
    public List<RegisterGuiLayersEvent.Entry> layers() {
        return layers;
    }

    /** Draws each layer in order, posting the layer events around each; a cancelled pre event skips the layer. */
    public void render(GuiGraphics graphics, DeltaTracker deltaTracker) {
        leftHeight = 39;
        rightHeight = 39;
        for (RegisterGuiLayersEvent.Entry entry : List.copyOf(layers)) {
            if (NeoForge.EVENT_BUS.post(new RenderGuiLayerEvent.Pre(graphics, deltaTracker, entry.name(), entry.layer())).isCanceled())
                continue;
            entry.layer().render(graphics, deltaTracker);
            NeoForge.EVENT_BUS.post(new RenderGuiLayerEvent.Post(graphics, deltaTracker, entry.name(), entry.layer()));
        }
    }

    public void setOverlayMessage(Component message, boolean animateColor) {
        overlayMessageString = message;
        overlayMessageTime = 60;
        animateOverlayMessageColor = animateColor;
    }

    public void addChatMessage(Component message) {
        chat.add(message);
    }

    /** The chat lines received, oldest first. */
    public List<Component> chatMessages() {
        return List.copyOf(chat);
    }

    public Component getOverlayMessage() {
        return overlayMessageTime > 0 ? overlayMessageString : null;
    }

    public boolean isOverlayMessageAnimated() {
        return animateOverlayMessageColor;
    }

    public BossHealthOverlay getBossOverlay() {
        return bossOverlay;
    }

    public int getGuiTicks() {
        return tickCount;
    }

    public void tick(boolean paused) {
        // The overlay message counts down even while paused, whereas the game decrements it only
        // on unpaused ticks.
        if (overlayMessageTime > 0) overlayMessageTime--;
        if (!paused) tickCount++;
    }
}

// Part of the stand-in for the game.
package net.minecraft.advancements;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

import java.util.Optional;

/** How an advancement is shown: title, description, frame, and whether it is announced. */
public class DisplayInfo {
    private final Component title;
    private final Component description;
    private final Optional<ResourceLocation> background;
    private final AdvancementType type;
    private final boolean showToast;
    private final boolean announceChat;
    private final boolean hidden;
    private float x;
    private float y;

    public DisplayInfo(Component title, Component description, Optional<ResourceLocation> background, AdvancementType type,
                       boolean showToast, boolean announceChat, boolean hidden) {
        this.title = title; this.description = description; this.background = background; this.type = type;
        this.showToast = showToast; this.announceChat = announceChat; this.hidden = hidden;
    }

    public Component getTitle() { return title; }
    public Component getDescription() { return description; }
    public Optional<ResourceLocation> getBackground() { return background; }
    public AdvancementType getType() { return type; }
    public boolean shouldShowToast() { return showToast; }
    public boolean shouldAnnounceChat() { return announceChat; }
    public boolean isHidden() { return hidden; }

    /** Where the advancements screen shows it in its tab, in columns and rows. */
    public void setLocation(float x, float y) { this.x = x; this.y = y; }
    public float getX() { return x; }
    public float getY() { return y; }
}

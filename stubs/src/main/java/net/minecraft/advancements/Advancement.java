// Part of the stand-in for the game.
package net.minecraft.advancements;

import net.minecraft.resources.ResourceLocation;

import java.util.Optional;

/**
 * The game's record also holds rewards, criteria and a name.
 */
public record Advancement(Optional<ResourceLocation> parent, Optional<DisplayInfo> display, AdvancementRequirements requirements, boolean sendsTelemetryEvent) {
    public Advancement(Optional<ResourceLocation> parent, Optional<DisplayInfo> display, AdvancementRequirements requirements) { this(parent, display, requirements, false); }

    public boolean isRoot() { return parent.isEmpty(); }
}

// Part of the stand-in for the game.
package net.minecraft.world.entity.animal;

import net.minecraft.resources.ResourceLocation;

public record WolfVariant(ResourceLocation wildTexture, ResourceLocation tameTexture, ResourceLocation angryTexture) {
}

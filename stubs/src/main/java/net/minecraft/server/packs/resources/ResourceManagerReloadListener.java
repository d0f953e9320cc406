// Part of the stand-in for the game.
package net.minecraft.server.packs.resources;

public class ResourceManagerReloadListener {
}

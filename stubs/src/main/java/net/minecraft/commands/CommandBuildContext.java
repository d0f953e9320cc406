// Part of the stand-in for the game.
package net.minecraft.commands;

/** What arguments of registry entries look their entries up in. */
public interface CommandBuildContext {
}

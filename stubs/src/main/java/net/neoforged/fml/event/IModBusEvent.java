// Part of the stand-in for the NeoForge loader.
package net.neoforged.fml.event;

/** Marks the events posted on a mod's own bus rather than the game bus. */
public interface IModBusEvent {
}

// Part of the stand-in for the NeoForge loader.
package net.neoforged.fml.event.lifecycle;

/** Posted on each mod's bus after common setup, on the client only. */
public class FMLClientSetupEvent extends ParallelDispatchEvent {
}

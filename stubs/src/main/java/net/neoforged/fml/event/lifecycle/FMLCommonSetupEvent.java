// Part of the stand-in for the NeoForge loader.
package net.neoforged.fml.event.lifecycle;

/** Posted on each mod's bus once registration is done, on both sides. */
public class FMLCommonSetupEvent extends ParallelDispatchEvent {
}

// Part of the stand-in for the NeoForge loader.
package net.neoforged.neoforge.capabilities;

/** Hands out the capability of an object (a block entity, an item stack) for a context, or null. */
@FunctionalInterface
public interface ICapabilityProvider<O, C, T> {
    T getCapability(O object, C context);
}

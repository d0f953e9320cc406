// Part of the stand-in for the NeoForge loader.
package net.neoforged.neoforge.registries;

public class DeferredHolder {
}

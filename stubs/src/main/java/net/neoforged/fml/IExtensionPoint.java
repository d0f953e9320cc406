// Part of the stand-in for the NeoForge loader.
package net.neoforged.fml;

public interface IExtensionPoint {
}

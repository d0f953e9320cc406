// Part of the stand-in for the NeoForge loader.
package net.neoforged.fml.util;

public class ObfuscationReflectionHelper {
}

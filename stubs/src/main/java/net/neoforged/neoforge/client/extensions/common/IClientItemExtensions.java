// Part of the stand-in for the NeoForge loader.
package net.neoforged.neoforge.client.extensions.common;

public class IClientItemExtensions {
}

// Part of the stand-in for the NeoForge loader.
package net.neoforged.api.distmarker;

public class Dist {
}

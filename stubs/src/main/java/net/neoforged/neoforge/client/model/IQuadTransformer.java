// Part of the stand-in for the NeoForge loader.
package net.neoforged.neoforge.client.model;

public class IQuadTransformer {
}

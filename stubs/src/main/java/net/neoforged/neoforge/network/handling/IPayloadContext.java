// Part of the stand-in for the NeoForge loader.
package net.neoforged.neoforge.network.handling;

public class IPayloadContext {
}

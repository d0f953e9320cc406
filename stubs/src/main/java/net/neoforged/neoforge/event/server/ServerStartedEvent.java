// Part of the stand-in for the NeoForge loader.
package net.neoforged.neoforge.event.server;

public class ServerStartedEvent {
}

// Part of the stand-in for the NeoForge loader.
package net.neoforged.neoforge.network.connection;

public class ConnectionType {
}

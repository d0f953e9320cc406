// Part of the stand-in for the NeoForge loader.
package net.neoforged.neoforge.network.registration;

public enum HandlerThread { MAIN, NETWORK }

// Part of the stand-in for the NeoForge loader.
package net.neoforged.neoforge.event.entity.player;

public class AnvilRepairEvent {
}

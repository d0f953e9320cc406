// Part of the stand-in for the NeoForge loader.
package net.neoforged.neoforge.items;

public class SlotItemHandler {
}

// Part of the stand-in for the NeoForge loader.
package net.neoforged.neoforge.common.loot;

public class IGlobalLootModifier {
}

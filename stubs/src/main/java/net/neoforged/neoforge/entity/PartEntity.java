// Part of the stand-in for the NeoForge loader.
package net.neoforged.neoforge.entity;

public class PartEntity {
}

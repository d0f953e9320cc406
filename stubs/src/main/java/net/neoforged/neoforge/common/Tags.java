// Part of the stand-in for the NeoForge loader.
package net.neoforged.neoforge.common;

public class Tags {
    public static class Blocks {
    }
    public static class EntityTypes {
    }
    public static class Items {
    }
}

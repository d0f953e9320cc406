// Part of the stand-in for the NeoForge loader.
package net.neoforged.neoforge.event.level;

public class ExplosionEvent {
    public static class Detonate {
    }
}

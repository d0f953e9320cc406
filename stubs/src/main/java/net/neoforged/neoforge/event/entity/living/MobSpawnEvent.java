// Part of the stand-in for the NeoForge loader.
package net.neoforged.neoforge.event.entity.living;

public class MobSpawnEvent {
    public static class PositionCheck {
        public static class Result {
        }
    }
}

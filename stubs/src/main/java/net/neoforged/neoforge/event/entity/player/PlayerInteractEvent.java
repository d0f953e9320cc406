// Part of the stand-in for the NeoForge loader.
package net.neoforged.neoforge.event.entity.player;

public class PlayerInteractEvent {
    public static class EntityInteract {
    }
    public static class EntityInteractSpecific {
    }
    public static class LeftClickBlock {
    }
    public static class RightClickBlock {
    }
    public static class RightClickItem {
    }
}

// Part of the stand-in for the NeoForge loader.
package net.neoforged.neoforge.client.event;

public class ModelEvent {
    public static class BakingCompleted {
    }
    public static class ModifyBakingResult {
    }
    public static class RegisterAdditional {
    }
}

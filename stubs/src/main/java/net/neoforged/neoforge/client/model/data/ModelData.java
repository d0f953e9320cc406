// Part of the stand-in for the NeoForge loader.
package net.neoforged.neoforge.client.model.data;

public class ModelData {
    public static class Builder {
    }
}

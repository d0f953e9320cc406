// Part of the stand-in for the game.
package net.minecraft.resources;

public class ResourceLocation {
    private final String namespace, path;

    private ResourceLocation(String namespace, String path) { this.namespace = namespace; this.path = path; }

    public static ResourceLocation fromNamespaceAndPath(String namespace, String path) { return new ResourceLocation(namespace, path); }
    public static ResourceLocation withDefaultNamespace(String path) { return new ResourceLocation("minecraft", path); }
    public static ResourceLocation parse(String text) { int i = text.indexOf(':'); return i < 0 ? withDefaultNamespace(text) : new ResourceLocation(i == 0 ? "minecraft" : text.substring(0, i), text.substring(i + 1)); }
    public static ResourceLocation tryParse(String text) { return text.matches("([a-z0-9_.-]+:)?[a-z0-9_./-]+") ? parse(text) : null; }

    public String getNamespace() { return namespace; }
    public String getPath() { return path; }
    @Override public String toString() { return namespace + ":" + path; }
    @Override public boolean equals(Object o) { return o instanceof ResourceLocation r && namespace.equals(r.namespace) && path.equals(r.path); }
    @Override public int hashCode() { return 31 * namespace.hashCode() + path.hashCode(); }
}

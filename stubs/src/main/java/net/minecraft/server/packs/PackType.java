// Part of the stand-in for the game.
package net.minecraft.server.packs;

/** The two kinds of packs: client assets and server data. */
public enum PackType {
    CLIENT_RESOURCES("assets"), SERVER_DATA("data");

    private final String directory;

    PackType(String directory) {
        this.directory = directory;
    }

    public String getDirectory() { return directory; }
}

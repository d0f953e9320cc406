// Part of the stand-in for the game.
package com.mojang.blaze3d.vertex;

public class Tesselator {
    private static Tesselator instance;
    private final ByteBufferBuilder buffer;

    public Tesselator(int capacity) {
        buffer = new ByteBufferBuilder(capacity);
    }

    public Tesselator() {
        this(786432);
    }

    public static synchronized Tesselator getInstance() {
        // Creates the instance on first call here, unlike the game, which throws until its init
        // method has set one up.
        if (instance == null) instance = new Tesselator();
        return instance;
    }

    public BufferBuilder begin(VertexFormat.Mode mode, VertexFormat format) {
        return new BufferBuilder(buffer, mode, format);
    }

    public void clear() {
        buffer.clear();
    }
}

// Part of the stand-in for the game.
package com.mojang.blaze3d.vertex;

public class ByteBufferBuilder implements AutoCloseable {
    private final int capacity;

    /**
     * Allocates no memory; the capacity is only recorded.
     */
    public ByteBufferBuilder(int capacity) {
        this.capacity = capacity;
    }

    public int capacity() {
        return capacity;
    }

    public void clear() {
    }

    @Override
    public void close() {
    }
}

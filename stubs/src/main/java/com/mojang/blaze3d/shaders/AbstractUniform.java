// Part of the stand-in for the game.
package com.mojang.blaze3d.shaders;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Keeps the last values set, which values() returns; the game's AbstractUniform ignores them.
 */
public class AbstractUniform {
    private final float[] values = new float[16];
    private int count;

    public void set(float x) {
        put(x);
    }

    public void set(float x, float y) {
        put(x, y);
    }

    public void set(float x, float y, float z) {
        put(x, y, z);
    }

    public void set(float x, float y, float z, float w) {
        put(x, y, z, w);
    }

    public void set(int x) {
        put(x);
    }

    public void set(int x, int y) {
        put(x, y);
    }

    public void set(Vector3f vector) {
        put(vector.x(), vector.y(), vector.z());
    }

    public void set(Matrix4f matrix) {
        matrix.get(values);
        count = 16;
    }

    public void set(float[] array) {
        put(array);
    }

    private void put(float... given) {
        System.arraycopy(given, 0, values, 0, Math.min(given.length, values.length));
        count = Math.min(given.length, values.length);
    }

    public float[] values() {
        return java.util.Arrays.copyOf(values, count);
    }
}

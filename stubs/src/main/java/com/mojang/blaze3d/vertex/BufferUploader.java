// Part of the stand-in for the game.
package com.mojang.blaze3d.vertex;

public class BufferUploader {
    public static void drawWithShader(MeshData mesh) {
        mesh.close();
    }

    public static void draw(MeshData mesh) {
        mesh.close();
    }

    public static void reset() {
    }
}

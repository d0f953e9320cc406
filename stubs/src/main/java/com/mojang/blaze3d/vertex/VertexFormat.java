// Part of the stand-in for the game.
package com.mojang.blaze3d.vertex;

public class VertexFormat {
    public static class Mode {
    }
}

// Part of the stand-in for the game.
package com.mojang.blaze3d.vertex;

/**
 * Each format here is made from a name and a number, with none of the element lists the game's
 * formats are built from.
 */
public class DefaultVertexFormat {
    public static final VertexFormat BLIT_SCREEN = new VertexFormat("BLIT_SCREEN", 20);
    public static final VertexFormat BLOCK = new VertexFormat("BLOCK", 32);
    public static final VertexFormat NEW_ENTITY = new VertexFormat("NEW_ENTITY", 36);
    public static final VertexFormat PARTICLE = new VertexFormat("PARTICLE", 28);
    public static final VertexFormat POSITION = new VertexFormat("POSITION", 12);
    public static final VertexFormat POSITION_COLOR = new VertexFormat("POSITION_COLOR", 16);
    public static final VertexFormat POSITION_COLOR_NORMAL = new VertexFormat("POSITION_COLOR_NORMAL", 20);
    public static final VertexFormat POSITION_COLOR_LIGHTMAP = new VertexFormat("POSITION_COLOR_LIGHTMAP", 20);
    public static final VertexFormat POSITION_TEX = new VertexFormat("POSITION_TEX", 20);
    public static final VertexFormat POSITION_TEX_COLOR = new VertexFormat("POSITION_TEX_COLOR", 24);
    public static final VertexFormat POSITION_COLOR_TEX_LIGHTMAP = new VertexFormat("POSITION_COLOR_TEX_LIGHTMAP", 28);
    public static final VertexFormat POSITION_TEX_LIGHTMAP_COLOR = new VertexFormat("POSITION_TEX_LIGHTMAP_COLOR", 28);
    public static final VertexFormat POSITION_TEX_COLOR_NORMAL = new VertexFormat("POSITION_TEX_COLOR_NORMAL", 28);
}

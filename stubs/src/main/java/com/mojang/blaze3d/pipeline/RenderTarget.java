// Part of the stand-in for the game.
package com.mojang.blaze3d.pipeline;

public class RenderTarget {
}

// Part of the stand-in for the game.
package com.mojang.authlib;

public class GameProfile {
}

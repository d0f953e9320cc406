// Part of the stand-in for the game.
package net.minecraft.client.model;

public class HumanoidModel {
}

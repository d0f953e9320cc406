// Part of the stand-in for the game.
package net.minecraft.network.chat;

public class ClickEvent {
    public static class Action {
    }
}

// Part of the stand-in for the game.
package net.minecraft.client.multiplayer;

import com.mojang.authlib.GameProfile;

/** A player on the server, as the client's player list has him. */
public class PlayerInfo {
    private final GameProfile profile;

    public PlayerInfo(GameProfile profile) {
        this.profile = profile;
    }

    public GameProfile getProfile() {
        return profile;
    }
}

// Part of the stand-in for the game.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;

public abstract class AbstractClientPlayer extends Player {
    private final ClientLevel clientLevel;
    private PlayerSkin skin;

    protected AbstractClientPlayer(ClientLevel clientLevel, GameProfile profile) {
        // Starts at the origin facing angle 0, where the game uses the level's shared spawn
        // position and angle.
        super(clientLevel, BlockPos.ZERO, 0.0F, profile);
        this.clientLevel = clientLevel;
    }

    /**
     * Picks Steve or Alex by the UUID hash's low bit and caches it, where the game takes the skin
     * from the player's info.
     */
    public PlayerSkin getSkin() {
        if (skin == null) {
            boolean slim = (getUUID().hashCode() & 1) == 1;
            String name = slim ? "alex" : "steve";
            skin = new PlayerSkin(ResourceLocation.withDefaultNamespace("textures/entity/player/" + (slim ? "slim/" : "wide/") + name + ".png"),
                    null, null, null, slim ? PlayerSkin.Model.SLIM : PlayerSkin.Model.WIDE, true);
        }
        return skin;
    }

    public ClientLevel clientLevel() {
        return clientLevel;
    }
}

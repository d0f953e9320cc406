package io.github.branelia.lantea.jumper;

import com.mojang.authlib.GameProfile;

import io.github.branelia.lantea.TestStart;

import java.util.List;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec2;
import net.neoforged.neoforge.common.util.FakePlayer;

/** What the craft tests share: a player in the overworld, and commands run as that player (op level 4). */
public final class CraftTesting {

    private CraftTesting() {}

    public static ServerLevel overworld() {
        return TestStart.server().server().overworld();
    }

    /** A player standing at the spot, facing the yaw, added to the level. */
    public static FakePlayer player(double x, double y, double z, float yaw, float pitch) {
        ServerLevel level = overworld();
        FakePlayer player = new FakePlayer(level, new GameProfile(UUID.randomUUID(), "crafter"));
        player.moveTo(x, y, z, yaw, pitch);
        level.addFreshEntity(player);
        return player;
    }

    /** Runs a command line as the player would, with its position and level; returns the lines sent back. */
    public static List<String> command(FakePlayer player, String line) {
        return TestStart.server().command(console -> console.withLevel(player.serverLevel()).withPosition(player.position())
                .withRotation(new Vec2(player.getXRot(), player.getYRot())).withEntity(player), line);
    }
}

package io.github.branelia.lantea.jumper;

import com.mojang.authlib.GameProfile;

import io.github.branelia.lantea.TestStart;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec2;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

/** What the craft tests share: a player in the overworld, and commands run as that player (op level 4). */
public final class CraftTesting {

    private static Commands commands;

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
    public static synchronized List<String> command(FakePlayer player, String line) {
        TestStart.server();
        if (commands == null) {
            // The same tree the start builds: every subscriber registers its commands on the event.
            commands = new Commands();
            NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(commands.getDispatcher()));
        }
        List<String> said = new ArrayList<>();
        CommandSource out = new CommandSource() {
            @Override public void sendSystemMessage(Component message) { said.add(message.getString()); }
            @Override public boolean acceptsSuccess() { return true; }
            @Override public boolean acceptsFailure() { return true; }
            @Override public boolean shouldInformAdmins() { return false; }
        };
        commands.performPrefixedCommand(new CommandSourceStack(out, player.position(), new Vec2(player.getXRot(), player.getYRot()),
                player.serverLevel(), 4, "crafter", Component.literal("crafter"), player.getServer(), player), line);
        return said;
    }
}

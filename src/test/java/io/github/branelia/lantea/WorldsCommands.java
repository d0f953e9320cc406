package io.github.branelia.lantea;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec2;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

/** Runs the mod's command tree, built as the start builds it, from a console placed in a chosen level and spot. */
public final class WorldsCommands {

    private static Commands commands;

    private WorldsCommands() {}

    public static ServerLevel level(String path) {
        return TestStart.server().server().getLevel(
          ResourceKey.create(Registries.DIMENSION, ResourceLocation.fromNamespaceAndPath("lantea", path)));
    }

    /** Runs a line at op level 4 as a console standing at {@code at} in {@code level}; returns what it sent back. */
    public static List<String> run(ServerLevel level, Vec3 at, String line) {
        return run(level, at, null, line);
    }

    /** Runs a line at op level 4 as {@code entity} would (its level, place and facing), as an op player's chat line runs. */
    public static List<String> run(Entity entity, String line) {
        return run((ServerLevel) entity.level(), entity.position(), entity, line);
    }

    private static synchronized List<String> run(ServerLevel level, Vec3 at, Entity entity, String line) {
        if (commands == null) {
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
        commands.performPrefixedCommand(new CommandSourceStack(out, at, Vec2.ZERO, level, 4, "Server",
          Component.literal("Server"), level.getServer(), entity), line);
        return said;
    }
}

package io.github.branelia.lantea;

import java.util.List;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/** Runs the mod's commands from the start's console placed in a chosen level and spot. */
public final class WorldsCommands {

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

    private static List<String> run(ServerLevel level, Vec3 at, Entity entity, String line) {
        return TestStart.server().command(console -> console.withLevel(level).withPosition(at).withEntity(entity), line);
    }
}

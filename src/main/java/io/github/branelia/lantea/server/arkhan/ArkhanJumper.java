package io.github.branelia.lantea.server.arkhan;

import com.mojang.logging.LogUtils;

import io.github.branelia.lantea.core.arkhan.SiteLayout;
import io.github.branelia.lantea.core.galaxy.Planet;
import io.github.branelia.lantea.core.jumper.JumperBattery;
import io.github.branelia.lantea.jumper.JumperSightings;
import io.github.branelia.lantea.jumper.PuddleJumper;
import io.github.branelia.lantea.registry.LanteaEntities;
import io.github.branelia.lantea.server.galaxy.PlanetLoader;
import io.github.branelia.lantea.server.galaxy.PlanetSites;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.levelgen.Heightmap;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

import org.slf4j.Logger;

/**
 * Lays the sleeping Puddle Jumper on Arkhan's Planet exactly once, at a fixed offset from the planet's gate, and remembers it in the planet's places so it is never laid again.
 */
public final class ArkhanJumper {

    private static final Logger LOGGER = LogUtils.getLogger();
    // The key of the laid jumper in the planet's places.
    private static final String JUMPER = "Jumper";
    // Look once every twenty ticks.
    private static final int LOOK_EVERY = 20;

    private ArkhanJumper() {
    }

    /**
     * Acts only on the server level of Arkhan's Planet, and only on ticks whose game time is a
     * multiple of twenty. Every other tick returns after a single modulo.
     */
    public static void onLevelTick(LevelTickEvent.Post event) {
        if (!(event.getLevel() instanceof ServerLevel level)
                || !level.dimension().equals(ArkhanSites.ARKHAN)
                || level.getGameTime() % LOOK_EVERY != 0) {
            return;
        }
        look(level);
    }

    /**
     * Lays the jumper beside the gate if the planet is reachable and the gate is known. Returns whether the laying happened.
     */
    public static boolean look(ServerLevel level) {
        // An unreachable planet or an unknown gate lays nothing and returns false. A later look
        // tries again, so the jumper appears once both hold.
        if (!PlanetLoader.reachable(ArkhanSites.ARKHAN.location().toString())) {
            return false;
        }
        PlanetSites places = PlanetSites.of(level);
        // The jumper lies at a fixed offset from the gate.
        return places.gate()
                .filter(gate -> layOnce(
                        level, places,
                        gate.x() + SiteLayout.JUMPER.x(),
                        gate.z() + SiteLayout.JUMPER.z()
                )).isPresent();
    }

    /**
     * Lays the sleeping jumper at the given column exactly once, and only where entities already tick. Returns whether this call laid it.
     */
    public static boolean layOnce(
            ServerLevel level,
            PlanetSites places,
            int x,
            int z
    ) {
        // Once laid and recorded, it is never laid again.
        if (places.places().contains(JUMPER)) {
            return false;
        }
        // Only lay where entities already tick; the height does not matter for this check.
        if (!level.isPositionEntityTicking(new BlockPos(x, 0, z))) {
            return false;
        }
        // When the entity cannot be created nothing is recorded, so a later look can still lay it.
        PuddleJumper jumper = lay(level, x, z);
        if (jumper == null) {
            return false;
        }
        // The record keeps the uuid and the block position where the jumper landed. Only the uuid
        // is read back, by laid().
        CompoundTag laid = new CompoundTag();
        laid.putUUID("Id", jumper.getUUID());
        laid.putInt("X", jumper.getBlockX());
        laid.putInt("Y", jumper.getBlockY());
        laid.putInt("Z", jumper.getBlockZ());
        places.places().put(JUMPER, laid);
        places.setDirty();
        LOGGER.info("The jumper of Arkhan's Planet lies asleep at {} {} {}",
                jumper.getBlockX(), jumper.getBlockY(), jumper.getBlockZ());
        return true;
    }

    /**
     * The uuid of the jumper laid on this planet; empty if none has been laid.
     */
    public static Optional<UUID> laid(PlanetSites places) {
        // A missing key gives an empty tag, so no laid jumper yields an empty Optional instead of
        // failing.
        CompoundTag laid = places.places().getCompound(JUMPER);
        return laid.hasUUID("Id") ? Optional.of(laid.getUUID("Id")) : Optional.empty();
    }

    /**
     * Whether the given jumper is the one laid on Arkhan's Planet.
     */
    public static boolean isLaid(MinecraftServer server, UUID jumper) {
        // A null server or an Arkhan level that is not loaded answers false.
        ServerLevel arkhan = server == null ? null : server.getLevel(ArkhanSites.ARKHAN);
        return arkhan != null
                && laid(PlanetSites.of(arkhan)).filter(jumper::equals).isPresent();
    }

    /**
     * Spawns one sleeping puddle jumper on the surface of a column, with a found battery. Returns null if the entity cannot be created.
     */
    public static PuddleJumper lay(ServerLevel level, int x, int z) {
        PuddleJumper jumper = (PuddleJumper) LanteaEntities.PUDDLE_JUMPER.get().create(level);
        if (jumper == null) {
            return null;
        }
        // The top block that blocks motion, ignoring leaves, sets the height, so the jumper rests
        // on the ground and not in a canopy. The 0.5 offsets centre it in the column.
        int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
        jumper.moveTo(x + 0.5, y, z + 0.5, SiteLayout.JUMPER_YAW, 0.0f);
        jumper.sleep();
        jumper.setBattery(JumperBattery.found(level.random.nextDouble()));
        JumperSightings.giveFirst(level.getServer(), jumper.getUUID());
        // Sleep, battery and first sighting are all set before the entity joins the level, so it
        // never exists awake or without a battery.
        level.addFreshEntity(jumper);
        return jumper;
    }
}

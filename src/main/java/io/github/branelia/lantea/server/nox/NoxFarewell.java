package io.github.branelia.lantea.server.nox;

import io.github.branelia.lantea.core.galaxy.Planet;
import io.github.branelia.lantea.core.nox.SkyCity;
import io.github.branelia.lantea.network.LanteaNetwork;
import io.github.branelia.lantea.network.packet.NoxCityS2C;
import io.github.branelia.lantea.server.galaxy.PlanetSites;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.levelgen.Heightmap;

/**
 * Shows the city in the sky of P3X-774 to travellers when a device is dialled there.
 */
public final class NoxFarewell {

    /**
     * Kept in the player's PlayerPersisted data; only the first showing to a player is sent as
     * first.
     */
    private static final String SHOWN = "lantea:shown_nox_city";

    /** Players farther than this from the device are not shown the city. */
    private static final double BY_THE_DEVICE = 24.0;

    /** The nearest distance at which the terrain is looked at. */
    private static final int FIRST_LOOK = 4;

    /** The farthest distance at which the terrain is looked at. */
    private static final int FARTHEST_LOOK = 112;

    private NoxFarewell() {}

    /**
     * Sends the city to every player near the device who has found the camp, in the direction away from
     * the gate, or away from where the dialler faces when the device stands on the gate.
     */
    public static void dialling(ServerPlayer dialler, BlockPos device) {
        ServerLevel level = dialler.serverLevel();
        if (!level.dimension().equals(NoxSites.NOX)) return;
        Optional<Planet.Column> gate = PlanetSites.of(level).gate();
        // Without a known gate both offsets are zero and the dialler's facing is used instead.
        double dx = gate.map(g -> device.getX() - g.x()).orElse(0);
        double dz = gate.map(g -> device.getZ() - g.z()).orElse(0);
        // The device is within one block of the gate column.
        if (dx * dx + dz * dz < 1.0) {
            double yaw = Math.toRadians(dialler.getYRot());
            // The opposite of the way the dialler faces, which in Minecraft yaw is x = -sin, z =
            // cos.
            dx = Math.sin(yaw);
            dz = -Math.cos(yaw);
        }
        // Eye height taken as 1.6 above the device's block.
        double eyes = device.getY() + 1.6;
        // Direction as an angle from +x toward +z; treetops is passed as a function so SkyCity can
        // ask for any direction.
        SkyCity.Place place = SkyCity.place(Math.atan2(dz, dx), way -> treetops(level, device, eyes, way));
        for (ServerPlayer traveller : level.players()) {
            if (!traveller.isSpectator() && NoxGuides.found(traveller)
                    && !(traveller.distanceToSqr(device.getCenter()) > BY_THE_DEVICE * BY_THE_DEVICE)) {
                CompoundTag kept = KeptBelongings.persisted(traveller);
                boolean first = !kept.getBoolean(SHOWN);
                kept.putBoolean(SHOWN, true);
                LanteaNetwork.sendTo(traveller,
                        new NoxCityS2C((float) place.azimuth(), place.elevation(), device.immutable(), first));
            }
        }
    }

    /**
     * Shows the city to this one player from where they stand, never as first and without setting
     * the shown flag; false off P3X-774.
     */
    public static boolean showBefore(ServerPlayer player) {
        ServerLevel level = player.serverLevel();
        if (!level.dimension().equals(NoxSites.NOX)) return false;
        BlockPos device = player.blockPosition();
        double look = Math.toRadians(player.getYRot());
        double eyeHeight = player.getEyeY();
        double away = Math.atan2(Math.cos(look), -Math.sin(look));
        SkyCity.Place place = SkyCity.along(away, treetops(level, device, eyeHeight, away));
        LanteaNetwork.sendTo(player, new NoxCityS2C(
                (float) place.azimuth(), place.elevation(), device, false));
        return true;
    }

    /**
     * The highest angle, in degrees above eye level, of the terrain in the given direction, looking out to
     * {@link #FARTHEST_LOOK} blocks and stopping at the first unloaded chunk; zero where nothing rises
     * above the eyes.
     */
    private static double treetops(ServerLevel level, BlockPos device, double eyeY, double away) {
        double up = 0;
        double cosC = Math.cos(away);
        double sinC = Math.sin(away);
        // Samples every two blocks from 4 to 112, 55 columns in all.
        for (int d = FIRST_LOOK; d <= FARTHEST_LOOK; d += 2) {
            // Measured from the device's block centre.
            int x = (int) Math.floor(device.getX() + 0.5 + cosC * d);
            int z = (int) Math.floor(device.getZ() + 0.5 + sinC * d);
            // Stops at the first unloaded chunk so the heightmap lookup never loads one.
            if (!level.hasChunk(SectionPos.blockToSectionCoord(x),
                    SectionPos.blockToSectionCoord(z))) break;
            // Terrain 10 blocks above the eyes at distance 10 gives 45 degrees; terrain below the
            // eyes never lowers the result below zero.
            up = Math.max(up, Math.toDegrees(Math.atan2(
                    level.getHeight(Heightmap.Types.MOTION_BLOCKING, x, z) - eyeY, d)));
        }
        return up;
    }
}

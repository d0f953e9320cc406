package io.github.branelia.lantea.server.brotherhood;

import io.github.branelia.lantea.core.brotherhood.CryptSite;
import io.github.branelia.lantea.core.brotherhood.MandalaAlcove;
import io.github.branelia.lantea.server.galaxy.PlanetSites;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.LevelAccessor;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockEvent;

/**
 * <b>Keeps the burial fittings in place.</b>
 *
 * <p>Once the Sudaria crypt is built, the unbreakable blocks of the mandala alcove and
 * the pedestal can be neither hit nor broken. Everything else in the chamber keeps its
 * usual rules.</p>
 */
public final class CryptAlcoveGuard {
    private CryptAlcoveGuard() {
    }

    public static void onLeftClick(PlayerInteractEvent.LeftClickBlock event) {
        if (kept(event.getLevel(), event.getPos())) {
            event.setCanceled(true);
        }
    }

    public static void onBreak(BlockEvent.BreakEvent event) {
        if (kept(event.getLevel(), event.getPos())) {
            event.setCanceled(true);
        }
    }

    /** True when it is a fitting of the Sudaria burial chamber (local frame of the SITE). */
    private static boolean kept(LevelAccessor accessor, BlockPos pos) {
        // Client-side levels and every dimension but Sudaria are never guarded.
        if (!(accessor instanceof ServerLevel level) || !level.dimension().equals(SudariaCrypt.SUDARIA)) {
            return false;
        }
        PlanetSites sites = PlanetSites.of(level);
        // Before the crypt is built, or with no spot recorded, nothing here is protected.
        if (!SudariaCrypt.built(sites)) {
            return false;
        }
        Optional<CryptSite.Column> spot = SudariaCrypt.spot(level, sites);
        if (spot.isEmpty()) {
            return false;
        }
        // Local frame: x starts 4 below the spot's x, y starts 12 below ground, and z runs toward
        // negative world z. With spot (100, 50) and ground 70, block (98, 60, 47) maps to x=2,
        // y=2, z=3.
        int ox = spot.get().x() - 4;
        int oy = SudariaCrypt.groundY(sites) - BrotherhoodChamber.DEPTH;
        int oz = spot.get().z();
        int x = pos.getX() - ox;
        int z = oz - pos.getZ();
        int y = pos.getY() - oy;
        // Only unbreakable blocks of the alcove or the pedestal are guarded.
        return (MandalaAlcove.near(x, z, y) || BrotherhoodChamber.pedestal(x, z, y))
                && level.getBlockState(pos).getDestroySpeed(level, pos) < 0f;
    }
}

package io.github.branelia.lantea.server.galaxy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.branelia.lantea.TestStart;
import io.github.branelia.lantea.config.LanteaConfig;

import org.junit.jupiter.api.Test;

/** J82, J83: the galaxies and planets read from the data at start, and a planet closed for the world. */
class GalaxiesAndPlanetsTest {

    @Test
    void theGalaxiesPlaceTheirWorldsAndLeaveTheRestAtHome() {
        TestStart.server();
        assertEquals("lantea:pegasus", GalaxyLoader.current().galaxyOf("lantea:sudaria").id());
        assertEquals("lantea:milky_way", GalaxyLoader.current().galaxyOf("lantea:abydos").id());
        assertEquals("lantea:milky_way", GalaxyLoader.current().galaxyOf("minecraft:overworld").id());
    }

    @Test
    void aClosedPlanetIsUnreachableUntilOpenedAndEarthStays() {
        TestStart.server();
        try {
            LanteaConfig.setPlanetOpen("abydos", false);
            assertFalse(PlanetLoader.reachable("lantea:abydos"));
            assertTrue(PlanetLoader.all().byDimension("lantea:abydos").isPresent());
            LanteaConfig.setPlanetOpen("earth", false);
            assertTrue(PlanetLoader.current().byDimension("minecraft:overworld").isPresent());
        } finally {
            LanteaConfig.setPlanetOpen("abydos", true);
            LanteaConfig.setPlanetOpen("earth", true);
        }
        assertTrue(PlanetLoader.reachable("lantea:abydos"));
    }
}

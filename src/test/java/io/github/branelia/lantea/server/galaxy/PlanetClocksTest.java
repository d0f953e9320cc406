package io.github.branelia.lantea.server.galaxy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import com.mojang.authlib.GameProfile;

import io.github.branelia.lantea.TestStart;
import io.github.branelia.lantea.WorldsCommands;
import io.github.branelia.lantea.core.galaxy.PlanetDays;
import io.github.branelia.lantea.server.athos.AthosClockKeeper;

import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.dimension.DimensionType;
import net.neoforged.neoforge.common.util.FakePlayer;

import org.junit.jupiter.api.Test;

/** J87: a planet's sky turns with its own day, and Athos keeps its own clock once someone has come. */
class PlanetClocksTest {

    @Test
    void abydosTurnsByItsLongDayAndAthosRunsShiftedFromEarth() {
        DimensionType abydos = WorldsCommands.level("abydos").dimensionType();
        // Three quarters into Abydos's 36000-tick day is its midnight (an Earth day would be in its morning).
        assertEquals(0.5F, abydos.timeOfDay(27000L), 1.0E-6F);
        assertEquals(3, abydos.moonPhase(3L * PlanetDays.ABYDOS));

        ServerLevel athos = WorldsCommands.level("athos");
        FakePlayer traveller = new FakePlayer(athos, new GameProfile(UUID.randomUUID(), "athos-clock"));
        traveller.setPos(-47300.5, 100, 2900.5);
        TestStart.server().server().getPlayerList().placeNewPlayer(traveller);
        try {
            TestStart.server().tick(1);
            long shift = AthosClockKeeper.shift(athos);
            assertNotEquals(0L, shift);
            assertEquals(TestStart.server().server().overworld().getDayTime() + shift, athos.getDayTime());
        } finally {
            TestStart.server().server().getPlayerList().remove(traveller);
        }
    }
}

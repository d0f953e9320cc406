package io.github.branelia.lantea.core.dematerializer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class BeamConeTest {

    @Test
    void aDownwardBeamReachesTheGroundColumnByColumn() {
        // Ground 9 blocks under the block's face, with a pillar one block high east of the axis.
        BeamCone.Reach reach = BeamCone.measure(BeamCone.Face.DOWN,
                (x, y, z) -> y <= -10 || (x == 1 && z == 0 && y <= -9));
        assertEquals(9, reach.middle());
        assertEquals(8, reach.at(1, 0));
        assertEquals(9, reach.farthest());
        assertTrue(reach.grounded());

        // A creature standing on that ground is in the cone; one below it, or off to the side, is not.
        assertTrue(BeamCone.contains(BeamCone.Face.DOWN, reach, 0.5, -8.1, 0.5));
        assertFalse(BeamCone.contains(BeamCone.Face.DOWN, reach, 0.5, -9.5, 0.5));
        assertFalse(BeamCone.contains(BeamCone.Face.DOWN, reach, 4.5, -8.1, 0.5));
    }

    @Test
    void aBeamOverNothingRunsTheWholeWayAndGivesNothingBack() {
        BeamCone.Reach reach = BeamCone.measure(BeamCone.Face.NORTH, (x, y, z) -> false);
        assertEquals(BeamCone.Reach.open(), reach);
        assertFalse(reach.grounded());
        assertFalse(BeamCone.givesBack(BeamCone.Face.NORTH, reach));
        assertTrue(BeamCone.landsOnTop(BeamCone.Face.UP, reach));
    }
}

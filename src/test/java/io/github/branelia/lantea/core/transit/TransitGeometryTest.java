package io.github.branelia.lantea.core.transit;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class TransitGeometryTest {

    private static void assertNear(Vector3 expected, Vector3 actual) {
        assertEquals(expected.x(), actual.x(), 1e-9, "x");
        assertEquals(expected.y(), actual.y(), 1e-9, "y");
        assertEquals(expected.z(), actual.z(), 1e-9, "z");
    }

    /** A gate at the origin facing south (+z), and one at (100, 64, 0) facing east (+x). */
    private static final GateFrame SOUTH = new GateFrame(new Vector3(0, 0, 0), 0, 1);
    private static final GateFrame EAST = new GateFrame(new Vector3(100, 64, 0), 1, 0);

    @Test
    void aTravellerComesOutInFrontOfTheFarGateHalfTurned() {
        // One block behind the south gate's face, half a block to its west, two blocks up, moving
        // north into it, looking north (yaw 180).
        TransitGeometry.ExitPose pose = TransitGeometry.exit(SOUTH, EAST,
                new Vector3(-0.5, 2, -1), new Vector3(0, -0.1, -0.5), 180f, 0.3);
        // Local (0.5, 2, -1) becomes (-0.5, 2, 1): one block out of the east gate, across mirrored.
        assertNear(new Vector3(101, 66, -0.5), pose.position());
        // Going in is coming out: the velocity leaves eastward, the fall kept.
        assertNear(new Vector3(0.5, -0.1, 0), pose.velocity());
        assertEquals(-90f, pose.yaw(), 1e-4);
    }

    @Test
    void aTravellerBarelyThroughLandsClearOfTheFace() {
        TransitGeometry.ExitPose pose = TransitGeometry.exit(SOUTH, SOUTH,
                new Vector3(0, 1, -0.01), Vector3.ZERO, 0f, 0.3);
        assertEquals(0.3 + TransitGeometry.CLEARANCE, pose.position().z(), 1e-9);
    }

    @Test
    void theObservedVelocityIsCappedInLengthNotDirection() {
        assertNear(new Vector3(2.4, 3.2, 0),
                TransitGeometry.observedVelocity(new Vector3(1, 1, 1), new Vector3(7, 9, 1)));
        assertNear(new Vector3(1, 2, 3),
                TransitGeometry.observedVelocity(Vector3.ZERO, new Vector3(1, 2, 3)));
    }

    @Test
    void theExitPushFloorsTheOutwardSpeedAndCapsTheWhole() {
        assertNear(new Vector3(0, 0, ExitPush.LEAST_OUT),
                ExitPush.out(SOUTH, new Vector3(0, 0, -1), ExitPush.Kind.PUSHED));
        // Eastward gate: outward is +x; 10 out boosts to 12.5 and is cut back to the cap of 4.
        assertNear(new Vector3(4, 0, 0), ExitPush.out(EAST, new Vector3(10, 0, 0), ExitPush.Kind.PUSHED));
        assertNear(new Vector3(0, 0, -1), ExitPush.out(SOUTH, new Vector3(0, 0, -1), ExitPush.Kind.THROWN));
    }
}

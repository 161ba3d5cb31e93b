/*
 * Checks CameraKeyframe.sample against a three-key path, reading the result as x, y, z, yaw,
 * pitch, roll, fov: linear values between keys, yaw wrapping across 180, and end keys held outside
 * the path.
 */
package net.dorlevel.replay.play;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.junit.jupiter.api.Test;

class CameraKeyframeTest {

    private static final List<CameraKeyframe> PATH = List.of(
            new CameraKeyframe(1000, 0, 64, 0, 170f, 0f, 0f, 70f),
            new CameraKeyframe(2000, 10, 74, -10, -170f, 20f, 10f, 90f),
            new CameraKeyframe(4000, 30, 74, -10, -150f, 20f, 10f, 90f));

    @Test
    void interpolatesBetweenKeys() {
        // 1500 ms is halfway from the 1000 key to the 2000 key: x 0 to 10 gives 5, pitch 0 to 20
        // gives 10, fov 70 to 90 gives 80.
        double[] s = CameraKeyframe.sample(PATH, 1500);
        assertArrayEquals(new double[]{5, 69, -5}, new double[]{s[0], s[1], s[2]}, 1e-6);
        assertEquals(10f, s[4], 1e-4);
        assertEquals(5f, s[5], 1e-4);
        assertEquals(80f, s[6], 1e-4);
        assertEquals(20, CameraKeyframe.sample(PATH, 3000)[0], 1e-6);
    }

    @Test
    void yawTakesTheShortWayAcross180() {
        // 170 to -170 passes through 180, not through 0.
        double yaw = CameraKeyframe.sample(PATH, 1500)[3];
        assertEquals(180.0, Math.abs(yaw), 1e-3);
    }

    @Test
    void holdsEndKeysOutsideThePath() {
        double[] before = CameraKeyframe.sample(PATH, 0);
        assertEquals(0, before[0], 1e-6);
        assertEquals(70f, before[6], 1e-4);
        double[] after = CameraKeyframe.sample(PATH, 9000);
        assertEquals(30, after[0], 1e-6);
        assertEquals(-150f, after[3], 1e-3);
    }
}

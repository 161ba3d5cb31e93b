// Stand-in for Minecraft 1.21.1's Mth (class_3532): clamp, lerp and the shortest-way rotation lerp.
package net.minecraft;

public class class_3532 {
    public static int method_15340(int v, int min, int max) { return v < min ? min : Math.min(v, max); }

    public static float method_15363(float v, float min, float max) { return v < min ? min : Math.min(v, max); }

    public static double method_16436(double t, double a, double b) { return a + t * (b - a); }

    public static float method_16439(float t, float a, float b) { return a + t * (b - a); }

    /** wrapDegrees: into [-180, 180). */
    public static float method_15393(float deg) {
        float f = deg % 360f;
        if (f >= 180f) f -= 360f;
        if (f < -180f) f += 360f;
        return f;
    }

    /** rotLerp(delta, start, end): the short way round. */
    public static float method_17821(float t, float a, float b) { return a + t * method_15393(b - a); }
}

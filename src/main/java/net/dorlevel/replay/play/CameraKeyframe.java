package net.dorlevel.replay.play;

import java.util.List;

import net.minecraft.class_3532;

/** One point of a cinematic camera path: where the camera is at a clip time (ms). */
public final class CameraKeyframe {
    public final long time;
    public final double x, y, z;
    public final float yaw, pitch, roll, fov;

    public CameraKeyframe(long time, double x, double y, double z, float yaw, float pitch, float roll, float fov) {
        this.time = time;
        this.x = x;
        this.y = y;
        this.z = z;
        this.yaw = yaw;
        this.pitch = pitch;
        this.roll = roll;
        this.fov = fov;
    }

    /**
     * Samples the time-sorted path at timeMs as {x, y, z, yaw, pitch, roll, fov}. Before the first
     * key or after the last one the camera holds that key; yaw takes the short way round.
     */
    public static double[] sample(List<CameraKeyframe> keys, double timeMs) {
        if (keys == null || keys.size() < 2) return null;
        int i = 1;
        while (i < keys.size() - 1 && keys.get(i).time < timeMs) i++;
        CameraKeyframe a = keys.get(i - 1);
        CameraKeyframe b = keys.get(i);
        double span = b.time - a.time;
        float t = span <= 0 ? 1f : (float) Math.max(0, Math.min(1, (timeMs - a.time) / span));
        return new double[]{
                class_3532.method_16436(t, a.x, b.x),
                class_3532.method_16436(t, a.y, b.y),
                class_3532.method_16436(t, a.z, b.z),
                class_3532.method_17821(t, a.yaw, b.yaw),
                class_3532.method_16439(t, a.pitch, b.pitch),
                class_3532.method_16439(t, a.roll, b.roll),
                class_3532.method_16439(t, a.fov, b.fov)};
    }
}

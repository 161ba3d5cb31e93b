// Stand-in for Minecraft 1.21.1's Camera (class_4184): set up each frame from the camera entity's eye, yaw and pitch.
package net.minecraft;

import org.joml.Quaternionf;
import org.joml.Vector3f;

public class class_4184 {
    private static final Vector3f FORWARDS = new Vector3f(0, 0, -1), UP = new Vector3f(0, 1, 0), LEFT = new Vector3f(-1, 0, 0);
    private class_243 position = new class_243(0, 0, 0);
    private float xRot;
    private float yRot;
    private final Quaternionf rotation = new Quaternionf();
    private final Vector3f forwards = new Vector3f(FORWARDS), up = new Vector3f(UP), left = new Vector3f(LEFT);

    public void setup(class_1922 level, class_1297 entity, boolean detached, boolean thirdPersonReverse, float partialTick) {
        method_19325(class_3532.method_16439(partialTick, entity.field_5982, entity.method_36454()),
                class_3532.method_16439(partialTick, entity.field_6004, entity.method_36455()));
        method_19327(class_3532.method_16436(partialTick, entity.field_6014, entity.method_23317()),
                class_3532.method_16436(partialTick, entity.field_6036, entity.method_23318()) + entity.method_5751(),
                class_3532.method_16436(partialTick, entity.field_5969, entity.method_23321()));
        if (detached) {
            if (thirdPersonReverse) method_19325(yRot + 180f, -xRot);
            // Backs off a fixed 4 blocks, while the real Camera shortens the distance by testing
            // for blocks in the way and scales it by the entity's size.
            Vector3f back = new Vector3f(0, 0, 4).rotate(rotation);
            method_19327(position.field_1352 + back.x, position.field_1351 + back.y, position.field_1350 + back.z);
        }
    }

    protected void method_19327(double x, double y, double z) { position = new class_243(x, y, z); }

    protected void method_19325(float yRot, float xRot) {
        this.xRot = xRot;
        this.yRot = yRot;
        rotation.rotationYXZ((float) Math.PI - yRot * ((float) Math.PI / 180f), -xRot * ((float) Math.PI / 180f), 0f);
        FORWARDS.rotate(rotation, forwards);
        UP.rotate(rotation, up);
        LEFT.rotate(rotation, left);
    }

    public class_243 method_19326() { return position; }

    public Vector3f method_19335() { return forwards; }

    public Vector3f method_19336() { return up; }

    public float method_19329() { return xRot; }

    public float method_19330() { return yRot; }
}

// Stand-in for Minecraft 1.21.1's WalkAnimationState (class_8080).
package net.minecraft;

public class class_8080 {
    private float speedOld, speed, position;

    /** update: eases the speed toward the new one and advances the limb position. */
    public void method_48568(float newSpeed, float factor) {
        speedOld = speed;
        speed += (newSpeed - speed) * factor;
        position += speed;
    }
}

// Stand-in for Minecraft 1.21.1's PoseStack (class_4587): a stack of translation + rotation poses.
package net.minecraft;

import java.util.ArrayDeque;
import java.util.Deque;
import org.joml.Quaternionf;
import org.joml.Vector3f;

public class class_4587 {
    private static final class Pose {
        final Vector3f translation;
        final Quaternionf rotation;

        Pose(Vector3f t, Quaternionf r) {
            translation = t;
            rotation = r;
        }
    }

    private final Deque<Pose> stack = new ArrayDeque<>();

    public class_4587() { stack.push(new Pose(new Vector3f(), new Quaternionf())); }

    public void method_22903() {
        Pose p = stack.peek();
        stack.push(new Pose(new Vector3f(p.translation), new Quaternionf(p.rotation)));
    }

    public void method_22909() {
        if (stack.size() > 1) stack.pop();
    }

    /** translate, in the current pose's rotated frame. */
    public void method_46416(float x, float y, float z) {
        Pose p = stack.peek();
        p.translation.add(new Vector3f(x, y, z).rotate(p.rotation));
    }

    /** mulPose */
    public void method_22907(Quaternionf q) { stack.peek().rotation.mul(q); }

    public Vector3f translation() { return stack.peek().translation; }

    public Quaternionf rotation() { return stack.peek().rotation; }

    /** The pose's roll about the view (Z) axis, in degrees. */
    public float rollDegrees() { return (float) Math.toDegrees(rotation().getEulerAnglesZYX(new Vector3f()).z); }
}

// Stand-in for Minecraft 1.21.1's ClientboundSetHealthPacket (class_2749).
package net.minecraft;

public record class_2749(float health, int food, float saturation) implements class_2596<class_2602> {
    public class_2749(class_9129 b) { this(b.readFloat(), b.method_10816(), b.readFloat()); }

    @Override public void write(class_9129 b) { b.method_52941(health).method_10804(food).method_52941(saturation); }

    @Override public void method_11054(class_2602 l) { l.handleSetHealth(this); }
}

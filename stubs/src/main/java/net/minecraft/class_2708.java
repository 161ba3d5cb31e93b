// Stand-in for Minecraft 1.21.1's ClientboundPlayerPositionPacket (class_2708): the server places the local player.
package net.minecraft;

public record class_2708(double x, double y, double z, float yRot, float xRot) implements class_2596<class_2602> {
    public class_2708(class_9129 b) { this(b.readDouble(), b.readDouble(), b.readDouble(), b.readFloat(), b.readFloat()); }

    @Override public void write(class_9129 b) { b.method_52940(x).method_52940(y).method_52940(z).method_52941(yRot).method_52941(xRot); }

    @Override public void method_11054(class_2602 l) { l.handleMovePlayer(this); }
}

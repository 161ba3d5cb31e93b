// Stand-in for Minecraft 1.21.1's ClientboundTeleportEntityPacket (class_2777): an entity's new position and rotation.
package net.minecraft;

public record class_2777(int id, double x, double y, double z, float yRot, float xRot, boolean onGround) implements class_2596<class_2602> {
    public class_2777(class_9129 b) {
        this(b.method_10816(), b.readDouble(), b.readDouble(), b.readDouble(), b.readFloat(), b.readFloat(), b.readBoolean());
    }

    /**
     * onGround is always true here, unlike the game, which takes it from the entity.
     */
    public class_2777(class_1297 e) {
        this(e.method_5628(), e.method_23317(), e.method_23318(), e.method_23321(), e.method_36454(), e.method_36455(), true);
    }

    @Override public void write(class_9129 b) {
        b.method_10804(id).method_52940(x).method_52940(y).method_52940(z).method_52941(yRot).method_52941(xRot).method_52964(onGround);
    }

    @Override public void method_11054(class_2602 l) { l.handleTeleportEntity(this); }
}

// Stand-in for Minecraft 1.21.1's ClientboundAddEntityPacket (class_2604): spawns an entity (players come with a player-info entry first).
package net.minecraft;

import java.util.UUID;

public record class_2604(int id, UUID uuid, String type, double x, double y, double z, float xRot, float yRot, float yHeadRot)
        implements class_2596<class_2602> {
    public class_2604(class_9129 b) {
        this(b.method_10816(), b.method_10790(), b.method_19772(), b.readDouble(), b.readDouble(), b.readDouble(), b.readFloat(),
                b.readFloat(), b.readFloat());
    }

    public class_2604(class_1297 e) {
        this(e.method_5628(), e.method_5667(), e.typeName(), e.method_23317(), e.method_23318(), e.method_23321(), e.method_36455(),
                e.method_36454(), e instanceof class_1309 le ? le.field_6241 : e.method_36454());
    }

    /**
     * The game sends byte angles, a type id, data and velocity; this stub writes float angles and
     * a type string.
     */
    @Override public void write(class_9129 b) {
        b.method_10804(id).method_10797(uuid).method_10814(type).method_52940(x).method_52940(y).method_52940(z);
        b.method_52941(xRot).method_52941(yRot).method_52941(yHeadRot);
    }

    @Override public void method_11054(class_2602 l) { l.handleAddEntity(this); }
}

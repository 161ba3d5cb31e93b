// Stand-in for Minecraft 1.21.1's ClientboundExplodePacket (class_2664): centre, power and the blocks it blows up.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public record class_2664(double x, double y, double z, float power, List<class_2338> toBlow) implements class_2596<class_2602> {
    public class_2664(class_9129 b) { this(b.readDouble(), b.readDouble(), b.readDouble(), b.readFloat(), readPositions(b)); }

    private static List<class_2338> readPositions(class_9129 b) {
        List<class_2338> l = new ArrayList<>();
        for (int i = b.method_10816(); i > 0; i--) l.add(b.method_10811());
        return l;
    }

    /** getToBlow */
    public List<class_2338> method_11479() { return toBlow; }

    /**
     * The game sends byte offsets plus knockback, particles and sound; this writes only full
     * positions.
     */
    @Override public void write(class_9129 b) {
        b.method_52940(x).method_52940(y).method_52940(z).method_52941(power).method_10804(toBlow.size());
        toBlow.forEach(b::method_10807);
    }

    @Override public void method_11054(class_2602 l) { l.handleExplosion(this); }
}

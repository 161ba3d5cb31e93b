// Stand-in for Minecraft 1.21.1's ClientboundBundlePacket (class_8042).
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

/**
 * Serializes a bundle as a varint count, then each sub-packet id-first through class_9095.
 */
public class class_8042 extends class_8038<class_2602> {
    public class_8042(Iterable<class_2596<? super class_2602>> packets) { super(packets); }

    public class_8042(class_9129 b) { this(readPackets(b)); }

    private static List<class_2596<? super class_2602>> readPackets(class_9129 b) {
        List<class_2596<? super class_2602>> l = new ArrayList<>();
        for (int i = b.method_10816(); i > 0; i--) l.add(class_9095.read(b));
        return l;
    }

    @Override public void write(class_9129 b) {
        List<class_2596<? super class_2602>> l = new ArrayList<>();
        method_48324().forEach(l::add);
        b.method_10804(l.size());
        l.forEach(p -> class_9095.write(b, p));
    }

    @Override public void method_11054(class_2602 l) { l.handleBundlePacket(this); }
}

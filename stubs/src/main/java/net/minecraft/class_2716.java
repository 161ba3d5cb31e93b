// Stand-in for Minecraft 1.21.1's ClientboundRemoveEntitiesPacket (class_2716).
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public record class_2716(List<Integer> ids) implements class_2596<class_2602> {
    public class_2716(class_9129 b) { this(readIds(b)); }

    private static List<Integer> readIds(class_9129 b) {
        List<Integer> l = new ArrayList<>();
        for (int i = b.method_10816(); i > 0; i--) l.add(b.method_10816());
        return l;
    }

    @Override public void write(class_9129 b) {
        b.method_10804(ids.size());
        ids.forEach(b::method_10804);
    }

    @Override public void method_11054(class_2602 l) { l.handleRemoveEntities(this); }
}

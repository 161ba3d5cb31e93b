// Stand-in for Minecraft 1.21.1's ClientboundSetEntityDataPacket (class_2739): changed synced values of an entity.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public record class_2739(int id, List<class_2945.class_7834<?>> packedItems) implements class_2596<class_2602> {
    public class_2739(class_9129 b) { this(b.method_10816(), readItems(b)); }

    private static List<class_2945.class_7834<?>> readItems(class_9129 b) {
        List<class_2945.class_7834<?>> l = new ArrayList<>();
        for (class_2945.class_7834<?> v; (v = class_2945.class_7834.read(b)) != null; ) l.add(v);
        return l;
    }

    @Override public void write(class_9129 b) {
        b.method_10804(id);
        for (class_2945.class_7834<?> v : packedItems) v.method_46361(b);
        b.method_52997(0xFF);
    }

    @Override public void method_11054(class_2602 l) { l.handleSetEntityData(this); }
}

// Stand-in for Minecraft 1.21.1's ClientLevel (class_638): the client's blocks, loaded chunks and entities by id.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class class_638 extends class_1937 {
    private final class_634 connection;
    private final class_631 chunkSource = new class_631();
    private final Map<Integer, class_1297> entities = new ConcurrentHashMap<>();

    public class_638(class_634 connection) { this.connection = connection; }

    public class_631 method_2935() { return chunkSource; }

    /** Host: adds (or replaces) an entity under its id. */
    public void addEntity(class_1297 e) { entities.put(e.method_5628(), e); }

    public class_1297 method_8469(int id) { return entities.get(id); }

    /** removeEntity */
    public void method_2945(int id, class_1297.class_5529 reason) {
        class_1297 e = entities.remove(id);
        if (e != null) e.method_31745(reason);
    }

    public Iterable<class_1297> method_18112() { return new ArrayList<>(entities.values()); }

    /** players */
    public List<class_742> method_18456() {
        List<class_742> out = new ArrayList<>();
        for (class_1297 e : entities.values()) if (e instanceof class_742 p) out.add(p);
        return out;
    }
}

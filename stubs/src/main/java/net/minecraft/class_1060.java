// Stand-in for Minecraft 1.21.1's TextureManager (class_1060): textures by id; unregistered ids load assets/<ns>/<path> PNGs.
package net.minecraft;

import java.io.InputStream;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

public class class_1060 {
    private final Map<class_2960, class_1044> byPath = new ConcurrentHashMap<>();

    public void method_4616(class_2960 id, class_1044 texture) {
        class_1044 old = byPath.put(id, texture);
        if (old != null && old != texture) old.close();
    }

    public void method_4615(class_2960 id) {
        class_1044 t = byPath.remove(id);
        if (t != null) t.close();
    }

    /** getTexture: the registered one, else loaded from the resources (null if there is none). */
    public class_1044 method_4619(class_2960 id) {
        class_1044 t = byPath.get(id);
        if (t != null) return t;
        Optional<class_3298> res = class_310.method_1551().method_1478().method_14486(id);
        if (res.isEmpty()) return null;
        try (InputStream in = res.get().method_14482()) {
            t = new class_1043(class_1011.method_4309(in));
        } catch (Exception e) {
            return null;
        }
        method_4616(id, t);
        return t;
    }
}

// Stand-in for Minecraft 1.21.1's GameProtocols (class_9095): the one clientbound play protocol; a packet is its type id (varint) then its fields.
package net.minecraft;

import io.netty.buffer.ByteBuf;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

public final class class_9095 {
    private class_9095() {}

    private static final List<Function<class_9129, class_2596<? super class_2602>>> READERS = new ArrayList<>();
    private static final Map<Class<?>, Integer> IDS = new HashMap<>();

    private static void add(Class<?> type, Function<class_9129, class_2596<? super class_2602>> reader) {
        IDS.put(type, READERS.size());
        READERS.add(reader);
    }

    static {
        add(class_2678.class, class_2678::new);  // 0 login
        add(class_2708.class, class_2708::new);  // 1 player position
        add(class_2672.class, class_2672::new);  // 2 level chunk
        add(class_2626.class, class_2626::new);  // 3 block update
        add(class_2637.class, class_2637::new);  // 4 section blocks update
        add(class_2664.class, class_2664::new);  // 5 explode
        add(class_2673.class, class_2673::new);  // 6 level event
        add(class_2675.class, class_2675::new);  // 7 level particles
        add(class_2604.class, class_2604::new);  // 8 add entity
        add(class_2777.class, class_2777::new);  // 9 teleport entity
        add(class_2716.class, class_2716::new);  // 10 remove entities
        add(class_2739.class, class_2739::new);  // 11 set entity data
        add(class_2749.class, class_2749::new);  // 12 set health
        add(class_2767.class, class_2767::new);  // 13 sound
        add(class_2703.class, class_2703::new);  // 14 player info update
        add(class_7828.class, class_7828::new);  // 15 player info remove
        add(class_2724.class, class_2724::new);  // 16 respawn
        add(class_5892.class, class_5892::new);  // 17 player combat kill
        add(class_8042.class, class_8042::new);  // 18 bundle
        add(class_2658.class, class_2658::new);  // 19 custom payload
    }

    /** Writes a packet: type id, then its fields. */
    public static void write(class_9129 buf, class_2596<?> packet) {
        Integer id = IDS.get(packet.getClass());
        if (id == null) throw new IllegalArgumentException("Unknown clientbound packet " + packet.getClass().getName());
        buf.method_10804(id);
        packet.write(buf);
    }

    /** Reads a packet written by {@link #write}. */
    public static class_2596<? super class_2602> read(class_9129 buf) {
        int id = buf.method_10816();
        if (id < 0 || id >= READERS.size()) throw new IllegalArgumentException("Unknown clientbound packet id " + id);
        return READERS.get(id).apply(buf);
    }

    /** CLIENTBOUND_TEMPLATE: bound to a buffer decorator that supplies the registry access. */
    public static final class_9127.class_9128<class_2602, class_9129> field_48173 = decorator -> {
        class_9139<ByteBuf, class_2596<? super class_2602>> codec = class_9139.method_56437(
                (buf, packet) -> write(decorator.apply(buf), packet), buf -> read(decorator.apply(buf)));
        return () -> codec;
    };
}

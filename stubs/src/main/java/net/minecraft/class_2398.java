// Stand-in for Minecraft 1.21.1's ParticleTypes (class_2398): a small table of particle types and the options stream codec.
package net.minecraft;

import java.util.List;

public final class class_2398 {
    private class_2398() {}

    private static final List<String> TYPES = List.of("minecraft:flame", "minecraft:smoke", "minecraft:heart",
            "minecraft:block", "minecraft:crit", "minecraft:poof", "minecraft:explosion", "minecraft:cloud",
            "minecraft:happy_villager", "minecraft:note", "minecraft:end_rod", "minecraft:portal");

    /** Options of a particle: its type, and the block state for "minecraft:block" (else null). */
    public record Options(String typeName, class_2680 state) implements class_2394 {
    }

    /** STREAM_CODEC: the type id as a varint, then the block state id for block particles. */
    public static final class_9139<class_9129, class_2394> field_48456 = class_9139.method_56437(
            (buf, o) -> {
                int t = TYPES.indexOf(o.typeName());
                if (t < 0) throw new IllegalArgumentException("Unknown particle type " + o.typeName());
                buf.method_10804(t);
                if (o instanceof Options op && op.state() != null) buf.method_10804(class_2248.method_9507(op.state()));
            },
            buf -> {
                int t = buf.method_10816();
                if (t < 0 || t >= TYPES.size()) throw new IllegalArgumentException("Unknown particle type id " + t);
                String name = TYPES.get(t);
                return new Options(name, name.equals("minecraft:block") ? class_2248.method_9531(buf.method_10816()) : null);
            });

    /** Host: options for a particle type by name ("flame" or "minecraft:flame"), or null if unknown; block particles are stone. */
    public static class_2394 byName(String name) {
        String n = name.contains(":") ? name : "minecraft:" + name;
        if (!TYPES.contains(n)) return null;
        return new Options(n, n.equals("minecraft:block") ? class_2248.byName("stone") : null);
    }

    public static class_2394 block(class_2680 state) { return new Options("minecraft:block", state); }
}

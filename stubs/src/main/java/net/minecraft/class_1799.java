// Stand-in for Minecraft 1.21.1's ItemStack (class_1799): an item id from a small table plus a count, with its stream codec.
package net.minecraft;

import java.util.List;

public final class class_1799 {
    private static final List<String> ITEMS = List.of("minecraft:air", "minecraft:stone", "minecraft:dirt",
            "minecraft:grass_block", "minecraft:oak_planks", "minecraft:cobblestone", "minecraft:glass", "minecraft:torch",
            "minecraft:diamond_sword", "minecraft:diamond_pickaxe", "minecraft:bow", "minecraft:arrow", "minecraft:bread",
            "minecraft:apple", "minecraft:shield");

    public static final class_1799 field_8037 = new class_1799(0, 0); // EMPTY

    /** OPTIONAL_STREAM_CODEC: count as a varint, then the item id when the count is positive. */
    public static final class_9139<class_9129, class_1799> field_49268 = class_9139.method_56437(
            (buf, s) -> {
                buf.method_10804(s.method_7960() ? 0 : s.count);
                // The id is an index into this stub's table, not the game's item registry id, and
                // no data components follow it as they do in the game.
                if (!s.method_7960()) buf.method_10804(s.item);
            },
            buf -> {
                int n = buf.method_10816();
                return n <= 0 ? field_8037 : new class_1799(buf.method_10816(), n);
            });

    private final int item, count;

    private class_1799(int item, int count) {
        if (item < 0 || item >= ITEMS.size()) throw new IllegalArgumentException("Unknown item id " + item);
        this.item = item;
        this.count = count;
    }

    public boolean method_7960() { return this == field_8037 || item == 0 || count <= 0; }

    public class_1799 method_7972() { return method_7960() ? field_8037 : new class_1799(item, count); }

    public static boolean method_7973(class_1799 a, class_1799 b) {
        if (a.method_7960() || b.method_7960()) return a.method_7960() && b.method_7960();
        return a.item == b.item && a.count == b.count;
    }

    @Override public String toString() { return count + " " + ITEMS.get(item); }
}

// Stand-in for Minecraft 1.21.1's Block (class_2248): a small fixed table of blocks with numeric state ids and sound types.
package net.minecraft;

import java.util.List;

public final class class_2248 {
    private static final String[][] TABLE = {
            {"air", "stone"}, {"stone", "stone"}, {"grass_block", "grass"}, {"dirt", "gravel"}, {"cobblestone", "stone"},
            {"oak_planks", "wood"}, {"oak_log", "wood"}, {"sand", "sand"}, {"gravel", "gravel"}, {"glass", "glass"},
            {"bedrock", "stone"}, {"oak_leaves", "grass"}, {"white_wool", "wool"}, {"tnt", "grass"}};
    private static final List<class_2248> BLOCKS;
    static {
        class_2248[] b = new class_2248[TABLE.length];
        for (int i = 0; i < b.length; i++) b[i] = new class_2248(i, "minecraft:" + TABLE[i][0], TABLE[i][1]);
        BLOCKS = List.of(b);
    }

    private final int id;
    private final String name, soundType;
    private final class_2680 state;

    private class_2248(int id, String name, String soundType) {
        this.id = id;
        this.name = name;
        this.soundType = soundType;
        this.state = new class_2680(this);
    }

    public int id() { return id; }
    public String name() { return name; }
    /** The sound event id for breaking (or placing) this block. */
    public String breakSound() { return "minecraft:block." + soundType + ".break"; }
    public class_2680 method_9564() { return state; }

    public static int method_9507(class_2680 state) { return state == null ? 0 : state.method_26204().id; }

    public static class_2680 method_9531(int id) { return (id >= 0 && id < BLOCKS.size() ? BLOCKS.get(id) : BLOCKS.get(0)).state; }

    /** Host: the default state of a block by name ("stone" or "minecraft:stone"), or null. */
    public static class_2680 byName(String name) {
        String n = name.contains(":") ? name : "minecraft:" + name;
        for (class_2248 b : BLOCKS) if (b.name.equals(n)) return b.state;
        return null;
    }

    public static class_2680 air() { return BLOCKS.get(0).state; }

    @Override public String toString() { return "Block{" + name + "}"; }
}

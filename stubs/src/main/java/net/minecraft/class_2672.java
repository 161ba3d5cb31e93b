// Stand-in for Minecraft 1.21.1's ClientboundLevelChunkWithLightPacket (class_2672): a chunk's position and its non-air blocks.
package net.minecraft;

import java.util.LinkedHashMap;
import java.util.Map;

public record class_2672(int x, int z, Map<class_2338, class_2680> blocks) implements class_2596<class_2602> {
    public class_2672(class_9129 b) { this(b.readInt(), b.readInt(), readBlocks(b)); }

    static Map<class_2338, class_2680> readBlocks(class_9129 b) {
        Map<class_2338, class_2680> m = new LinkedHashMap<>();
        for (int i = b.method_10816(); i > 0; i--) m.put(b.method_10811(), class_2248.method_9531(b.method_10816()));
        return m;
    }

    static void writeBlocks(class_9129 b, Map<class_2338, class_2680> m) {
        b.method_10804(m.size());
        m.forEach((pos, state) -> b.method_10807(pos).method_10804(class_2248.method_9507(state)));
    }

    public int method_11523() { return x; }
    public int method_11524() { return z; }

    /**
     * The game sends heightmaps, paletted sections, block entities and light; this sends only
     * position and state-id pairs.
     */
    @Override public void write(class_9129 b) { b.method_53002(x).method_53002(z); writeBlocks(b, blocks); }

    @Override public void method_11054(class_2602 l) { l.handleLevelChunkWithLight(this); }
}

// Stand-in for Minecraft 1.21.1's ClientboundSectionBlocksUpdatePacket (class_2637): several block changes at once.
package net.minecraft;

import java.util.Map;
import java.util.function.BiConsumer;

public record class_2637(Map<class_2338, class_2680> changes) implements class_2596<class_2602> {
    public class_2637(class_9129 b) { this(class_2672.readBlocks(b)); }

    /** runUpdates */
    public void method_30621(BiConsumer<class_2338, class_2680> each) { changes.forEach(each); }

    /**
     * The game packs offsets within one section, not full positions.
     */
    @Override public void write(class_9129 b) { class_2672.writeBlocks(b, changes); }

    @Override public void method_11054(class_2602 l) { l.handleChunkBlocksUpdate(this); }
}

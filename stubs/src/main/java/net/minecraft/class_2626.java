// Stand-in for Minecraft 1.21.1's ClientboundBlockUpdatePacket (class_2626).
package net.minecraft;

public record class_2626(class_2338 pos, class_2680 state) implements class_2596<class_2602> {
    public class_2626(class_9129 b) { this(b.method_10811(), class_2248.method_9531(b.method_10816())); }

    public class_2338 method_11309() { return pos; }
    public class_2680 method_11308() { return state; }

    @Override public void write(class_9129 b) { b.method_10807(pos).method_10804(class_2248.method_9507(state)); }

    @Override public void method_11054(class_2602 l) { l.handleBlockUpdate(this); }
}

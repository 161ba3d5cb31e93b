// Stand-in for Minecraft 1.21.1's ClientboundLevelEventPacket (class_2673): e.g. 2001 = a block was destroyed (data = its state id).
package net.minecraft;

public record class_2673(int type, class_2338 pos, int data, boolean global) implements class_2596<class_2602> {
    public class_2673(class_9129 b) { this(b.readInt(), b.method_10811(), b.readInt(), b.readBoolean()); }

    public int method_11532() { return type; }

    @Override public void write(class_9129 b) { b.method_53002(type).method_10807(pos).method_53002(data).method_52964(global); }

    @Override public void method_11054(class_2602 l) { l.handleLevelEvent(this); }
}

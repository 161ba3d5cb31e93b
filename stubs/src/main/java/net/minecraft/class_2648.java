// Stand-in for Minecraft 1.21.1's ClientboundHorseScreenOpenPacket (class_2648): a bare packet class (the stand-in never sends it).
package net.minecraft;

public final class class_2648 implements class_2596<class_2602> {
    @Override public void method_11054(class_2602 listener) {}
}

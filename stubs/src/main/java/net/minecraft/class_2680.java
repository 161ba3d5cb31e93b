// Stand-in for Minecraft 1.21.1's BlockState (class_2680): one state per stand-in block.
package net.minecraft;

public final class class_2680 {
    private final class_2248 block;

    class_2680(class_2248 block) { this.block = block; }

    public class_2248 method_26204() { return block; }

    public boolean method_26215() { return block.id() == 0; }

    @Override public String toString() { return "Block{" + block.name() + "}"; }
}

// Stand-in for Minecraft 1.21.1's Renderable (class_4068).
package net.minecraft;

public interface class_4068 {
    void method_25394(class_332 gg, int mouseX, int mouseY, float partialTick);
}

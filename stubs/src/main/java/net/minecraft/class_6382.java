// Stand-in for Minecraft 1.21.1's NarrationElementOutput (class_6382): a parameter type only, there is no narrator.
package net.minecraft;

public interface class_6382 {}

// Stand-in for Minecraft 1.21.1's NarratableEntry (class_6379): a marker here, there is no narrator.
package net.minecraft;

public interface class_6379 {}

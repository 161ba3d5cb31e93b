// Stand-in for Minecraft 1.21.1's Registry (class_2378): named in registry-access signatures only.
package net.minecraft;

public interface class_2378<T> {
}

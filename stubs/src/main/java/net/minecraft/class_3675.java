// Stand-in for Minecraft 1.21.1's InputConstants (class_3675): the key type enum.
package net.minecraft;

public class class_3675 {
    public enum class_307 { field_1668, field_1671, field_1672 }
}

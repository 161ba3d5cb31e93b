// Stand-in for Minecraft 1.21.1's PacketFlow (class_2598).
package net.minecraft;

public enum class_2598 {
    field_11941, // SERVERBOUND
    field_11942  // CLIENTBOUND
}

// Stand-in for Minecraft 1.21.1's InteractionHand (class_1268).
package net.minecraft;

public enum class_1268 {
    field_5808, // MAIN_HAND
    field_5810  // OFF_HAND
}

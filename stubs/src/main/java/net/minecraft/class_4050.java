// Stand-in for Minecraft 1.21.1's Pose (class_4050), in vanilla order (the first eight).
package net.minecraft;

public enum class_4050 {
    field_18076("standing"),
    field_18077("fall_flying"),
    field_18078("sleeping"),
    field_18079("swimming"),
    field_18080("spin_attack"),
    field_18081("crouching"),
    field_40118("long_jumping"),
    field_18082("dying");

    public final String id;

    class_4050(String id) { this.id = id; }
}

// Stand-in for Minecraft 1.21.1's HitResult (class_239).
package net.minecraft;

public abstract class class_239 {
    protected final class_243 field_1329; // location

    protected class_239(class_243 location) { this.field_1329 = location; }

    public abstract class_240 method_17783();

    public enum class_240 {
        field_1333, // MISS
        field_1332, // BLOCK
        field_1331  // ENTITY
    }
}

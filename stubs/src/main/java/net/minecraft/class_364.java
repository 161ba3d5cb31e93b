// Stand-in for Minecraft 1.21.1's GuiEventListener (class_364): mouse, key and focus input, ignored by default.
package net.minecraft;

public interface class_364 {
    default void method_16014(double x, double y) {}

    default boolean method_25402(double x, double y, int button) { return false; }

    default boolean method_25406(double x, double y, int button) { return false; }

    default boolean method_25403(double x, double y, int button, double dx, double dy) { return false; }

    default boolean method_25401(double x, double y, double scrollX, double scrollY) { return false; }

    default boolean method_25404(int key, int scancode, int mods) { return false; }

    default boolean method_16803(int key, int scancode, int mods) { return false; }

    default boolean method_25400(char c, int mods) { return false; }

    default boolean method_25405(double x, double y) { return false; }

    /**
     * A no-op in this stub, so method_25370 stays false; Minecraft leaves both abstract for each
     * listener to implement.
     */
    default void method_25365(boolean focused) {}

    default boolean method_25370() { return false; }
}

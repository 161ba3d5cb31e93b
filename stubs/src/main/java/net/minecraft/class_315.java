// Stand-in for Minecraft 1.21.1's Options (class_315): movement key mappings, mouse sensitivity/invert, FOV and camera type.
package net.minecraft;

/**
 * Holds only the seven movement key mappings and four settings, whereas Minecraft's Options holds
 * many more mappings and options and loads them from options.txt.
 */
public class class_315 {
    private static class_304 key(String name, int code) {
        return new class_304("key." + name, class_3675.class_307.field_1668, code, "key.categories.movement");
    }

    public final class_304 field_1894 = key("forward", 87);
    public final class_304 field_1913 = key("left", 65);
    public final class_304 field_1881 = key("back", 83);
    public final class_304 field_1849 = key("right", 68);
    public final class_304 field_1903 = key("jump", 32);
    public final class_304 field_1832 = key("sneak", 340);
    public final class_304 field_1867 = key("sprint", 341);
    private final class_7172<Double> sensitivity = new class_7172<>(0.5);
    private final class_7172<Boolean> invertYMouse = new class_7172<>(false);
    private final class_7172<Integer> fov = new class_7172<>(70);
    private class_5498 cameraType = class_5498.field_26664;

    public class_7172<Double> method_42495() { return sensitivity; }

    public class_7172<Boolean> method_42438() { return invertYMouse; }

    public class_7172<Integer> method_41808() { return fov; }

    public class_5498 method_31044() { return cameraType; }

    public void method_31043(class_5498 type) { cameraType = type; }
}

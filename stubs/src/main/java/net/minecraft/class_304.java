// Stand-in for Minecraft 1.21.1's KeyMapping (class_304): key state and queued clicks, keyed by GLFW key code.
package net.minecraft;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import standin.Keys;

public class class_304 implements Comparable<class_304> {
    private static final Map<Integer, class_304> MAP = new ConcurrentHashMap<>();
    private final String name;
    private final String category;
    private final int key;
    private boolean down;
    private int clickCount;

    public class_304(String name, class_3675.class_307 type, int keyCode, String category) {
        this.name = name;
        this.key = Keys.bound(name, keyCode); // as the game, options.txt's binding wins over the default
        this.category = category;
        MAP.put(key, this);
    }

    public boolean method_1434() { return down; }

    public boolean method_1436() {
        if (clickCount == 0) return false;
        clickCount--;
        return true;
    }

    public class_2561 method_16007() { return class_2561.method_43470(Keys.displayName(key)); }

    public String method_1431() { return name; }

    /** KeyMapping.click: the key was pressed with no screen open. */
    public static void click(int key) {
        class_304 k = MAP.get(key);
        if (k != null) k.clickCount++;
    }

    /** KeyMapping.set: the key is now down or up. */
    public static void set(int key, boolean down) {
        class_304 k = MAP.get(key);
        if (k != null) k.down = down;
    }

    public static void releaseAll() {
        for (class_304 k : MAP.values()) k.down = false;
    }

    @Override
    public int compareTo(class_304 o) {
        return category.equals(o.category) ? name.compareTo(o.name) : category.compareTo(o.category);
    }
}

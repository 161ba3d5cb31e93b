// Stand-in for Minecraft 1.21.1's Sound (class_1111): one sound file of an event, located as ns:path (file assets/ns/sounds/path.ogg).
package net.minecraft;

public class class_1111 {
    private final class_2960 location;

    public class_1111(class_2960 location) { this.location = location; }

    public class_2960 method_4767() { return location; }

    @Override
    public String toString() { return "Sound[" + location + "]"; }
}

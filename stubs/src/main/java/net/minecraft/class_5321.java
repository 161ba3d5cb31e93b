// Stand-in for Minecraft 1.21.1's ResourceKey (class_5321): a registry name plus a location.
package net.minecraft;

public final class class_5321<T> {
    private final class_2960 registry, location;

    private class_5321(class_2960 registry, class_2960 location) { this.registry = registry; this.location = location; }

    public static <T> class_5321<T> of(class_2960 registry, class_2960 location) { return new class_5321<>(registry, location); }

    public class_2960 method_29177() { return location; }

    @Override public String toString() { return "ResourceKey[" + registry + " / " + location + "]"; }
}

// Stand-in for Minecraft 1.21.1's VanillaRegistries (class_7887): the built-in lookup (empty: the stand-in's tables are fixed).
package net.minecraft;

import java.util.Optional;
import java.util.stream.Stream;

public final class class_7887 {
    private class_7887() {}

    /**
     * Unlike the game, where this builds lookups for every vanilla data registry, each key here
     * gives Optional.empty and listing yields no keys.
     */
    public static class_7225.class_7874 method_46817() {
        return new class_7225.class_7874() {
            @Override public <T> Optional<class_7225.class_7226<T>> method_46759(class_5321<? extends class_2378<? extends T>> key) { return Optional.empty(); }
            @Override public Stream<class_5321<? extends class_2378<?>>> method_55282() { return Stream.empty(); }
        };
    }

    /** Host: the frozen registry access the integrated server hands its clients. */
    public static class_5455.class_6890 frozen() {
        class_7225.class_7874 lookup = method_46817();
        return new class_5455.class_6890() {
            @Override public <E> Optional<class_2378<E>> method_33310(class_5321<? extends class_2378<? extends E>> key) { return Optional.empty(); }
            @Override public Stream<class_5455.class_6892<?>> method_40311() { return Stream.empty(); }
            @Override public <T> Optional<class_7225.class_7226<T>> method_46759(class_5321<? extends class_2378<? extends T>> key) { return lookup.method_46759(key); }
            @Override public Stream<class_5321<? extends class_2378<?>>> method_55282() { return lookup.method_55282(); }
        };
    }
}

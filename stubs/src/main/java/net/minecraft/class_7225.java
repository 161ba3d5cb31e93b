// Stand-in for Minecraft 1.21.1's HolderLookup (class_7225) and its RegistryLookup/Provider.
package net.minecraft;

import java.util.Optional;
import java.util.stream.Stream;

public interface class_7225<T> {

    interface class_7226<T> extends class_7225<T> {
    }

    interface class_7874 {
        <T> Optional<class_7226<T>> method_46759(class_5321<? extends class_2378<? extends T>> key);

        Stream<class_5321<? extends class_2378<?>>> method_55282();
    }
}

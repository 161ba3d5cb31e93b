// Stand-in for Minecraft 1.21.1's RegistryAccess (class_5455): the stand-in has no data registries, only its fixed tables.
package net.minecraft;

import java.util.Optional;
import java.util.stream.Stream;

public interface class_5455 extends class_7225.class_7874 {
    <E> Optional<class_2378<E>> method_33310(class_5321<? extends class_2378<? extends E>> key);

    Stream<class_6892<?>> method_40311();

    /** RegistryAccess.Frozen */
    interface class_6890 extends class_5455 {
    }

    /** RegistryAccess.RegistryEntry */
    record class_6892<T>(class_5321<? extends class_2378<T>> key, class_2378<T> value) {
    }
}

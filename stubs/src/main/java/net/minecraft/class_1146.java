// Stand-in for Minecraft 1.21.1's WeighedSoundEvents (class_1146): the sound files of one sound event.
package net.minecraft;

import java.util.List;

public class class_1146 {
    private final List<class_1111> sounds;

    public class_1146(List<class_1111> sounds) { this.sounds = List.copyOf(sounds); }

    public class_1111 method_4887(class_5819 random) {
        return sounds.isEmpty() ? null : sounds.get(random.method_43048(sounds.size()));
    }
}

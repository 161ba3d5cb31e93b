// Stand-in for Minecraft 1.21.1's SoundManager (class_1144): plays sounds (prints "[sound] <id>") and looks up sound events.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;
import standin.Host;
import standin.sound.Sounds;

public class class_1144 {
    private final List<class_1113> playing = new ArrayList<>();

    public class_1144() {}

    /** play (Mojang name: the mod's mixin hooks it). */
    public void play(class_1113 sound) {
        Host.print("[sound] " + sound.method_4775());
        synchronized (playing) { playing.add(sound); }
    }

    public void method_4873(class_1113 sound) { play(sound); }

    /** stop all */
    public void method_4881() {
        synchronized (playing) { playing.clear(); }
    }

    /** getSoundEvent */
    public class_1146 method_4869(class_2960 event) { return Sounds.event(event); }

    /** The sounds played and not stopped since. */
    public List<class_1113> playing() {
        synchronized (playing) { return new ArrayList<>(playing); }
    }
}

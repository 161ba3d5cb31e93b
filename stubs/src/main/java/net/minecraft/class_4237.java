// Stand-in for Minecraft 1.21.1's SoundBufferLibrary (class_4237): opens .ogg sounds as PCM audio streams.
package net.minecraft;

import java.util.concurrent.CompletableFuture;
import standin.sound.OggStream;

public class class_4237 {
    private final class_5912 resources;

    public class_4237(class_5912 resources) { this.resources = resources; }

    /** location is the file's ns:sounds/path.ogg, read from assets/ns/sounds/path.ogg. */
    public CompletableFuture<class_4234> method_19744(class_2960 location, boolean looping) {
        return CompletableFuture.supplyAsync(() -> OggStream.open(resources, location));
    }
}

// Stand-in for Minecraft 1.21.1's WorldSessionTelemetryManager (class_7975): holds what it is given.
package net.minecraft;

import java.time.Duration;

public class class_7975 {
    final class_7965 sender;
    final boolean newWorld;
    final Duration worldLoadDuration;
    final String minigameName;

    public class_7975(class_7965 sender, boolean newWorld, Duration worldLoadDuration, String minigameName) {
        this.sender = sender;
        this.newWorld = newWorld;
        this.worldLoadDuration = worldLoadDuration;
        this.minigameName = minigameName;
    }
}

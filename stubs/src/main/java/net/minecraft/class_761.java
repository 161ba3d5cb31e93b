// Stand-in for Minecraft 1.21.1's LevelRenderer (class_761): no drawing, it keeps the block-breaking progress per breaker.
package net.minecraft;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class class_761 {
    /** Block being broken and its crack stage (0-9). */
    public record Progress(class_2338 pos, int stage) {}

    private final Map<Integer, Progress> destroying = new ConcurrentHashMap<>();

    /** destroyBlockProgress: a stage outside 0-9 clears the breaker's crack. */
    public void method_8569(int breakerId, class_2338 pos, int progress) {
        if (progress >= 0 && progress < 10) destroying.put(breakerId, new Progress(pos, progress));
        else destroying.remove(breakerId);
    }

    /** Host: the cracks being shown, by breaker id. */
    public Map<Integer, Progress> destroying() { return Map.copyOf(destroying); }
}

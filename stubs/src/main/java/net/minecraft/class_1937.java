// Stand-in for Minecraft 1.21.1's Level (class_1937): blocks by position (air where none is set) in the overworld.
package net.minecraft;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.server.MinecraftServer;

public abstract class class_1937 implements class_1922 {
    public static final class_5321<class_1937> field_25179 = class_5321.of( // OVERWORLD
            class_2960.method_60655("minecraft", "dimension"), class_2960.method_60655("minecraft", "overworld"));

    protected final Map<class_2338, class_2680> blocks = new ConcurrentHashMap<>();

    public class_5321<class_1937> method_27983() { return field_25179; }

    public MinecraftServer method_8503() { return null; }

    @Override
    public class_2680 method_8320(class_2338 pos) { return blocks.getOrDefault(pos, class_2248.air()); }

    /** setBlock: true if the state changed. */
    public boolean method_8652(class_2338 pos, class_2680 state, int flags) {
        class_2680 old = state.method_26215() ? blocks.remove(pos) : blocks.put(pos, state);
        return old != state && !(old == null && state.method_26215());
    }

    /** Host: every non-air block, by position. */
    public Map<class_2338, class_2680> blocks() { return blocks; }
}

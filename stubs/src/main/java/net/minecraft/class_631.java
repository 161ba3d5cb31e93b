// Stand-in for Minecraft 1.21.1's ClientChunkCache (class_631): which chunks the client has received.
package net.minecraft;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class class_631 extends class_2802 {
    private final Set<Long> loaded = ConcurrentHashMap.newKeySet();

    @Override
    public boolean method_12123(int x, int z) { return loaded.contains(key(x, z)); }

    public void load(int x, int z) { loaded.add(key(x, z)); }

    /** drop */
    public void method_2859(int x, int z) { loaded.remove(key(x, z)); }

    private static long key(int x, int z) { return (long) x & 0xFFFFFFFFL | ((long) z & 0xFFFFFFFFL) << 32; }
}

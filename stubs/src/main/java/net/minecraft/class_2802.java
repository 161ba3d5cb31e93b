// Stand-in for Minecraft 1.21.1's ChunkSource (class_2802).
package net.minecraft;

public abstract class class_2802 {
    public abstract boolean method_12123(int chunkX, int chunkZ); // hasChunk
}

// Stand-in host: the integrated server's level (Minecraft's ServerLevel): a flat world the server owns.
package standin.world;

import net.minecraft.class_1937;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_5321;
import net.minecraft.server.MinecraftServer;

public final class ServerLevel extends class_1937 {
    /** The world spans chunks -RADIUS..RADIUS-1 on both axes. */
    public static final int RADIUS = 2;
    private final MinecraftServer server;
    private final class_5321<class_1937> dimension;

    public ServerLevel(MinecraftServer server) { this(server, field_25179); }

    /** A level of another dimension (a peer placed there by the console's {@code peer NAME X Y Z DIMENSION}). */
    public ServerLevel(MinecraftServer server, class_5321<class_1937> dimension) {
        this.server = server;
        this.dimension = dimension;
        for (int x = -RADIUS * 16; x < RADIUS * 16; x++) {
            for (int z = -RADIUS * 16; z < RADIUS * 16; z++) {
                blocks.put(new class_2338(x, 60, z), class_2248.byName("bedrock"));
                blocks.put(new class_2338(x, 61, z), class_2248.byName("dirt"));
                blocks.put(new class_2338(x, 62, z), class_2248.byName("dirt"));
                blocks.put(new class_2338(x, 63, z), class_2248.byName("grass_block"));
            }
        }
    }

    @Override public MinecraftServer method_8503() { return server; }

    @Override public class_5321<class_1937> method_27983() { return dimension; }
}

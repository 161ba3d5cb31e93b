// Stand-in for Minecraft 1.21.1's MinecraftServer: player list, server directory, world data and a tick counter.
package net.minecraft.server;

import java.nio.file.Path;
import net.minecraft.class_3324;
import net.minecraft.class_5219;

/**
 * Holds directory, player list and tick counter; world data just returns the constructor's level
 * name.
 */
public abstract class MinecraftServer {
    private final Path serverDirectory;
    private final class_5219 worldData;
    protected final class_3324 playerList = new class_3324(this);
    protected int tickCount;

    protected MinecraftServer(Path serverDirectory, String levelName) {
        this.serverDirectory = serverDirectory;
        this.worldData = () -> levelName;
    }

    public class_3324 method_3760() { return playerList; }
    public Path method_3831() { return serverDirectory; }
    public class_5219 method_27728() { return worldData; }
    public int method_3780() { return tickCount; }
}

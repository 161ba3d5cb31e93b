// Stand-in for Minecraft 1.21.1's IntegratedServer (class_1132): the singleplayer server, ticked on the client thread.
package net.minecraft;

import java.nio.file.Path;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.server.MinecraftServer;
import standin.world.ServerLevel;

public class class_1132 extends MinecraftServer {
    private final ServerLevel level = new ServerLevel(this);
    private class_3222 host;

    public class_1132(Path gameDir) { super(gameDir, "New World"); }

    public ServerLevel level() { return level; }

    /** The local player's server player (null before it joins). */
    public class_3222 host() { return host; }

    public void setHost(class_3222 host) { this.host = host; }

    /** tickServer: the tick's work is done by the caller; this counts the tick and fires the end-of-tick event. */
    public void tick() {
        tickCount++;
        ServerTickEvents.END_SERVER_TICK.fire(l -> l.onEndTick(this));
    }
}

// Stand-in for Minecraft 1.21.1's PlayerList (class_3324): the server's players and its operators (by name).
package net.minecraft;

import com.mojang.authlib.GameProfile;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import net.minecraft.server.MinecraftServer;

public class class_3324 {
    private final MinecraftServer server;
    private final List<class_3222> players = new CopyOnWriteArrayList<>();
    private final Set<String> ops = ConcurrentHashMap.newKeySet();

    public class_3324(MinecraftServer server) { this.server = server; }

    public List<class_3222> method_14571() { return players; } // getPlayers

    public class_3222 method_14566(String name) { // getPlayerByName
        for (class_3222 p : players) if (p.method_7334().getName().equalsIgnoreCase(name)) return p;
        return null;
    }

    /**
     * Operators are kept as lowercased names here, unlike the real op list, which is keyed by the
     * profile rather than its name.
     */
    public boolean method_14569(GameProfile profile) { return ops.contains(profile.getName().toLowerCase()); } // isOp

    public void method_14582(GameProfile profile) { ops.add(profile.getName().toLowerCase()); } // op

    /** broadcastAll */
    public void method_14581(class_2596<?> packet) { for (class_3222 p : players) p.field_13987.method_14364(packet); }
}

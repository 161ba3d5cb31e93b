// Stand-in for Minecraft 1.21.1's ServerGamePacketListenerImpl (class_3244): a server player's link to its client.
package net.minecraft;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.server.MinecraftServer;
import standin.Host;

public class class_3244 {
    public final class_3222 field_14140; // player
    private final MinecraftServer server;
    private final class_2535 connection;

    /** A null connection is a peer: a player with no client in this process. */
    public class_3244(MinecraftServer server, class_2535 connection, class_3222 player) {
        this.server = server;
        this.connection = connection;
        this.field_14140 = player;
        player.field_13987 = this;
    }

    /** send: to the local client through its connection; a peer only shows the payloads it gets. */
    public void method_14364(class_2596<?> packet) {
        if (connection != null) {
            connection.receive(packet);
        } else if (packet instanceof class_2658 cp) {
            Host.print("[peer " + field_14140.method_7334().getName() + "] " + cp.payload().method_56479().id() + " "
                    + PayloadTypeRegistry.Impl.S2C.encode(cp.payload()).length + " bytes");
        }
    }
}

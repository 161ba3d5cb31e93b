// Stand-in for Minecraft 1.21.1's TelemetryEventSender (class_7965).
package net.minecraft;

public interface class_7965 {
    class_7965 field_41434 = event -> {}; // DISABLED

    void send(Object event);
}

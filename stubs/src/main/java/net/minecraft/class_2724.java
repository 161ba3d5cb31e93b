// Stand-in for Minecraft 1.21.1's ClientboundRespawnPacket (class_2724): the client makes a new local player.
package net.minecraft;

public record class_2724(String dimension, int gameType) implements class_2596<class_2602> {
    public class_2724(class_9129 b) { this(b.method_19772(), b.readByte()); }

    @Override public void write(class_9129 b) { b.method_10814(dimension).method_52997(gameType); }

    @Override public void method_11054(class_2602 l) { l.handleRespawn(this); }
}

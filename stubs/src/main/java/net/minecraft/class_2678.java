// Stand-in for Minecraft 1.21.1's ClientboundLoginPacket (class_2678): the player's entity id, dimension and game mode.
package net.minecraft;

public record class_2678(int playerId, boolean hardcore, String dimension, int gameType) implements class_2596<class_2602> {
    public class_2678(class_9129 b) { this(b.readInt(), b.readBoolean(), b.method_19772(), b.readByte()); }

    @Override public void write(class_9129 b) { b.method_53002(playerId).method_52964(hardcore).method_10814(dimension).method_52997(gameType); }

    @Override public void method_11054(class_2602 l) { l.handleLogin(this); }
}

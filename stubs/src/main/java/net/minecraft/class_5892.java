// Stand-in for Minecraft 1.21.1's ClientboundPlayerCombatKillPacket (class_5892): the local player died, with the death message.
package net.minecraft;

public record class_5892(int playerId, String message) implements class_2596<class_2602> {
    public class_5892(class_9129 b) { this(b.method_10816(), b.method_19772()); }

    @Override public void write(class_9129 b) { b.method_10804(playerId).method_10814(message); }

    @Override public void method_11054(class_2602 l) { l.handlePlayerCombatKill(this); }
}

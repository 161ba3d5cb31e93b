// Stand-in for Minecraft 1.21.1's ClientboundPlayerInfoUpdatePacket (class_2703): players added to the tab list (UUID and name).
package net.minecraft;

import com.mojang.authlib.GameProfile;
import java.util.ArrayList;
import java.util.List;

/**
 * Carries only each player's UUID and name, unlike the game's packet, which also sends a set of
 * actions and further per-player fields.
 */
public record class_2703(List<GameProfile> entries) implements class_2596<class_2602> {
    public class_2703(class_9129 b) { this(readEntries(b)); }

    private static List<GameProfile> readEntries(class_9129 b) {
        List<GameProfile> l = new ArrayList<>();
        for (int i = b.method_10816(); i > 0; i--) l.add(new GameProfile(b.method_10790(), b.method_19772()));
        return l;
    }

    @Override public void write(class_9129 b) {
        b.method_10804(entries.size());
        for (GameProfile p : entries) b.method_10797(p.getId()).method_10814(p.getName());
    }

    @Override public void method_11054(class_2602 l) { l.handlePlayerInfoUpdate(this); }
}

// Stand-in for Minecraft 1.21.1's ClientboundPlayerInfoRemovePacket (class_7828).
package net.minecraft;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public record class_7828(List<UUID> profileIds) implements class_2596<class_2602> {
    public class_7828(class_9129 b) { this(readIds(b)); }

    private static List<UUID> readIds(class_9129 b) {
        List<UUID> l = new ArrayList<>();
        // A negative count yields an empty list here, whereas Minecraft's list reader rejects it.
        for (int i = b.method_10816(); i > 0; i--) l.add(b.method_10790());
        return l;
    }

    @Override public void write(class_9129 b) {
        b.method_10804(profileIds.size());
        profileIds.forEach(b::method_10797);
    }

    @Override public void method_11054(class_2602 l) { l.handlePlayerInfoRemove(this); }
}

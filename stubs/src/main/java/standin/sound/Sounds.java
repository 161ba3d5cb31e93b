// Stand-in for Minecraft 1.21.1's sound event registry (sounds.json): sound event id -> its sound files.
package standin.sound;

import java.util.List;
import java.util.Map;
import net.minecraft.class_1111;
import net.minecraft.class_1146;
import net.minecraft.class_2960;

public final class Sounds {
    /** Event path (namespace minecraft) -> sound file paths (ns:path = assets/ns/sounds/path.ogg), as in the game's sounds.json. */
    private static final Map<String, List<String>> TABLE = Map.of(
            "entity.player.hurt", List.of("damage/hit1"),
            "block.stone.break", List.of("dig/stone1"),
            "entity.experience_orb.pickup", List.of("random/orb"),
            "block.note_block.pling", List.of("note/pling"));

    private Sounds() {}

    /** The event's sounds; an event not in the table has one sound, its path with dots made slashes. */
    public static class_1146 event(class_2960 id) {
        String ns = id.method_12836(), path = id.method_12832();
        List<String> files = "minecraft".equals(ns) ? TABLE.get(path) : null;
        if (files == null) files = List.of(path.replace('.', '/'));
        return new class_1146(files.stream().map(f -> new class_1111(class_2960.method_60655(ns, f))).toList());
    }
}

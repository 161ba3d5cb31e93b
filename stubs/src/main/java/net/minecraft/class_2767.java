// Stand-in for Minecraft 1.21.1's ClientboundSoundPacket (class_2767): a sound event played at a position.
package net.minecraft;

/**
 * Sends the sound as a string and the position as doubles, unlike the game's packet, which sends a
 * sound holder and the position as ints in eighths of a block.
 */
public record class_2767(String sound, class_3419 source, double x, double y, double z, float volume, float pitch, long seed)
        implements class_2596<class_2602> {
    public class_2767(class_9129 b) {
        this(b.method_19772(), class_3419.values()[b.method_10816()], b.readDouble(), b.readDouble(), b.readDouble(), b.readFloat(),
                b.readFloat(), b.readLong());
    }

    @Override public void write(class_9129 b) {
        b.method_10814(sound).method_10804(source.ordinal()).method_52940(x).method_52940(y).method_52940(z);
        b.method_52941(volume).method_52941(pitch).method_52974(seed);
    }

    @Override public void method_11054(class_2602 l) { l.handleSoundEvent(this); }
}

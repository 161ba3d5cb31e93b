// Stand-in for Minecraft 1.21.1's AbstractSoundInstance (class_1102): the fields of a sound (volume, pitch: mixin accessor targets).
package net.minecraft;

/**
 * Holds only the fields; unlike the game's class, it resolves no sound and lacks volume and pitch
 * getters.
 */
public abstract class class_1102 implements class_1113 {
    protected final class_2960 location;
    protected final class_3419 source;
    protected final class_5819 random;
    protected float volume = 1.0F;
    protected float pitch = 1.0F;
    protected double x, y, z;
    protected boolean looping;
    protected int delay;
    protected class_1113.class_1114 attenuation = class_1113.class_1114.field_5476;
    protected boolean relative;

    protected class_1102(class_2960 location, class_3419 source, class_5819 random) {
        this.location = location;
        this.source = source;
        this.random = random;
    }

    public class_2960 method_4775() { return location; }
    public class_3419 method_4774() { return source; }
    public boolean method_4786() { return relative; }
    public double method_4784() { return x; }
    public double method_4779() { return y; }
    public double method_4778() { return z; }

    @Override
    public String toString() { return "SoundInstance[" + location + "]"; }
}

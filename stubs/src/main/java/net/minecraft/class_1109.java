// Stand-in for Minecraft 1.21.1's SimpleSoundInstance (class_1109): a sound at a place.
package net.minecraft;

/**
 * Has only the full constructor, none of the game's factory methods.
 */
public class class_1109 extends class_1102 {
    public class_1109(class_2960 loc, class_3419 src, float vol, float pitch, class_5819 rnd, boolean looping, int delay,
                      class_1113.class_1114 att, double x, double y, double z, boolean relative) {
        super(loc, src, rnd);
        this.volume = vol;
        this.pitch = pitch;
        this.looping = looping;
        this.delay = delay;
        this.attenuation = att;
        this.x = x;
        this.y = y;
        this.z = z;
        this.relative = relative;
    }
}
